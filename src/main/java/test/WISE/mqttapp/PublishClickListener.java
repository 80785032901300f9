/*
 * Publishes a saved message when its row is tapped by broadcasting a PUBLISH command to the
 * service, then shows a short confirmation toast.
 */
package test.WISE.mqttapp;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import test.amber.demomqtt.R;

class PublishClickListener implements View.OnClickListener 
{
    final MessageAdapter adapter;    
        
    PublishClickListener(MessageAdapter adapter) 
    {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) 
    {
        // Topic and message are read back from the row's key and value text views, which
        // MessageAdapter filled from the bound message.
        String topic = ((TextView) v.findViewById(R.id.key)).getText().toString();
        String message = ((TextView) v.findViewById(R.id.value)).getText().toString();            
        
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("cmd", "PUBLISH");
        serviceIntent.putExtra("Topic", topic);
        serviceIntent.putExtra("Message", message);
        
        serviceIntent.setAction("android.intent.wise.activity2service");
        adapter.inflater.getContext().sendBroadcast(serviceIntent);      
      
        // The toast appears as soon as the broadcast is sent, whatever the service then does with
        // it.
        Toast.makeText(adapter.getContext(), R.string.published, Toast.LENGTH_SHORT).show();
    }
}
