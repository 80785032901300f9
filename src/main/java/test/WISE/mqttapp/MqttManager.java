/*
 * Owns at most one MqttThread worker and forwards commands to it. start creates and starts the
 * worker only when none exists. stop shuts the worker down and drops it, so a later start builds a
 * new one. While there is no worker, every other call does nothing and publish returns false.
 */
package test.WISE.mqttapp;

import android.content.Context;

public class MqttManager 
{       
    MqttThread worker;   
    Context context;
    
    void start(Context context)
    {       
        this.context = context;
        
        if (worker == null)
        {
            worker = new MqttThread(this.context);
            worker.start();
        }       
    }
    
    void stop()
    {
        if (worker != null)
        {    
            worker.shutdown();
            worker = null;
        } 
    }
        
    public void setForeground(boolean foreground) 
    {
    	if (worker != null)
        	worker.setSubscriptionMode(foreground);
    }
    
    public boolean publish(String topic, String message, boolean isRetained, final int qos) 
    {	
    	if (worker == null)
    		return false;
    	else
    		return worker.publish(topic, message, isRetained, qos);
    }  
        
    public void connect() 
    {       
        if (worker != null)
        	worker.requestReconnect();
    }
    
    public void subscribe() 
    {       
        if (worker != null)
        	worker.reloadTopics();
    }
}
