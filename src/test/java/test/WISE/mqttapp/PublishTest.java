/*
 * Checks publishing through the broker. The peer subscribes first, and the app publishes from its
 * inputs, from the saved list or from the channel dialog. The peer's queue must then show the
 * exact topic=payload line within ten seconds. Tests also stop and restart the app to check that
 * the publish inputs and saved messages are kept. tapChannel and editText find and fill the dialog
 * that a channel tap opens.
 */
package test.WISE.mqttapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import test.amber.demomqtt.R;

/** Publish, saved messages and channel writes, read back by a second client on the broker */
public class PublishTest extends AppHarness {

    @Test
    public void publishSendsTheInputsAndKeepsThem() throws Exception {
        // nanoTime makes the topic unique to this run, so no retained message left by an earlier
        // run is received.
        String topic = "test/publish/" + System.nanoTime();
        peer(topic);
        start();
        waitConnected();
        activity.topicInput.setText(topic);
        activity.messageInput.setText("hello");
        activity.retainedCheck.setChecked(true);
        // another app's publish command is not for the service
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "other.app";
        shadowOf(application.getPackageManager()).installPackage(otherApp);
        // The broadcast is sent from another installed package's context. If the service acted on
        // it, "other" could reach the peer before "hello".
        application.createPackageContext("other.app", 0).sendBroadcast(new Intent("android.intent.wise.activity2service")
                .putExtra("cmd", "PUBLISH").putExtra("Topic", topic).putExtra("Message", "other"));
        activity.publishButton.performClick();
        idle();
        assertEquals("Published", ShadowToast.getTextOfLatestToast());
        assertEquals(topic + "=hello", received.poll(10, TimeUnit.SECONDS));
        // Publishes straight through the service's manager, not retained and at QoS 0. The peer
        // subscribed to the exact topic only, so this message never enters the queue.
        assertTrue(service.get().manager.publish(topic + "/direct", "sent", false, 0));
        // Subscribing again makes the broker resend the stored retained message, this time flagged
        // as retained.
        peer(topic);
        assertEquals(topic + "=hello retained", received.poll(10, TimeUnit.SECONDS));
        // An empty retained payload clears the retained message on the broker, so later runs do
        // not get it.
        peer.publish(topic, new byte[0], 1, true);
        stop();

        start();
        assertEquals(topic, activity.topicInput.getText().toString());
        assertEquals("hello", activity.messageInput.getText().toString());
        assertTrue(activity.retainedCheck.isChecked());
    }

    @Test
    public void savedMessagesArePublishedDeletedAndKept() throws Exception {
        peer("test/saved/#");
        start();
        waitConnected();
        for (String message : new String[] {"one", "two"}) {
            activity.topicInput.setText("test/saved/" + message);
            activity.messageInput.setText(message);
            // Each save adds the current inputs to the saved list and makes the list's header
            // visible.
            activity.saveButton.performClick();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_pub_list).getVisibility());
        stop();

        start();
        waitConnected();
        ListView list = activity.publishListView;
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_pub_list).getVisibility());
        // getView with no view to reuse builds a fresh row bound to item 1, "two". Tapping its
        // message text publishes that item.
        list.getAdapter().getView(1, null, list).findViewById(R.id.saved_publich_message).performClick();
        idle();
        assertEquals("test/saved/two=two", received.poll(10, TimeUnit.SECONDS));

        // Deleting row 0 ("one") leaves only "two", which after the restart is the one item loaded
        // back into the static list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();
        assertEquals(1, list.getAdapter().getCount());
        stop();

        start();
        assertEquals(1, activity.publishListView.getAdapter().getCount());
        assertEquals("test/saved/two", MainActivity.publishList.get(0).getTopic());
    }

    @Test
    public void outputChannelDialogWritesTheValue() throws Exception {
        peer("WISE-1/SET/#");
        start();
        waitConnected();
        send("WISE-1/di/1", "5");
        send("WISE-1/do/0", "0");
        waitFor("two channels", () -> activity.messages.size() == 2);
        ListView channels = (ListView) activity.moduleContainer.getChildAt(0).findViewById(R.id.moduleView);

        tapChannel(channels, 0);
        // A tap on row 0, the di channel, opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // The first dialog, which tapChannel filled with "9", is cancelled. A second tap opens a
        // new dialog whose message is the SET topic.
        tapChannel(channels, 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog dialog = tapChannel(channels, 1);
        assertEquals("WISE-1/SET/do/0", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        editText(dialog.getWindow().getDecorView()).setText("1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the first write that reaches the broker is the confirmed one, not the cancelled one
        assertEquals("WISE-1/SET/do/0=1", received.poll(10, TimeUnit.SECONDS));
    }

    AlertDialog tapChannel(ListView channels, int position) {
        View row = channels.getAdapter().getView(position, null, channels);
        channels.performItemClick(row, position, position);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Every dialog is filled with "9" first, so a write of 9 would show that a cancelled
        // dialog still published.
        if (dialog != null)
            editText(dialog.getWindow().getDecorView()).setText("9");
        return (AlertDialog) dialog;
    }

    static EditText editText(View view) {
        // Searches depth first and returns the first EditText in child order, or null when the
        // tree has none.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
