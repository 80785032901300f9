/*
 * Opens a value-entry dialog when a writable channel row is tapped. It reads the row's channel
 * topic and takes the module name from the layout that holds the list. For output or register
 * channels it builds the set topic and shows a dialog; the OK handler publishes the typed value to
 * that topic and Cancel does nothing. Taps on other channels produce no dialog.
 */
package test.WISE.mqttapp;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import test.amber.demomqtt.R;

class ChannelClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    ChannelClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView channelTopicView = (TextView) view.findViewById(R.id.channel_topic);
        String channelTopic = channelTopicView.getText().toString();
        TextView channelValueView = (TextView) view.findViewById(R.id.channel_value);
        String channelValue = channelValueView.getText().toString();
        try {
            // The module name is in the list's parent layout, not in the row. If that parent is
            // not a LinearLayout the cast fails and the catch below swallows the tap.
            LinearLayout parentLayout = (LinearLayout) parent.getParent();
            TextView moduleView = (TextView) parentLayout.findViewById(R.id.moduleName);
            String module = moduleView.getText().toString();
            String fullTopic;
            // Only writable channels get a dialog. Each test is a substring match anywhere in the
            // topic, so "do/0" qualifies, while other channels fall through and nothing happens.
            if (channelTopic.contains("do/") || channelTopic.contains("ao/") ||
                    channelTopic.contains("ir/") || channelTopic.contains("/coil_output/") || channelTopic.contains("/holding_register/")) {
                // For module "ModA" and channel "do/0" this gives "ModA/SET/do/0".
                fullTopic = module + "/SET/" + channelTopic;
                {
                    final EditText input = new EditText(activity);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.channel_change)
                            .setMessage(fullTopic)
                            .setView(input)
                            .setPositiveButton(R.string.channel_change_ok, new ConfirmClickListener(this, input, fullTopic))
                            .setNegativeButton(R.string.channel_change_cancel, new CancelClickListener(this))
                            .show();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
