/*
 * Listens on a Flutter basic message channel named "MessageChannel" while an activity is attached,
 * and receives IndexedValue events from the default EventBus while attached to its engine. Engine
 * attach only stores the binding, and activity attach reads that binding's messenger to build the
 * channel, so onAttachedToEngine must come first. Config-change detach and reattach reuse the full
 * teardown and setup. Incoming messages are logged and answered with an empty map, while bus
 * events are only logged.
 */
package cn.dradador.collage.plugin;

import android.app.Activity;
import android.util.Log;

import cn.dradador.collage.data.tagged.IndexedValue;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class MessageChannelPlugin
  implements FlutterPlugin
  , ActivityAware
  , BasicMessageChannel.MessageHandler<Object>
{
  private BasicMessageChannel<Object> messageChannel;
  private Activity activity;
  /**
   * Set on engine attach; setupChannel reads its messenger, so it must be non-null when an
   * activity attaches.
   */
  private FlutterPlugin.FlutterPluginBinding binding;
  
  public MessageChannelPlugin()
  {
    // Registers once per instance at construction, until the instance is detached from its engine.
    EventBus.getDefault().register(this);
  }
  
  private final void setupChannel(ActivityPluginBinding activityBinding)
  {
    this.activity = activityBinding.getActivity();
    this.messageChannel = new BasicMessageChannel<>(this.binding.getBinaryMessenger(), "MessageChannel", StandardMessageCodec.INSTANCE);
    this.messageChannel.setMessageHandler(this);
  }
  
  private final void teardownChannel()
  {
    this.activity = null;
    BasicMessageChannel<Object> messageChannel = this.messageChannel;
    // The field is cleared before the handler is removed, so a second teardown finds null and does
    // nothing.
    this.messageChannel = null;

    if (messageChannel != null)
    {
        messageChannel.setMessageHandler(null);
        return;
    }
  }
  
  @Override
  public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply)
  {
    Log.d("MessageChannel", "receive flutter message -> " + message);
    HashMap<Object, Object> response = new HashMap<>();
    // Only map messages are inspected; any other message still gets the empty reply.
    if (message instanceof HashMap)
    {
      Object codeObj = ((Map)message).get("code");
      // Objects.equals matches only an Integer 1001, as the standard codec decodes small integers;
      // a Long or a String with the same digits does not match.
      if (Objects.equals(codeObj, 1001))
      {
        Log.d("MessageChannel", "receive flutter message MSG_START_CAMERA_DETECT " + activity);
      }
    }
    // Every message is answered with the same empty map, so the Flutter side always gets a reply.
    reply.reply(response);
  }
  
  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding)
  {
    this.binding = binding;
  }
  
  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding)
  {
    this.binding = null;
    EventBus.getDefault().unregister(this);
  }
  
  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding)
  {
    setupChannel(binding);
  }
  
  @Override
  public void onDetachedFromActivityForConfigChanges()
  {
    onDetachedFromActivity();
  }
  
  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding)
  {
    onAttachedToActivity(binding);
  }
  
  @Override
  public void onDetachedFromActivity()
  {
    teardownChannel();
  }
  
  /**
   * EventBus delivers this on the main thread whatever thread posted the event.
   */
  @Subscribe(threadMode=ThreadMode.MAIN)
  public final void handleEventBus(IndexedValue event)
  {
    int index = event.getIndex();
    // The range is inclusive: 2000 and 2999 are logged, while 1999 and 3000 are ignored.
    if (2000 <= index && 2999 >= index)
    {
      Log.d("MessageChannel", "handleEvent -> " + event.getIndex());
    }
  }
}
