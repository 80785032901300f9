/*
 * Wraps SharedPreferences so that reading a missing key first stores the given default, leaving
 * the key present afterwards. Integers are kept as strings and parsed on read. Every write commits
 * synchronously before returning.
 */
package test.WISE.prefs;

import android.content.SharedPreferences;

public class PrefStore
{
    protected SharedPreferences prefs;
    
    protected PrefStore(SharedPreferences prefs)
    {
        this.prefs = prefs;        
    }
    
    public boolean hasKey(String key)
    {
        if (prefs.contains(key))
            return true;
        else
            return false;
    }  
    
    public int getInt(String key, int defValue) 
    {
        if (hasKey(key) == false)
            putInt(key, defValue);
        
        // For example, getInt(key, 5) on a missing key stores "5" and returns 5. Stored text that
        // is not a number makes parseInt throw NumberFormatException.
        return Integer.parseInt(prefs.getString(key, ""));
    }
    
    public void putInt(String key, int value) 
    {
        putString(key, Integer.toString(value));
    }

    public boolean getBoolean(String key, boolean defValue) 
    {
        if (hasKey(key) == false)
            putBoolean(key, defValue);

        // On a first read this returns the default just written, so the stored and returned values
        // agree.
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) 
    {           
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
                
        edit.commit();
    }
    
    public String getString(String key, String defValue) 
    {
        if (hasKey(key) == false)
            putString(key, defValue);
        
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) 
    {       
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
                
        edit.commit();
    }
    
}
