/*
 * Negative-button handler for the channel-change dialog: clicking it does nothing, so the dialog
 * closes and no value is published.
 */
package test.WISE.mqttapp;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ChannelClickListener channelClick;

    CancelClickListener(ChannelClickListener channelClick) {
        this.channelClick = channelClick;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
