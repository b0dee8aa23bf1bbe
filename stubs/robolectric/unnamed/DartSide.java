/*
 * Stand-in for the Flutter front end (the Dart side), which can't be had here, and the example
 * that the README's start command runs. Under Robolectric it starts MainActivity as Android does,
 * then plays a calls file, a line each:
 *
 *   connection|plugin METHOD [JSON arguments]   a channel call; "bytes:BASE64" gives bytes and
 *                                               "$last" the previous answer
 *   android secure|insecure                     the lock screen
 *   android install PACKAGE [internet]          another app installed, asking for INTERNET or not
 *   android result CODE ok|cancel               the started activity's answer
 *   android usb EXTRA...                        a USB_STATE broadcast, e.g. "connected adb"
 *   android timeout                             the system times the connection service out
 *
 * After each line it lets the main looper and the plugin's executor run until the call is
 * answered, runs the services the app started (onStartCommand) and destroys those stopped, and
 * prints the answer and each call the app sends to the Dart side. Tests drive the app with it too.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.syririo.larimar.ConnectionService;
import com.syririo.larimar.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DartSide {
    /** An answer to a call, as the Dart side gets it. */
    public static final class Reply implements Result {
        public volatile boolean done;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object value) {
            this.value = value;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            code = "notImplemented";
            done = true;
        }

        @Override
        public String toString() {
            return code == null ? show(value) : code.equals("notImplemented") ? "not implemented" : "error " + code + ": " + message;
        }
    }

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** The services Android runs for the app, by class. */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The calls the app sent to the Dart side, as "method arguments". */
    public final List<String> received = new ArrayList<>();
    private final Map<String, Reply> waiting = new LinkedHashMap<>();
    private int startId;
    private Object last;

    public static void main(String[] args) {
        System.setProperty("larimar.calls", args[0]);
        org.junit.runner.Result result = JUnitCore.runClasses(DartSide.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        String file = System.getProperty("larimar.calls");
        if (file == null) return;
        start();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("android")) {
                android(parts[1], parts.length > 2 ? parts[2].split("\\s+") : new String[0]);
                System.out.println(line);
            } else {
                Object arguments = parts.length > 2 ? fromJson(new JSONObject("{\"a\":" + parts[2] + "}").get("a")) : null;
                Reply reply = call(parts[0], parts[1], arguments);
                last = reply.value;
                System.out.println(parts[0] + " " + parts[1] + " -> " + (reply.done ? reply : "(waiting)"));
                if (!reply.done) waiting.put(parts[0] + " " + parts[1], reply);
            }
            for (Iterator<Map.Entry<String, Reply>> it = waiting.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Reply> entry = it.next();
                if (entry.getValue().done) {
                    System.out.println(entry.getKey() + " answered -> " + entry.getValue());
                    it.remove();
                }
            }
        }
        finish();
    }

    /** Starts MainActivity as Android does, with a fresh device keystore. */
    public DartSide start() {
        AndroidKeyStoreStandIn.install();
        controller = Robolectric.buildActivity(MainActivity.class);
        // On a device an activity's context has a display; Robolectric's doesn't say so.
        Object context = controller.get().getBaseContext();
        ReflectionHelpers.setField(context, "mContextType", ReflectionHelpers.getStaticField(context.getClass(), "CONTEXT_TYPE_ACTIVITY"));
        activity = controller.setup().get();
        for (ChannelEndpoint channel : activity.channels.values()) {
            channel.dartSide = (call, result) -> {
                String sent = call.method + " " + show(call.arguments);
                received.add(sent);
                System.out.println("to Dart on " + channel.name + ": " + sent);
            };
        }
        return this;
    }

    /**
     * A call on the channel "larimar/NAME", after which the main looper and the plugin's executor
     * run until both are idle: an answer that waits on something else, like an activity result,
     * is not done yet.
     */
    public Reply call(String name, String method, Object arguments) throws Exception {
        Reply reply = new Reply();
        activity.channels.get("larimar/" + name).invoke(method, arguments, reply);
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.plugin != null && !reply.done) {
            activity.plugin.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        runServices();
        return reply;
    }

    /** What Android does with the services that the app started and stopped. */
    public void runServices() {
        ShadowApplication app = shadowOf(activity.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            Class<? extends Service> type = serviceClass(intent);
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                services.put(type, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(serviceClass(intent));
            if (service != null) service.destroy();
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                it.remove();
                service.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running service of that class, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type);
        return service == null ? null : type.cast(service.get());
    }

    /** Ends the run: the services and the activity are destroyed. */
    public void finish() {
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
        controller.pause().stop().destroy();
    }

    private void android(String event, String[] args) throws Exception {
        switch (event) {
            case "secure":
            case "insecure":
                shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(event.equals("secure"));
                break;
            case "install":
                install(activity, args[0], args.length > 1);
                break;
            case "result":
                Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
                if (args[0].equals("24258")) ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(started, args[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case "usb":
                Intent usb = new Intent("android.hardware.usb.action.USB_STATE");
                for (String extra : args) usb.putExtra(extra, true);
                activity.sendBroadcast(usb);
                break;
            case "timeout":
                service(ConnectionService.class).onTimeout(startId, 1);
                break;
            default:
                throw new IllegalArgumentException("unknown event: " + event);
        }
        runServices();
    }

    /** Installs another app, asking for INTERNET or not. */
    public static void install(Activity activity, String packageName, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.requestedPermissions = internet ? new String[]{"android.permission.INTERNET"} : new String[0];
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object fromJson(Object json) throws Exception {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        if ("$last".equals(json)) return last;
        if (json instanceof String && ((String) json).startsWith("bytes:")) {
            return Base64.getDecoder().decode(((String) json).substring(6));
        }
        return json;
    }

    private static String show(Object value) {
        return value instanceof byte[] ? "bytes:" + Base64.getEncoder().encodeToString((byte[]) value) : String.valueOf(value);
    }
}
