/*
 * Base for the app's tests against a real broker. Before each test it clears the static message
 * lists and points the stored host and port at the local broker. After each test it closes the app
 * and the peer client. Tests call open or start to build MainActivity and then MQTTService from
 * the intent the activity started, and stop to tear both down as a process end would. The app's
 * state is read from the toolbar subtitle, which waitFor polls while running the main looper. A
 * second Paho client, the peer, publishes test messages and records what it receives in the queue.
 */
package test.WISE.mqttapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Starts the app as Android does, against mosquitto on 127.0.0.1, and shuts it down after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String BROKER = "tcp://127.0.0.1:1883";

    Application application;
    SharedPreferences prefs;
    ActivityController<MainActivity> app;
    MainActivity activity;
    ServiceController<MQTTService> service;
    MqttClient peer;
    /** What the peer receives, as "topic=payload", with " retained" for a retained message */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void pointAtThisMachine() {
        // Both lists are static, so they outlive one test in the same JVM. Clearing them makes
        // each test start like a fresh process.
        MQTTService.alarmList = null;
        MainActivity.publishList = null;
        application = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(application);
        // The port comes from -Dport as a string, 1883 by default. commit writes at once, so the
        // values are in place before the activity reads them.
        prefs.edit().putString("host", "127.0.0.1").putString("port", System.getProperty("port", "1883")).commit();
    }

    @After
    public void shutDown() throws Exception {
        stop();
        // The peer exists only if a test called peer() or send().
        if (peer != null)
            peer.disconnect();
    }

    /**
     * Opens the app and waits for its first connect to end: Paho hangs when the service is stopped while
     * it connects
     */
    void start() {
        open();
        waitFor("connect", () -> subtitle().equals("127.0.0.1 (connected)") || subtitle().equals("Connect failed"));
    }

    /** Opens the app: MainActivity, then MQTTService with the intent that MainActivity sent */
    void open() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        // Robolectric records startService calls instead of running them, so the service is built
        // by hand from the recorded intent. startCommand(0, 1) passes flags 0 and start id 1.
        Intent intent = shadowOf(application).getNextStartedService();
        service = Robolectric.buildService(MQTTService.class, intent).create().startCommand(0, 1);
    }

    /** Closes app and service, and clears the static lists as a new process would have them */
    void stop() {
        if (app != null)
            app.pause().stop().destroy();
        if (service != null)
            service.destroy();
        app = null;
        service = null;
        MQTTService.alarmList = null;
        MainActivity.publishList = null;
    }

    String subtitle() {
        CharSequence text = activity.toolbar.getSubtitle();
        return text == null ? "" : text.toString();
    }

    void waitConnected() {
        waitFor("connected", () -> subtitle().equals("127.0.0.1 (connected)"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier done) {
        // The deadline is 15 seconds. Each round runs pending main-looper tasks and checks the
        // condition, then sleeps 50 ms so that Paho's own threads can make progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A second client on the broker, subscribed to the given topics */
    MqttClient peer(String... topics) throws Exception {
        if (peer == null) {
            // A generated id keeps the peer apart from the app's client. MemoryPersistence keeps
            // in-flight state in memory, so no files are written.
            peer = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
            peer.connect();
        }
        for (String topic : topics)
            peer.subscribe(topic, (t, m) -> received.add(t + "=" + m + (m.isRetained() ? " retained" : "")));
        return peer;
    }

    void send(String topic, String message) throws Exception {
        // QoS 1 and not retained. Calling peer() with no topics only makes sure the client exists
        // and is connected.
        peer().publish(topic, message.getBytes(), 1, false);
    }
}
