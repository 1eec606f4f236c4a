// Stand-in for Flutter's DartExecutor (the Flutter embedding is not served). It is the engine's
// messenger: the app's channels register here, and the Dart side (tests, the start example)
// sends to them with sendFromDart/invokeFromDart and hears what the app sends through a
// DartListener. A message to a side with no handler gets a null reply, as in Flutter.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    /** The Dart side: receives every message the app sends, with its channel. */
    public interface DartListener {
        void onMessage(String channel, Object message, BinaryReply reply);
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : ignored -> { };
        if (dartListener != null) {
            dartListener.onMessage(channel, message, reply);
        } else {
            reply.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    public void sendFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        sendFromDart(channel, new MethodCall(method, arguments), reply -> MethodChannel.decodeEnvelope(reply, result));
    }
}
