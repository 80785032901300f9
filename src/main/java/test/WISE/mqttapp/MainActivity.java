/*
 * Main screen of the MQTT client: it starts MQTTService, shows the connection state in the
 * toolbar, and lists incoming messages, alarms, per-module channel values and saved publish
 * messages under a bottom tab bar. The service reports back through service2activity broadcasts,
 * which MessageReceiver turns into toolbar updates or addMessage calls. The activity sends
 * commands the other way as activity2service broadcasts. The alarm and publish lists are static,
 * shared with MQTTService and the click listeners, and loaded from preferences only while still
 * null. Each module view pairs a layout and a SimpleAdapter stored at the same index of two
 * parallel arrays.
 */
package test.WISE.mqttapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.roughike.bottombar.BottomBar;

import java.util.ArrayList;
import java.util.Arrays;

import test.amber.demomqtt.R;

public class MainActivity extends AppCompatActivity 
{	
	int sdkVersion = Build.VERSION.SDK_INT;
    
    //Tabs
    int currentTab = 1;

    //Publish list
    public static String publishPrefsName = "Publish_List_Prefs";
    /**
     * Key under which the serialized publish list is stored in publishPrefs; DeleteClickListener
     * writes to the same key.
     */
    public static String publishListKey = "Publish_List"; 
    /**
     * Static so DeleteClickListener can redraw it after a delete. It stays null until onCreate
     * builds it, which that listener checks for.
     */
    public static MessageAdapter publishAdapter;
    public static ArrayList<MqttMessage2> publishList = null;
    public static SharedPreferences publishPrefs = null;	
    
    //UI
    Toolbar toolbar;
    ImageView splash;
    ViewFlipper flipper = null; 

    IntentFilter filter;
    MessageReceiver messageReceiver;   
    AppSettings settings;
    
    //Bottom tabs    
    private BottomBar bottomBar;
    
    //Channels    
    int maxModules = 10;
    /**
     * Number of module views created so far. Slots 0 to moduleCount-1 of moduleLayouts and
     * moduleAdapters are filled.
     */
    int moduleCount = 0;
    TopicStore channels;
    LinearLayout moduleContainer;
    LinearLayout moduleLayouts[];
    SimpleAdapter moduleAdapters[];

    //Messages    
    ListView messageList;
    /**
     * Newest-first backing list for messageAdapter; addMessage inserts at index 0 and empties the
     * list once it passes 1000 entries.
     */
    ArrayList<MqttMessage2> messages;
    MessageAdapter messageAdapter;
    
    //Alarms
    ListView alarmList;
    MessageAdapter alarmAdapter;
    
    //Publish views
    EditText topicInput;
    EditText messageInput;
    CheckBox retainedCheck;
    Button publishButton;
    Button saveButton;
    ListView publishListView;

    //Menu
    Menu menu;
             
	@Override
	protected void onCreate(Bundle savedState) 
	{
		super.onCreate(savedState);
		setContentView(R.layout.activity_main);

		// Both arrays start at maxModules (10) slots; addMessage grows them together.
		moduleLayouts = new LinearLayout[maxModules];
		moduleAdapters = new SimpleAdapter[maxModules];

        AppSettings.init(this);
        settings = AppSettings.getInstance();
		Intent serviceIntent = new Intent(this, MQTTService.class);
		// The "app" extra makes MQTTService.onStartCommand turn off foreground subscription mode.
		// If the service already runs, only onStartCommand runs again, not its onCreate.
		serviceIntent.putExtra("service_entrance", "app");
        startService(serviceIntent);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setLogo(R.drawable.icon_disconnect);
		toolbar.setSubtitle(getResources().getString(R.string.connecting));
		
		splash = (ImageView)findViewById(R.id.opening);
		fadeOut(splash);
				
		moduleContainer = (LinearLayout)findViewById(R.id.layout_module_list);
		
		channels = new TopicStore();

		messages = new ArrayList<MqttMessage2>();		

		flipper = (ViewFlipper) findViewById(R.id.viewflipper);

        messageList = (ListView)findViewById(R.id.listView);
        messageAdapter = new MessageAdapter(this, messages);
        messageList.setAdapter(messageAdapter);        
        
        clearMessages();

        // Same load as in MQTTService.onCreate: whichever runs first reads the stored alarm list.
        // A missing key or a failed deserialize leaves an empty list.
        if (MQTTService.alarmList == null)
        {
	        MQTTService.prefs = getSharedPreferences(MQTTService.prefsName, Context.MODE_PRIVATE);
	        
	        try
	        {
	            String alarmsString = MQTTService.prefs.getString(MQTTService.alarmListKey, null);
	            if (alarmsString != null)
	                MQTTService.alarmList = (ArrayList<MqttMessage2>) ObjectCodec.deserialize(alarmsString);
	            else
	                MQTTService.alarmList = new ArrayList<MqttMessage2>(); 
	        }
	        catch (Exception e)
	        {
	            MQTTService.alarmList = new ArrayList<MqttMessage2>();                
	        }
        }
        
        alarmList = (ListView)findViewById(R.id.AlarmListView);
        // The adapter wraps the shared static list itself, so alarms added elsewhere appear once
        // notifyDataSetChanged is called.
        alarmAdapter = new MessageAdapter(this, MQTTService.alarmList);
        alarmList.setAdapter(alarmAdapter);
        
        topicInput = (EditText) findViewById(R.id.editMQTTPublishTopic);        
        messageInput = (EditText) findViewById(R.id.editMQTTPublishMessage);
        retainedCheck = (CheckBox) findViewById(R.id.checkMQTTPublishRetained);       
        publishButton = (Button) findViewById(R.id.button_publish);
        saveButton = (Button) findViewById(R.id.button_save_publish);
        publishListView = (ListView)findViewById(R.id.PublishListView);
        
        topicInput.setText(settings.getPublishTopic());
        messageInput.setText(settings.getPublishMessage());
        retainedCheck.setChecked(settings.isPublishRetained());
        
        // Loaded once per process; a missing key or a failed deserialize gives an empty list.
        if (publishList == null)
        {
            publishPrefs = getSharedPreferences(publishPrefsName, Context.MODE_PRIVATE);
            
            try
            {
                String publishListString = publishPrefs.getString(publishListKey, null);
                if (publishListString != null)
                    publishList = (ArrayList<MqttMessage2>) ObjectCodec.deserialize(publishListString);
                else
                    publishList = new ArrayList<MqttMessage2>(); 
            }
            catch (Exception e)
            {
                publishList = new ArrayList<MqttMessage2>();                
            }                    
        }
        
        // The saved-messages title is shown only when at least one saved message exists. Nothing
        // here hides it again if the list later empties.
        if (!publishList.isEmpty())
        {
	        TextView titleView = (TextView) findViewById(R.id.textView_pub_list);
	        titleView.setVisibility(View.VISIBLE);
        }
        
        // Static adapter over the static list, so DeleteClickListener can redraw it.
        publishAdapter = new MessageAdapter(this, publishList);
        publishListView.setAdapter(publishAdapter);       
        
        publishButton.setOnClickListener(new PublishButtonListener(this));
       	saveButton.setOnClickListener(new SaveMessageListener(this));
        
        // Created here but registered only after the bottom bar is set up; onDestroy unregisters
        // it.
        messageReceiver = new MessageReceiver(this); 
        filter = new IntentFilter();
        filter.addAction("android.intent.wise.service2activity");
                
        bottomBar = BottomBar.attach(this, savedState);
        
        bottomBar.a();
        bottomBar.b();
        bottomBar.setItemsFromMenu(R.menu.bottombar_menu, new TabSelectListener(this));
        // Positions 0 to 4 get the message, alarm, publish, console and settings colours, in that
        // order.
        bottomBar.mapColorForTab(0, ContextCompat.getColor(this, R.color.color_bb_Message));
        bottomBar.mapColorForTab(1, ContextCompat.getColor(this, R.color.color_bb_Alarm));
        bottomBar.mapColorForTab(2, ContextCompat.getColor(this, R.color.color_bb_Publish));
        bottomBar.mapColorForTab(3, ContextCompat.getColor(this, R.color.color_bb_Console));
        bottomBar.mapColorForTab(4, ContextCompat.getColor(this, R.color.color_bb_Settings));
        
        // Only broadcasts from senders holding MQTTService.broadcastPermission are delivered here.
        registerReceiver(messageReceiver, filter, MQTTService.broadcastPermission, null);

        // While the saved host still equals this literal, the activity opens on tab position 4,
        // the one given the settings colour.
        if (settings.getHost().equals("192.168.1.1"))
            bottomBar.selectTabAtPosition(4, true);
	}
	
	/** Called when the activity becomes fully visible to the user */
    @Override
    protected void onResume()
    {
        super.onResume();
                
        // Tells the service the app is in the foreground (status 0) each time the activity becomes
        // visible.
        sendAppStatus(0);
    }

    /** Called when the activity is no longer to be the foreground and visible to the user */
    @Override
    protected void onPause() 
    {
        super.onPause();
                                                
        // Status 1 is sent only when keep-alive is on; without it, onDestroy stops the service
        // instead.
        if (settings.isKeepAlive())
        	sendAppStatus(1);   
    }

	/** Called when the activity is no longer visible to the user */
    @Override
    protected void onStop()
    {
        super.onStop();

    }

    /** Called before the activity is destroyed */
    @Override
    protected void onDestroy() 
    {
        // Without keep-alive the service lives only as long as this activity; with it, the service
        // keeps running after the activity is gone.
        if (settings.isKeepAlive() == false)
            stopService(new Intent(this, MQTTService.class));
      
        // Pairs with the registerReceiver call in onCreate; without it the receiver would stay
        // registered after the activity is destroyed.
        unregisterReceiver(messageReceiver);
        super.onDestroy();
    }
    
    /**
     * Maps a bottom-bar menu item id to its repress string; any other id returns null.
     */
    String getRepressText(int id)
    {
        String str = null;
        
        switch (id)
        {
            case R.id.bb_menu_message:
                str = getResources().getString(R.string.bb_message_repress);
                break;
                
            case R.id.bb_menu_alarm:
                str = getResources().getString(R.string.bb_alarm_repress);
                break;
                
            case R.id.bb_menu_publish:
                str = getResources().getString(R.string.bb_publish_repress);
                break;                
                
            case R.id.bb_menu_console:
                str = getResources().getString(R.string.bb_console_repress);
                break;
                
            case R.id.bb_menu_settings:
                str = getResources().getString(R.string.bb_settings_repress);
                break;
                                 
            default:
                break;                            
        }
        
        return str;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) 
    {
        super.onSaveInstanceState(savedState);

    }

    /** Called when the focus is set or removed to this activity */  
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);

    }
    
    // Broadcast Receiver to receive messages from the MQTT service    
    public class MessageReceiver extends BroadcastReceiver 
    {
        MainActivity activity;
        
        public MessageReceiver(MainActivity activity)
        {
            this.activity = activity;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void onReceive(Context context, Intent intent) 
        {    
            // Expects extras holding a non-empty "type"; an empty type is ignored.
            Bundle bundle = intent.getExtras();  
            String type = bundle.getString("type");
            
            if (type.isEmpty())
                return;
            
            switch (type)
            {
                case "CONNECTION":
                    // Status 1 means connected, 0 disconnected, and any other value a failed
                    // attempt. For example, status 2 shows the connect_failed text with the
                    // disconnect icon.
                    int connection = bundle.getInt("status");
                    if (connection == 1)
                    {
                        //Connected
                        toolbar.setLogo(R.drawable.icon_connect);
                        toolbar.setSubtitle(settings.getHost() + " (" + getResources().getString(R.string.connected) + ")");
                    }   
                    else
                    {
                        toolbar.setLogo(R.drawable.icon_disconnect);                    
                        //Disconnected
                        if (connection == 0)
                            toolbar.setSubtitle(getResources().getString(R.string.disconnect));
                        //Failed
                        else
                            toolbar.setSubtitle(getResources().getString(R.string.connect_failed));
                    }
                    break;
                    
                //Normal message
                case "MQTT":
                    String topic = bundle.getString("mqtt_topic");
                    String message = bundle.getString("mqtt_msg");                        
                    
                    // Type 0 marks a normal message for addMessage; the ALARM case passes 1.
                    addMessage(topic, message, 0);
                    break;     
                    
                //Alarm message
                case "ALARM":
                    topic = bundle.getString("mqtt_topic");
                    message = bundle.getString("mqtt_msg");                        
                    
                    addMessage(topic, message, 1);
                    break;      
            } 
        }        
    }
    
    /**
     * Settings screen built from R.xml.settings, with one SettingsChangeListener shared by all six
     * preferences. Each key given to findPreference must exist in that XML; otherwise
     * findPreference returns null and setting the listener fails.
     */
    public static class SettingsFragment extends PreferenceFragment
    {   
        EditTextPreference hostPref;
        EditTextPreference portPref;
        EditTextPreference usernamePref;
        EditTextPreference passwordPref;
        EditTextPreference subtopicPref;    
        CheckBoxPreference useAuthPref;

        MainActivity activity;
                
        @Override
        public void onCreate(Bundle savedState) 
        {
            super.onCreate(savedState);

            addPreferencesFromResource(R.xml.settings);
            
            // The cast assumes the fragment is hosted by MainActivity.
            activity = (MainActivity)getActivity();
            
            SettingsChangeListener listener = new SettingsChangeListener(this);
            
            hostPref = (EditTextPreference) findPreference("host");
            portPref = (EditTextPreference) findPreference("port");
            usernamePref = (EditTextPreference) findPreference("username");
            passwordPref = (EditTextPreference) findPreference("password");     
            subtopicPref = (EditTextPreference) findPreference("subtopic");             
            useAuthPref = (CheckBoxPreference) findPreference("use_auth");
            
            hostPref.setOnPreferenceChangeListener(listener);
            portPref.setOnPreferenceChangeListener(listener);
            usernamePref.setOnPreferenceChangeListener(listener);
            passwordPref.setOnPreferenceChangeListener(listener);
            subtopicPref.setOnPreferenceChangeListener(listener);
            useAuthPref.setOnPreferenceChangeListener(listener);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	this.menu = menu;
    	
    	// Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.menu_main, menu);
    	    	    	
    	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {    	            
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Handle item selection
    	switch (item.getItemId())
        {
            // Clear acts on the current tab. Tab 1 empties the channel store and redraws every
            // module, 2 clears alarms, 3 resets the publish inputs, 4 clears the message list, and
            // any other value does nothing.
            case R.id.action_clear_msg:
                switch (currentTab)
                {
                    case 1:
                        channels.clearAll();                        
                        for (int i=0; i<moduleCount; i++)
                        {
                            if (moduleAdapters[i] != null)
                                moduleAdapters[i].notifyDataSetChanged();
                        }
                        break;
                        
                    case 2:
                        clearAlarms();
                        break;
                        
                    case 3:
                        topicInput.setText("");        
                        messageInput.setText("");
                        retainedCheck.setChecked(false);
                        break;
                        
                    case 4:
                        clearMessages();                        
                        break;
                        
                    default:
                        break;                    
                }
                break;
        }
    	
    	// Every item still goes to the superclass, whose result is returned even after a clear.
    	return super.onOptionsItemSelected(item);
    }
        
    
    public void clearMessages() 
    {
        // Only the activity's message list is emptied; module channels and alarms are left
        // untouched.
        messages.clear();        
        messageAdapter.notifyDataSetChanged();
    }
    
    public void clearAlarms() 
    {
        // Empties the shared alarm list and its stored copy, then redraws this screen's alarm
        // list.
        MQTTService.clearAlarms();
        
        if (alarmAdapter != null)
            alarmAdapter.notifyDataSetChanged();                       
    }
    
    public void addMessage(String topic, String message, int type) 
    {
        // Type 0 is a normal message and type 1 an alarm, as MessageReceiver passes them.
        MqttMessage2 msg = new MqttMessage2(topic, message, type);  

        //Clear the list once it holds more than 1000 messages
        if (messages.size() > 1000)
        	clearMessages();       

        // Inserted at the front, so the list runs newest first. The size check runs before the
        // add, so the list can reach 1001 entries; the next call empties it and leaves one entry.
        messages.add(0, msg);
        
        if (type == 0)
        {
	        // When channels.addMessage returns true, a new module view is built on channels'
	        // current entries and name. When it returns false, only the existing views are
	        // redrawn.
	        if (channels.addMessage(topic, message))
	        {
                // Both arrays double together, keeping a layout and its adapter at the same index.
                // For example, the 11th module grows them from 10 to 20 slots.
                if (moduleCount == moduleLayouts.length)
                {
                    moduleLayouts = Arrays.copyOf(moduleLayouts, moduleCount * 2);
                    moduleAdapters = Arrays.copyOf(moduleAdapters, moduleCount * 2);
                }

                //Get layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent; the layout is attached to moduleContainer further
                // down.
                View view = inflater.inflate(R.layout.listitem_module, null);
                
                moduleLayouts[moduleCount] = (LinearLayout) view.findViewById(R.id.layout_module);
                TextView nameView = (TextView)moduleLayouts[moduleCount].findViewById(R.id.moduleName);
	            ListView listView = (ListView)moduleLayouts[moduleCount].findViewById(R.id.moduleView);
	            // The topicKey and valueKey columns of each entry fill the channel_topic and
	            // channel_value views.
	            moduleAdapters[moduleCount] = new SimpleAdapter(this, channels.getEntries(), R.layout.listitem_channel, 
                        new String[] {channels.topicKey, channels.valueKey}, 
                        new int[] {R.id.channel_topic, R.id.channel_value}); 
	            
	            nameView.setText(channels.getCurrentName());	            
	            listView.setAdapter(moduleAdapters[moduleCount]);
	            listView.setOnItemClickListener(new ChannelClickListener(this));  
	            
	            moduleLayouts[moduleCount].setOnClickListener(new ModuleToggleListener(this));
	              
	            moduleContainer.addView(moduleLayouts[moduleCount]);                
	            // Incremented only after both arrays hold the new entries, so loops bounded by
	            // moduleCount see filled slots.
	            moduleCount++;
	        }
	
	        messageAdapter.notifyDataSetChanged();
	        
	        // Redraws every module list, not just one belonging to this topic.
	        for (int i=0; i<moduleCount; i++)
	        {
	        	if (moduleAdapters[i] != null)	        	
	        		moduleAdapters[i].notifyDataSetChanged();	        	
	        }
        }
        else if (type == 1)
        {
            // Alarms are not appended here; alarmAdapter redraws the shared MQTTService.alarmList,
            // which this method leaves unchanged.
            messageAdapter.notifyDataSetChanged();
            alarmAdapter.notifyDataSetChanged();
        }
    }
    
    private void fadeOut(ImageView imageView) 
    {
        // Three-second fade from opaque to transparent that speeds up towards the end.
        Animation animation = new AlphaAnimation(1F, 0F);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(3000);
        imageView.startAnimation(animation);
        // Hiding the view right after the animation starts keeps it hidden once the fade ends; the
        // running animation still draws it until then.
        imageView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Broadcasts a NOTIFICATION command carrying the app status to the service's command receiver;
     * onResume sends 0 and onPause sends 1.
     */
    void sendAppStatus(int appStatus)
    {
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("cmd", "NOTIFICATION");
        serviceIntent.putExtra("app_status", appStatus);
        serviceIntent.setAction("android.intent.wise.activity2service");
        sendBroadcast(serviceIntent);
    }
    
    /**
     * Asks the service to publish without topic or message extras, unlike sendPublish.
     */
    void sendPublishRequest()
    {
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("cmd", "PUBLISH");
        serviceIntent.setAction("android.intent.wise.activity2service");
        sendBroadcast(serviceIntent);
    }
    
    /**
     * Sends the topic and message under the "Topic" and "Message" extras, the same keys
     * PublishClickListener uses.
     */
    void sendPublish(String topic, String message)
    {
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("cmd", "PUBLISH");
        serviceIntent.putExtra("Topic", topic);
        serviceIntent.putExtra("Message", message);
        
        serviceIntent.setAction("android.intent.wise.activity2service");
        sendBroadcast(serviceIntent);
    }
    
    void sendConnect()
    {
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("cmd", "CONNECT");
        serviceIntent.setAction("android.intent.wise.activity2service");
        sendBroadcast(serviceIntent);
    }
          
    void sendSubscribe()
    {
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("cmd", "SUBSCRIBE");
        serviceIntent.setAction("android.intent.wise.activity2service");
        sendBroadcast(serviceIntent);
    }
}
