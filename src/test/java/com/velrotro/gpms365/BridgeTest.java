package com.velrotro.gpms365;

import static com.velrotro.gpms365.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dev.lib.basic.DeviceInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import tw.com.velrotro.android.pushq.core.PushqManager;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Main screen launched anew before every test.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        main = launch();
    }

    /**
     * Pops the next activity started for a result and requires the web-page request code, so a
     * plain startActivity or another code fails here before any extra is read. Each call consumes
     * one started intent, so calls must match the screens opened.
     */
    private static Intent nextScreen(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE, started.requestCode);
        return started.intent;
    }

    private static String screenOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void openFullViewWithUrl() {
        // Url pages get pull-to-refresh on, whereas the html pages in openFullViewWithHtml get it
        // off.
        assertTrue(call(main, "native://webview/openfullview?url=http://localhost/a?x=1"));
        Intent intent = nextScreen(main);
        assertEquals(WebViewActivity.class.getName(), screenOf(intent));
        assertEquals("http://localhost/a?x=1", intent.getStringExtra(WebViewActivity.BUNDLE_URL));
        assertTrue(intent.getBooleanExtra(WebViewActivity.BUNDLE_CAN_REFRESH, false));

        // url_format names how url is encoded; the bridge decodes it before it becomes the extra,
        // so the & and = of the inner query stay inside one parameter.
        call(main, "native://webview/openfullview?url_format=base64&url=" + base64("http://localhost/b?y=2&z=3"));
        assertEquals("http://localhost/b?y=2&z=3", nextScreen(main).getStringExtra(WebViewActivity.BUNDLE_URL));

        // A hex-encoded url is decoded the same way before it reaches the extra.
        call(main, "native://webview/openfullview?url_format=hex&url=687474703a2f2f6c6f63616c686f73742f63");
        assertEquals("http://localhost/c", nextScreen(main).getStringExtra(WebViewActivity.BUNDLE_URL));

        // isblank=true hands the url to an outside app through ACTION_VIEW instead of opening a
        // page for a result.
        call(main, "native://webview/openfullview?isblank=true&url=http://localhost/d");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/d", browser.getDataString());

        // On the v2 path back_btn picks the screen: true gives the variant with a close button,
        // false the plain WebViewActivity.
        call(main, "native://webview/v2/openfullview?back_btn=true&url=http://localhost/e");
        intent = nextScreen(main);
        assertEquals(WebViewWithCloseBtActivity.class.getName(), screenOf(intent));
        assertEquals("http://localhost/e", intent.getStringExtra(WebViewActivity.BUNDLE_URL));
        call(main, "native://webview/v2/openfullview?back_btn=false&url=http://localhost/f");
        assertEquals(WebViewActivity.class.getName(), screenOf(nextScreen(main)));
    }

    @Test
    public void openFullViewWithHtml() throws Exception {
        // In v1 html pages get the close-button screen and have refresh turned off.
        call(main, "native://webview/openfullview?htmlcode=" + base64("<p>one</p>"));
        Intent intent = nextScreen(main);
        assertEquals(WebViewWithCloseBtActivity.class.getName(), screenOf(intent));
        assertEquals("<p>one</p>", intent.getStringExtra(WebViewActivity.BUNDLE_HTML));
        assertFalse(intent.getBooleanExtra(WebViewActivity.BUNDLE_CAN_REFRESH, true));

        call(main, "native://webview/v2/openfullview?back_btn=false&htmlcode=" + base64("<p>two</p>"));
        intent = nextScreen(main);
        assertEquals(WebViewActivity.class.getName(), screenOf(intent));
        // Opening the intent checks the html is loaded with loadDataWithBaseURL, with the app's
        // web domain root as base URL.
        Activity page = open(intent);
        assertEquals("<p>two</p>", shadowOf(webView(page)).getLastLoadDataWithBaseURL().data);
        assertEquals("http://localhost:18365/", shadowOf(webView(page)).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void closeFullViewRedirectsTheScreenBelow() throws Exception {
        call(main, "native://webview/openfullview?url=http://localhost/full");
        Activity full = open(nextScreen(main));

        // With redirect the page finishes with the redirect result code; the test hands that
        // result to main with the web-page request code, and main then loads the redirect url.
        call(full, "native://webview/closefullview?redirect=http://localhost/next");
        assertTrue(full.isFinishing());
        assertEquals(WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_RESULT_CODE_REDIRECT, shadowOf(full).getResultCode());
        shadowOf(main).callOnActivityResult(WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE,
                shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        idle();
        assertEquals("http://localhost/next", loadedUrl(main));

        call(main, "native://webview/openfullview?url=http://localhost/full");
        full = open(nextScreen(main));
        // Without redirect the page still finishes but sets no result intent, so main has nothing
        // to load.
        call(full, "native://webview/closefullview");
        assertTrue(full.isFinishing());
        assertNull(shadowOf(full).getResultIntent());
    }

    @Test
    public void pullRefreshSwitchAndReload() throws Exception {
        // Pull-to-refresh starts disabled on the main screen.
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refresh_layout);
        assertFalse(refresh.isEnabled());
        call(main, "native://webview/pull_refresh?enable=true");
        assertTrue(refresh.isEnabled());

        // The refresh listener has no public getter, so reflection reads the private mListener
        // field and fires it as a swipe would; if the support library renames that field, this
        // test breaks.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // One refresh must reload the WebView exactly once.
        assertEquals(1, shadowOf(webView(main)).getReloadInvocations());

        call(main, "native://webview/pull_refresh?enable=false");
        assertFalse(refresh.isEnabled());
    }

    @Test
    public void notificationSwitchAndStatus() {
        // The switch is stored in PushqManager, and status reports it by evaluating callback(true)
        // or callback(false) in the page.
        call(main, "native://notification?enable=false");
        assertFalse(PushqManager.getInstance().isNotifyEnable(main));
        call(main, "native://notification/status?callback=f");
        assertEquals("f(false)", lastJs(main));

        call(main, "native://notification?enable=true");
        call(main, "native://notification/status?callback=g");
        assertEquals("g(true)", lastJs(main));
    }

    @Test
    public void uuidAndVersion() {
        call(main, "native://app/uuid?callback=f");
        // String results reach the callback as a quoted JavaScript string.
        assertEquals("f(\"" + new DeviceInfo(main).getUUID() + "\")", lastJs(main));
        call(main, "native://app/version?callback=g");
        // The version reported is the app's version name.
        assertEquals("g(\"1.2.2228\")", lastJs(main));
    }

    @Test
    public void qrCodeScannerResultGoesToThePage() {
        // The scanner is started for a result, and receiveResult returns the scanned text; its
        // quotes must come back escaped inside the callback's string argument, so say "hi" arrives
        // as "say \"hi\"".
        call(main, "native://app/qrcode?callback=onScan");
        Intent scan = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(WebViewFragment.DEF_QRCODE_SCAN_ACTION, scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(WebViewFragment.DEF_QRCODE_SCAN_RESULT, "say \"hi\""));
        idle();
        assertEquals("onScan(\"say \\\"hi\\\"\")", lastJs(main));
    }

    @Test
    public void storageAndVerification() throws Exception {
        // A post answers with a JSON echo of the call, the action upper-cased and data 1.
        call(main, "native://app/v2/storage?action=post&key=token&value=abc&callback=f");
        assertEquals("{\"action\":\"POST\",\"key\":\"token\",\"value\":\"abc\",\"data\":\"1\"}", json(lastJs(main), "f"));
        call(main, "native://app/v2/storage?action=get&key=token&callback=f");
        assertEquals("abc", new JSONObject(json(lastJs(main), "f")).getString("data"));

        // verification returns the stored value under the name token, next to the key.
        call(main, "native://app/v2/verification?key=token&callback=v");
        assertEquals("{\"key\":\"token\",\"token\":\"abc\"}", json(lastJs(main), "v"));

        call(main, "native://app/v2/storage?action=delete&key=token&callback=f");
        assertEquals("1", new JSONObject(json(lastJs(main), "f")).getString("data"));
        call(main, "native://app/v2/storage?action=get&key=token&callback=f");
        // After delete, get yields an empty data string rather than failing.
        assertEquals("", new JSONObject(json(lastJs(main), "f")).getString("data"));

        // A call without a key is refused: the page stays and gets nothing.
        String before = lastJs(main);
        assertTrue(call(main, "native://app/v2/storage?action=post&value=abc&callback=f"));
        // assertSame checks that no new script was evaluated at all, not just that the text
        // matches.
        assertSame(before, lastJs(main));
        assertFalse(main.isFinishing());
    }

    /**
     * Strips function( and the closing ) from a callback script to leave its argument; the shape
     * is asserted first, so a wrong callback name shows the whole script in the failure. For
     * example json("f({})", "f") returns {}.
     */
    private static String json(String js, String function) {
        assertTrue(js, js.startsWith(function + "(") && js.endsWith(")"));
        return js.substring(function.length() + 1, js.length() - 1);
    }

    @Test
    public void appInfo() throws Exception {
        call(main, "native://app/v2/info?callback=info");
        // info bundles version, UUID, model code name and OS version into one JSON object,
        // compared field by field with DeviceInfo.
        JSONObject info = new JSONObject(json(lastJs(main), "info"));
        DeviceInfo deviceInfo = new DeviceInfo(main);
        assertEquals("1.2.2228", info.getString("appVersion"));
        assertEquals(deviceInfo.getUUID(), info.getString("uuid"));
        assertEquals(deviceInfo.getCodeName(), info.getString("model"));
        assertEquals(deviceInfo.getSystemVersion(), info.getString("systemVersion"));
    }

    @Test
    public void otherUrlsLoadNormally() {
        // A non-native URL is not taken by the bridge, so call returns false and the WebView loads
        // it itself.
        assertFalse(call(main, "http://localhost/other"));
    }

    @Test
    public void webViewActivityExtras() throws Exception {
        // Every display extra at once: full screen, loading overlay, hidden page, landscape, and
        // auto-close 1000 ms after a page error.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.BUNDLE_URL, "http://localhost/broken")
                .putExtra(WebViewActivity.BUNDLE_FULL_SCREEN, true)
                .putExtra(WebViewActivity.BUNDLE_SHOW_LOADING, true)
                .putExtra(WebViewActivity.BUNDLE_HIDE, true)
                .putExtra(WebViewActivity.BUNDLE_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .putExtra(WebViewActivity.BUNDLE_PAGE_ERROR_AUTO_CLOSE, 1000);
        Activity page = open(intent);
        WebView webView = webView(page);
        assertEquals("http://localhost/broken", loadedUrl(page));
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Full screen also hides the action bar.
        assertFalse(actionBarShowing(page));
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_loading).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        // BUNDLE_HIDE keeps the WebView invisible until a page has finished loading.
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // An error shows the oops view and schedules the close; idle runs only tasks already due,
        // so the page survives until the clock moves the full 1000 ms given by
        // BUNDLE_PAGE_ERROR_AUTO_CLOSE.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", "http://localhost/broken");
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_oops).getVisibility());
        idle();
        assertFalse(page.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertTrue(page.isFinishing());

        // Defaults: no overlay, portrait, page shown at once.
        page = open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.BUNDLE_URL, "http://localhost/ok"));
        assertEquals(View.GONE, page.findViewById(R.id.rl_loading).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertEquals(View.VISIBLE, webView(page).getVisibility());
        assertTrue(actionBarShowing(page));
        // Main keeps its action bar, so hiding it is decided per screen.
        assertTrue(actionBarShowing(main));

        // Both extras: the URL page is the one shown.
        page = open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.BUNDLE_URL, "http://localhost/both")
                .putExtra(WebViewActivity.BUNDLE_HTML, "<b>html</b>"));
        assertEquals("http://localhost/both", loadedUrl(page));
    }

    @Test
    public void hiddenPageShowsWhenLoaded() throws Exception {
        Activity page = open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.BUNDLE_URL, "http://localhost/slow")
                .putExtra(WebViewActivity.BUNDLE_HIDE, true));
        WebView webView = webView(page);
        // A finished load reveals the hidden page, and with no error the oops view stays gone.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost/slow");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tv_oops).getVisibility());
    }
}
