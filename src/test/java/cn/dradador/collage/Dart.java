/*
 * Plays the Dart side of a FlutterEngine in Robolectric tests. The constructor installs a listener
 * on the engine's DartExecutor that records each method call the app makes and answers every
 * message with null. invoke and send push calls and messages into the app's handlers. The static
 * helpers advance the main looper, because handlers and replies run there. launchMain builds the
 * Dart object between create and start so that calls made during startup are recorded.
 */
package cn.dradador.collage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Dart side of an engine, for tests: calls the app's channels and hears the app's calls. */
public final class Dart {
    /**
     * Each entry is "<channel> <method> <arguments>", for example "dradador.cn/platforminfo
     * guideEffect 3". Messages that are not method calls are answered but not recorded.
     */
    public final List<String> calls = new ArrayList<>();
    private final DartExecutor executor;

    public Dart(FlutterEngine engine) {
        executor = engine.getDartExecutor();
        executor.setDartListener((channel, message, reply) -> {
            if (message instanceof MethodCall) {
                MethodCall call = (MethodCall) message;
                calls.add(channel + " " + call.method + " " + call.arguments);
            }
            reply.reply(null);
        });
    }

    /** MainActivity launched as the launcher would, with its Dart side listening. */
    public static Dart launchMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Dart dart = new Dart(controller.get().getFlutterEngine());
        dart.main = controller;
        controller.start().postCreate(null).resume().visible();
        idle();
        return dart;
    }

    /**
     * Set only by launchMain. It stays null for a Dart built directly from an engine.
     */
    public ActivityController<MainActivity> main;

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main-looper tasks that fall due within the given span of looper time, such as
     * postDelayed work.
     */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (work from other threads posts to it). */
    public static void await(BooleanSupplier condition) {
        // The condition is checked after each idle, and the test fails on the check after the
        // 1001st retry. With 10 ms sleeps in between, that gives about ten seconds of real time
        // for other threads to post their work.
        for (int tries = 0; ; tries++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (tries > 1000) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a reply that arrives from another thread. */
    public static Reply await(Reply reply) {
        await(() -> reply.replied);
        return reply;
    }

    /**
     * One idle delivers replies posted to the main looper. A reply that comes from another thread
     * needs await(Reply).
     */
    public Reply invoke(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        executor.invokeFromDart(channel, method, arguments, reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /**
     * The result stays "(no reply)" unless the reply callback ran before sendFromDart returned.
     */
    public Object send(String channel, Object message) {
        Object[] answer = {"(no reply)"};
        executor.sendFromDart(channel, message, reply -> answer[0] = reply);
        return answer[0];
    }

    /**
     * replied becomes true for every outcome. notImplemented is recorded as errorCode
     * "notImplemented", so tests can tell all failures apart by errorCode alone.
     */
    public static final class Reply implements MethodChannel.Result {
        public boolean replied;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        @Override
        public void success(Object result) {
            replied = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            replied = true;
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
        }

        @Override
        public void notImplemented() {
            replied = true;
            errorCode = "notImplemented";
        }
    }
}
