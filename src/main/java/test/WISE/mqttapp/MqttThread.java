/*
 * Background loop that keeps one MQTT connection alive, turns incoming messages into app
 * broadcasts and raises alarm notifications. run checks the client, reconnects through connect
 * when it is gone, then sleeps. Other threads steer it through requestReconnect, shutdown,
 * setSubscriptionMode, reloadTopics and publish, all of which share the client field. Every
 * connection change is reported by broadcastStatus, and every accepted message passes through
 * messageArrived and deliverMessage to the same broadcast action. Alarm topics are always
 * subscribed; user topics are added unless alarms-only mode is on.
 */
package test.WISE.mqttapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import test.amber.demomqtt.R;

class MqttThread extends Thread implements MqttCallback {
    Context context;
    /**
     * Set to null whenever the connection drops or fails, and a null client is how connect knows
     * it must build a new one. It is volatile because publish and the topic methods read it from
     * other threads.
     */
    volatile MqttClient client;
    AppSettings settings;
    MemoryPersistence persistence;
    /**
     * Both flags are written by other threads and polled by run about once a second, so they are
     * volatile.
     */
    volatile boolean reconnectRequested;
    volatile boolean stopped;
    /**
     * Set true after the first successful subscribe and never reset.
     */
    boolean subscribed;
    MqttConnectOptions connectOptions;

    /**
     * The alarm topics, subscribed in every mode. allTopics always begins with these and continues
     * with userTopics.
     */
    String[] defaultTopics = new String[]{"Alarm/#", "WISEAPP/Alarm/#"};
    String[] allTopics;
    String[] userTopics;

    public MqttThread(Context context) {
        super();
        reconnectRequested = false;
        subscribed = false;
        persistence = new MemoryPersistence();
        connectOptions = new MqttConnectOptions();
        this.context = context;
        settings = AppSettings.getInstance();
        // Topics are read once here; reloadTopics reads them again later.
        userTopics = settings.getTopics();
        // user defined topics + default topics

        buildTopicList();

        setName("MQTTThread");
    }

    /**
     * alarmsOnly true drops all topics and keeps only the alarm topics; false adds the user topics
     * again. The mode is stored first, so a later connect honours it even if the client calls
     * below fail. If nothing has been subscribed yet, resubscribe makes the next connect subscribe
     * to allTopics.
     */
    public void setSubscriptionMode(boolean alarmsOnly){
        isNotifyEnabled = alarmsOnly;
        try {
            if (isNotifyEnabled) {
                client.unsubscribe(allTopics);
                client.subscribe(defaultTopics);
            } else {
                broadcastStatus();  // Update any connection display on the console
                if (subscribed) {
                    client.subscribe(userTopics);
                } else {
                    resubscribe = true;
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Set when user topics are wanted before any subscribe has happened; connect uses it and
     * clears it.
     */
    boolean resubscribe = false;
    /**
     * Replaces the user topic set: it unsubscribes the old list, reads settings again, rebuilds
     * allTopics and subscribes the new list. With no client only the lists are rebuilt, and
     * connect uses them the next time it subscribes to allTopics.
     */
    public void reloadTopics() {
        try {
            if (client != null) {
                client.unsubscribe(userTopics);
            }

            userTopics = settings.getTopics();
            buildTopicList();

            if (client != null)
                client.subscribe(userTopics);
        } catch (Exception e) {
        }
    }

    public void requestReconnect() {
        reconnectRequested = true;
    }

    /**
     * Concatenates the defaults and then the user topics. With 2 defaults and 3 user topics the
     * result has 5 entries, with the user topics at indices 2 to 4. Must be rerun whenever
     * userTopics changes.
     */
    void buildTopicList() {
        allTopics = new String[defaultTopics.length + userTopics.length];
        for (int i = 0; i < defaultTopics.length; i++) {
            allTopics[i] = defaultTopics[i];
        }
        int offSet = defaultTopics.length;
        for (int i = 0; i < userTopics.length; i++) {
            allTopics[offSet + i] = userTopics[i];
        }
    }

    /**
     * Returns true only for a live connection. A client that exists but has dropped is torn down
     * through disconnect, which broadcasts status 0 and lets the next connect start with a new
     * client.
     */
    public boolean checkConnected() {
        boolean ok = false;
        if (client != null) {
            if (!client.isConnected()) {
                disconnect();
            }
            else {
                ok = true;
            }
        }
        return ok;
    }

    //
    //  Returns false if connection failed.
    //
    private boolean connect() {
        // When a client already exists nothing is done and success is reported.
        boolean ok = true;
        if (client == null) {
            try {
                // make sure there is internet access
                if (!hasNetwork()) {
                    return false;   // internet connection isn't ready, let's try later on
                }

                // if the URL isn't valid, return false and don't try to connect
                if (!isValidUrl(settings.getUrl()))
                    return false;

                // A new client is built on each attempt, and the same in-memory persistence object
                // is reused across clients.
                client = new MqttClient(settings.getServerUri(), getClientId(), persistence);
                // A clean session drops subscriptions held on the server, which is why every
                // successful connect subscribes again below.
                connectOptions.setCleanSession(true);
                connectOptions.setConnectionTimeout(settings.getTimeout());
                if (settings.isAuthEnabled()) {
                    // a blank user name is not accepted
                    if (settings.getUsername() != null && settings.getUsername().trim().equals("")) {
                        return false;
                    }
                    else {
                        connectOptions.setUserName(settings.getUsername());
                    }
                    connectOptions.setPassword(settings.getPassword());
                }

                try {
                    // A failed connect reports status 2 and clears client, so run tries again on
                    // its next pass.
                    client.connect(connectOptions);
                } catch (MqttException e) {
                    e.printStackTrace();
                    this.status = 2;
                    broadcastStatus();
                    client = null;
                    return false;
                }
                // The callback is registered only after connect succeeds, so connectionLost and
                // messageArrived begin together with the subscriptions below.
                client.setCallback(this);
                // The full list is used when alarms-only mode is off or a resubscribe is pending;
                // otherwise only the alarm topics are subscribed.
                if (resubscribe || !isNotifyEnabled) {
                    client.subscribe(allTopics);
                    resubscribe = false;
                }
                else {
                    client.subscribe(defaultTopics);
                }
                subscribed = true;
            } catch (MqttException e) {
                e.printStackTrace();
                this.status = 2;
                broadcastStatus();
                client = null;
                return false;
            }
            this.status = 1;
            broadcastStatus();
        }
        return ok;
    }

    /**
     * True only when the active network is connected, available and not in the middle of a
     * failover. No active network yields false.
     */
    private boolean hasNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;

        if (networkInfo != null && networkInfo.isConnected()) {
            // Some sort of connection is open, check if
            // the connection is usable
            if (networkInfo.isConnected() && networkInfo.isAvailable()) {
                // Not usable while the connection is switching over
                // to a new interface
                isAvailable = !networkInfo.isFailover();
            }
        }

        return isAvailable;
    }

    /**
     * Accepts a string that matches Android's WEB_URL pattern, or else an http or https URL that
     * java.net.URL can parse. Any other string makes connect give up before building a client.
     */
    public static boolean isValidUrl(String url) {
        /* Try creating a valid URL */

        boolean valid = Patterns.WEB_URL.matcher(url).matches();

        if (!valid) {
            if (URLUtil.isNetworkUrl(url)) {
                try {
                    new URL(url);
                    valid = true;
                } catch (Exception e) {
                }
            }
        }

        return valid;
    }

    /**
     * Uses the Wi-Fi MAC address as the client id when it is a real one, and otherwise a random id
     * generated by Paho, so the id can differ between connections.
     */
    private String getClientId() {
        String clientID = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        WifiInfo info = wifiManager.getConnectionInfo();
        clientID = info.getMacAddress();
        // Android 6 and later report the same placeholder address on every device
        if (clientID == null || clientID.equals("02:00:00:00:00:00")) {
            clientID = MqttAsyncClient.generateClientId();
        }
        return clientID;
    }

    /**
     * Gives the broker 10 ms to finish in-flight work and drops the client even if disconnect
     * throws. Status 0 is always broadcast, even when no client existed.
     */
    private void disconnect() {
        if (client != null) {
            try {
                client.disconnect(10);
            } catch (MqttException e1) {
                e1.printStackTrace();
            }
            client = null;
        }
        this.status = 0;
        broadcastStatus();
    }

    @Override
    public void run() {
        // The timeout is read once, so a later change in settings does not alter the sleep length
        // of a running thread.
        int timeout = settings.getTimeout();
        while (!stopped) {
            // A reconnect request tears the client down here, so the check below builds a new one
            // from current settings.
            if (reconnectRequested) {
                reconnectRequested = false;
                disconnect();
            }
            if (!checkConnected()) {
                connect();
            }
            // Thread loop sleep; returns early if stopped or a reconnect is requested
            for (int i = 0; i < timeout + 1; i++) {
                // With a timeout of 5 this waits up to 6 one-second steps, so stop and reconnect
                // requests are noticed within about a second. The interrupt sent by shutdown ends
                // the wait at once.
                try {
                    Thread.sleep(1000);
                    if (stopped || reconnectRequested)
                        break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        // Leaving the loop always ends with a disconnect, so the final status broadcast is 0.
        disconnect();
    }

    /**
     * Called from another thread. It sets stopped, closes the connection, interrupts the sleep and
     * blocks until run has returned.
     */
    public void shutdown() {
        stopped = true;
        disconnect();
        this.interrupt();
        try {
            this.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        disconnect();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // A message is kept only if its first segment contains WISE or Alarm and its second
        // segment is not "set" in any letter case. For example "WISE1/data" passes, while
        // "WISE1/SET/do0" and "Mod/data" are dropped.
        String[] topics = topic.split("/");      // Split the topic on '/' characters
        if ((!topics[0].contains("WISE") && !topics[0].contains("Alarm")) ||
                (topics.length > 1 && (topics[1].toLowerCase().equals("set") || topics[1].toLowerCase().equals("SET")))) {
            return;
        }
        Calendar currTime = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = sdf.format(currTime.getTime());
        // The separator of three spaces, a dash and three spaces is what TopicGroup.update splits
        // on to get the timestamp and the value back.
        String mqttMsg = dateString + "   -   " + message.toString();
        deliverMessage(topic, mqttMsg);
    }

    /**
     * Returns true only when the client is connected, qos is 0 to 2, the data is non-null and the
     * client accepted the message; any failure yields false. The payload is encoded with the
     * platform default charset.
     */
    public boolean publish(String pubTopic, String publishData, boolean retained, int qos) {
        boolean ok = false;
        if (checkConnected()) {
            if (qos >= 0 && 2 >= qos) {
                if (publishData == null) {
                } else {
                    try {
                        MqttMessage message = new MqttMessage();
                        message.setPayload(publishData.getBytes());
                        message.setRetained(retained);
                        message.setQos(qos);
                        client.publish(pubTopic, message);
                        ok = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Sends the current status code as a CONNECTION broadcast on the same action used for
     * messages.
     */
    public void broadcastStatus() {
        Intent intent = new Intent();
        intent.putExtra("type", "CONNECTION");
        intent.putExtra("status", this.status);
        intent.setAction("android.intent.wise.service2activity");
        context.sendBroadcast(intent);
    }

    /**
     * true means alarms-only mode: only the default topics are subscribed, and alarms raise
     * notifications.
     */
    boolean isNotifyEnabled = true;

    /**
     * An alarm is a message whose first segment, or else second segment, is exactly Alarm, which
     * matches the two default topics. Alarms are always added to MQTTService's alarm list and
     * raise a notification only in alarms-only mode. Every message is then broadcast with its
     * topic and timestamped text.
     */
    void deliverMessage(String subTopic, String shownMessage) {
        Intent intent = new Intent();
        String[] arr;
        arr = subTopic.split("/");
        if (arr[0].equals("Alarm") || (arr.length > 1 && arr[1].equals("Alarm"))) {
            intent.putExtra("type", "ALARM");
            MQTTService.addAlarm(new MqttMessage2(subTopic, shownMessage, 1));
            if(isNotifyEnabled) {
                showNotification(subTopic,shownMessage);
            }
        }
        else {
            intent.putExtra("type", "MQTT");

        }
        intent.putExtra("mqtt_topic", subTopic);
        intent.putExtra("mqtt_msg", shownMessage);
        intent.setAction("android.intent.wise.service2activity");
        context.sendBroadcast(intent);
    }

    public void showNotification(String subTopic, String shownMessage) {
        Random ran = new Random();
        // A random id below 65535 keeps alarms as separate notifications, but two alarms can draw
        // the same id and then the second replaces the first.
        int notifyID = ran.nextInt(65535);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Tapping the notification brings back the existing MainActivity instead of stacking a new
        // one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.setBigContentTitle(context.getResources().getString(R.string.alarm));
        String alarmMsg = subTopic + "\n" + shownMessage;
        style.bigText(alarmMsg);

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(context.getApplicationContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getResources().getString(R.string.alarm))
                .setContentText(subTopic + ": " + shownMessage)
                .setStyle(style)
                .setSound(alarmSound)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notifyID, notification);
    }

    int status = 0; // connection state: 0=disconnected, 1=connected, 2=connect failed
}
