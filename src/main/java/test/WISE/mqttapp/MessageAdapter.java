/*
 * Binds MqttMessage2 items to list rows. Types 0 and 1 (normal messages and alarms) use the plain
 * listitem layout with a coloured topic. Type 2 (saved publish messages) uses listitem_publish,
 * which has a delete button and a tap-to-publish area. The adapter backs the message, alarm and
 * publish lists in MainActivity and passes itself to DeleteClickListener and PublishClickListener
 * so they can reach its context.
 */
package test.WISE.mqttapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import test.amber.demomqtt.R;

public class MessageAdapter extends ArrayAdapter<MqttMessage2> 
{
    LayoutInflater inflater;
    
    public MessageAdapter(Context context, List<MqttMessage2> msgs) 
    {
        // Layout resource 0 is passed because getView inflates its own layouts.
        super(context, 0, msgs);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        // Get item
        MqttMessage2 message = getItem(position);
        
        int type = message.getType();
        String text = message.getTopic();
        String value = message.getMessage();

        // Inflate view
        if (convertView == null) 
        {
        	// Click listeners are attached only when a row is first inflated, and reused rows keep
        	// them. Per-item data therefore travels through the delete button's tag, set further
        	// down.
        	switch (type)
        	{
        		case 0:
        		case 1:
        			convertView = inflater.inflate(R.layout.listitem, null);           
        			break;	        			        			
        			
        		case 2:
        			convertView = inflater.inflate(R.layout.listitem_publish, null);
        			Button deleteButton = (Button) convertView.findViewById(R.id.delete_button);
        			deleteButton.setOnClickListener(new DeleteClickListener(this));
        			
        			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.saved_publich_message);
        			layout.setOnClickListener(new PublishClickListener(this));
        			break;
        			       
        		default:
        			break;
        	}            
        }
        
        // Set title
        TextView keyText = (TextView) convertView.findViewById(R.id.key);
        // Type 2 keeps the layout's own topic colour.
        if (type == 0)
        	keyText.setTextColor(keyText.getResources().getColor(R.color.color_Normal_Topic));
        else if (type == 1)
        	keyText.setTextColor(keyText.getResources().getColor(R.color.color_Alarm_Topic));
            
        keyText.setText(text);        

        // Set message
        TextView valueText = (TextView) convertView.findViewById(R.id.value);
        valueText.setText(value);
        
        if (type == 2)
        {
            Button deleteButton = (Button) convertView.findViewById(R.id.delete_button);
            // Reset on every bind, so DeleteClickListener removes the message now shown in this
            // row.
            deleteButton.setTag(message);            
        }
        
        return convertView;
    }
}
