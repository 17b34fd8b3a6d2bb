/*
 * Game screen: a WebViewActivity, reading the same extras, with a floating close button over the
 * page. The button is hidden until setShowCloseFloatingButton(true); a click goes to
 * onBackPressed, so subclasses decide what closing means.
 */
package com.velrotro.gpms365.games;

import android.view.View;

import com.velrotro.gpms365.R;
import com.velrotro.gpms365.WebViewActivity;

public class BaseGameWebViewActivity extends WebViewActivity {

    public void setShowCloseFloatingButton(boolean isShow) {
        View closeButton = findViewById(R.id.btn_close);
        closeButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
