/*
 * Web-view activity with a floating close button, whose back key asks for confirmation before
 * leaving. onCreate turns the button on and, after the parent setup, puts a fresh
 * AllInOneController into the inherited field.
 */
package com.velrotro.gpms365;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.velrotro.gpms365.games.BaseGameWebViewActivity;

public class WebViewWithCloseBtActivity extends BaseGameWebViewActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowCloseFloatingButton(true);

        mController = new AllInOneController();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly because super.onBackPressed is not called; only the confirm
        // button finishes, and the cancel handler does nothing, so the page stays open.
        mController.showDialog(this, getString(R.string.wc_string_check_leave_the_page),
                false, new AllInOneController.ConfirmDialog() {
            @Override
            public void confirmDialog() {
                WebViewWithCloseBtActivity.this.finish();
            }

            @Override
            public int getNegativeTitle() {
                return R.string.wc_string_confirm;
            }
        }, new AllInOneController.CancelDialog() {
            @Override
            public void cancelDialog() {

            }

            @Override
            public int getPositiveTitle() {
                return R.string.wc_string_cancel;
            }
        });
    }

}
