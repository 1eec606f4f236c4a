/*
 * Runs MainActivity inside a JUnit test under Robolectric, with local ApiServer and OssServer
 * instances running and ApiClient pointed at the api server. Host.run installs a Dart listener
 * that prints and answers every call the app sends to Dart, then reads commands from standard
 * input. play turns each line into a call or message from the Dart side, and settle advances the
 * main looper afterwards. While settling, activities and services the app starts are built and
 * driven, finished screens are torn down, and new toasts are printed. Both servers stay open until
 * standard input ends.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import cn.dradador.collage.MainActivity;
import cn.dradador.collage.net.ApiClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;
import server.OssServer;

/**
 * Starts the app under Robolectric the way a phone would, with the stand-in servers on loopback,
 * and plays the Dart side from standard input: "<channel> <method> [JSON]", "message <channel>
 * <JSON>" or "view <viewType> <id>". Every call the app makes to Dart is printed as "<channel>
 * <method> <arguments>". The condition table is -Dconditions=id:status,... or
 * example/conditions.properties. A JSON {"$bytes": "text"} stands for a byte array.
 */
public final class StartApp {
    /**
     * Runs Host through JUnitCore so that RobolectricTestRunner builds the Android environment.
     * The process exits 0 only when the run succeeded; otherwise it prints each failure's stack
     * trace to standard error and exits 1.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        private final Application app = RuntimeEnvironment.getApplication();
        /**
         * Activities that launch built from intents the app started. settle keeps this list so it
         * can pause, stop and destroy each one once it is finishing.
         */
        private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        /**
         * How many entries of the shown-toast list have been printed so far. It persists across
         * settle calls, so each toast is printed only once.
         */
        private int toastsSeen;

        @Test
        public void run() throws Exception {
            // The only access key handed to OssServer. The line printed below repeats it so that a
            // client can sign its requests.
            Map<String, String> ossKeys = new HashMap<>();
            ossKeys.put("start-key", "start-secret");
            // try-with-resources closes both servers when standard input ends or when anything in
            // the body throws.
            try (ApiServer api = new ApiServer(conditions(), "YOUR_SIGN_SECRET"); OssServer oss = new OssServer(ossKeys)) {
                // ApiClient.url is static, because set takes a null receiver. It is replaced
                // before MainActivity is built so that requests made during startup already reach
                // the local api server.
                Field url = ApiClient.class.getDeclaredField("url");
                url.setAccessible(true);
                url.set(null, api.url());
                System.out.println("servers: api " + api.url() + ", oss " + oss.endpoint()
                        + " (access key start-key / start-secret)");
                ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
                DartExecutor dart = main.get().getFlutterEngine().getDartExecutor();
                // The listener is installed after create but before start and resume, so calls the
                // app makes to Dart while starting are printed too. Every message is answered with
                // a null reply, so the app's callbacks are never left waiting.
                dart.setDartListener((channel, message, reply) -> {
                    if (message instanceof MethodCall) {
                        MethodCall call = (MethodCall) message;
                        System.out.println(channel + " " + call.method + " " + call.arguments);
                    } else {
                        System.out.println("message " + channel + " " + message);
                    }
                    reply.reply(null);
                });
                main.start().postCreate(null).resume().visible();
                System.out.println("started " + MainActivity.class.getName());
                // One second of looper time lets the work posted during startup run, and launches
                // any screens it starts, before the first command is read.
                settle(1000);
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                // Reads until end of input. Blank lines are skipped, and each command is followed
                // by 300 ms of settling, which is enough for printer's 250 ms no-reply notice to
                // fire.
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) {
                        play(dart, line.trim());
                        settle(300);
                    }
                }
            }
        }

        private void play(DartExecutor dart, String line) {
            // Splitting into at most three words keeps JSON that contains spaces whole in the
            // third word. For example, "dradador.cn/account login {"token": "x"}" gives channel,
            // method and the whole JSON object.
            String[] words = line.split("\\s+", 3);
            try {
                // "message" and "view" need exactly three words. "message ch" has two, so it falls
                // through to the last branch and is treated as method "ch" on a channel named
                // "message"; requireChannel then reports that as a failure unless such a handler
                // exists.
                if (words[0].equals("message") && words.length == 3) {
                    requireChannel(dart, words[1]);
                    dart.sendFromDart(words[1], toJava(JSON.parse(words[2])), reply -> System.out.println("reply " + reply));
                } else if (words[0].equals("view") && words.length == 3) {
                    Map<String, Object> create = new HashMap<>();
                    create.put("viewType", words[1]);
                    create.put("id", Integer.parseInt(words[2]));
                    // Asks the platform-views channel to create a view, just as Dart would. The
                    // view type and id go in a map, and the id must parse as an int or the line
                    // fails.
                    dart.invokeFromDart("flutter/platform_views", "create", create, printer("view " + words[1] + " " + words[2]));
                } else if (words.length >= 2) {
                    requireChannel(dart, words[0]);
                    // With only channel and method given, the call carries null arguments.
                    Object arguments = words.length == 3 ? toJava(JSON.parse(words[2])) : null;
                    dart.invokeFromDart(words[0], words[1], arguments, printer(words[0] + " " + words[1]));
                } else {
                    System.out.println("not understood: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("failed: " + line + ": " + e);
            }
        }

        /**
         * Reports a channel with no registered handler as a failure before anything is sent.
         */
        private static void requireChannel(DartExecutor dart, String channel) {
            if (!dart.hasHandler(channel)) {
                throw new IllegalArgumentException("no handler on channel " + channel);
            }
        }

        /**
         * A one-element array holds the replied flag so that both the delayed check and the
         * anonymous Result can write it. The check runs only when the main looper reaches 250 ms;
         * a reply that arrives after that is still printed.
         */
        private MethodChannel.Result printer(String what) {
            boolean[] replied = {false};
            new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!replied[0]) {
                    System.out.println(what + " -> no reply yet");
                }
            }, 250);
            return new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    replied[0] = true;
                    System.out.println(what + " -> " + result);
                }

                @Override
                public void error(String code, String message, Object details) {
                    replied[0] = true;
                    System.out.println(what + " -> error " + code + ": " + message);
                }

                @Override
                public void notImplemented() {
                    replied[0] = true;
                    System.out.println(what + " -> not implemented");
                }
            };
        }

        /** Runs the main looper as time passes, printing and launching what the app starts. */
        private void settle(long millis) throws InterruptedException {
            // Each 20 ms step both sleeps in real time and advances looper time, so work finishing
            // on other threads and delayed posts both make progress. For example, settle(300) runs
            // 15 steps.
            for (long waited = 0; waited < millis; waited += 20) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // Both queues are drained on every step, so screens and services started from
                // callbacks during this settle are also built.
                for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                    launch(intent);
                }
                for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                    startService(intent);
                }
                // Iterates over a copy because screens is modified inside the loop. Removing from
                // the list being iterated would throw ConcurrentModificationException.
                for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                    if (screen.get().isFinishing()) {
                        screens.remove(screen);
                        screen.pause().stop().destroy();
                        System.out.println("finished " + screen.get().getClass().getName());
                    }
                }
                List<Toast> toasts = shadowOf(app).getShownToasts();
                for (; toastsSeen < toasts.size(); toastsSeen++) {
                    System.out.println("toast " + ShadowToast.getTextOfLatestToast());
                }
            }
        }

        @SuppressWarnings("unchecked")
        private void launch(Intent intent) {
            // An implicit intent has no component. It is printed in URI form and never built.
            String className = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            System.out.println("started " + (className != null ? className : intent.toUri(0)));
            try {
                Class<?> activity = className == null ? null : Class.forName(className);
                // Only classes that extend Activity are built. setup drives the new screen through
                // create, start, postCreate, resume and visible.
                if (activity != null && Activity.class.isAssignableFrom(activity)) {
                    screens.add(Robolectric.buildActivity((Class<Activity>) activity, intent).setup());
                }
            } catch (ClassNotFoundException e) {
                System.out.println("  (another app's screen: not launched)");
            }
        }

        @SuppressWarnings("unchecked")
        private void startService(Intent intent) {
            System.out.println("started service " + intent.getComponent().getClassName());
            try {
                // Creates the service and delivers one start command with flags 0 and start id 1.
                Robolectric.buildService((Class<android.app.Service>) Class.forName(intent.getComponent().getClassName()), intent)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                System.out.println("  (another app's service: not started)");
            }
        }
    }

    /**
     * A -Dconditions property takes precedence over the file, and the file is read only when the
     * property is absent. Pairs are separated by commas and each id is joined to its status by ':'
     * or '='. For example, "7:200, 8=500" gives {7=200, 8=500}, and a repeated id keeps the last
     * value. A non-numeric id or status throws NumberFormatException, and a missing file throws
     * IOException.
     */
    static Map<Integer, Integer> conditions() throws IOException {
        Properties table = new Properties();
        String given = System.getProperty("conditions");
        if (given != null) {
            for (String pair : given.split(",")) {
                String[] parts = pair.split("[:=]");
                table.setProperty(parts[0].trim(), parts[1].trim());
            }
        } else {
            try (FileReader reader = new FileReader("example/conditions.properties")) {
                table.load(reader);
            }
        }
        Map<Integer, Integer> conditions = new HashMap<>();
        table.forEach((id, status) -> conditions.put(Integer.valueOf((String) id), Integer.valueOf((String) status)));
        return conditions;
    }

    /** The values that the standard codec would hand the app: HashMap, ArrayList, Integer, Double. */
    static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // The byte form applies only when "$bytes" is the object's sole key.
            // {"$bytes":"ab","x":1} stays a map. The text is encoded as UTF-8.
            if (object.size() == 1 && object.containsKey("$bytes")) {
                return object.getString("$bytes").getBytes(StandardCharsets.UTF_8);
            }
            Map<String, Object> map = new HashMap<>();
            object.forEach((key, value) -> map.put(key, toJava(value)));
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object value : (JSONArray) json) {
                list.add(toJava(value));
            }
            return list;
        }
        // Numbers with fractions, which fastjson parses as BigDecimal, become Double. Strings,
        // booleans, null and whole numbers are returned as parsed.
        if (json instanceof BigDecimal) {
            return ((BigDecimal) json).doubleValue();
        }
        return json;
    }
}
