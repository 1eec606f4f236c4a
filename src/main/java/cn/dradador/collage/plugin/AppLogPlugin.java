/*
 * Bridges a Flutter method channel to the analytics logging library. Attaching to an engine opens
 * the "dradador.cn/appLog" channel with this object as its handler. Each incoming call is
 * dispatched by method name to a static AppLog call, and detaching removes the handler.
 * setupChannel sets the channel and context fields together, and teardown clears only the channel.
 */
package cn.dradador.collage.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import cn.dradador.collage.utils.DeviceInfoUtils;

import com.bytedance.applog.AppLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Flutter plugin that forwards calls on the "dradador.cn/appLog" method channel to event logging
 * calls.
 */
public final class AppLogPlugin
  implements FlutterPlugin
  , MethodChannel.MethodCallHandler
{
  /**
   * Null until onAttachedToEngine and again after onDetachedFromEngine, so teardown must tolerate
   * null.
   */
  private MethodChannel methodChannel;
  private Context context;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding)
  {
    BinaryMessenger binaryMessenger = binding.getBinaryMessenger();
    Context applicationContext = binding.getApplicationContext();
    setupChannel(binaryMessenger, applicationContext);
  }
  
  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding)
  {
    teardownChannel();
  }
  
  private final void setupChannel(BinaryMessenger messenger, Context context)
  {
    this.context = context;
    this.methodChannel = new MethodChannel(messenger, "dradador.cn/appLog");
    this.methodChannel.setMethodCallHandler(this);
  }
  
  private final void teardownChannel()
  {
    MethodChannel channel = this.methodChannel;
    if (channel != null)
    {
      // Clearing the handler stops the engine from delivering further calls to this instance.
      channel.setMethodCallHandler(null);
    }
    this.methodChannel = null;
  }
  
  @Override
  @SuppressLint("HardwareIds")
  public void onMethodCall(MethodCall call, MethodChannel.Result result)
  {
    String method = call.method;
    if (method == null)
    {
      return;
    }
    switch (method)
    {
      case "setUserUniqueID":
        // The call's arguments are ignored; the ID always comes from DeviceInfoUtils.
        AppLog.setUserUniqueID(DeviceInfoUtils.getDeviceId());
        break;
      case "uploadEvent":
      {
        String event = (String)call.argument("event");
        if (event == null)
        {
          // A missing event name is still logged, as an empty string, rather than skipped.
          event = "";
        }
        Log.d("sss", " AppLogPlugin uploadEvent " + event);
        AppLog.onEventV3(event);
        break;
      }
      case "uploadEventWithParams":
      {
        String event = (String)call.argument("event");
        if (event == null)
        {
          event = "";
        }
        // params must be JSON object text, e.g. {"k":1}, which becomes the event's property
        // object.
        String params = (String)call.argument("params");
        if (params == null)
        {
          params = "";
        }
        try
        {
          AppLog.onEventV3(event, new JSONObject(params));
        }
        catch (JSONException e)
        {
          // Malformed JSON, including the empty-string default, leaves the handler as an unchecked
          // exception rather than as a channel error reply.
          throw new IllegalArgumentException(e);
        }
        break;
      }
      default:
        break;
    }
  }
}
