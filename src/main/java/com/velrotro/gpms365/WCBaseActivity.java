/*
 * Base activity that binds an AllInOneController to the lifecycle and acts as the callback for
 * AppVersionPresenter. onCreate creates both objects, so every later lifecycle method depends on
 * onCreate having run first. Each resume asks the presenter for a version check and then triggers
 * the permission request. Presenter results arrive through the callback methods, which post to the
 * UI thread before showing dialogs through the controller. The two showDialog overloads let
 * callers pass either a full ConfirmDialog or a plain Runnable.
 */
package com.velrotro.gpms365;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.velrotro.gpms365.core.version.CustomUpdatePrompter;
import com.velrotro.gpms365.presenter.AppVersionPresenter;
import com.velrotro.gpms365.service.HttpConfig;
import com.xuexiang.xaop.annotation.Permission;
import com.xuexiang.xupdate.XUpdate;

public abstract class WCBaseActivity extends AppCompatActivity implements AppVersionPresenter.Callback{
    /**
     * Protected so subclasses can reuse or replace it; lifecycle forwarding and every dialog go
     * through whatever instance this field holds at the time.
     */
    protected AllInOneController mController;
    private AppVersionPresenter mAppVersionPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mController = new AllInOneController();
        mAppVersionPresenter = new AppVersionPresenter();
    }

    @Override
    protected void onResume() {

        // The controller is told before the framework's resume, and the version check and
        // permission request below run on every resume, not only the first.
        mController.onResume();
        super.onResume();
        mAppVersionPresenter.checkAppVersion(this);
        requirePermission();
    }


    // The permission request itself is woven in around this method by the aspect.
    @Permission({Manifest.permission_group.CAMERA,Manifest.permission_group.STORAGE,
            Manifest.permission.READ_PHONE_STATE})
    private void requirePermission() { }

    @Override
    protected void onPause() {
        mController.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mController.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        mController.onPostResume();
        super.onPostResume();
    }

    @Override
    public boolean callNewVersionCheck() {
        // Builds an XUpdate request against the configured version URL, with CustomUpdatePrompter
        // supplying the prompt UI, and reports true once the request has been issued.
        String mUpdateUrl = HttpConfig.getCheckAppVersionUrl();
        Log.d("HWLog", "mUpdateUrl =>"+mUpdateUrl);
        XUpdate.newBuild(this)
                .updateUrl(mUpdateUrl)
                .updatePrompter(new CustomUpdatePrompter(this))
                .update();
        return true;
    }

    @Override
    public void onUpgradeApp(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onWebMaintenance() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(getString(R.string.wc_maintenece), true, new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        });
    }

    @Override
    public void onError(final String msg) {
        // The dialog is posted through runOnUiThread so it is shown on the UI thread whichever
        // thread calls this; errors pass false so the activity stays open, while the maintenance
        // notice passes true.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(msg, false, new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        });
    }

    public void showDialog(String msg, boolean finishActivity, AllInOneController.ConfirmDialog confirmDialog){
        mController.showDialog(this, msg, finishActivity, confirmDialog);
    }

    /**
     * Adapts a Runnable to ConfirmDialog: a null onConfirm means the confirm button does nothing,
     * and the button label comes from getNegativeTitle as wc_string_confirm.
     */
    public void showDialog(String msg, boolean finishActivity, final Runnable onConfirm){
        showDialog(msg, finishActivity, new AllInOneController.ConfirmDialog() {
            @Override
            public void confirmDialog() {
                if(null!=onConfirm){
                    onConfirm.run();
                }
            }

            @Override
            public int getNegativeTitle() {
                return R.string.wc_string_confirm;
            }
        });
    }
}
