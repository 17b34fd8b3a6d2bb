/*
 * Web-view base activity that answers WebViewFragment's control requests by starting new web-view
 * screens or finishing itself. showFullView and showFullViewWithHtml pick
 * WebViewWithCloseBtActivity when the page may close its window and WebViewActivity otherwise.
 * Either way the new screen is started for a result under DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE.
 * Several navigation callbacks throw UnsupportedOperationException here, so only subclasses that
 * override them can handle those requests.
 */
package com.velrotro.gpms365;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

@SuppressLint("Registered")
public abstract class WCBaseWebViewActivity extends WCBaseActivity implements WebViewFragment.WebAppControlListener {

    public static final String DEF_REDIRECT_URL = "REDIRECT_URL";
    public static final int DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE = 5250;
    public static final int DEF_NEW_WEB_VIEW_PAGE_RESULT_CODE_REDIRECT = 5251;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void showFullView(String mUrl, boolean canCloseWindow){
        Intent intent = null;
        if(true==canCloseWindow){
            intent = new Intent(this, WebViewWithCloseBtActivity.class);
        }else {
            intent = new Intent(this, WebViewActivity.class);
        }
        // Both target activities read the extras keyed by WebViewActivity's constants; URL pages
        // allow refresh, while HTML pages below pass false.
        intent.putExtra(WebViewActivity.BUNDLE_URL, mUrl);
        intent.putExtra(WebViewActivity.BUNDLE_CAN_REFRESH, true);
        startActivityForResult(intent, DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE);
    }

    @Override
    public void showFullViewWithHtml(String html, boolean canCloseWindow) {
        Intent intent;
        if(true==canCloseWindow){
            intent = new Intent(this, WebViewWithCloseBtActivity.class);
        }else {
            intent = new Intent(this, WebViewActivity.class);
        }
        intent.putExtra(WebViewActivity.BUNDLE_HTML, html);
        intent.putExtra(WebViewActivity.BUNDLE_CAN_REFRESH, false);
        startActivityForResult(intent, DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE);
    }

    @Override
    public void closeFullView(String redirectUrl) {
        // Finishes without setting a result; WebViewActivity overrides this to hand a redirect URL
        // back to its caller.
        finish();
    }

    @Override
    public void callLoginView(int code, String mUrl) {
        throw new UnsupportedOperationException("callLoginView");
    }

    @Override
    public void startGame(String mUrl) {
        throw new UnsupportedOperationException("startGame");
    }

    @Override
    public void enterMainPage() {
        throw new UnsupportedOperationException("enterMainPage");
    }

    @Override
    public void openUrlInTab(int code, String mUrl) {
        throw new UnsupportedOperationException("openUrlInTab");
    }

    @Override
    public void multilogin(){
        // Shows the multi-login notice without a confirm handler and without finishing the
        // activity.
        mController.showDialog(this, getString(R.string.wc_multilogin), false, null);
    }
}
