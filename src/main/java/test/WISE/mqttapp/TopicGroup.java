/*
 * Holds the latest value and receive time for each sub-topic under one top-level topic segment, as
 * a list of maps keyed by @TOPIC, @VALUE and @TIME.
 */
package test.WISE.mqttapp;

import java.util.ArrayList;
import java.util.HashMap;

class TopicGroup {
    ArrayList<HashMap<String, String>> entries;
    String name;
    String topicKey = "@TOPIC";
    String valueKey = "@VALUE";
    String timeKey = "@TIME";

    TopicGroup(String name) {
        this.name = name;
        entries = new ArrayList<HashMap<String, String>>();
    }

    /**
     * message must have the "timestamp   -   value" form built by MqttThread, where the separator
     * is 7 characters, so "T   -   42" yields time "T" and value "42". Without the separator the
     * substring call throws. A known sub-topic is updated in place, which keeps the list order; a
     * new one is appended.
     */
    void update(String topic, String message) {
        String dateString = message.substring(0, message.indexOf("   -   "));
        String value = message.substring(dateString.length() + 7);

        boolean foundExisting = false;
        for (HashMap<String, String> hashMap : entries) {
            if (hashMap.get(topicKey).equals(topic)) {
                hashMap.put(valueKey, value);
                hashMap.put(timeKey, dateString);
                foundExisting = true;
                break;
            }
        }
        if (!foundExisting) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(topicKey, topic);
            map.put(valueKey, value);
            map.put(timeKey, dateString);
            entries.add(map);
        }
    }

    void clear() {
        entries.clear();
    }
}
