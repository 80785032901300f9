/*
 * Checks screen behaviour that needs little or no broker traffic. It covers the page the app opens
 * on, settings edits that reconnect only when a value changes, subscriptions that follow the topic
 * setting, the bottom-bar tabs and the clear menu item on each tab. Settings are edited through
 * the preference objects the way a user's OK would do it. The service's commands and reports are
 * counted from the broadcasts Robolectric records.
 */
package test.WISE.mqttapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.ListView;

import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import test.amber.demomqtt.R;

/** Start, settings, tabs and the clear menu */
public class ScreenTest extends AppHarness {

    @Test
    public void startOpensSettingsWhileTheHostIsTheDefault() {
        // With no host stored, the app falls back to the default host. Start then opens page 4,
        // the settings page, and still starts the service.
        prefs.edit().remove("host").commit();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(4, first.flipper.getDisplayedChild());
        // Checked right after setup, before any service has been built from the started intent.
        assertEquals("Connecting…", first.toolbar.getSubtitle().toString());
        assertEquals(MQTTService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        first.finish();

        prefs.edit().putString("host", "127.0.0.1").commit();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, second.flipper.getDisplayedChild());
    }

    @Test
    public void settingsChangesReconnectAndResubscribe() throws Exception {
        // Port 1 makes the first connect fail. The edit to 1883 below must then cause a new
        // connect.
        prefs.edit().putString("port", "1").commit();
        start();
        waitFor("connect failed", () -> subtitle().equals("Connect failed"));
        MainActivity.SettingsFragment settings =
                (MainActivity.SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
        edit(settings.portPref, "1883");
        waitConnected();

        // Setting the port to the value it already has must not send another CONNECT command.
        int connects = commands("CONNECT");
        edit(settings.portPref, "1883");
        idle();
        assertEquals(connects, commands("CONNECT"));

        // After the topic change only the WISE-2 message is listed, so the old WISE-1 subscription
        // was dropped.
        edit(settings.subtopicPref, "WISE-2/#");
        idle();
        send("WISE-1/di/1", "5");
        send("WISE-2/di/1", "6");
        waitFor("WISE-2", () -> activity.messages.size() == 1);
        assertEquals("WISE-2/di/1", activity.messages.get(0).getTopic());

        // a reconnect of a working connection keeps the subscribed topics
        int connected = connectedReports();
        // Changing the user name, with auth left off, still reconnects. The wait needs a new
        // connected report, and WISE-2 must arrive afterwards.
        edit(settings.usernamePref, "someone");
        waitFor("reconnect", () -> connectedReports() > connected);
        send("WISE-2/di/1", "7");
        waitFor("WISE-2 again", () -> activity.messages.size() == 2);
    }

    @Test
    public void tabsShowTheirPagesAndRepeatedTapShowsHint() {
        start();
        int[] tabs = {R.id.bb_menu_message, R.id.bb_menu_alarm, R.id.bb_menu_publish, R.id.bb_menu_console, R.id.bb_menu_settings};
        // Tabs are tapped from last to first, so every tap changes the tab. The position in the
        // array equals the flipper page.
        for (int page = tabs.length - 1; page >= 0; page--) {
            activity.findViewById(tabs[page]).performClick();
            assertEquals(page, activity.flipper.getDisplayedChild());
        }
        // The message tab is already selected after the loop, so this tap is a reselect and shows
        // the hint toast.
        activity.findViewById(R.id.bb_menu_message).performClick();
        assertEquals(activity.getString(R.string.bb_message_repress), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearEmptiesTheCurrentTab() throws Exception {
        start();
        waitConnected();
        send("WISE-1/di/1", "5");
        send("Alarm/di/1", "high");
        waitFor("messages", () -> activity.messages.size() == 2);
        activity.topicInput.setText("a/b");
        activity.retainedCheck.setChecked(true);
        ListView channels = (ListView) activity.moduleContainer.getChildAt(0).findViewById(R.id.moduleView);

        // On the message tab, clear empties the module channel lists but leaves both messages in
        // the console.
        shadowOf(activity).clickMenuItem(R.id.action_clear_msg);
        assertEquals(0, channels.getAdapter().getCount());
        assertEquals(2, activity.messages.size());

        activity.findViewById(R.id.bb_menu_alarm).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_clear_msg);
        assertEquals(0, activity.alarmList.getAdapter().getCount());

        activity.findViewById(R.id.bb_menu_publish).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_clear_msg);
        assertEquals("", activity.topicInput.getText().toString());
        assertFalse(activity.retainedCheck.isChecked());

        activity.findViewById(R.id.bb_menu_console).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_clear_msg);
        assertTrue(activity.messages.isEmpty());
    }

    /** A user's edit: the dialog's text, then OK */
    static void edit(EditTextPreference preference, String value) {
        preference.getEditText().setText(value);
        preference.onClick(null, DialogInterface.BUTTON_POSITIVE);
        // onClick only records which button was pressed. onDismiss then calls onDialogClosed,
        // which saves the text when OK was pressed and notifies the preference's listeners.
        preference.onDismiss(null);
    }

    int connectedReports() {
        // Counts CONNECTION reports with status 1, the value this test treats as connected.
        return broadcasts(intent -> "CONNECTION".equals(intent.getStringExtra("type")) && intent.getIntExtra("status", 0) == 1);
    }

    int commands(String command) {
        return broadcasts(intent -> command.equals(intent.getStringExtra("cmd")));
    }

    int broadcasts(Predicate<Intent> which) {
        // Robolectric keeps every broadcast sent since the test began, so these counts never go
        // down.
        return (int) shadowOf(application).getBroadcastIntents().stream().filter(which).count();
    }
}
