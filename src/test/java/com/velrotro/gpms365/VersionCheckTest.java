/*
 * Robolectric tests of the main screen's version check and permission requests, run against a
 * loopback BackendServer. Each test gets a fresh server whose version list starts empty, and the
 * server answers with the record that has the highest versionCode. The tests expect the installed
 * app to be version 2228: records at 2227 and 2228 bring no prompt, and 2229 does. tearDown stops
 * the server and clears any RxJava scheduler hook, so the next test starts clean.
 */
package com.velrotro.gpms365;

import static com.velrotro.gpms365.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.velrotro.gpms365.service.HttpConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    /**
     * The positive button must open this URL. The server does not serve it; the test only compares
     * it with the started intent's data.
     */
    private static final String DOWNLOAD = "http://localhost:18365/gpms365-1.2.2229.apk";
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(BackendServer.DEF_PORT).start();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port at once, so the next test's setUp can bind it
        // again.
        backend.stop();
        // This undoes the computation scheduler handler that
        // emptyApiDomainRetriesEveryFiveSecondsUntilSet installs.
        RxJavaPlugins.reset();
    }

    /**
     * The version fetch finishes off the main thread and only then posts the prompt. waitFor
     * therefore idles the main looper, up to 500 rounds of 20 ms, until a dialog exists.
     */
    private static Dialog prompt() throws Exception {
        waitFor(() -> latestDialog() != null);
        return latestDialog();
    }

    @Test
    public void newerVersionPromptsAndConfirmOpensTheDownload() throws Exception {
        // Two records are served, and the server returns only the newer one, 2229. That record's
        // versionName becomes the dialog title and its content becomes the message.
        backend.addVersion(2228, "1.2.2228", "current", "http://localhost:18365/old.apk");
        backend.addVersion(2229, "1.2.2229", "修正錯誤", DOWNLOAD);
        launch();
        AlertDialog dialog = (AlertDialog) prompt();
        assertEquals("1.2.2229", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertEquals("修正錯誤", dialogMessage(dialog));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(DOWNLOAD, download.getDataString());
    }

    @Test
    public void sameOrOlderVersionShowsNothingUntilANewerOne() throws Exception {
        backend.addVersion(2227, "1.2.2227", "old", "http://localhost:18365/old.apk");
        // The activity is built directly rather than through launch(), so no Android ID is set and
        // no permissions are granted before setup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // An absent dialog can't be waited for, so the test gives any fetch a fixed second to
        // finish before checking.
        Thread.sleep(1000);
        idle();
        assertNull(latestDialog());

        backend.addVersion(2228, "1.2.2228", "same", "http://localhost:18365/same.apk");
        // Pausing and resuming must start a new check, so the newly added 2228 record gets
        // fetched. Being equal to the installed version, it shows nothing.
        controller.pause().resume();
        Thread.sleep(1000);
        idle();
        assertNull(latestDialog());

        backend.addVersion(2229, "1.2.2229", "new", DOWNLOAD);
        controller.pause().resume();
        assertEquals("new", dialogMessage(prompt()));
    }

    @Test
    public void emptyApiDomainRetriesEveryFiveSecondsUntilSet() throws Exception {
        final TestScheduler scheduler = new TestScheduler();
        // With the computation scheduler swapped for a TestScheduler, the five-second retry delays
        // only pass when advanceTimeBy is called.
        RxJavaPlugins.setComputationSchedulerHandler(new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler s) {
                return scheduler;
            }
        });
        backend.addVersion(2229, "1.2.2229", "new", DOWNLOAD);
        // The real domain is saved here so it can be restored at 224.
        String apiDomain = HttpConfig.getApiDomain();
        HttpConfig.setApiDomain("");
        launch();
        // Two retries pass while the domain is still empty, and neither may prompt.
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS);
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS);
        Thread.sleep(500);
        idle();
        assertNull(latestDialog());

        HttpConfig.setApiDomain(apiDomain);
        // Once the domain is restored, a single further five-second step is enough for the retry
        // to fetch 2229 and prompt.
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS);
        assertEquals("new", dialogMessage(prompt()));
    }

    @Test
    public void eachResumeAsksForMissingPermissions() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first resume asks for all four permissions, in the order of TestApp.PERMISSIONS.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));

        // With CAMERA and READ_PHONE_STATE granted, the next resume asks only for the two storage
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS[0], PERMISSIONS[3]);
        controller.pause().resume();
        request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS[1], PERMISSIONS[2]), Arrays.asList(request.requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Activity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // When everything is already granted, a fresh activity makes no request at all.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
