// Stand-in for Flutter's MessageCodec (the Flutter embedding is not served): the stand-in's
// messenger passes decoded objects, so a codec only names the message type.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
