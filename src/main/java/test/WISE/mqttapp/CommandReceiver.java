/*
 * Routes command broadcasts to the MQTT manager. The "cmd" extra selects publish, connect,
 * subscribe or a change of the manager's foreground flag; unknown commands are ignored. A publish
 * request either carries its own topic and message or falls back to the stored publish settings.
 */
package test.WISE.mqttapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CommandReceiver extends BroadcastReceiver {
    MqttManager manager;
    AppSettings settings;

    public CommandReceiver(MqttManager manager, AppSettings settings) {
        this.manager = manager;
        this.settings = settings;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();
        String cmd = b.getString("cmd");
        if (cmd.isEmpty())
            return;
        switch (cmd) {
            case "PUBLISH": {
                // A Topic extra means a one-off message that is never retained. Without it, the
                // topic, message and retain flag all come from settings. Every publish uses QoS 0.
                String topic = b.getString("Topic");
                String message;
                boolean retained = false;
                if (topic != null) {
                    message = b.getString("Message");
                } else {
                    topic = settings.getPublishTopic();
                    message = settings.getPublishMessage();
                    retained = settings.isPublishRetained();
                }
                manager.publish(topic, message, retained, 0);
            }
            break;
            case "CONNECT":
                manager.connect();
                break;
            case "SUBSCRIBE":
                manager.subscribe();
                break;
            case "NOTIFICATION":
                // A missing app_status reads as 0, so only an explicit 1 turns foreground mode on.
                if (b.getInt("app_status") == 1)
                    manager.setForeground(true);
                else
                    manager.setForeground(false);
                break;
        }
    }


}
