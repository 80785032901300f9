/*
 * Handles the publish button. It reads the topic, message and retained flag from the activity's
 * inputs and asks the activity to send the publish. It then stores the three values in the
 * settings so they come back on the next start, hides the soft keyboard and shows a toast.
 */
package test.WISE.mqttapp;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import test.amber.demomqtt.R;

class PublishButtonListener implements View.OnClickListener {
    final MainActivity activity;

    PublishButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String topic = activity.topicInput.getText().toString();
        String msg = activity.messageInput.getText().toString();
        boolean retained = activity.retainedCheck.isChecked();
        activity.sendPublishRequest();
        activity.settings.setPublishTopic(topic);
        activity.settings.setPublishMessage(msg);
        activity.settings.setPublishRetained(retained);
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The flipper's window token names the activity window whose keyboard is hidden. Flags 0
        // hide it whether it was shown implicitly or explicitly.
        imm.hideSoftInputFromWindow(activity.flipper.getWindowToken(), 0);
        Toast.makeText(activity.getApplicationContext(), R.string.published, Toast.LENGTH_SHORT).show();
    }
}
