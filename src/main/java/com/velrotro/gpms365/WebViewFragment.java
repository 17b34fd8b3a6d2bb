/*
 * One web page of the app, and the phone side of its native:// calls. The page's WebViewClient
 * hands native://app..., native://webview... and native://notification... URLs to the bridge
 * classes of tw.com.velrotro.hybrid with this fragment as their callback; results go back to the
 * page as JavaScript calls f(<json>) through a WebViewController. Requests for other screens go to
 * the host activity, which is the WebAppControlListener.
 */
package com.velrotro.gpms365;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dev.lib.basic.DeviceInfo;
import com.velrotro.gpms365.games.BaseGameWebViewActivity;
import com.velrotro.gpms365.model.AppVersionModel;
import com.velrotro.gpms365.service.HttpConfig;

import org.json.JSONObject;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

import tw.com.velrotro.android.pushq.core.PushqManager;
import tw.com.velrotro.hybrid.NativeUtils;
import tw.com.velrotro.hybrid.NativeV2Utils;
import tw.com.velrotro.hybrid.NotifyUtils;
import tw.com.velrotro.hybrid.WebViewController;
import tw.com.velrotro.hybrid.WebViewUtils;

public class WebViewFragment extends Fragment implements NativeUtils.Callback, WebViewUtils.Callback, NotifyUtils.Callback {
    private static final String TAG = WebViewFragment.class.getSimpleName();

    private static final String ARG_URL = "ARG_URL";
    private static final String ARG_HTML = "ARG_HTML";
    private static final String ARG_CAN_REFRESH = "ARG_CAN_REFRESH";
    /**
     * Delay in milliseconds, passed to postDelayed, between a page load error and the automatic
     * closeFullView.
     */
    private static final String ARG_REDIRECT_TO_HOME_TIMES = "ARG_REDIRECT_TO_HOME_TIMES";
    private static final String ARG_IS_HIDE = "ARG_IS_HIDE";
    private static final String ARG_IS_SHOW_OOPS_VIEW = "ARG_IS_SHOW_OOPS_VIEW";

    /**
     * Request code of the QR scanner launch. onActivityResult matches it before calling the stored
     * page callback.
     */
    public static final int DEF_QRCODE_REQUEST_CODE = 5252;
    /**
     * Implicit action handled by an external scanner app. If no installed app handles it,
     * startActivityForResult throws ActivityNotFoundException.
     */
    public static final String DEF_QRCODE_SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    public static final String DEF_QRCODE_SCAN_RESULT = "SCAN_RESULT";

    /**
     * Implemented by the host activity, which onAttach casts to this type. Screen changes the page
     * asks for are forwarded here.
     */
    public interface WebAppControlListener {
        void showFullView(String mUrl, boolean canCloseWindow);

        void showFullViewWithHtml(String html, boolean canCloseWindow);

        void closeFullView(String redirectUrl);

        void callLoginView(int code, String mUrl);

        void startGame(String mUrl);

        void enterMainPage();

        void openUrlInTab(int code, String mUrl);

        void multilogin();
    }

    /**
     * The three bridge parsers are tried in this order by execNativeRequest.
     */
    private final NativeUtils mNativeUtils = new NativeUtils();
    private final WebViewUtils mWebViewUtils = new WebViewUtils();
    private final NotifyUtils mNotifyUtils = new NotifyUtils();
    /**
     * Created with the current thread's looper and used only for the delayed close after a page
     * error. onDestroyView clears it.
     */
    private final Handler mHandler = new Handler();
    private WebAppControlListener mListener;
    /**
     * Created in onCreateView around a SoftReference to the WebView. Until then it is null, and
     * onResume, onPause and execCallback all use it.
     */
    private WebViewController mController;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private WebView mWebView;
    private View mOopsView;
    /**
     * Page function name waiting for a scan result. One scan is tracked at a time, so a second
     * openQRCodeScanner overwrites the first name.
     */
    private String mQRCodeCallback;

    /**
     * URL variant, which sets all five arguments.
     */
    public static WebViewFragment getInstance(String url, boolean canRefresh, int redirectToHomeTimes, boolean isHide, boolean isShowOopsView) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_CAN_REFRESH, canRefresh);
        args.putInt(ARG_REDIRECT_TO_HOME_TIMES, redirectToHomeTimes);
        args.putBoolean(ARG_IS_HIDE, isHide);
        args.putBoolean(ARG_IS_SHOW_OOPS_VIEW, isShowOopsView);
        return create(args);
    }

    /**
     * HTML variant. Its parameter order differs from the URL variant (redirect delay before
     * canRefresh), and it sets neither ARG_IS_HIDE nor ARG_IS_SHOW_OOPS_VIEW, so both read as
     * false.
     */
    public static WebViewFragment getInstance(String html, int redirectToHomeTimes, boolean canRefresh) {
        Bundle args = new Bundle();
        args.putString(ARG_HTML, html);
        args.putInt(ARG_REDIRECT_TO_HOME_TIMES, redirectToHomeTimes);
        args.putBoolean(ARG_CAN_REFRESH, canRefresh);
        return create(args);
    }

    /**
     * Values travel in the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    private static WebViewFragment create(Bundle args) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement WebAppControlListener.
        mListener = (WebAppControlListener) context;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        // Relies on the fragment having been built by getInstance. Without arguments, args would
        // be null and the reads below would throw.
        final Bundle args = getArguments();
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mWebView = view.findViewById(R.id.web_view);
        mOopsView = view.findViewById(R.id.tv_oops);
        mController = new WebViewController(new SoftReference<>(mWebView));

        // Starts from the argument, default false. The page can later change it through
        // setPullRefresh.
        mSwipeRefreshLayout.setEnabled(args.getBoolean(ARG_CAN_REFRESH, false));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the current page. onPageFinished then turns the refresh spinner off.
                mWebView.reload();
            }
        });

        // A hidden page is shown once it has finished loading.
        if (args.getBoolean(ARG_IS_HIDE, false)) {
            mWebView.setVisibility(View.INVISIBLE);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return execNativeRequest(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished load, including one that reported an error. It ends
                // the spinner and reveals a page hidden by ARG_IS_HIDE.
                mSwipeRefreshLayout.setRefreshing(false);
                mWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "page error " + errorCode + " => " + failingUrl);
                // The oops view appears only when the URL variant asked for it.
                if (args.getBoolean(ARG_IS_SHOW_OOPS_VIEW, false)) {
                    mOopsView.setVisibility(View.VISIBLE);
                }
                // The screen closes itself after the given delay.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each error posts its own close, so several errors in one load schedule
                        // several closeFullView calls.
                        mListener.closeFullView("");
                    }
                }, args.getInt(ARG_REDIRECT_TO_HOME_TIMES));
            }
        });

        // The URL key wins when present. Otherwise the HTML is loaded with HttpConfig's domain as
        // the base URL, so relative links in it resolve against that domain.
        if (args.containsKey(ARG_URL)) {
            mWebView.loadUrl(args.getString(ARG_URL));
        } else {
            mWebView.loadDataWithBaseURL(HttpConfig.getDomain(), args.getString(ARG_HTML), "text/html", "UTF-8", null);
        }
        return view;
    }

    /**
     * Hands a native:// URL to its bridge class; true when it was one, so the WebView loads
     * nothing. A malformed call is logged and the page stays.
     */
    private boolean execNativeRequest(String url) {
        try {
            // First match wins, so a URL that two bridges would accept goes to the one checked
            // earlier.
            if (mNativeUtils.isNativeRequest(url)) {
                mNativeUtils.exec(url, this);
            } else if (mWebViewUtils.isNativeRequest(url)) {
                mWebViewUtils.exec(url, this);
            } else if (mNotifyUtils.isNativeRequest(url)) {
                mNotifyUtils.exec(url, this);
            } else {
                return false;
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "native request error => " + url, e);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mController.onResume();
    }

    @Override
    public void onPause() {
        // The controller is paused before the fragment's own pause, the reverse of the order in
        // onResume.
        mController.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Drops a pending delayed close, so it cannot call the listener after the view is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs the scanner's request code, RESULT_OK and a non-null intent. A cancelled scan
        // leaves the page callback uncalled.
        if (requestCode == DEF_QRCODE_REQUEST_CODE && resultCode == Activity.RESULT_OK && null != data) {
            execCallback(mQRCodeCallback, data.getStringExtra(DEF_QRCODE_SCAN_RESULT));
        }
    }

    /**
     * Runs callback(value) in the page: a String as a JSON string, anything else (Boolean,
     * JSONObject) as its JSON text.
     */
    private void execCallback(String callback, Object value) {
        // The callback name is inserted as is. Examples: execCallback("cb", "a\"b") runs
        // cb("a\"b") through JSONObject.quote; Boolean true runs cb(true); a JSONObject runs
        // cb({"key":"k","token":"t"}); a null value becomes cb(null) through string concatenation.
        mController.execJS(callback + "(" + (value instanceof String ? JSONObject.quote((String) value) : value) + ")");
    }

    /**
     * Opens a game page on its own screen, with a close button when showBackBtn.
     */
    private void openGameView(String url, String html, boolean isOrientation, boolean showBackBtn) {
        // showBackBtn picks WebViewWithCloseBtActivity; otherwise BaseGameWebViewActivity with its
        // floating close button.
        Intent intent = new Intent(getActivity(), showBackBtn ? WebViewWithCloseBtActivity.class : BaseGameWebViewActivity.class);
        // HTML wins when it is non-null, so callers pass a null url for HTML games and a null html
        // for URL games.
        if (null != html) {
            intent.putExtra(WebViewActivity.BUNDLE_HTML, html);
        } else {
            intent.putExtra(WebViewActivity.BUNDLE_URL, url);
        }
        intent.putExtra(WebViewActivity.BUNDLE_FULL_SCREEN, true);
        // Sensor orientation lets the game rotate. Otherwise the screen is locked to portrait.
        intent.putExtra(WebViewActivity.BUNDLE_ORIENTATION, isOrientation
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Started from the activity, not the fragment, so the result goes to the activity's
        // onActivityResult under its own request code.
        getActivity().startActivityForResult(intent, WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE);
    }

    // --- WebViewUtils.Callback ---

    @Override
    public void openFullView(String url, boolean showBackBtn) {
        mListener.showFullView(url, showBackBtn);
    }

    @Override
    public void openFullViewWithHtml(String html, boolean showBackBtn) {
        mListener.showFullViewWithHtml(html, showBackBtn);
    }

    @Override
    public void openExternalBrowser(String url) {
        // Throws ActivityNotFoundException if no app can view the URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void closeFullView(String redirect) {
        mListener.closeFullView(redirect);
    }

    @Override
    public void setPullRefresh(boolean enable) {
        // Overrides the ARG_CAN_REFRESH value set in onCreateView.
        mSwipeRefreshLayout.setEnabled(enable);
    }

    // --- NotifyUtils.Callback ---

    @Override
    public void setNotifyEnable(boolean enable) {
        PushqManager.getInstance().setNotifyEnable(getContext(), enable);
    }

    @Override
    public void getNotifyStatus(String callback) {
        // The Boolean reaches the page as a bare true or false.
        execCallback(callback, PushqManager.getInstance().isNotifyEnable(getContext()));
    }

    // --- NativeUtils.Callback ---

    @Override
    public void enterMainPage() {
        mListener.enterMainPage();
    }

    @Override
    public void getUUID(String callback) {
        execCallback(callback, new DeviceInfo(getContext()).getUUID());
    }

    @Override
    public void getAppVersion(String callback) {
        execCallback(callback, AppVersionModel.getAppVersion());
    }

    @Override
    public void openQRCodeScanner(String callback) {
        mQRCodeCallback = callback;
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with DEF_QRCODE_REQUEST_CODE.
        startActivityForResult(new Intent(DEF_QRCODE_SCAN_ACTION), DEF_QRCODE_REQUEST_CODE);
    }

    @Override
    public void launchGame(NativeUtils.EGames platform, Uri launchUri, Uri redirectUri, boolean isOrientation) {
        // platform and redirectUri are not used. This path always opens the screen with the close
        // button.
        openGameView(launchUri.toString(), null, isOrientation, true);
    }

    // --- NativeV2Utils.Callback ---

    @Override
    public void launchSlotGameByNativeV2(NativeV2Utils.EGames platform, Uri launchUri, Uri redirectUri, boolean isOrientation, boolean showBackBtn) {
        // Unlike the NativeUtils launch, the page chooses here whether the close button is shown.
        openGameView(launchUri.toString(), null, isOrientation, showBackBtn);
    }

    @Override
    public void launchJdbCasinoGameByNativeV2(Uri launchUri, boolean isOrientation) {
        // Always opens with the close button.
        openGameView(launchUri.toString(), null, isOrientation, true);
    }

    @Override
    public void launchJdbFishMachineGameByNativeV2(Uri launchUri, boolean isOrientation) {
        openGameView(launchUri.toString(), null, isOrientation, true);
    }

    @Override
    public void launchGame(NativeV2Utils.EGames platform, NativeV2Utils.ECategory gType, Uri launchUri, boolean isOrientation, boolean showBackBtn) {
        openGameView(launchUri.toString(), null, isOrientation, showBackBtn);
    }

    @Override
    public void launchGameByHtmlCode(NativeV2Utils.EGames platform, NativeV2Utils.ECategory gType, String htmlCode, boolean isOrientation, boolean showBackBtn) {
        // A null URL makes openGameView put the HTML extra instead.
        openGameView(null, htmlCode, isOrientation, showBackBtn);
    }

    @Override
    public void storageResult(String action, String key, String value, String callbackFunctionName, String data) {
        // A LinkedHashMap keeps insertion order, giving {"action":…,"key":…,"value":…,"data":…} as
        // the argument of the page callback.
        Map<String, String> result = new LinkedHashMap<>();
        result.put("action", action);
        result.put("key", key);
        result.put("value", value);
        result.put("data", data);
        execCallback(callbackFunctionName, new JSONObject(result));
    }

    @Override
    public void verification(String key, String callbackFunctionName, String token) {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("key", key);
        result.put("token", token);
        execCallback(callbackFunctionName, new JSONObject(result));
    }

    @Override
    public void getAppInfo(String callbackFunctionName) {
        // One DeviceInfo serves both the uuid and the device fields of the JSON object.
        DeviceInfo deviceInfo = new DeviceInfo(getContext());
        Map<String, String> info = new LinkedHashMap<>();
        info.put("appVersion", AppVersionModel.getAppVersion());
        info.put("uuid", deviceInfo.getUUID());
        info.put("model", deviceInfo.getCodeName());
        info.put("systemVersion", deviceInfo.getSystemVersion());
        execCallback(callbackFunctionName, new JSONObject(info));
    }
}
