/*
 * Drives the library's alert and progress dialog fragments under Robolectric, in both the platform
 * and the support-library flavour, and checks what the caller activity receives. Each test builds
 * a caller activity, shows a fragment through that activity's fragment manager, and flushes the
 * pending transaction so the dialog exists. It then takes that dialog as the latest one
 * Robolectric recorded. After each button click the main looper is idled, so that work queued on
 * the main thread runs before the caller's result list is inspected.
 */
package com.dev.lib.basic.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {

    /** A caller screen that takes the dialogs' results. */
    public static class Caller extends Activity implements IDialogFragmentCallback {
        /**
         * Each entry is a {requestCode, resultCode} pair, kept in arrival order; the Intent is
         * dropped.
         */
        final List<int[]> results = new ArrayList<>();

        @Override
        public void OnUiActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(new int[]{requestCode, resultCode});
        }
    }

    public static class SupportCaller extends AppCompatActivity implements IDialogFragmentCallback {
        final List<int[]> results = new ArrayList<>();

        @Override
        public void OnUiActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(new int[]{requestCode, resultCode});
        }
    }

    /**
     * Runs everything queued on the main looper; the tests call it after each click and before
     * reading results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void platformDialogs() {
        Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
        SimpleAlertDialogFragment.newInstance(7, "Delete it?", "Yes", "Later").show(caller.getFragmentManager(), "alert");
        // show() only commits a transaction; executing it now creates the dialog, so
        // getLatestDialog returns this one and not an older dialog.
        caller.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete it?", shadowOf(dialog).getMessage());
        // The first button text is asserted on the negative slot and the second on the neutral
        // slot, so the factory's second and third texts map to those buttons.
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // Request code 7 from newInstance comes back paired with the neutral button's constant as
        // the first result.
        assertArrayEquals(new int[]{7, DialogInterface.BUTTON_NEUTRAL}, caller.results.get(0));
        assertFalse(dialog.isShowing());

        // Without a request code the caller hears nothing; the button keeps its default text.
        SimpleAlertDialogFragment.newInstance("Saved").show(caller.getFragmentManager(), "info");
        caller.getFragmentManager().executePendingTransactions();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no button text given, the negative button shows the default label, which this test
        // pins as Confirm.
        assertEquals("Confirm", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Still one entry: the click on the dialog made without a request code added nothing.
        assertEquals(1, caller.results.size());

        SimpleProgressDialogFragment progress = SimpleProgressDialogFragment.newInstance("Uploading");
        progress.show(caller.getFragmentManager(), "progress");
        caller.getFragmentManager().executePendingTransactions();
        assertEquals("Uploading", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The progress fragment is expected to report itself as not cancelable.
        assertFalse(progress.isCancelable());
    }

    @Test
    public void supportDialogs() {
        SupportCaller caller = Robolectric.buildActivity(SupportCaller.class).setup().get();
        com.dev.lib.basic.ui.support.v4.SimpleAlertDialogFragment.newInstance(8, "Leave?", "OK", "Stay")
                .show(caller.getSupportFragmentManager(), "alert");
        caller.getSupportFragmentManager().executePendingTransactions();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The support AlertDialog is read through its message view rather than through a shadow
        // getter.
        assertEquals("Leave?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Stay", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertArrayEquals(new int[]{8, DialogInterface.BUTTON_NEGATIVE}, caller.results.get(0));

        com.dev.lib.basic.ui.support.v4.SimpleProgressDialogFragment.newInstance()
                .show(caller.getSupportFragmentManager(), "progress");
        caller.getSupportFragmentManager().executePendingTransactions();
        Dialog progress = ShadowDialog.getLatestDialog();
        // newInstance with no message falls back to this default text.
        assertEquals("Loading...", shadowOf((ProgressDialog) progress).getMessage());
    }
}
