/*
 * Lifecycle helper of every WCBaseActivity: shows the app's notice dialogs and tells the
 * application whether a screen is in front. A dialog is not cancelable; its confirm action sits on
 * the negative button and may finish the activity, its cancel action on the positive button.
 */
package com.velrotro.gpms365;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class AllInOneController {

    /**
     * Only the latest dialog is kept. A second showDialog replaces the reference, so onDestroy can
     * dismiss only the last one shown.
     */
    private AlertDialog mDialog;

    /**
     * The confirm action and its label (a string resource id) belong to the negative button.
     */
    public interface ConfirmDialog {
        void confirmDialog();

        int getNegativeTitle();
    }

    /**
     * Supplies the positive button's label and action. Without one, the dialog has a single
     * button.
     */
    public interface CancelDialog {
        void cancelDialog();

        int getPositiveTitle();
    }

    /**
     * Shows a dialog with only the confirm button.
     */
    public void showDialog(Activity activity, String msg, boolean finishActivity, ConfirmDialog confirmDialog) {
        showDialog(activity, msg, finishActivity, confirmDialog, null);
    }

    public void showDialog(final Activity activity, String msg, final boolean finishActivity,
                           final ConfirmDialog confirmDialog, final CancelDialog cancelDialog) {
        // Not cancelable, so back or an outside touch does not close it and one of the buttons
        // must be pressed. With a null confirmDialog, the button reads wc_string_confirm and its
        // only effect is the optional finish.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(null == confirmDialog ? R.string.wc_string_confirm : confirmDialog.getNegativeTitle(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The caller's action runs before finish, while the activity is
                                // still alive.
                                if (null != confirmDialog) {
                                    confirmDialog.confirmDialog();
                                }
                                if (finishActivity) {
                                    activity.finish();
                                }
                            }
                        });
        // With no cancelDialog, no positive button is added.
        if (null != cancelDialog) {
            builder.setPositiveButton(cancelDialog.getPositiveTitle(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelDialog.cancelDialog();
                }
            });
        }
        // show() returns the dialog, which is kept so onDestroy can dismiss it.
        mDialog = builder.show();
    }

    public void onResume() {
        // The foreground flag is true from a screen's onResume to its onPause. This needs
        // AIOApplication.onCreate to have run already.
        AIOApplication.getInstance().setForeground(true);
    }

    public void onPostResume() {
    }

    public void onPause() {
        AIOApplication.getInstance().setForeground(false);
    }

    public void onDestroy() {
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed here first.
        if (null != mDialog && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
