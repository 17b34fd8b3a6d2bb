/*
 * Launcher screen. Started without a URL or HTML extra it shows the intro page; the page's
 * closeIntroView call replaces it with the index page. A push message's extras open their URL
 * or show their alert, both at creation and when the screen is brought back by a new intent.
 */
package com.velrotro.gpms365;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velrotro.gpms365.service.HttpConfig;
import com.velrotro.gpms365.service.PushReceiver;

import tw.com.velrotro.android.pushq.core.PushqManager;

public class MainActivity extends WebViewActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (!getIntent().hasExtra(BUNDLE_URL) && !getIntent().hasExtra(BUNDLE_HTML)) {
            getIntent().putExtra(BUNDLE_URL, HttpConfig.getIntroUrl());
        }
        super.onCreate(savedInstanceState);

        AIOApplication.getInstance().setInMain(true);
        PushqManager.getInstance().setDeviceType(this);
        handlePushExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePushExtras(intent);
    }

    @Override
    protected void onDestroy() {
        AIOApplication.getInstance().setInMain(false);
        super.onDestroy();
    }

    @Override
    public void enterMainPage() {
        initFragment(createUrlFragment(HttpConfig.getIndexUrl()));
    }

    private void handlePushExtras(Intent intent) {
        if (intent.hasExtra(PushReceiver.INTENT_URL)) {
            changeFragment(createUrlFragment(intent.getStringExtra(PushReceiver.INTENT_URL)));
        }
        String alert = intent.getStringExtra(PushReceiver.ALERT);
        if (intent.getBooleanExtra(PushReceiver.IS_SHOW_MSG_IN_APP, false) && !TextUtils.isEmpty(alert)) {
            showDialog(alert, false, (Runnable) null);
        }
    }
}
