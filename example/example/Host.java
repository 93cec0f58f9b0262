/*
 * Arguments reach the JUnit test through a system property because JUnitCore creates the Host
 * itself: main joins them with newlines, and run() splits them again. run() chooses a mode, and in
 * the plug-in mode start() wires the module to an Activity before any call(). call() finds the
 * annotated method by reflection and hands it a new callback. Keep-alive payloads from that
 * callback collect in events, and await() and settle() read that list while they pump the
 * Robolectric main looper. After each command, settle() waits until events have been quiet for two
 * seconds, so the events a call produces print before the next command does.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.ParcelUuid;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalsara.BTReceiver;
import com.selbevan.plus.printer.jysdkplugin.APP;
import com.selbevan.plus.printer.jysdkplugin.JPrintSDKModule;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import standin.BlePrinterStandIn;
import standin.PrinterStandIn;

/**
 * Plays the uni-app host under Robolectric, and no more: it creates the application, calls
 * APP.onCreate, builds an Activity, gives JPrintSDKModule an instance whose context is that
 * Activity, sets a listener that prints every event as one JSON line, starts the device
 * stand-ins, and runs the JS calls named on its command line.
 * <p>
 * {@code method [jsonArgument] ...} runs those calls; {@code bt} or {@code bt-nolistener} drives
 * BTReceiver instead. Settings: {@code --ssid=}, {@code --pass=} (the network the BLE printer
 * joins), {@code --out=} (where the printer writes what it receives).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    /**
     * Passed, with the output directory, to the PrinterStandIn that run() opens.
     */
    public static final String PRINTER_MAC = "A4:C1:38:0B:22:7F";

    /**
     * Set by start(). call() invokes on this module, so a Host made with new Host() alone fails on
     * its first call.
     */
    public Activity activity;
    public JPrintSDKModule module;
    /**
     * Every keep-alive payload in arrival order. The wrapper synchronizes add and size, and await
     * holds the list's lock while iterating, as Collections.synchronizedList requires.
     */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) {
        // Set before runClasses so that the runner sees it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // JUnit has no way to pass arguments to a test, so they travel as one newline-joined
        // string. An argument that contains a newline comes back as two arguments.
        System.setProperty("host.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exit code 0 only when the test passed. Any failure's stack trace has already gone to
        // stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's start: the plug-in created and joined as uni-app joins it, the listener set. */
    public static Host start() {
        Host host = new Host();
        Application application = RuntimeEnvironment.getApplication();
        // Marks the shadow default adapter enabled before the plug-in is created, so it is already
        // on for everything that follows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new APP().onCreate(application);
        // setup() drives the Activity through create, start and resume before it is handed out as
        // the module's context.
        host.activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.module = new JPrintSDKModule();
        host.module.mUniSDKInstance = new AbsSDKInstance(host.activity);
        // setListener takes no JSON argument. Whatever the module later sends through this
        // callback's invokeAndKeepAlive lands in events and prints as one JSON line.
        host.call("setListener", null);
        return host;
    }

    /** Calls a @UniJSMethod as JS would; returns its answer (its return value or its callback's). */
    public JSONObject call(String method, String argument) {
        // A one-element array so that the anonymous callback can store the answer in a captured,
        // effectively final variable.
        JSONObject[] answer = new JSONObject[1];
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // Only holds an answer if the method calls invoke before it returns. A payload
                // that is not a JSONObject throws ClassCastException.
                answer[0] = (JSONObject) data;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                events.add((JSONObject) data);
                System.out.println(JSON.toJSONString(data));
            }
        };
        // getMethods includes inherited public methods. The first one with this name and the
        // annotation wins, and the order getMethods returns among overloads is not specified.
        for (Method candidate : JPrintSDKModule.class.getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                try {
                    // A two-parameter method gets the parsed JSON object plus the callback; any
                    // other gets only the callback.
                    Object returned = candidate.getParameterCount() == 2
                            ? candidate.invoke(module, JSON.parseObject(argument), callback)
                            : candidate.invoke(module, callback);
                    // A non-null return value wins over the callback's answer. For example, a void
                    // method yields null from invoke, so answer[0] is used, and that is null if
                    // invoke was never called.
                    return returned != null ? (JSONObject) returned : answer[0];
                } catch (ReflectiveOperationException e) {
                    // Unwraps InvocationTargetException so that the trace shows the method's own
                    // exception, with the method name as the message.
                    throw new IllegalStateException(method, e.getCause() == null ? e : e.getCause());
                }
            }
        }
        // Thrown both for unknown names and for public methods that lack @UniJSMethod.
        throw new IllegalArgumentException("no such JS method: " + method);
    }

    /** Pumps the main looper until an event that matches arrives, or 20 s have passed. */
    public JSONObject await(Predicate<JSONObject> wanted) {
        // The deadline is wall-clock time, not the looper's clock, which pump() advances
        // separately.
        long late = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < late) {
            synchronized (events) {
                for (JSONObject event : events) {
                    // Looks at every event since start, including those from earlier calls, so an
                    // old match returns at once.
                    if (wanted.test(event)) {
                        return event;
                    }
                }
            }
            pump();
        }
        // null means nothing matched within 20 seconds.
        return null;
    }

    public JSONObject await(String code) {
        // Events without a "code" field never match. A null code throws NullPointerException on
        // the first event.
        return await(event -> code.equals(event.getString("code")));
    }

    /** Pumps until no event has come for two seconds (at most 30 s). */
    public void settle() {
        long late = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        int seen = events.size();
        // Ends at whichever comes first: two quiet seconds or the 30-second cap. Events at 0.5 s
        // and 1.2 s end the loop near 3.2 s, while one event every second runs it to 30 s.
        while (System.currentTimeMillis() < late && System.currentTimeMillis() - quietSince < 2000) {
            pump();
            if (events.size() != seen) {
                seen = events.size();
                quietSince = System.currentTimeMillis();
            }
        }
    }

    public static void pump() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due. The short real
        // sleep then lets background threads make progress between pumps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void run() throws Exception {
        List<String> args = new ArrayList<>(List.of(System.getProperty("host.args", "").split("\n")));
        // Splitting an empty property gives [""], so this leaves an empty list.
        args.removeIf(String::isEmpty);
        // Only the first argument decides the mode. "bt" keeps the listener; any other word
        // starting with "bt", such as bt-nolistener, drops it. All remaining arguments are
        // ignored.
        if (!args.isEmpty() && args.get(0).startsWith("bt")) {
            classicBluetooth(args.get(0).equals("bt"));
            return;
        }
        String ssid = "HomeNet", pass = "secret123", out = "target/printer-out";
        // Iterates a copy because removing from args while looping over args itself would throw
        // ConcurrentModificationException.
        for (String arg : new ArrayList<>(args)) {
            if (arg.startsWith("--")) {
                // Takes the value after the first '='. Every argument starting with "--" is
                // removed, even an unknown one, or one without '=' that matches none of the three
                // settings.
                String value = arg.substring(arg.indexOf('=') + 1);
                if (arg.startsWith("--ssid=")) ssid = value;
                if (arg.startsWith("--pass=")) pass = value;
                if (arg.startsWith("--out=")) out = value;
                args.remove(arg);
            }
        }
        Host host = start();
        try (PrinterStandIn printer = new PrinterStandIn(PRINTER_MAC, new File(out))) {
            // Only P3 gets true as the fifth argument, and it is the one the line printed below
            // calls set up.
            BlePrinterStandIn[] radios = {
                    new BlePrinterStandIn("11:22:33:44:55:01", "P1", new byte[]{0x00, 0x00}, new byte[]{0x03, (byte) 0xb0}, false, ssid, pass, new byte[]{127, 0, 0, 1}),
                    new BlePrinterStandIn("11:22:33:44:55:02", "P2", new byte[]{0x00, (byte) 0xfc}, new byte[]{0x46, 0x06}, false, ssid, pass, new byte[]{127, 0, 0, 1}),
                    new BlePrinterStandIn("11:22:33:44:55:03", "P3", new byte[]{0x00, 0x00}, new byte[]{0x03, (byte) 0xb0}, true, ssid, pass, new byte[]{127, 0, 0, 1}),
                    new BlePrinterStandIn("11:22:33:44:55:04", "Watch", new byte[]{0x4c, 0x00}, new byte[]{0x12, 0x34}, false, ssid, pass, new byte[]{127, 0, 0, 1}),
            };
            System.out.println("# printer on 127.0.0.1:" + printer.port() + ", writes to " + printer.outDir
                    + "; BLE printers P1, P2 (not set up), P3 (set up) and a watch; network " + ssid + "/" + pass);
            for (int i = 0; i < args.size(); i++) {
                String method = args.get(i);
                // An argument is taken only when the next word starts with "{". So "searchBle
                // {\"a\":1} stopScan" runs searchBle with that JSON, then stopScan with none.
                String argument = i + 1 < args.size() && args.get(i + 1).startsWith("{") ? args.get(++i) : null;
                System.out.println("> " + method + (argument == null ? "" : " " + argument));
                JSONObject answer = host.call(method, argument);
                if (answer != null) {
                    System.out.println("< " + JSON.toJSONString(answer));
                }
                // One pump runs what the call posted to the main looper before the two services
                // are announced.
                if (method.equals("searchPrints")) {
                    pump();
                    PrinterStandIn.announce(host.activity, printer.service("printer", "B003"), printer.service("scanner", "A001"));
                }
                if (method.equals("searchBle")) {
                    pump();
                    for (BlePrinterStandIn radio : radios) {
                        radio.advertise();
                    }
                }
                // Waits for the call's events to stop before the next "> " line is printed.
                host.settle();
            }
        }
    }

    /** Sends BTReceiver the broadcasts Android would for one discovery, a bond and a connection. */
    public void classicBluetooth(boolean withListener) {
        Application application = RuntimeEnvironment.getApplication();
        BTReceiver receiver = new BTReceiver();
        if (withListener) {
            receiver.setListener((data, tag) -> System.out.println(tag + " " + data.toJSONString()));
        } else {
            // With no listener set, Log output is sent to stdout so that anything BTReceiver logs
            // is visible.
            ShadowLog.stream = System.out;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{BluetoothDevice.ACTION_FOUND, BluetoothAdapter.ACTION_DISCOVERY_STARTED,
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED, BluetoothDevice.ACTION_BOND_STATE_CHANGED,
                BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothDevice.ACTION_UUID}) {
            filter.addAction(action);
        }
        application.registerReceiver(receiver, filter);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The speaker is classic-only with one service UUID. The headset is dual-mode and already
        // bonded.
        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(speaker).setName("Speaker");
        shadowOf(speaker).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(speaker).setUuids(new ParcelUuid[]{new ParcelUuid(UUID.fromString("0000110b-0000-1000-8000-00805f9b34fb"))});
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        shadowOf(headset).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);

        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        // The speaker is reported twice in one discovery, so the receiver meets a repeated device.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The sequence is a bond attempt that drops back to NONE, then a retry that ends BONDED.
        // The shadow state is set before each broadcast because the intents carry only
        // EXTRA_DEVICE and no bond-state extras.
        for (int state : new int[]{BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED}) {
            shadowOf(speaker).setBondState(state);
            broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        }
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        broadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
    }

    private static void broadcast(Intent intent) {
        // sendBroadcast only queues delivery on the main looper. idle() runs it, so each broadcast
        // is handled before the next one is sent and the order above holds.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
