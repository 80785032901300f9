/*
 * Drives the app against a real broker through the shared harness and checks what shows on screen:
 * the connection state in the toolbar subtitle, the console list, the per-module cards, the alarm
 * list and notifications. Each test sets preferences first, because the app reads them when it
 * starts. It then starts the app, waits for the connected subtitle and publishes through the peer.
 * Checks poll with a deadline because messages arrive on Paho's threads.
 */
package test.WISE.mqttapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

import test.amber.demomqtt.R;

/** Connect, receive, alarms and background mode, against mosquitto on 127.0.0.1 */
public class BrokerTest extends AppHarness {

    @Test
    public void connectsWithTheHostPortAndCredentialsSet() throws Exception {
        // a blank user name never connects
        prefs.edit().putBoolean("use_auth", true).putString("username", " ").commit();
        // Uses open rather than start: here the subtitle stays "Disconnected", so start's wait for
        // connected or failed would time out.
        open();
        // Two seconds give any connect attempt time to change the subtitle before the check that
        // it did not.
        Thread.sleep(2000);
        idle();
        assertEquals("Disconnected", subtitle());
        stop();

        // mosquitto on port 1884 with a password file (.ci/run)
        prefs.edit().putString("port", "1884").putString("username", "wise").putString("password", "wrong").commit();
        // start returns on either outcome, so the next wait is what requires the refusal.
        start();
        waitFor("refused", () -> subtitle().equals("Connect failed"));
        stop();

        prefs.edit().putString("password", "secret").commit();
        start();
        waitConnected();
    }

    @Test
    public void receivedMessagesShowInConsoleAndModuleCards() throws Exception {
        prefs.edit().putString("subtopic", "WISE-1/#, WISE-2/#, Other/#").commit();
        start();
        waitConnected();
        // another device: Android 6 and later give every device the same Wi-Fi address
        MqttClient otherDevice = new MqttClient(BROKER, "02:00:00:00:00:00", new MemoryPersistence());
        otherDevice.connect();
        send("WISE-1/di/1", "5");
        send("WISE-1/do/0", "1");
        send("WISE-2/di/3", "7");
        send("WISE-1/SET/do/0", "9");
        send("Other/di/1", "3");
        send("WISE-1/di/1", "6");
        // Six messages are sent but the wait ends at four, so two of them are not listed in the
        // messages.
        waitFor("four messages", () -> activity.messages.size() == 4);
        otherDevice.disconnect();

        assertEquals("WISE-1/di/1", activity.messages.get(0).getTopic());
        // The console text is a timestamp, three spaces, a dash, three spaces and the payload.
        // Index 0 holds the last message sent, so the value is 6.
        assertTrue(activity.messages.get(0).getMessage().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d   -   6"));
        LinearLayout modules = activity.moduleContainer;
        // There are two cards, in order of first arrival. WISE-1 has di/1 and do/0, and the
        // repeated di/1 updates its row to 6 instead of adding a third row.
        assertEquals(2, modules.getChildCount());
        assertEquals("WISE-1", text(modules.getChildAt(0), R.id.moduleName));
        ListView channels = (ListView) modules.getChildAt(0).findViewById(R.id.moduleView);
        assertEquals(2, channels.getAdapter().getCount());
        View row = channels.getAdapter().getView(0, null, channels);
        assertEquals("di/1", text(row, R.id.channel_topic));
        assertEquals("6", text(row, R.id.channel_value));
        assertEquals("1", text(channels.getAdapter().getView(1, null, channels), R.id.channel_value));
        assertEquals("WISE-2", text(modules.getChildAt(1), R.id.moduleName));

        // Each tap on a card switches its channel list between GONE and VISIBLE.
        modules.getChildAt(0).performClick();
        assertEquals(View.GONE, channels.getVisibility());
        modules.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, channels.getVisibility());
    }

    @Test
    public void everyModuleGetsACard() throws Exception {
        prefs.edit().putString("subtopic", "#").commit();
        start();
        waitConnected();
        // Ten modules with a channel, plus the bare topic "WISE-11" with none. Each gets its own
        // card, and WISE-11 is the eleventh.
        for (int module = 1; module <= 10; module++)
            send("WISE-" + module + "/di/1", "2");
        send("WISE-11", "1");
        waitFor("eleven messages", () -> activity.messages.size() == 11);
        assertEquals(11, activity.moduleContainer.getChildCount());
        assertEquals("WISE-11", text(activity.moduleContainer.getChildAt(10), R.id.moduleName));
    }

    @Test
    public void alarmsAreListedAndKeptAcrossRestarts() throws Exception {
        start();
        waitConnected();
        // The console tab is shown so that its list lays out real rows. The idleFor below gives it
        // time, since getChildCount counts views, not adapter items.
        activity.findViewById(R.id.bb_menu_console).performClick();
        send("Alarm/di/1", "high");
        send("WISE-1/Alarm/di/2", "low");
        // One alarm topic starts with Alarm and the other has Alarm after the module. Both must
        // land in the alarm list.
        waitFor("two alarms", () -> activity.alarmList.getAdapter().getCount() == 2);
        // the console shows them too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, activity.messageList.getChildCount());
        assertEquals("Alarm/di/1", ((MqttMessage2) activity.alarmList.getAdapter().getItem(0)).getTopic());
        stop();

        // stop has cleared the static lists, so the two alarms seen after restart must have been
        // read back from storage.
        start();
        assertEquals(2, activity.alarmList.getAdapter().getCount());
        assertEquals("WISE-1/Alarm/di/2", ((MqttMessage2) activity.alarmList.getAdapter().getItem(1)).getTopic());
    }

    @Test
    public void inTheBackgroundOnlyAlarmsArriveAndNotify() throws Exception {
        start();
        waitConnected();
        // While paused, the module message is not listed. Only the alarm arrives, and it raises
        // one notification.
        app.pause();
        idle();
        send("WISE-1/di/1", "5");
        send("Alarm/di/1", "high");
        waitFor("alarm", () -> activity.messages.size() == 1);
        assertEquals("Alarm/di/1", activity.messages.get(0).getTopic());
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // After resume, ordinary messages are listed again, with the newest at index 0.
        app.resume();
        idle();
        send("WISE-1/di/1", "6");
        waitFor("module message", () -> activity.messages.size() == 2);
        assertEquals("WISE-1/di/1", activity.messages.get(0).getTopic());
    }

    @Test
    public void leavingWithoutKeepAliveStopsTheService() {
        prefs.edit().putBoolean("keep_alive", false).commit();
        start();
        app.pause().stop().destroy();
        // Cleared so that shutDown does not destroy the activity a second time.
        app = null;
        // Without keep_alive, destroying the activity must stop the service and leave no
        // MessageReceiver registered.
        assertEquals(MQTTService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(application).getRegisteredReceivers().stream()
                .noneMatch(registered -> registered.broadcastReceiver instanceof MainActivity.MessageReceiver));
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView, and
     * NullPointerException if the view is missing.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
