/*
 * Robolectric tests of the app's start-up path: launching the main screen, checking which page and
 * register URL it ends up with, and how notice dialogs and activity results steer the main and web
 * view screens. Each test launches its own main activity through the shared TestApp helpers, while
 * HttpConfig and the PushqManager singleton keep static state between tests. Only start runs a
 * BackendServer, and it stops the server in a finally block so the port is freed even when an
 * assertion fails.
 */
package com.velrotro.gpms365;

import static com.velrotro.gpms365.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.velrotro.gpms365.service.HttpConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import tw.com.velrotro.android.pushq.core.PushqManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The start command: the app as the phone starts it, with the backend stand-in running. */
    @Test
    public void start() throws Exception {
        // Started before launch so that requests the app makes during start-up have a server to
        // reach; PushTest opens one on the same default port, which is why stopping it matters.
        BackendServer backend = new BackendServer(BackendServer.DEF_PORT).start();
        try {
            Activity main = launch();
            assertTrue(main instanceof MainActivity);
            // Printing the loaded URL and the visible view tree only helps diagnose a failure;
            // neither print affects the assertions.
            System.out.println("Main screen " + main.getClass().getName() + " shows " + loadedUrl(main));
            printViews(main.getWindow().getDecorView(), "  ");
            // The intro page is expected first; closeIntroViewShowsIndexWithoutBackStack checks
            // the switch to index.html.
            assertEquals("http://localhost:18365/intro.html", loadedUrl(main));
            // ConfigAndFingerprintTest shows this value is the API domain followed by
            // /service/app/device, so this checks the API domain start-up left in HttpConfig.
            assertEquals("http://localhost:18365/service/app/device", HttpConfig.getRegisterDevice());
            assertNotNull(PushqManager.getInstance().getController("PushyController"));
        } finally {
            backend.stop();
        }
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? " @" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void closeIntroViewShowsIndexWithoutBackStack() throws Exception {
        Activity main = launch();
        // Closing the intro must replace it with the index page rather than push a fragment; a
        // back stack count of zero means Back cannot return to the intro.
        assertTrue(call(main, "native://app/closeIntroView"));
        assertEquals("http://localhost:18365/index.html", loadedUrl(main));
        assertEquals(0, ((MainActivity) main).getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void noticeDialogs() throws Exception {
        MainActivity main = (MainActivity) launch();

        // Maintenance offers only the negative confirm button, hides the positive one, and
        // confirming finishes the main activity.
        main.onWebMaintenance();
        idle();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals(main.getString(R.string.wc_maintenece), dialogMessage(dialog));
        assertEquals(main.getString(R.string.wc_string_confirm), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());

        // A fresh main screen is needed because the previous one is already finishing.
        main = (MainActivity) launch();
        // A plain error shows its text as the message, and confirming only closes the dialog while
        // the activity stays alive.
        main.onError("x");
        idle();
        dialog = (AlertDialog) latestDialog();
        assertEquals("x", dialogMessage(dialog));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.multilogin();
        idle();
        assertEquals(main.getString(R.string.wc_multilogin), dialogMessage(latestDialog()));
    }

    @Test
    public void webViewActivityNeedsUrlOrHtml() {
        try {
            // create alone is enough to fail: with neither BUNDLE_URL nor BUNDLE_HTML in the
            // intent, creating the activity throws IllegalArgumentException.
            Robolectric.buildActivity(WebViewActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)).create();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("URL or HTML code not found", e.getMessage());
        }
    }

    @Test
    public void result777RestartsMain() throws Exception {
        Activity page = open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.BUNDLE_URL, "http://localhost/page"));
        // Request code 777 with RESULT_OK finishes the page and starts MainActivity again.
        shadowOf(page).callOnActivityResult(777, Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());
        Intent restart = nextStarted();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags are compared exactly, so NEW_TASK plus CLEAR_TASK must be the only flags;
        // together they drop every older screen of the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }
}
