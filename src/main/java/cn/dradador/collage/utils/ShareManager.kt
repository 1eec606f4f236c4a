/*
 * Wraps the Umeng social SDK's share board and its direct share calls. init must come first: it
 * stores the activity, the permission callback and a result listener, and builds a ShareAction
 * that lists five platforms plus a copy button. setShareContent then attaches a click handler that
 * carries the content, and openShareBoard shows the board. share sends to one chosen platform
 * without the board. Results from both paths come back through ShareResultListener, which shows
 * toasts using the context last passed to openShareBoard or share.
 */
package cn.dradador.collage.utils

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.Config
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.socialize.shareboard.ShareBoardConfig
import com.umeng.socialize.shareboard.SnsPlatform
import com.umeng.socialize.utils.ShareBoardlistener
import net.sydeto.zmxj.R

/**
 * 分享
 */
class ShareManager {
    /**
     * Built by init; openShareBoard dereferences it with !!, so init must run before it.
     */
    private var shareAction: ShareAction? = null
    /**
     * The host for every ShareAction created here; setShareContent does nothing while it is null.
     */
    private var activity: Activity? = null
    private var resultListener: UMShareListener? = null
    /**
     * Set by openShareBoard and share, and used only by showToast, which does nothing while it is
     * null.
     */
    private var context: Context? = null

    /**
     * Called with WRITE_EXTERNAL_STORAGE before QQ or QZone shares; the share goes ahead straight
     * after the call without waiting for any result.
     */
    private var permissionCallback: ((String) -> Unit)? = null
    /**
     * 打开分享面板
     */
    fun openShareBoard(context: Context) {
        val config = ShareBoardConfig()
        config.setTitleText(context.resources.getString(R.string.share_to))
        config.setIndicatorVisibility(false)
        config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_NONE)
        // Opens the board with the click callback last set by setShareContent; without a call to
        // setShareContent, no content is attached.
        shareAction!!.open(config)
        this.context = context
    }

    /**
     * Chooses one of three routes. SMS sends title, text and URL as one joined text. A non-empty
     * URL becomes a web card with ImageRes as its thumbnail. An empty URL sends plain text, and QQ
     * goes through shareToQq instead of the SDK.
     */
    fun share(context: Context, shareUrl: String, shareTitle: String, shareText: String, ImageRes: Int, share_media: SHARE_MEDIA) {
        this.context = context
        //短信直接插入文字
        if (share_media == SHARE_MEDIA.SMS) {
            // Builds on the activity field, not on the context parameter, so init must have run.
            ShareAction(activity).setPlatform(share_media)
                    .withText(shareTitle + "\n" + shareText + "\n" + shareUrl)
                    .setCallback(resultListener)
                    .share()
        } else {
            //qq需要读写权限
            if (share_media == SHARE_MEDIA.QQ || share_media == SHARE_MEDIA.QZONE) {
                permissionCallback?.invoke(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            if (!TextUtils.isEmpty(shareUrl)) {
                val image = UMImage(context, ImageRes)
                val web = UMWeb(shareUrl)
                web.setTitle(shareTitle)//标题
                web.setDescription(shareText)//描述

                web.setThumb(image)  //缩略图
                ShareAction(activity).withMedia(web).setPlatform(share_media).setCallback(resultListener).share()
            } else {
                if (share_media == SHARE_MEDIA.QQ) {
                    // This route bypasses the SDK, so no ShareResultListener callback or result
                    // toast follows it.
                    shareToQq(activity, shareText)
                } else {
                    ShareAction(activity).withText(shareText).setPlatform(share_media).setCallback(resultListener).share()
                }

            }
        }
    }

    /**
     * Sends an ACTION_SEND text intent straight to the QQ client's component when that app is
     * installed; otherwise it shows a toast asking the user to install it.
     */
    private fun shareToQq(context: Context?, shareText: String) {
        val checkQq = AppInstallChecker.isAppInstalled(context, "com.tencent.mobileqq")
        if (checkQq) {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "分享")
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
            // The new-task flag lets startActivity work even when the context passed in is not an
            // activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK//开启新的栈顶
            val cmp = ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
            intent.component = cmp
            context?.startActivity(intent)
        } else {
            Toast.makeText(context, "您需要安装QQ客户端", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 初始化
     */
    fun init(activity: Activity, permissionCallBack: (String) -> Unit) {
        this.activity = activity
        this.permissionCallback = permissionCallBack
        // The listener holds a reference back to this manager so it can call the private
        // showToast.
        this.resultListener = ShareResultListener(this)
        // The copy button's display word is the copy string, which the board click handler
        // compares against to detect a copy.
        this.shareAction = ShareAction(activity)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SMS)
                .addButton(activity.resources.getString(R.string.umeng_sharebutton_copy), activity.resources.getString(R.string.umeng_sharebutton_copy), "umeng_socialize_copy", "umeng_socialize_copy")

    }

    /**
     * 设置分享动作
     */
    fun setShareContent(shareUrl: String, shareTitle: String, shareText: String, shareImageRes: Int) {
        if (activity == null) {
            return
        }

        // Replaces the board's click callback on every call, so the content from the latest call
        // is what gets shared.
        shareAction = shareAction?.setShareboardclickCallback(object : ShareBoardlistener {
            override fun onclick(snsPlatform: SnsPlatform, share_media: SHARE_MEDIA) {
                val image = UMImage(activity, shareImageRes)

                //复制功能
                val cm = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val platformName = snsPlatform.mShowWord
                // The custom copy button has no real platform of its own, so it is recognised by
                // its display text.
                if (platformName == activity!!.resources?.getString(R.string.umeng_sharebutton_copy)) {
                    val mClipData = ClipData.newPlainText(shareTitle, shareTitle + "\n" + shareText + "\n" + shareUrl)
                    cm.setPrimaryClip(mClipData)
                    // The toast needs the context set by openShareBoard; before that call it is
                    // skipped.
                    showToast(R.string.share_copied)
                } else if (share_media == SHARE_MEDIA.SMS) {
                    ShareAction(activity).setPlatform(share_media)
                            .withText(shareTitle + "\n" + shareText + "\n" + shareUrl)
                            .setCallback(resultListener)
                            .share()
                } else {
                    //qq需要读写权限
                    if (share_media == SHARE_MEDIA.QQ || share_media == SHARE_MEDIA.QZONE) {
                        if (permissionCallback != null) {
                            permissionCallback?.invoke(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        }
                    }

                    // Same URL test as in share, but an empty URL here never takes the direct QQ
                    // route.
                    if (!TextUtils.isEmpty(shareUrl)) {
                        val web = UMWeb(shareUrl)
                        web.setTitle(shareTitle)//标题
                        web.setDescription(shareText)//描述

                        web.setThumb(image)  //缩略图
                        ShareAction(activity).withMedia(web).setPlatform(share_media).setCallback(resultListener).share()

                    } else {
                        ShareAction(activity).withText(shareText).setPlatform(share_media).setCallback(resultListener).share()
                    }

                }
            }
        })
    }

    private fun showToast(shareError: Int) {
        if (context != null) {
            Toast.makeText(context, context!!.resources.getString(shareError), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A nested class, not an inner one, so it reaches the manager only through the reference
     * passed in.
     */
    class ShareResultListener(private val mShareManager: ShareManager) : UMShareListener {

        override fun onStart(share_media: SHARE_MEDIA) {

        }

        override fun onResult(platform: SHARE_MEDIA) {
            // Matched by enum name as a string rather than by an enum constant.
            if (platform.name == "WEIXIN_FAVORITE") {
                mShareManager.showToast(R.string.share_saved)
            } else if (platform != SHARE_MEDIA.MORE && platform != SHARE_MEDIA.SMS
                    && platform != SHARE_MEDIA.EMAIL && platform != SHARE_MEDIA.FLICKR
                    && platform != SHARE_MEDIA.FOURSQUARE && platform != SHARE_MEDIA.TUMBLR
                    && platform != SHARE_MEDIA.POCKET && platform != SHARE_MEDIA.PINTEREST
                    && platform != SHARE_MEDIA.LINKEDIN && platform != SHARE_MEDIA.INSTAGRAM
                    && platform != SHARE_MEDIA.GOOGLEPLUS && platform != SHARE_MEDIA.YNOTE
                    && platform != SHARE_MEDIA.EVERNOTE) {
                Log.d("share", "分享成功")
                mShareManager.showToast(R.string.share_success)
            }
        }

        override fun onError(platform: SHARE_MEDIA, t: Throwable?) {
            // Logs the cause of the throwable before checking the platform.
            Log.d("share", "onError t = " + t!!.cause)
            // Uses the same exclusion list as onResult, so platforms that show no success toast
            // also show no failure toast.
            if (platform != SHARE_MEDIA.MORE && platform != SHARE_MEDIA.SMS
                    && platform != SHARE_MEDIA.EMAIL && platform != SHARE_MEDIA.FLICKR
                    && platform != SHARE_MEDIA.FOURSQUARE && platform != SHARE_MEDIA.TUMBLR
                    && platform != SHARE_MEDIA.POCKET && platform != SHARE_MEDIA.PINTEREST
                    && platform != SHARE_MEDIA.LINKEDIN && platform != SHARE_MEDIA.INSTAGRAM
                    && platform != SHARE_MEDIA.GOOGLEPLUS && platform != SHARE_MEDIA.YNOTE
                    && platform != SHARE_MEDIA.EVERNOTE) {
                mShareManager.showToast(R.string.share_fail)
                Log.d("share", "throw:" + t.message)
            }
        }

        /**
         * Unlike success and failure, a cancel shows a toast for every platform.
         */
        override fun onCancel(platform: SHARE_MEDIA) {
            mShareManager.showToast(R.string.share_cancel)
        }

    }

    companion object {
        /**
         * Keys that initSdk reads from its map argument; callers obtain them through the public
         * getters below.
         */
        private val KEY_WEIXIN_ID = "weixin_id"
        private val KEY_WEIXIN_SECRET = "weixin_secret"
        private val KEY_QQ_ID = "qq_id"
        private val KEY_QQ_SECRET = "qq_key"
        private val KEY_UMENG = "ument_key"

        val qqIdKey: String
            get() = KEY_QQ_ID

        val qqSecretKey: String
            get() = KEY_QQ_SECRET

        val weixinIdKey: String
            get() = KEY_WEIXIN_ID

        val weixinSecretKey: String
            get() = KEY_WEIXIN_SECRET

        val umengKey: String
            get() = KEY_UMENG

        /**
         * 初始化所有社会化sdk
         */
        fun initSdk(context: Context, debug: Boolean, appKeySecret: HashMap<String, String>?) {
            var umengAppKey: String? = ""
            if (appKeySecret != null) {
                // With a non-null map, all five keys must be present with non-null values, or !!
                // throws; an empty value only skips that platform's setup.
                val weixinAppId = appKeySecret[weixinIdKey]!!
                val weixinAppSecret = appKeySecret[weixinSecretKey]!!
                if (!weixinAppId.isNullOrEmpty() && !weixinAppSecret.isNullOrEmpty()) {
                    PlatformConfig.setWeixin(weixinAppId, weixinAppSecret)
                }
                val qqAppId = appKeySecret[qqIdKey]!!
                val qqAppKey = appKeySecret[qqSecretKey]!!
                if (!qqAppId.isNullOrEmpty() && !qqAppKey.isNullOrEmpty()) {
                    PlatformConfig.setQQZone(qqAppId, qqAppKey)
                }
                umengAppKey = appKeySecret[umengKey]!!
            }
            // Runs even when the map is null, so the SDK is always initialised, with or without
            // platform keys.
            UMConfigure.init(context, umengAppKey, "", UMConfigure.DEVICE_TYPE_PHONE, "")
            UMConfigure.setLogEnabled(debug)
            UMConfigure.setEncryptEnabled(true)
            Config.isJumptoAppStore = true
        }
    }

    fun initShareApi(context: Context) {
        // Obtains the share API instance for this context.
        UMShareAPI.get(context)
    }

    fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?) {
        // Passes the host activity's result to the share API; call it from the activity's own
        // onActivityResult.
        return UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data)
    }
}
