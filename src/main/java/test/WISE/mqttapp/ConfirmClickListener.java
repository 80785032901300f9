/*
 * OK handler for the channel-change dialog. It reads the text field at click time, not when the
 * dialog is built, and publishes that text to the set topic through the activity, even when the
 * text is empty.
 */
package test.WISE.mqttapp;

import android.content.DialogInterface;
import android.widget.EditText;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ChannelClickListener channelClick;
    final EditText input;
    final String fullTopic;

    ConfirmClickListener(ChannelClickListener channelClick, EditText input, String fullTopic) {
        this.channelClick = channelClick;
        this.input = input;
        this.fullTopic = fullTopic;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String message = input.getText().toString();
        channelClick.activity.sendPublish(fullTopic, message);
    }
}
