/*
 * Tests the image picker fragment, and also small helpers for shared preferences, timestamps and
 * strings, under Robolectric. The picker tests add a target fragment and the picker to a bare
 * activity, then fire a global layout on the picker's view to start the chooser. They then feed
 * back an activity result and read what reached the target's onActivityResult. A second picker
 * test recreates the activity while the camera is open: the restored picker must not launch again,
 * and must still turn an answer without a URI into a photo file. The last test stores and reads
 * each preference type, and formats timestamps with the zone pinned to UTC.
 */
package com.dev.lib.basic.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dev.lib.basic.DateAndTimeUtils;
import com.dev.lib.basic.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerAndPrefsTest {
    /**
     * Robolectric's application, used as the context for every preferences call.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The caller's fragment that waits for the picked photo. */
    public static class Target extends Fragment {
        /**
         * The last values delivered to onActivityResult; they stay 0 and null until the picker
         * answers.
         */
        int requestCode;
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    @Test
    public void imagePicker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Target target = new Target();
        // An unrecognised type string still yields a picker whose chooser wraps a gallery pick, as
        // the assertions below check.
        SImagePickerFragment picker = SImagePickerFragment.createFragment(
                EPickerType.identifyType("not a type"), "/path", "avatar", EPhotoStorageType.identifyType("QUEUE"), false);
        // Request code 42 is the code the picker must hand back to this target.
        picker.setTargetFragment(target, 42);
        activity.getFragmentManager().beginTransaction().add(target, "target")
                .add(android.R.id.content, picker, "picker").commitNow();
        // The picker starts its chooser only after a global layout pass, so the test dispatches
        // one by hand.
        picker.getView().getViewTreeObserver().dispatchOnGlobalLayout();

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("選擇圖片", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri photo = Uri.parse("file:///sdcard/DCIM/photo.jpg");
        // Answers the chooser with a gallery URI; the picker should forward it with code 42 and
        // add the photo name as an extra.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // Lets anything the picker posts to the main thread reach the target before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, target.requestCode);
        assertEquals(Activity.RESULT_OK, target.resultCode);
        assertEquals(photo, target.data.getData());
        assertEquals("avatar", target.data.getStringExtra(SImagePickerFragment.ARG_PHOTO_NAME));
    }

    @Test
    public void cameraPhotoSurvivesRecreation() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        SImagePickerFragment picker = SImagePickerFragment.createFragment(EPickerType.BOTH, "/path", "avatar", EPhotoStorageType.FIFTEEN, false);
        Target target = new Target();
        picker.setTargetFragment(target, 42);
        controller.get().getFragmentManager().beginTransaction().add(target, "target")
                .add(android.R.id.content, picker, "picker").commitNow();
        picker.getView().getViewTreeObserver().dispatchOnGlobalLayout();
        // Taking the first launch off the queue here means the null check after recreation sees
        // only launches made by the restored picker.
        assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        // Recreated while the camera is open: no second chooser, and the camera's answer without a URI gives the photo file.
        controller.recreate();
        Activity activity = controller.get();
        // Recreation rebuilt both fragments from saved state, so they are looked up again by tag
        // instead of reusing the old references.
        SImagePickerFragment restored = (SImagePickerFragment) activity.getFragmentManager().findFragmentByTag("picker");
        restored.getView().getViewTreeObserver().dispatchOnGlobalLayout();
        // Null means the restored picker did not start a second chooser on its layout pass.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Delivers a camera-style reply: BOTH's ordinal as the request code and an Intent that
        // carries no URI.
        restored.onActivityResult(EPickerType.BOTH.ordinal(), Activity.RESULT_OK, new Intent());
        Target restoredTarget = (Target) activity.getFragmentManager().findFragmentByTag("target");
        // The target got a URI to a file with the picker's photo extension, built by the picker
        // itself.
        assertTrue(restoredTarget.data.getData().getPath().endsWith(SImagePickerFragment.PHOTO_EXTENSION));
    }

    @Test
    public void prefsDatesAndStrings() {
        assertTrue(SharedPrefsUtils.setStringPreference(app, "name", "Amy"));
        assertEquals("Amy", SharedPrefsUtils.getStringPreference(app, "name"));
        // A key that was never written reads back as null.
        assertNull(SharedPrefsUtils.getStringPreference(app, "missing"));
        // An empty key makes the setter refuse and return false.
        assertFalse(SharedPrefsUtils.setStringPreference(app, "", "no key"));
        SharedPrefsUtils.setIntegerPreference(app, "count", 3);
        SharedPrefsUtils.setLongPreference(app, "time", 1700000000000L);
        SharedPrefsUtils.setFloatPreference(app, "rate", 0.5f);
        SharedPrefsUtils.setBooleanPreference(app, "on", true);
        assertEquals(3, SharedPrefsUtils.getIntegerPreference(app, "count", 0));
        assertEquals(1700000000000L, SharedPrefsUtils.getLongPreference(app, "time", 0));
        assertEquals(0.5f, SharedPrefsUtils.getFloatPreference(app, "rate", 0f), 0f);
        assertTrue(SharedPrefsUtils.getBooleanPreference(app, "on", false));
        // A missing int key returns the supplied default, here 9.
        assertEquals(9, SharedPrefsUtils.getIntegerPreference(app, "other", 9));

        TimeZone zone = TimeZone.getDefault();
        // Formatting follows the default zone, so it is pinned to UTC here and restored in finally
        // to keep other tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // A zero timestamp formats to an empty string.
            assertEquals("", DateAndTimeUtils.convertTimestamp2String(0L, null));
            assertEquals("2023/11/14 22:13:20", DateAndTimeUtils.convertTimestamp2String(1700000000000L, null));
            // 1700000000000 as milliseconds and 1700000000 as seconds land on the same day, so the
            // converter treats both as the same instant; a null pattern gives the slash form with
            // time.
            assertEquals("2023-11-14", DateAndTimeUtils.convertTimestamp2String(1700000000, "yyyy-MM-dd"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // getSystemTime returns seconds, allowed to be within two of the JVM clock.
        assertEquals(System.currentTimeMillis() / 1000, DateAndTimeUtils.getSystemTime(), 2);

        // null becomes an empty string, while other text passes through unchanged.
        assertEquals("", StringUtils.nonNull(null));
        assertEquals("text", StringUtils.nonNull("text"));
    }
}
