/*
 * Saves the typed topic and message as a stored publish entry. It appends the entry to the
 * activity's shared publish list, writes the whole list to preferences as an ObjectCodec string,
 * refreshes the list view and hides the keyboard.
 */
package test.WISE.mqttapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import test.amber.demomqtt.R;

class SaveMessageListener implements View.OnClickListener {
    final MainActivity activity;

    SaveMessageListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The list header is made visible when the first entry is added.
        if (MainActivity.publishList.isEmpty())
            ((TextView)activity.findViewById(R.id.textView_pub_list)).setVisibility(View.VISIBLE);
        String topic = activity.topicInput.getText().toString();
        String msg = activity.messageInput.getText().toString();
        MqttMessage2 mqttMessage2 = new MqttMessage2(topic, msg, 2);
        MainActivity.publishList.add(mqttMessage2);
        // The whole list is rewritten on every save. If serializing fails, the stored string stays
        // as it was, and commit still runs synchronously.
        SharedPreferences.Editor editor = MainActivity.publishPrefs.edit();
        try {
            editor.putString(MainActivity.publishListKey, ObjectCodec.serialize(MainActivity.publishList));
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.commit();
        if (MainActivity.publishAdapter != null)
            MainActivity.publishAdapter.notifyDataSetChanged();
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.flipper.getWindowToken(), 0);
    }
}
