/*
 * Runs in the background, owns the MQTT worker through MqttManager and takes activity commands
 * through a CommandReceiver that only permitted senders can reach. onCreate starts the manager,
 * registers the receiver and loads the alarm list; onDestroy stops the manager and unregisters the
 * receiver. The static alarm list and its preferences are shared with MainActivity, which loads
 * them the same way when they are still null. addAlarm and clearAlarms write every change back as
 * one serialized string.
 */
package test.WISE.mqttapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.ArrayList;

public class MQTTService extends Service 
{
	MqttManager manager;
    AppSettings settings;
    CommandReceiver commandReceiver;
    
    public static String prefsName = "Alarm_List_Prefs";
    public static String alarmListKey = "Alarm_List";
    /**
     * Loaded at most once per process, by whichever of this service or MainActivity runs first;
     * prefs is assigned in the same step.
     */
    public static ArrayList<MqttMessage2> alarmList = null; 
    public static SharedPreferences prefs = null;
    public static String broadcastPermission = "test.amber.demomqtt.permission.BROADCAST";

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Binding is not supported; components reach the service only through start intents and
		// broadcasts.
		return null;
	}
	
    @Override
    public void onCreate() 
    {
    	manager = new MqttManager();
        
        AppSettings.init(this);
        settings = AppSettings.getInstance();
        
        manager.start(getApplicationContext());         

        commandReceiver = new CommandReceiver(manager, settings);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.wise.activity2service");
        // Only senders holding broadcastPermission can deliver commands to the receiver.
        registerReceiver(commandReceiver, filter, broadcastPermission, null);
                
        if (alarmList == null)
        {
            prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            
            try
            {
                String alarmsString = prefs.getString(alarmListKey, null);
                if (alarmsString != null)
                    alarmList = (ArrayList<MqttMessage2>) ObjectCodec.deserialize(alarmsString);
                else
                    alarmList = new ArrayList<MqttMessage2>(); 
            }
            catch (Exception e)
            {
                alarmList = new ArrayList<MqttMessage2>();                
            }                    
        }    
        
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        //Process incoming requests
    	if (intent != null)
        {
            String entrance = intent.getStringExtra("service_entrance");

            if (!entrance.isEmpty())
            {
                //Request sent from activity
                if (entrance.equals("app"))
                {
                	// A start from MainActivity carries "app" and switches the worker out of
                	// foreground subscription mode.
                	manager.setForeground(false);
                }
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() 
    {
    	manager.stop();

        unregisterReceiver(commandReceiver);
    	
    	super.onDestroy();
    }
    
    public static void addAlarm(MqttMessage2 msg)
    {
        if (alarmList == null)
            alarmList = new ArrayList<MqttMessage2>();   
        
        alarmList.add(msg);
        
        // Relies on prefs having been assigned by an earlier load in onCreate here or in
        // MainActivity. The whole list is rewritten on every add.
        SharedPreferences.Editor edit = prefs.edit();
        try 
        {
            edit.putString(alarmListKey, ObjectCodec.serialize(alarmList));                
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }   
        edit.commit();            
    }
    
    public static void clearAlarms()
    {
        if (alarmList != null)
            alarmList.clear();
        
        if (prefs != null)
        {            
            SharedPreferences.Editor edit = prefs.edit();
            // Storing null removes the key, so the next load finds nothing and starts with an
            // empty list.
            edit.putString(alarmListKey, null);                
               
            edit.commit();
        }
    }
}
