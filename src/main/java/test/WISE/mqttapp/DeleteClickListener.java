/*
 * Deletes a saved publish message when its row's delete button is tapped. It removes the message
 * from the shared MainActivity.publishList, rewrites the stored serialized list and redraws the
 * publish adapter.
 */
package test.WISE.mqttapp;

import android.content.SharedPreferences;
import android.view.View;

class DeleteClickListener implements View.OnClickListener 
{
    final MessageAdapter adapter;
        
    DeleteClickListener(MessageAdapter adapter) 
    {
        this.adapter = adapter;
    }

    @Override
        public void onClick(View v) 
        {
            // MessageAdapter sets this tag to the bound row's message on every bind, so it always
            // names the row that was tapped.
            MqttMessage2 msg = (MqttMessage2)v.getTag();

            MainActivity.publishList.remove(msg);
            
            SharedPreferences.Editor edit = MainActivity.publishPrefs.edit();
            try 
            {
                edit.putString(MainActivity.publishListKey, ObjectCodec.serialize(MainActivity.publishList));                
            } 
            catch (Exception e) {}
           
            edit.commit();          
            
            if (MainActivity.publishAdapter != null)
            	MainActivity.publishAdapter.notifyDataSetChanged();
        }
}
