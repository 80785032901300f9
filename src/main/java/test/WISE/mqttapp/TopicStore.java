/*
 * Sorts incoming messages into TopicGroups keyed by the first topic segment. addMessage creates a
 * group the first time a segment is seen and makes it current, and getEntries and getCurrentName
 * expose that group. clearAll empties every group but keeps the groups registered.
 */
package test.WISE.mqttapp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class TopicStore {
    HashMap<String, TopicGroup> groups;
    TopicGroup current;
    String currentName;
    public String topicKey = "@TOPIC";
    public String valueKey = "@VALUE";
    public String timeKey = "@TIME";

    public TopicStore() {
        current = null;
        currentName = null;
        groups = new HashMap<String, TopicGroup>();
    }

    public boolean addMessage(String topic, String message) {
        boolean isNewGroup = false;
        String first = topic.split("/")[0];
        // For "ModA/do/1", first is "ModA" and rest is "do/1". A topic with no slash gets an empty
        // rest, because the start index is capped at the topic's length.
        String rest = topic.substring(Math.min(first.length() + 1, topic.length()));
        if (groups.containsKey(first)) {
            TopicGroup group = groups.get(first);
            if (group != null)
                group.update(rest, message);
        } else {
            isNewGroup = true;
            TopicGroup group = new TopicGroup(first);
            group.update(rest, message);
            groups.put(first, group);
            // Only a new group becomes current, so getEntries shows the most recently created
            // group, not the group of the latest message.
            current = group;
            currentName = first;
        }
        // True only the first time a segment is seen. clearAll keeps the groups, so a segment seen
        // before still returns false after it.
        return isNewGroup;
    }

    public ArrayList<HashMap<String, String>> getEntries() {
        // current is null until the first message has been added, so this needs at least one prior
        // addMessage.
        return current.entries;
    }

    public String getCurrentName() {
        return currentName;
    }

    public void clearAll() {
        if (groups != null) {
            Collection<TopicGroup> allGroups = groups.values();
            for (TopicGroup group : allGroups)
                group.clear();
        }
    }
}
