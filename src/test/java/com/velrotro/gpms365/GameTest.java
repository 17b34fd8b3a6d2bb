/*
 * Covers the bridge calls that launch game pages from the main screen, and the confirmation shown
 * before leaving a game screen. The v1 launch takes a numeric platform and the v2 launch a
 * platform name plus a game type gType; each choice picks a screen class and an orientation, and
 * refused combinations start nothing. The launched helper consumes one started intent per call, so
 * calls and assertions must line up in order.
 */
package com.velrotro.gpms365;

import static com.velrotro.gpms365.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.velrotro.gpms365.games.BaseGameWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Game url used by every launch; the url extra must equal it after decoding.
     */
    private static final String GAME = "http://localhost/game?id=1";
    private Activity main;

    @Before
    public void setUp() throws Exception {
        main = launch();
    }

    /** The game screen that the call opened, checked for the extras every game screen gets. */
    private Intent launched(String url) {
        assertTrue(call(main, url));
        // Requires a screen started for a result with the web-page request code and full screen
        // on; a refused launch yields null and fails on assertNotNull, with the url as message.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(url, started);
        assertEquals(WCBaseWebViewActivity.DEF_NEW_WEB_VIEW_PAGE_REQUEST_CODE, started.requestCode);
        assertTrue(started.intent.getBooleanExtra(WebViewActivity.BUNDLE_FULL_SCREEN, false));
        return started.intent;
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void launchV1() throws Exception {
        Intent intent = launched("native://app/game/launch?platform=0&url_format=base64&url=" + base64(GAME));
        assertScreen(WebViewWithCloseBtActivity.class, intent);
        assertEquals(GAME, intent.getStringExtra(WebViewActivity.BUNDLE_URL));
        // Platform 0 lets the sensor rotate the screen; supportOrientation=false pins portrait, as
        // the next launch shows.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, intent.getIntExtra(WebViewActivity.BUNDLE_ORIENTATION, -1));
        // Opening the intent shows the game screen without an action bar, as full screen does in
        // BridgeTest.
        assertFalse(actionBarShowing(open(intent)));

        intent = launched("native://app/game/launch?platform=2&supportOrientation=false&url_format=base64&url=" + base64(GAME));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, intent.getIntExtra(WebViewActivity.BUNDLE_ORIENTATION, -1));

        // An unknown platform id is refused: no screen, the page stays.
        assertTrue(call(main, "native://app/game/launch?platform=9&url=" + GAME));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(main.isFinishing());
    }

    @Test
    public void launchV2Branches() {
        String v2 = "native://app/v2/game/launch?url_format=base64&url=" + base64(GAME);

        // A casino platform gets the close-button screen, and supportOrientation=false pins
        // portrait.
        Intent casino = launched(v2 + "&platform=JDBCASINO&gType=2&supportOrientation=false");
        assertScreen(WebViewWithCloseBtActivity.class, casino);
        assertEquals(GAME, casino.getStringExtra(WebViewActivity.BUNDLE_URL));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, casino.getIntExtra(WebViewActivity.BUNDLE_ORIENTATION, -1));

        // gType 7 keeps the close-button screen despite back_btn=false and lets the sensor rotate.
        Intent fish = launched(v2 + "&platform=JDB&gType=7&back_btn=false");
        assertScreen(WebViewWithCloseBtActivity.class, fish);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, fish.getIntExtra(WebViewActivity.BUNDLE_ORIENTATION, -1));

        // With back_btn=false a JDB slot gets BaseGameWebViewActivity; the JDBDEMO call, which
        // leaves back_btn out, gets the close-button screen.
        Intent slot = launched(v2 + "&platform=JDB&gType=1&back_btn=false");
        assertScreen(BaseGameWebViewActivity.class, slot);
        assertEquals(GAME, slot.getStringExtra(WebViewActivity.BUNDLE_URL));
        assertScreen(WebViewWithCloseBtActivity.class, launched(v2 + "&platform=JDBDEMO&gType=1"));

        // gType 5 follows the same rule as the slot.
        Intent other = launched(v2 + "&platform=JDB&gType=5&back_btn=false");
        assertScreen(BaseGameWebViewActivity.class, other);
        assertEquals(GAME, other.getStringExtra(WebViewActivity.BUNDLE_URL));

        // An htmlcode launch carries only the html extra, without any url extra.
        Intent html = launched("native://app/v2/game/launch?platform=JDB&gType=5&htmlcode=" + base64("<b>game</b>"));
        assertScreen(WebViewWithCloseBtActivity.class, html);
        assertEquals("<b>game</b>", html.getStringExtra(WebViewActivity.BUNDLE_HTML));
        assertFalse(html.hasExtra(WebViewActivity.BUNDLE_URL));

        // An unknown platform or category is refused without a screen.
        assertTrue(call(main, v2 + "&platform=XYZ&gType=5"));
        assertTrue(call(main, v2 + "&platform=JDB&gType=99"));
        // Both refused calls are claimed by the bridge yet start nothing, so one null check covers
        // them.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void gameScreenAsksBeforeLeaving() throws Exception {
        Activity game = open(new Intent(RuntimeEnvironment.getApplication(), WebViewWithCloseBtActivity.class)
                .putExtra(WebViewActivity.BUNDLE_URL, GAME));
        View close = game.findViewById(R.id.btn_close);
        assertEquals(View.VISIBLE, close.getVisibility());

        // Back and the close button both ask first; the positive button keeps the player on the
        // page, the negative one finishes it.
        game.onBackPressed();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals(game.getString(R.string.wc_string_check_leave_the_page), dialogMessage(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(game.isFinishing());

        close.performClick();
        dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(game.isFinishing());

        Activity plain = open(new Intent(RuntimeEnvironment.getApplication(), BaseGameWebViewActivity.class)
                .putExtra(WebViewActivity.BUNDLE_URL, GAME));
        // BaseGameWebViewActivity hides the close button.
        assertEquals(View.GONE, plain.findViewById(R.id.btn_close).getVisibility());
    }
}
