/*
 * Uploads a byte array to object storage for Flutter over the "dradador.cn/ossClient" method
 * channel. The channel exists only while an activity is attached, and it is built from the engine
 * binding stored earlier. Each uploadFile call stores its Result in pendingResult and starts a new
 * thread. That thread builds a client from temporary credentials and the shared configuration made
 * by "init", then sends an asynchronous put request. The completion callbacks post a message to
 * handler, which answers pendingResult with the server callback body or null, joining the worker's
 * outcome back to the channel reply.
 */
package cn.dradador.collage.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Plugin for "dradador.cn/ossClient". "init" builds the client configuration. "uploadFile" uploads
 * on a worker thread and answers through pendingResult via handler.
 */
public final class OssClientPlugin
  implements FlutterPlugin
  , ActivityAware
  , MethodChannel.MethodCallHandler
{
  /**
   * Only its application context is used, when building the client; null while no activity is
   * attached.
   */
  private Activity activity;
  /**
   * Null until the first init call; every later upload reads it when it builds its client.
   */
  private ClientConfiguration ossClientConfig;
  /**
   * Only one Result is held, and each uploadFile call replaces it.
   */
  private MethodChannel.Result pendingResult;
  @SuppressLint({"HandlerLeak"})
  private final Handler handler;
  private MethodChannel methodChannel;
  private FlutterPlugin.FlutterPluginBinding binding;
  
  public OssClientPlugin()
  {
    // Delivers the upload outcome to the pending Flutter result
    handler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        super.handleMessage(msg);
        // 1 is the only code posted; success and failure both use it, told apart by obj being a
        // string or null.
        if (msg.what == 1)
        {
          MethodChannel.Result pendingResult = getPendingResult();
          if (pendingResult != null)
          {
            // A failed upload is also answered through success, with null, not through error.
            pendingResult.success(msg.obj);
          }
        }
      }
    };
  }
  
  public final MethodChannel.Result getPendingResult()
  {
    return pendingResult;
  }
  
  /**
   * The binding must already be set by onAttachedToEngine, as its messenger is read here.
   */
  private final void setupChannel(ActivityPluginBinding activityBinding)
  {
    this.methodChannel = new MethodChannel(this.binding.getBinaryMessenger(), "dradador.cn/ossClient");
    this.activity = activityBinding.getActivity();
    this.methodChannel.setMethodCallHandler(this);
  }
  
  private final void teardownChannel()
  {
    MethodChannel channel = this.methodChannel;
    this.methodChannel = null;
    if (channel != null)
    {
      channel.setMethodCallHandler(null);
      return;
    }
  }
  
  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result)
  {
    String method = call.method;
    if (method == null)
    {
      return;
    }
    // Must run before uploadFile, or the client is built with a null config. "init" answers null.
    if (method.equals("init"))
    {
      // Each init replaces the configuration; timeouts are in milliseconds, so 15000 gives 15
      // seconds for connecting and for socket reads.
      ossClientConfig = new ClientConfiguration();
      this.ossClientConfig.setConnectionTimeout(15000);
      this.ossClientConfig.setSocketTimeout(15000);
      // Up to 5 requests run at once, and a failed request is retried at most 2 times.
      this.ossClientConfig.setMaxConcurrentRequest(5);
      this.ossClientConfig.setMaxErrorRetry(2);
      OSSLog.enableLog();
      result.success(null);
      return;
    }
    if (method.equals("uploadFile"))
    {
      // Stored before the thread starts so the handler can reply when the upload finishes; nothing
      // replies here.
      this.pendingResult = result;
      Log.d("OssClientPlugin", "uploadFile");
      String endPoint = (String)call.argument("endPoint");
      if (endPoint == null)
      {
        // Missing string arguments become empty strings, while fileByte and callBackArgs stay null
        // if absent.
        endPoint = "";
      }
      String accessKeyId = (String)call.argument("accessKeyId");
      if (accessKeyId == null)
      {
        accessKeyId = "";
      }
      String accessKeySecret = (String)call.argument("accessKeySecret");
      if (accessKeySecret == null)
      {
        accessKeySecret = "";
      }
      String securityToken = (String)call.argument("securityToken");
      if (securityToken == null)
      {
        securityToken = "";
      }
      final byte[] fileByte = (byte[])call.argument("fileByte");
      String bucketName = (String)call.argument("bucketName");
      if (bucketName == null)
      {
        bucketName = "";
      }
      String objectName = (String)call.argument("objectName");
      if (objectName == null)
      {
        objectName = "";
      }
      final Map callBackArgs = (Map)call.argument("callBackArgs");
      // Final copies let the anonymous Runnable capture the values after their defaults are
      // applied.
      final String uploadEndPoint = endPoint;
      final String uploadAccessKeyId = accessKeyId;
      final String uploadAccessKeySecret = accessKeySecret;
      final String uploadSecurityToken = securityToken;
      final String uploadBucketName = bucketName;
      final String uploadObjectName = objectName;
      Runnable runTask = new Runnable()
      {
        @Override
        public final void run()
        {
          upload(uploadEndPoint, uploadAccessKeyId, uploadAccessKeySecret, uploadSecurityToken, uploadBucketName, uploadObjectName, fileByte, callBackArgs);
        }
      };
      // A new thread per upload keeps client construction and request setup off the thread that
      // delivers channel calls.
      new Thread(runTask).start();
      return;
    }
  }
  
  private final void upload(String endPoint, String accessKeyId, String accessKeySecret, String securityToken, String bucketName, String objectName, byte[] fileByte, Map<String, String> callBackArgs)
  {
    OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
    
    // With no attached activity, the client is given a null context.
    OSS client = new OSSClient(activity != null ? activity.getApplicationContext() : null, endPoint, credentialProvider, ossClientConfig);

    PutObjectRequest request = new PutObjectRequest(bucketName, objectName, fileByte);
    // Upload progress is ignored
    request.setProgressCallback((OSSProgressCallback<PutObjectRequest>)(progressRequest, currentSize, totalSize) -> { });
    // The server callback body read in onSuccess comes from this callback setting; a null body is
    // replied as an empty string.
    if (callBackArgs != null)
    {
      request.setCallbackParam(callBackArgs);
    }
    // asyncPutObject returns at once; one of the two callbacks below runs later and posts the
    // outcome to handler.
    client.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>()
    {
      @Override
      public void onSuccess(PutObjectRequest request, PutObjectResult result)
      {
        Log.d("PutObject", "UploadSuccess " + (request != null ? request.getBucketName() : null) + " , "
            + (request != null ? request.getObjectKey() : null) + " body :" + (result != null ? result.getServerCallbackReturnBody() : null));
        String body = result != null ? result.getServerCallbackReturnBody() : null;
        Message message = new Message();
        message.what = 1;
        // An empty string marks success without a body, keeping it distinct from the null sent on
        // failure.
        message.obj = body == null ? "" : body;
        handler.sendMessage(message);
      }
      
      @Override
      public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException)
      {
        Message message = new Message();
        message.what = 1;
        // A null obj is how the Flutter side learns the upload failed.
        message.obj = null;
        handler.sendMessage(message);
        // The reply is posted before any logging, so logging errors cannot hold it back.
        if (clientException != null)
        {
          clientException.printStackTrace();
        }
        if (serviceException != null)
        {
          Log.e("ErrorCode", serviceException.getErrorCode());
          Log.e("RequestId", serviceException.getRequestId());
          Log.e("HostId", serviceException.getHostId());
          Log.e("RawMessage", serviceException.getRawMessage());
          return;
        }
      }
    });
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
  }
  
  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding)
  {
    setupChannel(binding);
  }
  
  @Override
  public void onDetachedFromActivityForConfigChanges()
  {
    // A config-change detach tears the channel down fully, and the reattach then builds a new one.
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
}
