/*
 * Holds one message's topic, text and numeric type. The fields are visible to the package, and
 * here only the constructor sets them. serialVersionUID fixes the version of the serialized form.
 */
package test.WISE.mqttapp;

import java.io.Serializable;

// A message shown in a list: type 0 normal, 1 alarm, 2 saved for publishing
public class MqttMessage2 implements Serializable
{
    private static final long serialVersionUID = 1L;

    String topic;
    String message;
    int type;

    public MqttMessage2(String topic, String message, int type)
    {
        this.topic = topic;
        this.message = message;
        this.type = type;
    }

    public String getTopic()
    {
        return topic;
    }

    public String getMessage()
    {
        return message;
    }

    public int getType()
    {
        return type;
    }
}
