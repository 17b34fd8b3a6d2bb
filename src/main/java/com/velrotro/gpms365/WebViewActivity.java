/*
 * Activity that hosts one WebViewFragment for either a URL or a raw HTML string passed in its
 * launch Intent. onCreate reads the extras, applies window flags, layout and orientation, and
 * toggles the loading overlay. It then installs the fragment as the first entry, which is not
 * back-stacked. Fragments swapped in later through changeFragment are pushed onto the back stack.
 * On close the activity can hand a redirect URL back to whoever started it for a result.
 */
package com.velrotro.gpms365;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class WebViewActivity extends WCBaseWebViewActivity {
    public static final String BUNDLE_URL = "BUNDLE_URL";
    public static final String BUNDLE_HTML = "BUNDLE_HTML";
    public static final String BUNDLE_FULL_SCREEN = "BUNDLE_FULL_SCREEN";
    public static final String BUNDLE_SHOW_LOADING = "BUNDLE_SHOW_LOADING";
    public static final String BUNDLE_PAGE_ERROR_AUTO_CLOSE = "BUNDLE_PAGE_ERROR_AUTO_CLOSE";
    public static final String BUNDLE_HIDE = "BUNDLE_HIDE";
    public static final String BUNDLE_CAN_REFRESH = "BUNDLE_CAN_REFRESH";
    public static final String BUNDLE_ORIENTATION = "BUNDLE_ORIENTATION";

    private RelativeLayout rl_loading;
    private String mUrl, mHtml;
    private FragmentManager fragmentManager;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent() == null){
            throw new IllegalArgumentException("AppIntent is null.");
        }

        // BUNDLE_URL takes precedence; an Intent with neither extra fails at once with
        // IllegalArgumentException instead of showing an empty page.
        if(getIntent().hasExtra(BUNDLE_URL)){
            mUrl = getIntent().getStringExtra(BUNDLE_URL);
        }else if(getIntent().hasExtra(BUNDLE_HTML)) {
            mHtml = getIntent().getStringExtra(BUNDLE_HTML);
        }else {
            throw new IllegalArgumentException("URL or HTML code not found");
        }
        final boolean isHide = getIntent().getBooleanExtra(BUNDLE_HIDE, false);
        final boolean isFullScreen = getIntent().getBooleanExtra(BUNDLE_FULL_SCREEN, false);
        final boolean isLoading = getIntent().getBooleanExtra(BUNDLE_SHOW_LOADING, false);
        final boolean canRefresh = getIntent().getBooleanExtra(BUNDLE_CAN_REFRESH, false);
        // Orientation defaults to portrait and the auto-close value defaults to 3000 when the
        // extra is absent; every boolean flag defaults to false.
        final int orientation = getIntent().getIntExtra(BUNDLE_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final int redirectToHomeTimes = getIntent().getIntExtra(BUNDLE_PAGE_ERROR_AUTO_CLOSE, 3000);

        // Full screen has to be requested before setContentView, because Android refuses
        // requestWindowFeature once content has been added.
        if(isFullScreen) setFullScreen();
        setContentView(R.layout.activity_webview);
        setOrientation(orientation);

        rl_loading = findViewById(R.id.rl_loading);
        if (isLoading) {
            rl_loading.setVisibility(View.VISIBLE);
        } else {
            rl_loading.setVisibility(View.GONE);
        }

        fragmentManager = getSupportFragmentManager();

        if(getIntent().hasExtra(BUNDLE_URL)){
            // Only the URL variant receives isHide and isShowOopsView, so a subclass overriding
            // isShowOopsView changes URL pages alone.
            initFragment(WebViewFragment.getInstance(mUrl, canRefresh, redirectToHomeTimes, isHide, isShowOopsView()));
        }
        else if(getIntent().hasExtra(BUNDLE_HTML)) {
            initFragment(WebViewFragment.getInstance(mHtml, redirectToHomeTimes, canRefresh));
        }

    }

    private void setFullScreen() {
        // 设置全屏
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void setOrientation(int orientaion) {
        setRequestedOrientation(orientaion);
    }

    public void changeFragment(Fragment fragment) {
        changeFragment(fragment, false);
    }

    public void initFragment(Fragment fragment) {
        changeFragment(fragment, true);
    }

    private void changeFragment(Fragment fragment, boolean isInit) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container_frame_layout, fragment);

        // The initial fragment is not back-stacked, so back from it leaves the activity rather
        // than revealing an empty container; later changes are popped one by one.
        if (!isInit)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A full view closed with a redirect URL: this screen opens that URL.
        if (requestCode == DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE && resultCode == DEF_NEW_WEB_VIEW_PAGE_RESULT_CODE_REDIRECT) {
            changeFragment(createUrlFragment(data.getStringExtra(DEF_REDIRECT_URL)));
        }

        // Any result for request code 777, whatever its result code, finishes this screen and
        // restarts MainActivity in a fresh task, with the previous task cleared.
        if (requestCode == 777) {
            finish();
            Intent first = new Intent(this, MainActivity.class);
            first.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(first);
        }
    }

    @Override
    public void closeFullView(String redirectUrl){
        // Example: closeFullView("") takes the else branch and finishes with no result set, while
        // closeFullView with a URL returns result code 5251 carrying that URL under REDIRECT_URL.
        if(!TextUtils.isEmpty(redirectUrl)){
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString(DEF_REDIRECT_URL, redirectUrl);

            intent.putExtras(bundle);
            setResult(DEF_NEW_WEB_VIEW_PAGE_RESULT_CODE_REDIRECT,intent);
            finish();
        }else {
            super.closeFullView(redirectUrl);
        }
    }

    /**
     * A page for the given URL, with this screen's refresh and auto-close settings.
     */
    protected WebViewFragment createUrlFragment(String url) {
        return WebViewFragment.getInstance(url, getIntent().getBooleanExtra(BUNDLE_CAN_REFRESH, false),
                getIntent().getIntExtra(BUNDLE_PAGE_ERROR_AUTO_CLOSE, 3000), false, isShowOopsView());
    }

    protected boolean isShowOopsView(){
        return true;
    }
}
