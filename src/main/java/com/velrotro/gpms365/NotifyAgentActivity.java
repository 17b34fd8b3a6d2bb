/*
 * Target of a push notification, with no screen of its own: hands the extras it was given
 * (INTENT_URL, alert, isShowMsgInApp) on to MainActivity and finishes.
 */
package com.velrotro.gpms365;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotifyAgentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(getIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
