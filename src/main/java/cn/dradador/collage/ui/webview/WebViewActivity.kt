/*
 * Hosts one web page, passed in by intent extras, and links it to native features. EXTRA_TEXT
 * gives the URL and EXTRA_TITLE gives the toolbar title. onCreate sets up the toolbar, then
 * setupWebView attaches settings, PageClient, a chrome client, the script bridge and a download
 * listener, and only then does loadInitialUrl start the first load. Page script calls reach
 * JsInterface off the main thread and become Messages for uiHandler, which does the toolbar,
 * clipboard and activity work on the main thread. File inputs go out through openFileChooser and
 * come back through onActivityResult to the callback the WebView left. Downloads are queued with
 * the system DownloadManager.
 */
package cn.dradador.collage.ui.webview

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import net.sydeto.zmxj.R

import track.event.auto.inject.TrackInjector

import java.io.File

/*
 * webview activity
 */
class WebViewActivity : AppCompatActivity() {
    /**
     * Read from EXTRA_TEXT in onCreate; loadInitialUrl needs it to be non-null by then.
     */
    private var url: String? = null
    private var title: String? = null
    /**
     * Cleared in onPageStarted and set by onReceivedError or onReceivedSslError, so onPageFinished
     * reports only the current load's outcome.
     */
    private var pageError: Boolean = false
    /**
     * Single-Uri file callback; onActivityResult turns to it only when uploadMessageLollipop is
     * null.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Callback the WebView hands to onShowFileChooser; handleFileResult answers it once and then
     * sets it back to null.
     */
    private var uploadMessageLollipop: ValueCallback<Array<Uri>>? = null
    /**
     * File the camera apps are told to write into; it is returned when the chooser comes back
     * without data of its own.
     */
    private var cameraImageUri: Uri? = null
    private var hideTitleBar: Boolean = false
    private var noTitleBar: Boolean = false
    private var webClient: PageClient? = null

    /**
     * Filled only by loadInitialUrl; it goes with the first load and, when not empty, with later
     * loads of the payment host in shouldOverrideUrlLoading.
     */
    val extraHeaders = HashMap<String, String>()

    private fun loadInitialUrl() {
        val targetUrl = url!!
        // An empty address loads nothing and leaves the WebView blank.
        if (targetUrl.isEmpty()) return

        // For the partner host, a Referer is put in the shared header map, so both the first load
        // and the payment redirect carry it.
        val isPartnerDomain = targetUrl.contains("partner.example")
        if (isPartnerDomain) {
            extraHeaders["Referer"] = "https://h5.partner.example"
        }

        val webView: WebView? = findViewById(R.id.webView)
        webView?.loadUrl(targetUrl, extraHeaders)
    }

    /**
     * Built on the thread that creates the activity, the main thread, so work posted here from
     * bridge calls runs on the main thread. Messages are looked up by what, and obj carries any
     * string.
     */
    @SuppressLint("HandlerLeak")
    private var uiHandler: Handler? = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_TITLE -> supportActionBar?.setTitle(msg.obj.toString())
                MSG_COPY -> msg.obj?.let { copyToClipboard(it as String) }
                // An app that is not installed is silently ignored by openWeChat.
                MSG_OPEN_WECHAT -> {
                    openWeChat()
                }
                // Both the home request and the loan request from the page end here, and
                // openH5Page closes the activity.
                MSG_OPEN_PAGE -> openH5Page("")
            }
        }
    }

    /**
     * Starts the launcher activity of the package named below as a new task.
     * ActivityNotFoundException is swallowed and any other exception is only printed, so the page
     * never sees a failure.
     */
    private fun openWeChat() {
        try {
            val intent = Intent(Intent.ACTION_MAIN)
            val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.component = cmp
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebView() {
        // PageClient is kept in webClient so the same instance is set as the WebView client below.
        webClient = PageClient()
        findViewById<WebView?>(R.id.webView)?.settings?.javaScriptEnabled = true
        // A 25 percent start scale together with wide viewport and overview mode fits the page to
        // the screen width.
        findViewById<WebView?>(R.id.webView)?.setInitialScale(25)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and up, http sub-resources inside an https page are blocked.
            findViewById<WebView?>(R.id.webView)?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        findViewById<WebView?>(R.id.webView)?.settings?.useWideViewPort = true
        findViewById<WebView?>(R.id.webView)?.settings?.loadWithOverviewMode = true

        findViewById<WebView?>(R.id.webView)?.settings?.domStorageEnabled = true

        // Every load goes to the network; nothing is served from the HTTP cache.
        findViewById<WebView?>(R.id.webView)?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        // Page script calls the bridge as window.jsInterface.
        findViewById<WebView?>(R.id.webView)?.addJavascriptInterface(JsInterface(), "jsInterface")
        findViewById<WebView?>(R.id.webView)?.webViewClient = webClient
        findViewById<WebView?>(R.id.webView)?.settings?.domStorageEnabled = true
        findViewById<WebView?>(R.id.webView)?.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                Log.d("Webview", "-------Help_Title....." + title)
                // Titles that start with http, such as a bare URL, are not shown. Each new title
                // cancels the pending one and is shown after TITLE_DELAY_MILLIS (250 ms), so quick
                // changes show only the last one.
                uiHandler?.let { handler ->
                    if (!title.startsWith("http")) {
                        if (handler.hasMessages(MSG_TITLE)) {
                            handler.removeMessages(MSG_TITLE)
                        }
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_TITLE, title), TITLE_DELAY_MILLIS.toLong())
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Storing the callback and returning true tells the WebView the app will answer it
                // later, from handleFileResult.
                uploadMessageLollipop = filePathCallback
                openFileChooser()
                return true
            }
        }
        // Downloads the page starts go to downloadFile instead of being shown in the WebView.
        findViewById<WebView?>(R.id.webView)?.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
                downloadFile(url, userAgent, contentDisposition, mimetype, contentLength)
            }
        })
    }

    private fun openFileChooser() {
        // The folder is created first so the camera app has a directory to write the photo into.
        val imageStorageDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "MyApp"
        )
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs()
        }
        // The file name is IMG_ plus the current time in milliseconds, for example
        // IMG_123456789.jpg, so each chooser opening gets a new file.
        cameraImageUri = Uri.fromFile(
            File(imageStorageDir.toString() + File.separator + "IMG_" + System.currentTimeMillis().toString() + ".jpg")
        )

        val cameraIntents = ArrayList<Parcelable>()
        // 相机
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val cameraPackageManager = packageManager
        val listCam = cameraPackageManager.queryIntentActivities(captureIntent, 0)
        // One explicit capture intent is built for each camera activity found, and each is given
        // cameraImageUri as EXTRA_OUTPUT.
        for (res in listCam) {
            val packageName = res.activityInfo.packageName
            val intent = Intent(captureIntent)
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(packageName)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
            cameraIntents.add(intent)
        }

        // 相册
        val pickPhoto = Intent(Intent.ACTION_GET_CONTENT)
        pickPhoto.addCategory(Intent.CATEGORY_OPENABLE)
        pickPhoto.type = "image/*"

        // 选择
        val chooser = Intent.createChooser(pickPhoto, "请选择")
        // The camera intents are offered next to the gallery picker in one chooser; the answer
        // comes back to onActivityResult under REQUEST_FILE_CHOOSER.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray())
        startActivityForResult(
            chooser,
            REQUEST_FILE_CHOOSER
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_FILE_CHOOSER) {
            // A chooser result with no waiting callback is dropped.
            if (uploadMessage == null && uploadMessageLollipop == null) return
            var result: Uri? = null
            if (intent != null && resultCode == RESULT_OK)
                result = intent.data
            // The array callback takes priority; handleFileResult reads the intent again by
            // itself.
            if (uploadMessageLollipop != null) {
                handleFileResult(requestCode, resultCode, intent)
            } else {
                uploadMessage?.let { callback ->
                    if (result != null) {
                        // A picked Uri is turned into a file path by getDocumentPath and wrapped
                        // as a file Uri; with no data, the camera file is sent.
                        callback.onReceiveValue(Uri.fromFile(File(getDocumentPath(applicationContext, result))))
                    } else {
                        callback.onReceiveValue(cameraImageUri)
                    }
                    uploadMessage = null
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back steps through the page history first and leaves only when there is none; the
        // toolbar's up button below does the same, using finish.
        if (findViewById<WebView?>(R.id.webView) != null && findViewById<WebView?>(R.id.webView)?.canGoBack() == true) {
            findViewById<WebView?>(R.id.webView)?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(net.sydeto.zmxj.R.layout.activity_webview)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar?>(R.id.toolbar)?.setNavigationOnClickListener { view ->
            TrackInjector.trackClick(view)
            if (findViewById<WebView?>(R.id.webView) != null && findViewById<WebView?>(R.id.webView)?.canGoBack() == true) {
                findViewById<WebView?>(R.id.webView)?.goBack()
            } else {
                finish()
            }
        }
        // Runs before loadInitialUrl so that clients, bridge and settings are attached before the
        // first page starts.
        setupWebView()

        // Extras are read before loadInitialUrl, which depends on url having been set here.
        intent?.let { intent ->
            val urlStr = intent.getStringExtra(Intent.EXTRA_TEXT)
            this.url = urlStr
            this.title = intent.getStringExtra(Intent.EXTRA_TITLE)
            val titleStr = this.title
            if (titleStr?.isNotEmpty() == true) {
                supportActionBar?.setTitle(titleStr)
            }
            val noSwipeRefresh = intent.getBooleanExtra(EXTRA_NOT_SWIPE_REFRESH, false)
            hideTitleBar = intent.getBooleanExtra(EXTRA_HIDE_TITLE_BAR, false)
            noTitleBar = intent.getBooleanExtra(EXTRA_NO_TITLE_BAR, false)
            if (hideTitleBar) {
            }
        }

        loadInitialUrl()
    }

    override fun onDestroy() {
        // The WebView is destroyed first. Then pending messages are removed and uiHandler is set
        // to null, so later bridge calls, which all go through uiHandler?., do nothing.
        findViewById<WebView>(R.id.webView).destroy()
        uiHandler?.let {
            it.removeCallbacksAndMessages(null)
            uiHandler = null
        }
        super.onDestroy()
    }

    // js 接口
    private inner class JsInterface {
        /**
         * Bridge methods run on a WebView thread, not the main thread, so each one only posts a
         * message to uiHandler.
         */
        @JavascriptInterface
        fun openWechatH5() {
            uiHandler?.sendEmptyMessage(MSG_OPEN_WECHAT)
        }

        @JavascriptInterface
        fun copyH5(data: String) {
            uiHandler?.let {
                val msg = it.obtainMessage()
                msg.what = MSG_COPY
                msg.obj = data
                it.sendMessage(msg)
            }
        }

        // js传值获取用户信息
        @JavascriptInterface
        fun getUserDataH5() {
            uiHandler?.sendEmptyMessage(MSG_USER_DATA)
        }

        @JavascriptInterface
        fun getUserInfoDataH5() {
            uiHandler?.sendEmptyMessage(MSG_USER_INFO)
        }

        // 显示/隐藏title bar
        @JavascriptInterface
        fun showBarH5(showTitleBar: Int) {
            uiHandler?.let {
                Log.d("Webview", "showBarH5: showTitle $showTitleBar")
                val msg = it.obtainMessage()
                msg.what = MSG_SHOW_BAR
                // arg1 carries the page's show flag unchanged.
                msg.arg1 = showTitleBar
                it.sendMessage(msg)
            }
        }

        // js接口，分享
        @JavascriptInterface
        fun shareUrlByH5(data: String) {
            uiHandler?.let {
                Log.d("Webview", "shareUrlByH5: data = $data")
                val msg = it.obtainMessage()
                // The share data is passed on as the raw string from the page.
                msg.what = MSG_SHARE_URL
                msg.obj = data
                it.sendMessage(msg)
            }
        }

        @JavascriptInterface
        fun transDataH5(pageName: String) {
            uiHandler?.let {
                Log.d("Webview", "transDataH5: data $pageName")
                val msg = it.obtainMessage()
                msg.what = MSG_TRANS_DATA_H5
                msg.obj = pageName
                it.sendMessage(msg)
            }
        }

        @JavascriptInterface
        fun openPageByH5(pageName: String, params: String) {
            Log.d("Webview", "openPageByH5 enter")
            uiHandler?.let {
                // 跳至首页
                if(!pageName.isNullOrEmpty() && pageName == "home") {
                    it.sendEmptyMessage(MSG_OPEN_PAGE)
                }
            }
        }

        @JavascriptInterface
        fun transDataNative() {
            uiHandler?.let {
                it.sendEmptyMessage(MSG_TRANS_DATA_NATIVE)
            }
        }

        @JavascriptInterface
        fun openPageH5(pageName: String) {
            uiHandler?.let {
                // 跳至借款
                if (pageName == "loan") it.sendEmptyMessage(MSG_OPEN_PAGE)
            }
        }
    }

    private fun showToast(toastStr: String) {
        // No toast is shown once the activity is finishing.
        if (isFinishing) return
        Toast.makeText(this, toastStr, Toast.LENGTH_SHORT).show()
    }

    private fun openH5Page(urlStr: String) {
        Log.d("Webview", "openPageH5")
        // Closes the activity; urlStr is not used.
        finish()
    }

    private fun copyToClipboard(text: String) {
        val clipboard =
            getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setText(text)
    }

    /**
     * Every load passes through here: onPageStarted clears pageError, the error callbacks set it,
     * and onPageFinished reports the result and the final title to uiHandler.
     */
    inner class PageClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            TrackInjector.trackPageStarted(this, view, url, favicon)
            super.onPageStarted(view, url, favicon)
            pageError = false
            Log.d("Webview", "onPageStarted() called with: view = [$view], url = [$url], favicon = [$favicon]")
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            TrackInjector.trackPageFinished(this, view, url)
            super.onPageFinished(view, url)

            uiHandler?.let { uiHandler ->
                if (pageError) {
                    // Both outcomes are sent as plain what codes with no payload.
                    uiHandler.sendEmptyMessage(MSG_PAGE_ERROR)
                } else {
                    uiHandler.sendEmptyMessage(MSG_PAGE_FINISHED)
                }
                // Any delayed title from onReceivedTitle is dropped, and the page's final title is
                // sent at once.
                if (uiHandler.hasMessages(MSG_TITLE)) {
                    uiHandler.removeMessages(MSG_TITLE)
                }
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_TITLE, view?.title))
            }

            Log.d("Webview", "onPageFinished() called with: view = [$view], url = [$url] error $pageError")
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            url: String?
        ): Boolean {
            // The method always returns true, so the WebView never follows a link by itself.
            // Scheme links go to other apps through ACTION_VIEW, with a missing app ignored, and
            // web URLs are loaded again through loadUrl.
            if (url?.startsWith("tel:") == true) {
                // 拨打电话,自动跳转到拨号界面
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try { startActivity(intent) } catch (_: ActivityNotFoundException) { }
            } else if (url?.startsWith("alipay") == true) {
                // 跳转到支付宝
                val intentAli = Intent()
                intentAli.action = Intent.ACTION_VIEW
                intentAli.data = Uri.parse(url)
                try { startActivity(intentAli) } catch (_: ActivityNotFoundException) { }
            } else if (url?.startsWith("weixin://") == true) {
                // 跳转到微信
                val intentWeiXin = Intent()
                intentWeiXin.action = Intent.ACTION_VIEW
                intentWeiXin.data = Uri.parse(url)
                try { startActivity(intentWeiXin) } catch (_: ActivityNotFoundException) { }
                // For the pay scheme, the WebView also steps back one page when it can.
                if (url.startsWith("weixin://wap/pay") && view != null && view.canGoBack()) {
                    view.goBack()
                }
            } else if (url?.startsWith("https://wx.tenpay.com") == true && !extraHeaders.isEmpty()) {
                // 添加referer后loadurl
                view?.loadUrl(url, extraHeaders)
            } else {
                // Plain links are reloaded without extraHeaders.
                view?.loadUrl(url!!)
            }
            return true
        }

        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            // Marks the current load as failed, so onPageFinished sends MSG_PAGE_ERROR.
            pageError = true
            super.onReceivedError(view, errorCode, description, failingUrl)
            Log.d("Webview", "onReceivedError() called with: view = [$view], errorCode = [$errorCode], description = [$description], failingUrl = [$failingUrl]")

        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?,
                                        error: SslError?) {
            // the default handling cancels the load
            super.onReceivedSslError(view, handler, error)
            // Flags the cancelled load so that it too is reported as MSG_PAGE_ERROR.
            pageError = true
            Log.d("Webview", "onReceivedSslError: error $error")
        }
    }

    companion object {
        private const val EXTRA_NOT_SWIPE_REFRESH = "not_swipe_refresh"

        /**
         * Request code that links openFileChooser to onActivityResult and handleFileResult.
         */
        private const val REQUEST_FILE_CHOOSER = 1

        private const val EXTRA_HIDE_TITLE_BAR = "hide_title_bar"

        /**
         * Message codes for uiHandler's what field; each value is distinct.
         */
        val MSG_TITLE = 3
        val MSG_COPY = 4
        val MSG_OPEN_WECHAT = 5
        val MSG_OPEN_PAGE = 6

        val MSG_USER_DATA = 9
        val MSG_USER_INFO = 15
        val MSG_PAGE_FINISHED = 0
        val MSG_PAGE_ERROR = 1
        val MSG_SHOW_BAR = 14

        /**
         * Delay in milliseconds before a title from onReceivedTitle is shown.
         */
        val TITLE_DELAY_MILLIS = 250
        val MSG_TRANS_DATA_H5 = 23
        val MSG_TRANS_DATA_NATIVE = 24

        private const val EXTRA_NO_TITLE_BAR = "no_title_bar"

        val MSG_SHARE_URL = 20

        /**
         * Turns a picked Uri into a file-system path. Document Uris from external storage,
         * downloads and media are resolved by document id, other content Uris by their _data
         * column, and file Uris by their path; anything else gives null. Example: document id
         * primary:DCIM/a.jpg gives the external storage directory plus /DCIM/a.jpg.
         */
        @SuppressLint("NewApi")
        @TargetApi(Build.VERSION_CODES.KITKAT)
        fun getDocumentPath(context: Context, uri: Uri): String? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)
            ) {
                if (isExternalStorageUri(uri)) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                    val type = split[0]
                    // Only the primary volume is mapped; other volumes fall through to return
                    // null.
                    if ("primary".equals(type, ignoreCase = true)) {
                        return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    }
                    // TODO handle non-primary volumes
                } else if (isDownloadsDocumentUri(uri)) {

                    val id = DocumentsContract.getDocumentId(uri)

                    val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        java.lang.Long.valueOf(id)
                    )

                    return getDataColumn(context, contentUri, null, null)
                } else if (isMediaDocumentUri(uri)) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                    // The type before the colon picks the media table; image:42 queries images
                    // with _id=42. An unknown type leaves contentUri null, and getDataColumn then
                    // throws on uri!!.
                    val type = split[0]

                    var contentUri: Uri? = null
                    if ("image" == type) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else if ("video" == type) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else if ("audio" == type) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }

                    val selection = "_id=?"
                    val selectionArgs = arrayOf(split[1])
                    return getDataColumn(
                        context, contentUri, selection,
                        selectionArgs
                    )
                }
            } else if ("content".equals(uri.scheme!!, ignoreCase = true)) {

                // A non-document content Uri is read directly for its _data column.
                return getDataColumn(context, uri, null, null)
            } else if ("file".equals(uri.scheme!!, ignoreCase = true)) {
                return uri.path
            }
            return null
        }

        fun isDownloadsDocumentUri(uri: Uri): Boolean {
            return "com.android.providers.downloads.documents" == uri.authority
        }

        fun isExternalStorageUri(uri: Uri): Boolean {
            return "com.android.externalstorage.documents" == uri.authority
        }

        fun isMediaDocumentUri(uri: Uri): Boolean {
            return "com.android.providers.media.documents" == uri.authority
        }

        /**
         * Returns the _data value of the first matching row, or null when the query gives no
         * cursor or no rows. The finally block closes the cursor, also when the value is returned.
         */
        fun getDataColumn(context: Context, uri: Uri?, selection: String?,
                          selectionArgs: Array<String>?): String? {

            var cursor: Cursor? = null
            val column = "_data"
            val projection = arrayOf(column)

            try {
                cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs,
                    null)
                if (cursor != null && cursor!!.moveToFirst()) {
                    val index = cursor!!.getColumnIndexOrThrow(column)
                    return cursor!!.getString(index)
                }
            } finally {
                if (cursor != null)
                    cursor!!.close()
            }
            return null
        }
    }

    /**
     * Answers uploadMessageLollipop exactly once per result and clears it. A cancelled chooser
     * sends null, which the WebView takes as no file chosen.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun handleFileResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        if (requestCode == REQUEST_FILE_CHOOSER && uploadMessageLollipop != null) {
            var results: Array<Uri>? = null

            if (resultCode == RESULT_OK) {
                // Camera apps that write to EXTRA_OUTPUT can return RESULT_OK with no intent, so
                // the prepared camera file is used.
                if (intent == null) {
                    if (cameraImageUri != null) {
                        results = arrayOf(cameraImageUri!!)
                    }
                } else {
                    val dataString = intent.dataString
                    val clipData = intent.clipData
                    if (clipData != null) {
                        // Every item of a multi-select is gathered in order.
                        results = Array<Uri>(clipData.getItemCount()) { i ->
                            val item = clipData.getItemAt(i)
                            val uri = item.uri
                            uri
                        }
                    }
                    // When dataString is set, it replaces any clip items with that single Uri.
                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString))
                    }
                }
            }

            if (results != null) {
                uploadMessageLollipop?.onReceiveValue(results)
                uploadMessageLollipop = null
            } else {
                // An OK result with nothing readable still falls back to the camera file.
                val cameraUri: Array<Uri>? = if (resultCode == RESULT_OK) cameraImageUri?.let { arrayOf(it) } else null
                uploadMessageLollipop?.onReceiveValue(cameraUri)
                uploadMessageLollipop = null
            }
        }
    }

    /**
     * Queues a page download with DownloadManager and shows a toast for success or failure. Any
     * exception, including a bad URL or no storage access, only logs and shows the failure toast.
     */
    private fun downloadFile(urlStr: String?, userAgent: String?, contentDisposition: String?,
                             mimetype: String?, contentLength: Long) {
        try {
            if (urlStr.isNullOrEmpty()) return

            var fileName = "" + System.currentTimeMillis()
            if (urlStr.length > 1) {
                fileName = urlStr.substring(urlStr.lastIndexOf("/") + 1)
            }
            // A Content-Disposition name wins over the URL name. filename="a b.pdf" gives a b.pdf,
            // and filename*=UTF-8''my%20file.txt is percent-decoded after the last quote to my
            // file.txt.
            if (contentDisposition?.contains("filename") == true) {
                fileName = if(contentDisposition.indexOf("filename*=utf-8") == -1 && contentDisposition.indexOf("filename*=UTF-8")== -1) {
                    contentDisposition.substringAfter("filename=").substringBefore(";").trim().removeSurrounding("\"")
                } else {
                    Uri.decode(contentDisposition.substringAfter("filename*=").substringBefore(";").substringAfterLast("'"))
                }
            }
            // the name alone, so the file stays in the download folder
            fileName = File(fileName).name.takeUnless { it == "." || it == ".." } ?: "" + System.currentTimeMillis()
            // The application context is used so the service does not hold on to the activity.
            val dm = applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadUri = Uri.parse(urlStr)
            val request = DownloadManager.Request(downloadUri)
            // The system notification stays visible after the download completes.
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Android 10+ refuses a public directory of the app's own: the app's folder goes under Download
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getString(net.sydeto.zmxj.R.string.app_name) + "/" + fileName)
            // The finished file also shows in the system Downloads list.
            request.setVisibleInDownloadsUi(true)
            dm.enqueue(request)
            showToast(resources.getString(net.sydeto.zmxj.R.string.webview_download_toast))
        } catch (e: Exception) {
            Log.d("Webview", "setDownloadListener", e)
            showToast(resources.getString(net.sydeto.zmxj.R.string.webview_download_fail))
        }
    }
}
