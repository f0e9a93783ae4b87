/*
 * Runs a Cordova plug-in inside a Robolectric test JVM and acts as the Android system around it.
 * start builds an activity, makes the shadowed Wi-Fi connection report the loopback address, finds
 * the feature in config.xml and initializes that plug-in class. call sends one action to execute
 * and collects each PluginResult through its own CallbackContext. Both call and run wait in pump,
 * which idles the main looper and, in the same loop, creates, starts and destroys services from
 * the intents the shadow application recorded; it also builds activities started for a result and
 * passes their results to cordova.onActivityResult once they finish. The services and launched
 * maps outlive a single call, so a service started by one action keeps running into the next, and
 * start must run before call or pump because they use activity, cordova and plugin.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Does the part of the Cordova app that hosts the plug-ins, under Robolectric: it reads
 * res/xml/config.xml, creates the plug-in registered for a feature, calls execute and prints every
 * PluginResult, while it starts the services and activities that the plug-in asks for, as Android does.
 * Run as: mvn -q test -Dtest=CordovaHost -Dplugin=Stats -Dcalls='[["getCookies",["http://localhost/"]]]'
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {
    public AppCompatActivity activity;
    public CordovaInterfaceImpl cordova;
    public CordovaPlugin plugin;
    /**
     * Holds one controller per service class, keyed by the component class of the intent. A second
     * start of the same class reuses the controller and only runs onStartCommand again. Entries
     * leave only through destroy.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Activities started for a result, with their request codes. */
    private final Map<ActivityController<? extends Activity>, Integer> launched = new LinkedHashMap<>();
    /**
     * Counts the startId passed to onStartCommand. It is incremented before use, so the first
     * start gets 1, and ids stay distinct across all services for the life of this host.
     */
    private int startId = 0;

    /** The host itself, when run by -Dtest=CordovaHost. */
    @Test
    public void run() throws Exception {
        // -Dcalls is a JSON array of [action, args] pairs. With the default "[]", run only starts
        // the plug-in and pumps. -Dwait is in seconds and bounds each call and also the final
        // pump.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        long wait = Long.parseLong(System.getProperty("wait", "30"));
        // Sends android.util.Log output from the plug-in and its services to the console together
        // with the printed results.
        ShadowLog.stream = System.out;
        start(System.getProperty("plugin", "Stats"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            // optJSONArray gives null both when the second element is missing and when it is not
            // an array, so either case runs the action with empty args. until is null, so each
            // call waits only for a final result or for the wait to run out.
            call(call.getString(0), call.optJSONArray(1) == null ? new JSONArray() : call.getJSONArray(1), wait, null);
        }
        // i servizi ancora attivi (un download, una transcodifica) continuano fino a -Dwait
        pump(services::isEmpty, wait);
    }

    /** Creates the plug-in registered for the feature, as Cordova's PluginManager does. */
    public CordovaHost start(String feature) throws Exception {
        // setup() drives the activity through create, start and resume, so CordovaInterfaceImpl
        // gets a live activity; pump later asks this same activity for activities started for a
        // result.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        // La rete Wi-Fi del dispositivo è questa macchina
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // A plug-in that reads the device's Wi-Fi IP gets the loopback address, so any URL it
        // builds on that address points at servers reachable from this JVM.
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ConfigXmlParser parser = new ConfigXmlParser();
        // The parser reads config.xml from the activity's resources; both its plug-in entries and
        // its preferences are used below.
        parser.parse(activity);
        for (PluginEntry entry : parser.getPluginEntries()) {
            // Feature names are compared exactly and case-sensitively, and the first matching
            // entry wins.
            if (entry.service.equals(feature)) {
                // The plug-in class needs a no-argument constructor that reflection can call;
                // otherwise newInstance throws and start fails.
                plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getDeclaredConstructor().newInstance();
                // The web view argument is null here, so the plug-in receives cordova and the
                // config.xml preferences but no web view.
                plugin.privateInitialize(feature, cordova, null, parser.getPreferences());
                return this;
            }
        }
        // Reached only when no entry's service name equals the feature.
        throw new IllegalArgumentException("Feature non registrata in config.xml: " + feature);
    }

    /** Calls execute and runs Android until the callback finishes, until is true, or seconds pass. */
    public List<PluginResult> call(String action, JSONArray args, long seconds, Predicate<List<PluginResult>> until)
            throws Exception {
        // The plug-in may send results from any thread while pump reads them. For that reason,
        // every access to this list synchronizes on it.
        List<PluginResult> results = new ArrayList<>();
        // sendPluginResult is overridden without calling super, so results go only to this list
        // and the console. Setting finished here is what makes isFinished true for pump.
        CallbackContext callback = new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                synchronized (results) {
                    results.add(result);
                    // A result with keepCallback set, such as progress, leaves the call open; the
                    // first one without it ends the wait. A later keepCallback result would set
                    // finished back to false.
                    finished = !result.getKeepCallback();
                }
                // getStatus returns the ordinal, which is turned back into the Status constant so
                // that its name is printed instead of a number.
                System.out.println(plugin.getServiceName() + "." + action + " -> "
                        + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage()
                        + " keepCallback=" + result.getKeepCallback());
            }
        };
        System.out.println(plugin.getServiceName() + "." + action + " " + args);
        // When execute returns false, no result arrives, so pump runs until seconds pass or until
        // holds.
        if (!plugin.execute(action, args, callback)) System.out.println(plugin.getServiceName() + "." + action + " -> azione sconosciuta");
        // until receives a copy, so it can inspect the results without holding the lock that the
        // callback thread needs.
        pump(() -> callback.isFinished() || (until != null && until.test(snapshot(results))), seconds);
        // The returned list is a copy; results that arrive after the return are not in it.
        return snapshot(results);
    }

    private static List<PluginResult> snapshot(List<PluginResult> results) {
        synchronized (results) {
            return new ArrayList<>(results);
        }
    }

    /** Runs the main looper and starts what was asked, until done says so or seconds pass. */
    public void pump(java.util.function.BooleanSupplier done, long seconds) throws Exception {
        // The deadline is fixed once; for example, seconds = 30 gives a deadline 30,000 ms from
        // now. done is tested only after a full pass, so even seconds = 0 runs one pass.
        long end = System.currentTimeMillis() + seconds * 1000;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (true) {
            // Runs the tasks queued on the main looper, including work the plug-in or a service
            // posted since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each intent recorded by startService is consumed once here and delivered with flags
            // 0.
            while ((intent = app.getNextStartedService()) != null) {
                ServiceController<? extends Service> controller = services.get(classOf(intent));
                if (controller == null) {
                    // On the first start of a class, create() runs onCreate before any
                    // onStartCommand.
                    controller = Robolectric.buildService(classOf(intent).asSubclass(Service.class), intent).create();
                    services.put(classOf(intent), controller);
                }
                // withIntent sets this start's intent, so a later start with different extras
                // reaches onStartCommand with its own intent.
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            // A stopService intent destroys the service and drops its controller, so a later start
            // of that class builds a new instance.
            while ((intent = app.getNextStoppedService()) != null) {
                destroy(classOf(intent));
            }
            // The keys are copied because destroy removes entries during the loop. isStoppedBySelf
            // catches services that called stopSelf, which leave no stopped intent.
            for (Class<?> cls : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(cls).get()).isStoppedBySelf()) destroy(cls);
            }
            // Only one activity started for a result is taken per pass; others wait about 20 ms
            // for the next pass.
            ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
            if (forResult != null) {
                // The new activity is run up to resumed, and its request code is kept so the
                // result can be returned under it.
                launched.put(Robolectric.buildActivity(classOf(forResult.intent).asSubclass(Activity.class),
                        forResult.intent).setup(), forResult.requestCode);
            }
            // The explicit iterator lets finished activities be removed during the walk.
            for (Iterator<Map.Entry<ActivityController<? extends Activity>, Integer>> it = launched.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<ActivityController<? extends Activity>, Integer> entry = it.next();
                ShadowActivity shadow = shadowOf(entry.getKey().get());
                // isFinishing becomes true once the activity calls finish(). Its result code and
                // data are then read from the shadow and given to cordova with the original
                // request code.
                if (entry.getKey().get().isFinishing()) {
                    it.remove();
                    cordova.onActivityResult(entry.getValue(), shadow.getResultCode(), shadow.getResultIntent());
                    // After its result is delivered, the activity is taken down through pause,
                    // stop and destroy.
                    entry.getKey().pause().stop().destroy();
                }
            }
            // Sleeping 20 ms between passes gives background threads of the plug-in and its
            // services time to post more work.
            if (done.getAsBoolean() || System.currentTimeMillis() > end) return;
            Thread.sleep(20);
        }
    }

    /**
     * Returns the running instance of a service class, or null if that class was never started or
     * has been destroyed.
     */
    public Service service(Class<?> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : controller.get();
    }

    /**
     * The entry is removed first, so a class that is unknown or already destroyed is ignored.
     */
    private void destroy(Class<?> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) controller.destroy();
    }

    /**
     * Needs an explicit component in the intent: for an implicit intent getComponent() returns
     * null, and this throws a NullPointerException.
     */
    private static Class<?> classOf(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName());
    }
}
