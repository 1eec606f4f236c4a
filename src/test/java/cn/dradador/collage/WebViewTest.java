/*
 * Tests for WebViewActivity as opened by the "dradador.cn/tencent" channel's openUrl. They cover
 * the toolbar title, Referer headers for partner pages, back handling, title updates and the
 * load-error flag, which links leave the app, the page's JS interface, where downloads are saved
 * and the file chooser. ShadowWebView records what the activity asked of the WebView and exposes
 * the clients and listeners it installed. The tests call those callbacks directly instead of
 * loading real pages.
 */
package cn.dradador.collage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import cn.dradador.collage.ui.webview.WebViewActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

import net.sydeto.zmxj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opened as the tencent channel's openUrl opens it. */
    private WebViewActivity open(String title, String url) {
        // The activity is built from the intent that the channel call actually started, so its
        // extras are exactly what openUrl produces. The queue is cleared on both sides, so later
        // checks see only intents started by the page.
        Dart dart = Dart.launchMain();
        shadowOf(app).clearNextStartedActivities();
        java.util.Map<String, Object> page = new java.util.HashMap<>();
        page.put("title", title);
        page.put("url", url);
        dart.invoke("dradador.cn/tencent", "openUrl", page);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private static ShadowWebView web(Activity activity) {
        // The shadow of the activity's WebView, giving access to recorded loads, headers, back
        // calls and installed clients.
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private static void tapBackArrow(Activity activity) {
        // The toolbar's navigation (back) button is an ImageButton child, so every ImageButton
        // found is clicked.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void thePageLoadsUnderItsTitleAndPartnerPagesCarryTheReferer() {
        WebViewActivity partner = open("Pay", "https://partner.example/pay");
        assertEquals("Pay", partner.getSupportActionBar().getTitle());
        assertEquals("https://partner.example/pay", web(partner).getLastLoadedUrl());
        assertEquals("https://h5.partner.example", web(partner).getLastAdditionalHttpHeaders().get("Referer"));
        WebSettings settings = ((WebView) partner.findViewById(R.id.webView)).getSettings();
        assertEquals("no plain-http content in a secure page", WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        WebViewActivity other = open("Help", "https://help.example/faq");
        assertEquals(Collections.emptyMap(), web(other).getLastAdditionalHttpHeaders());
    }

    @Test
    public void theBackArrowAndBackKeyGoBackInThePageElseClose() {
        WebViewActivity activity = open("Help", "https://help.example/faq");
        // While the page has history, both the back arrow and the back key call goBack, which
        // gives 2 calls, and the screen stays open. Without history the back key finishes it, and
        // a fresh screen's arrow does too.
        web(activity).setCanGoBack(true);
        tapBackArrow(activity);
        activity.onBackPressed();
        assertEquals(2, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        WebViewActivity arrowed = open("Help", "https://help.example/faq");
        tapBackArrow(arrowed);
        assertTrue(arrowed.isFinishing());
    }

    @Test
    public void pageTitlesReplaceTheToolbarTitleAndLoadErrorsLastUntilTheNextPage() throws Exception {
        WebViewActivity activity = open("Help", "https://help.example/faq");
        WebView webView = activity.findViewById(R.id.webView);
        // The second title equals the page URL and is not applied, so the toolbar keeps "FAQ". The
        // 300 ms advance lets any delayed title update run before the check.
        web(activity).getWebChromeClient().onReceivedTitle(webView, "FAQ");
        web(activity).getWebChromeClient().onReceivedTitle(webView, "https://help.example/faq");
        Dart.advance(300);
        assertEquals("FAQ", activity.getSupportActionBar().getTitle());

        // pageError is private and read by reflection. onReceivedError sets it, and the next
        // onPageStarted clears it again.
        Field pageError = WebViewActivity.class.getDeclaredField("pageError");
        pageError.setAccessible(true);
        web(activity).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://help.example/x");
        assertTrue(pageError.getBoolean(activity));
        web(activity).getWebViewClient().onPageStarted(webView, "https://help.example/y", null);
        assertFalse(pageError.getBoolean(activity));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void linksOpenOutsideOrLoadInTheView() {
        WebViewActivity activity = open("Pay", "https://partner.example/pay");
        WebView webView = activity.findViewById(R.id.webView);
        // The String overload of shouldOverrideUrlLoading is used, which is why deprecation
        // warnings are suppressed.
        android.webkit.WebViewClient client = web(activity).getWebViewClient();
        // tel:, alipays: and weixin: links start an outside activity with the link as its data.
        // The weixin link also goes back one page when history exists, so the goBack count is 1.
        client.shouldOverrideUrlLoading(webView, "tel:10086");
        assertEquals(Uri.parse("tel:10086"), shadowOf(app).getNextStartedActivity().getData());
        client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp");
        assertEquals("alipays", shadowOf(app).getNextStartedActivity().getData().getScheme());
        web(activity).setCanGoBack(true);
        client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1");
        assertEquals("weixin", shadowOf(app).getNextStartedActivity().getData().getScheme());
        assertEquals(1, web(activity).getGoBackInvocations());

        // This payment page loads inside the view with the partner Referer added. A plain partner
        // URL then loads with no header map at all, so the last headers read as null.
        client.shouldOverrideUrlLoading(webView, "https://wx.tenpay.com/cgi-bin/pay");
        assertEquals("https://wx.tenpay.com/cgi-bin/pay", web(activity).getLastLoadedUrl());
        assertEquals("https://h5.partner.example", web(activity).getLastAdditionalHttpHeaders().get("Referer"));
        client.shouldOverrideUrlLoading(webView, "https://partner.example/next");
        assertEquals("https://partner.example/next", web(activity).getLastLoadedUrl());
        assertNull(web(activity).getLastAdditionalHttpHeaders());

        // With checkActivities on, starting an activity that nothing can handle throws. The client
        // still returns true for all three links, and the screen stays open.
        shadowOf(app).checkActivities(true);
        assertTrue("no dialler or wallet: the page stays", client.shouldOverrideUrlLoading(webView, "tel:10086")
                && client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp")
                && client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        assertFalse(activity.isFinishing());
    }

    private static void callJs(Activity activity, String method, Object... args) throws Exception {
        // Looks up the object the page sees as "jsInterface" and calls its declared method that
        // takes that many String parameters. Dart.idle then runs whatever the call posted to the
        // main looper.
        Object js = web(activity).getJavascriptInterface("jsInterface");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method call = js.getClass().getDeclaredMethod(method, types);
        call.setAccessible(true);
        call.invoke(js, args);
        Dart.idle();
    }

    @Test
    public void thePagesJsInterfaceCopiesOpensWeChatAndClosesTheScreen() throws Exception {
        WebViewActivity activity = open("Help", "https://help.example/faq");
        // copyH5 puts its argument in the clipboard, and openWechatH5 starts the LauncherUI
        // component. openPageByH5 with "mine" keeps the screen open but "home" finishes it, and
        // openPageH5 with "loan" finishes a second screen.
        callJs(activity, "copyH5", "INVITE-42");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INVITE-42", clipboard.getText().toString());
        callJs(activity, "openWechatH5");
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        callJs(activity, "openPageByH5", "mine", "");
        assertFalse(activity.isFinishing());
        callJs(activity, "openPageByH5", "home", "");
        assertTrue(activity.isFinishing());
        WebViewActivity loan = open("Help", "https://help.example/faq");
        callJs(loan, "openPageH5", "loan");
        assertTrue(loan.isFinishing());
    }

    @Test
    public void downloadsGoToTheDownloadManagerUnderTheAppsName() {
        WebViewActivity activity = open("Help", "https://help.example/faq");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        web(activity).getDownloadListener().onDownloadStart("https://cdn.example/files/collage.apk", "UA", null,
                "application/vnd.android.package-archive", 1024);
        // Each download shows a toast and queues a DownloadManager request whose target is
        // Download/Collage/<name>. With no Content-Disposition, the name is the last segment of
        // the URL.
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        Uri destination = shadowOf(shadowOf(manager).getRequest(0)).getDestination();
        assertTrue(destination.toString(), destination.getPath().endsWith("/Download/Collage/collage.apk"));

        web(activity).getDownloadListener().onDownloadStart("https://cdn.example/get?id=9", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1024);
        Uri named = shadowOf(shadowOf(manager).getRequest(1)).getDestination();
        assertTrue(named.toString(), named.getPath().endsWith("/Download/Collage/report.pdf"));

        // Each pair is a header and the file name expected from it. A plain filename is used as
        // is, and filename* is percent-decoded as UTF-8. A bare "attachment" falls back to the URL
        // name app.bin, and a name containing "/" keeps only its last segment. Requests 0 and 1
        // are already taken, so pair i is request 2 + i.
        String[][] headers = {
                {"attachment; filename=notes.txt", "notes.txt"},
                {"attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A.pdf", "报告.pdf"},
                {"attachment", "app.bin"},
                {"attachment; filename=\"reports/2024.pdf\"", "2024.pdf"}};
        for (int i = 0; i < headers.length; i++) {
            web(activity).getDownloadListener().onDownloadStart("https://cdn.example/files/app.bin", "UA", headers[i][0],
                    "application/octet-stream", 1024);
            Uri saved = shadowOf(shadowOf(manager).getRequest(2 + i)).getDestination();
            assertTrue(saved.toString(), saved.getPath().endsWith("/Download/Collage/" + headers[i][1]));
        }
    }

    private static final class Params extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return null;
        }
    }

    private Uri[] choose(WebViewActivity activity, int resultCode, Intent data) {
        // The slot starts out holding an array, so a null result below proves the callback was
        // called with null rather than never called.
        Uri[][] received = {{Uri.EMPTY}};
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        web(activity).getWebChromeClient().onShowFileChooser((WebView) activity.findViewById(R.id.webView), callback, new Params());
        // The activity starts its chooser for a result, and receiveResult feeds the given code and
        // data back to it. That leads to the callback.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, resultCode, data);
        return received[0];
    }

    @Test
    public void theFileChooserHandsThePageThePickedUriTheCamerasOrNothing() {
        WebViewActivity activity = open("Help", "https://help.example/faq");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Picked data is passed back unchanged. RESULT_OK with no data yields a URI whose last
        // segment starts with "IMG_". A cancel hands the page null.
        assertArrayEquals(new Uri[]{picked}, choose(activity, Activity.RESULT_OK, new Intent().setData(picked)));
        Uri[] camera = choose(activity, Activity.RESULT_OK, null);
        assertTrue(camera[0].toString(), camera[0].getLastPathSegment().startsWith("IMG_"));
        assertNull(choose(activity, Activity.RESULT_CANCELED, null));
    }
}
