/*
 * Bridges login state from Flutter into the app-wide user session over the "dradador.cn/account"
 * method channel. Attaching to the engine creates the channel and registers this object as its
 * handler, and detaching unregisters it and drops it. A "login" call copies the token, mobile
 * number, customer id and VIP flag into the session. A "logout" call writes those same four fields
 * back to empty or zero values.
 */
package cn.dradador.collage.plugin

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import cn.dradador.collage.AppApplication
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 登录插件
 */
class AccountPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        setupChannel(binding.binaryMessenger, binding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        teardownChannel()
    }

    private fun setupChannel(messenger: BinaryMessenger, context: Context) {
        channel = MethodChannel(messenger, "dradador.cn/account")
        channel!!.setMethodCallHandler(this)
    }

    private fun teardownChannel() {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    @SuppressLint("HardwareIds")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "login" -> {
                Log.d("sss", "login")
                // Each missing argument falls back to an empty or zero value, so a "login" call
                // with no arguments stores the same state that "logout" writes.
                val mobileNo = call.argument<String>("mobileNo") ?: ""
                val customerId = call.argument<Int>("customerId") ?: 0
                val token = call.argument<String>("token") ?:""
                val isVip = call.argument<Boolean>("isVip") ?:false


                // When userSession is null, every safe-call write below is skipped, but the call
                // still reports success.
                val userSession = AppApplication.getInstance().userSession
                userSession?.token = token
                userSession?.mobileNo = mobileNo
                // The id arrives as an Int and is widened, so 42 is stored as 42L.
                userSession?.customerId = customerId.toLong()
                // The VIP flag is stored in the session's remember field.
                userSession?.remember = isVip
                result.success(null)

            }
            "logout" -> {
                Log.d("sss", "logout")
                val userSession = AppApplication.getInstance().userSession

                userSession?.token = ""
                userSession?.mobileNo = ""
                userSession?.customerId = 0
                userSession?.remember = false

                result.success(null)

            }
        }
    }
}
