/*
 * Keeps one process-wide settings object over the default shared preferences and turns its stored
 * keys into connection and publish values. init must run before getInstance, which returns null
 * until then. Each getter falls back to a fixed default when its key is absent. The publish
 * setters store what the publish screen last held, so it can be shown again on the next start.
 */
package test.WISE.mqttapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import test.WISE.prefs.PrefStore;

// The app's settings: the default preferences that the settings screen (R.xml.settings) writes
public class AppSettings extends PrefStore
{
    private static AppSettings instance = null;

    private AppSettings(SharedPreferences prefs)
    {
        super(prefs);
    }

    public static void init(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The comparison is by reference: when the context yields a different preferences object,
        // the held instance is replaced so it never keeps reading the old store.
        if (instance == null || instance.prefs != prefs)
            instance = new AppSettings(prefs);
    }

    public static AppSettings getInstance()
    {
        return instance;
    }

    public String getHost()
    {
        return getString("host", "192.168.1.1");
    }

    public int getPort()
    {
        return getInt("port", 1883);
    }

    public String getUrl()
    {
        return getHost() + ":" + getPort();
    }

    public String getServerUri()
    {
        return "tcp://" + getUrl();
    }

    public int getTimeout()
    {
        // Fixed at 10 and not read from the preferences, so no setting can change it.
        return 10;
    }

    public boolean isAuthEnabled()
    {
        return getBoolean("use_auth", false);
    }

    public String getUsername()
    {
        return getString("username", "");
    }

    public char[] getPassword()
    {
        // toCharArray builds a new array on every call, so a caller may clear its copy without
        // touching the stored value.
        return getString("password", "").toCharArray();
    }

    public String[] getTopics()
    {
        // Splits on commas together with any spaces around them: "WISE-1/#, WISE-2/#" gives
        // {"WISE-1/#", "WISE-2/#"}. An empty stored value gives one empty string, not an empty
        // array.
        return getString("subtopic", "WISE-1/#").trim().split("\\s*,\\s*");
    }

    public boolean isKeepAlive()
    {
        return getBoolean("keep_alive", true);
    }

    public String getPublishTopic()
    {
        return getString("publish_topic", "");
    }

    public void setPublishTopic(String topic)
    {
        putString("publish_topic", topic);
    }

    public String getPublishMessage()
    {
        return getString("publish_message", "");
    }

    public void setPublishMessage(String message)
    {
        putString("publish_message", message);
    }

    public boolean isPublishRetained()
    {
        return getBoolean("publish_retained", false);
    }

    public void setPublishRetained(boolean retained)
    {
        putBoolean("publish_retained", retained);
    }
}
