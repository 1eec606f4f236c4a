/*
 * Starts payments requested by Flutter over the "dradador.cn/pay" channel: Alipay, a UnifyPay
 * gateway for Alipay and WeChat, WeChat Pay, a WeChat mini program and QQ Wallet. The channel is
 * created only when an activity attaches, using the messenger kept from the earlier engine attach,
 * and it is torn down whenever the activity detaches. Each payment call stores its Result in
 * pendingResult. That Result is answered later with a map whose code is 4001 for paid or 4002 with
 * a message otherwise, or answered at once with an error when the input or the installed apps rule
 * the payment out. Outcomes reach pendingResult through the Alipay handler, UnifyPay listeners, or
 * EventBus events in handlePayEvent.
 */
package cn.dradador.collage.plugin

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.alipay.sdk.app.PayTask
import com.chinaums.pppay.unify.UnifyPayListener
import com.chinaums.pppay.unify.UnifyPayPlugin
import com.chinaums.pppay.unify.UnifyPayRequest
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mobileqq.openpay.api.OpenApiFactory
import com.tencent.mobileqq.openpay.data.pay.PayApi

import cn.dradador.collage.data.PayResult
import cn.dradador.collage.data.tagged.IndexedValue

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 微信QQ支付包插件
 *
 */
class PayPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Kept from the engine attach because setupPayChannel needs its messenger; it must be set
     * before any activity attach, or the !! there throws.
     */
    private var pluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    /**
     * Only the latest payment call's Result is held, so a reply goes to whichever call stored it
     * last; it stays set after being answered.
     */
    private var pendingResult: MethodChannel.Result? = null

    /**
     * Serial numbers for QQ payments, starting at 1 for each plugin instance.
     */
    private var serialCounter = 1

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    // payV2 returns its outcome as a string map, which PayResult reads into status
                    // and memo fields.
                    val map = msg.obj as Map<String, String>
                    val payResult = PayResult(map)
                    val resultStatus = payResult.resultStatus
                    val resultMemo = payResult.resultMemo

                    Log.d("PayPlugin","ali pay result $payResult")

                    // The memo is checked before the status, so a memo that mentions cancellation
                    // gives the cancelled message whatever resultStatus says.
                    if (!TextUtils.isEmpty(resultMemo) && (resultMemo!!.contains("操作已经取消") || resultMemo.contains("cancelled"))) {
                        pendingResult?.success(mapOf("code" to 4002, "data" to "支付已取消"))
                    } else {
                        // Only 9000 is paid (4001). 4000 is busy; any other status, including
                        // pending, network error or an empty one, is not completed.
                        if (TextUtils.equals(resultStatus, "4000")) {
                            pendingResult?.success(mapOf("code" to 4002, "data" to "系统繁忙，请稍后再试"))
                        } else if (!TextUtils.equals(resultStatus, "9000")) {
                            pendingResult?.success(mapOf("code" to 4002, "data" to "支付未完成"))
                        } else {
                            pendingResult?.success(mapOf("code" to 4001))
                        }
                    }
                }
            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        pluginBinding = binding
    }

    private fun setupPayChannel(binding: ActivityPluginBinding) {
        // The channel is created here rather than at engine attach, so Flutter cannot reach this
        // plugin while no activity is attached.
        val messenger = pluginBinding!!.binaryMessenger
        channel = MethodChannel(messenger, "dradador.cn/pay")
        // The activity is used by the payment SDKs and by Toasts; teardownChannel leaves this
        // field set.
        activity = binding.activity
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        pluginBinding = null
        // Undoes the registration made in init, so no further pay events reach this plugin.
        EventBus.getDefault().unregister(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        setupPayChannel(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // On a configuration change the channel is torn down, and
        // onReattachedToActivityForConfigChanges rebuilds it with the new activity.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        teardownChannel()
    }

    private fun teardownChannel() {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    fun getActivity(): Activity? = activity

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "ali" -> {
                // Stored before validation, so even a call rejected with an error here replaces
                // the previous pending Result.
                pendingResult = result
                val aliOrderString = call.argument<String>("aliOrderString")
                if (aliOrderString != null) {
                    payWithAlipay(aliOrderString)
                } else {
                    result.error("ORDER_STRING_EMPTY", "订单号无效", null)
                }

            }
            "aliShengfutong" -> {
                pendingResult = result
                val prepay = call.argument<String>("prepay")
                if (prepay != null) {
                    startUmsAliPay(prepay)
                } else {
                    result.error("ORDER_STRING_EMPTY", "订单号无效", null)
                }
            }

            "wechatApplet" -> {
                pendingResult = result
                // The whole argument map is passed on, and any key the helper reads that Flutter
                // omitted comes back as null.
                val map = call.arguments<HashMap<String, String>>()
                launchWechatApplet(map)
            }

            "wechat" -> {
                pendingResult = result
                val map = call.arguments<HashMap<String, String>>()
                sendWechatRequest(map)
            }

            "wechatStartPath" -> {
                // Answers immediately and leaves pendingResult untouched.
                result.success(H5_PAY_URL)
            }
            "wechatShengfutong" -> {
                pendingResult = result
                val prepay = call.argument<String>("prepay")
                if (prepay != null) {
                    startUmsWechatPay(prepay)
                } else {
                    result.error("ORDER_STRING_EMPTY", "订单号无效", null)
                }
            }
            "qq" -> {
                pendingResult = result
                val map = call.arguments<HashMap<String, String>>()
                launchQqPay(map)
            }
        }
    }

    /**
     * 微信小程序支付
     *
     * @param param 调起参数
     */
    fun launchWechatApplet(param: HashMap<String, String>) {
        // The install check comes first, so a missing WeChat fails with WECHAT_NOT_INSTALLED
        // before the mini-program name is examined.
        val msgApi = WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID)
        if (!msgApi.isWXAppInstalled) {
            Toast.makeText(activity, "微信未安装!", Toast.LENGTH_SHORT).show()
            pendingResult?.error("WECHAT_NOT_INSTALLED", "微信未安装!", null)
            return
        }
        val req = WXLaunchMiniProgram.Req()
        val reqUserName = param["reqUserName"]

        if (reqUserName.isNullOrEmpty()) {
            Toast.makeText(activity, "微信小程序名称为空，请联系客服!", Toast.LENGTH_SHORT)
                .show()
            pendingResult?.error("APPLET_NAME_EMPTY", "微信小程序名称为空，请联系客服!", null)
            return
        }

        req.userName = reqUserName
        // reqPath may be absent; only reqUserName is required.
        req.path = param["reqPath"]
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE

        // No reply is sent on success, so pendingResult stays set for a later 4001 or 4002 event
        // in handlePayEvent.
        msgApi.sendReq(req)
    }


    /**
     * 支付宝支付
     *
     * @param payInfo 支付信息
     */
    private fun payWithAlipay(payInfo: String) {
        val alipayHandler = Runnable {
            // This block runs on the thread started below, and its map is handed to handler rather
            // than answered here, so the Result is completed on the handler's thread.
            val alipay = PayTask(getActivity())
            val result = alipay.payV2(payInfo, true)
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            handler.sendMessage(msg)
        }

        // 在子线程中发起支付
        val payThread = Thread(alipayHandler)
        payThread.start()
    }

    /**
     * 拉起派发微信支付
     */
    private fun startUmsWechatPay(prepay: String){
        // 构造支付管理类对象
        val pm = UnifyPayPlugin.getInstance(activity)
        // 构造请求对象
        val para = UnifyPayRequest()

        // 微信
        para.payChannel = "01"

        para.payData = prepay
        pm.setListener(UmsResultListener.instance)
        pm.sendPayRequest(para)
    }

    /**
     * 拉起附服通支付宝支付
     */
    private fun startUmsAliPay(prepay: String){
        // 构造支付管理类对象
        val pm = UnifyPayPlugin.getInstance(activity)
        // 构造请求对象
        val para = UnifyPayRequest()

        // 支付宝
        para.payChannel = "02"

        para.payData = prepay
        // This listener answers pendingResult itself: "0000" maps to code 4001, and any other
        // code, including null, maps to 4002 with no message.
        pm.setListener(object : UnifyPayListener {
            override fun onResult(resultCode: String?, resultInfo: String?) {
                if (resultCode == "0000") {
                    Log.d("PayPlugin", "ali pay result")
                    pendingResult?.success(mapOf("code" to 4001))
                }else {
                    pendingResult?.success(mapOf("code" to 4002))

                }
            }
        })
        pm.sendPayRequest(para)
    }


    private fun sendWechatRequest(map: HashMap<String, String>) {

        // No install check or reply happens here, which leaves pendingResult set for
        // handlePayEvent.
        val msgApi: IWXAPI = WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID)

        val payReq = PayReq()
        // The Flutter map supplies the nonce, timestamp and package under the keys noncestr,
        // timestamp and wxPackage.
        payReq.appId = map["appId"]
        payReq.partnerId = map["partnerId"]
        payReq.prepayId = map["prepayId"]
        payReq.nonceStr = map["noncestr"]
        payReq.timeStamp = map["timestamp"]
        payReq.packageValue = map["wxPackage"]
        payReq.sign = map["sign"]

        msgApi.sendReq(payReq)
    }

    fun launchQqPay(param: HashMap<String, String>) {
        var appId = QQ_APP_ID

        val tokenId = param["tokenId"]
        // Checked before the QQ API is created, so an empty or missing tokenId fails with
        // QQ_TOKEN_ID_EMPTY whether or not QQ is installed.
        if (TextUtils.isEmpty(tokenId)) {
            pendingResult?.error("QQ_TOKEN_ID_EMPTY", "tokenId为空", null)
            return
        }

        val mOpenApi = OpenApiFactory.getInstance(activity, appId)

        // 判断qq是否安装
        if (!mOpenApi!!.isMobileQQInstalled) {
            Toast.makeText(activity, "未安装QQ", Toast.LENGTH_SHORT).show()
            pendingResult?.error("QQ_NOT_INSTALLED", "未安装QQ", null)
            return
        }

        // 判断qq版本是否支持api调用
        if (!mOpenApi.isMobileQQSupportApi("pay")) {
            Toast.makeText(activity, "安装的QQ不支持支付功能", Toast.LENGTH_SHORT).show()
            pendingResult?.error("QQ_NOT_SUPPORT_PAY", "安装的QQ不支持支付功能", null)
            return
        }

        val payApi = PayApi()
        // A value from Flutter takes precedence, and appId falls back to the built-in QQ id;
        // callbackScheme is always built from the built-in id.
        payApi.appId = param["appId"] ?: QQ_APP_ID
        // Post-increment means the first QQ payment sends "1" and the next sends "2"; the counter
        // advances even if checkParams then fails.
        payApi.serialNumber = ((serialCounter++)).toString()                                                                // 支付单号
        payApi.callbackScheme = "qwallet" + QQ_APP_ID  // 调用支付后返回的scheme
        payApi.tokenId = tokenId
        payApi.pubAcc = param["pubAcc"] ?: ""
        payApi.pubAccHint = param["pubAccHint"] ?: ""
        // The default nonce is the current time in milliseconds as text, while timeStamp is in
        // seconds: 123456789 ms gives nonce "123456789" and timeStamp 123456.
        payApi.nonce = param["nonce"] ?: System.currentTimeMillis().toString()
        payApi.timeStamp = System.currentTimeMillis() / 1000
        payApi.bargainorId = param["bargainorId"]
        payApi.sig = param["sig"]
        payApi.sigType = param["sigType"]

        // When the check passes, no reply is sent here, and pendingResult waits for a later event.
        if (payApi.checkParams()) {
            // 执行支付
            mOpenApi.execApi(payApi)
        } else {
            pendingResult?.error("QQ_PARAMS_INVALID", "支付参数错误", null)
        }
    }

    /**
     * A false value sends nothing, so an unpaid 4001 event leaves the Flutter call unanswered.
     */
    private fun replyPaid(paid: Boolean) {
        if (paid) {
            pendingResult?.success(mapOf("code" to 4001))
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handlePayEvent(event: IndexedValue) {
        // Events outside 4000 to 5999 are ignored, and inside that range only 4001 and 4002 act
        // while the rest are just logged. The casts require a Boolean value for 4001 and a String
        // value for 4002.
        if (event.index >= 4000 && event.index <= 5999) {
            Log.d("PayPlugin","handleEvent ${event.index}")
            when (event.index) {
                4001 -> replyPaid(event.value as Boolean)
                4002 -> pendingResult?.success(mapOf("code" to 4002, "data" to event.value as String))
            }
        }
    }

    /**
     * Registers at construction, before any engine or activity attach, until detached from the
     * engine. Events arriving earlier find pendingResult null and are dropped.
     */
    init {
        EventBus.getDefault().register(this)
    }

    internal class UmsResultListener private constructor(): UnifyPayListener {
        override fun onResult(resultCode: String?, resultInfo: String?) {
            if (resultCode == "0000") {

            }
        }

        companion object {
            @JvmStatic
            val instance: UmsResultListener = UmsResultListener()
        }
    }

    companion object {
        /**
         * Tags the Message sent from the Alipay thread so that handleMessage can recognise it.
         */
        private const val SDK_PAY_FLAG = 11
        /**
         * Returned unchanged to Flutter by the "wechatStartPath" call.
         */
        private const val H5_PAY_URL = "https://wx.tenpay.com"
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
        private const val QQ_APP_ID = "YOUR_QQ_APP_ID"
    }
}
