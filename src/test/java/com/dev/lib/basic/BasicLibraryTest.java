/*
 * Robolectric tests of the com.dev.lib.basic helpers: DeviceInfo's model names, hashed IDs and
 * UUID; Encryption's MD5; KeyboardManager's callbacks and local broadcasts driven by layout
 * changes; SOpenFileUtil's MIME lookup, chooser and FileProvider URI; SOfficeFileUtility's
 * download, open, delete and store-prompt flows; and PDFWebView's loading. Static caches inside
 * DeviceInfo and FileProvider are reached by reflection, either reset or filled, so each step
 * starts from a known state. Downloads run against a loopback HttpServer, and waitFor drives the
 * main looper until their results show up as toasts or dialogs.
 */
package com.dev.lib.basic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BasicLibraryTest {
    /**
     * A fixed Android ID written into Settings.Secure makes the hashed IDs and the UUID
     * predictable.
     */
    private static final String ANDROID_ID = "5f3a9c1e7d2b4a60";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the tasks queued on the main looper, such as posted callbacks and local broadcasts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), running the main looper on each turn, then
     * fails if the condition still does not hold. It serves work that finishes on another thread
     * and posts back.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * A fresh Activity taken through its whole start-up lifecycle. It picks up the qualifiers set
     * just before it is built.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void deviceInfo() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        DeviceInfo info = new DeviceInfo(app);
        assertEquals("gPhone", info.getDeviceModel(activity()));
        // A null activity gives an empty model name rather than an exception.
        assertEquals("", info.getDeviceModel(null));
        // Both orientations of the 1280x800 dp screen give gPad, while the 640x360 dp landscape
        // screen gives gPhone.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        assertEquals("gPad", info.getDeviceModel(activity()));
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
        assertEquals("gPad", info.getDeviceModel(activity()));
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        assertEquals("gPhone", info.getDeviceModel(activity()));

        // This is the standard MD5 of "abc", which checks the 32 lowercase hex digit format.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Encryption.getInstance().MD5("abc"));
        // The app UID is the MD5 of the Android ID. The UID also appends the package name before
        // hashing.
        assertEquals(Encryption.getInstance().MD5(ANDROID_ID), info.getAppUid());
        assertEquals(Encryption.getInstance().MD5(ANDROID_ID + app.getPackageName()), info.getUID());
        // Version name and code are joined as name(code).
        assertEquals("1.2(3)", info.getAppVersionName("1.2", "3"));

        // The UUID comes from the Android ID, is kept for later runs and is the same for every instance.
        Field cached = Class.forName("com.dev.lib.basic.DeviceInfo$DeviceUuidFactory").getDeclaredField("sUuid");
        // Clearing the static cache forces the next getUUID to derive the value again.
        cached.setAccessible(true);
        cached.set(null, null);
        String uuid = info.getUUID();
        // Expected value: a name-based UUID of the Android ID's UTF-8 bytes.
        assertEquals(UUID.nameUUIDFromBytes(ANDROID_ID.getBytes("UTF-8")).toString(), uuid);
        // The derived UUID is stored in the device_id.xml preferences under device_id.
        assertEquals(uuid, app.getSharedPreferences("device_id.xml", 0).getString("device_id", null));
        assertEquals(uuid, new DeviceInfo(app).getUUID());

        // With the cache cleared, a value already stored wins over the Android ID.
        String kept = UUID.randomUUID().toString();
        app.getSharedPreferences("device_id.xml", 0).edit().putString("device_id", kept).commit();
        cached.set(null, null);
        assertEquals(kept, new DeviceInfo(app).getUUID());

        // Without an Android ID or a device ID a random UUID is made and kept.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        app.getSharedPreferences("device_id.xml", 0).edit().clear().commit();
        cached.set(null, null);
        // The random UUID cannot be predicted, so the check is only that the returned value equals
        // the stored one.
        assertEquals(new DeviceInfo(app).getUUID(), app.getSharedPreferences("device_id.xml", 0).getString("device_id", null));
    }

    @Test
    public void keyboardManager() {
        Activity activity = activity();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        // The decor view is laid out as 480x800, the reference size for the keyboard height.
        activity.getWindow().getDecorView().layout(0, 0, 480, 800);
        final List<Integer> shown = new ArrayList<>();
        final int[] hidden = {0};
        KeyboardManager.Callback callback = new KeyboardManager.Callback() {
            @Override
            public void onShowKeyboard(int keyboardHeight) {
                shown.add(keyboardHeight);
            }

            @Override
            public void onHideKeyboard() {
                hidden[0]++;
            }
        };
        final List<Intent> broadcasts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(KeyboardManager.KEYBOARD_WILL_SHOW);
        filter.addAction(KeyboardManager.KEYBOARD_WILL_HIDE);
        // Catches both keyboard actions sent through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);

        KeyboardManager manager = KeyboardManager.getInstance(activity);
        manager.setListener(callback);
        // The listener is set before the keyboard listeners are attached, so the first layout
        // change already reaches the callback.
        manager.attachKeyboardListeners();
        // The content view's top offset is part of the measured height, so it is subtracted from
        // the expected values.
        int top = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

        // Shrinking the layout from 800 to 300 px looks like a keyboard opening. Restoring it to
        // 800 looks like the keyboard closing. Each dispatch runs the global layout listeners
        // directly.
        layout.layout(0, 0, 480, 300);
        layout.getViewTreeObserver().dispatchOnGlobalLayout();
        layout.layout(0, 0, 480, 800);
        layout.getViewTreeObserver().dispatchOnGlobalLayout();
        // Local broadcasts are delivered through the main looper, so they arrive only after this
        // idle.
        idle();

        // Example: 800 - 300 = 500 px, minus the content top offset.
        assertEquals(500 - top, (int) shown.get(0));
        assertTrue(hidden[0] > 0);
        assertEquals(KeyboardManager.KEYBOARD_WILL_SHOW, broadcasts.get(0).getAction());
        // The height also travels as an int extra named after the action.
        assertEquals(500 - top, broadcasts.get(0).getIntExtra(KeyboardManager.KEYBOARD_WILL_SHOW, 0));
        assertEquals(KeyboardManager.KEYBOARD_WILL_HIDE, broadcasts.get(1).getAction());
        // No focused view: nothing to hide.
        assertFalse(manager.hidden());
    }

    @Test
    public void openFile() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        Uri pdf = Uri.parse("file:///sdcard/Doc/report.pdf");
        assertEquals("application/pdf", SOpenFileUtil.obtainMimeType(pdf));
        assertEquals("*/*", SOpenFileUtil.obtainMimeType(Uri.parse("file:///sdcard/Doc/notes.gpms")));

        Activity activity = activity();
        // With no viewer registered, openFile throws a RuntimeException carrying the app-not-found
        // message.
        try {
            SOpenFileUtil.openFile(activity, pdf);
            fail();
        } catch (RuntimeException e) {
            assertEquals(SOpenFileUtil.DEF_DIALOG_MESSAGE_APP_NOT_FOUND, e.getMessage());
        }

        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "com.example.viewer.View";
        // Registers a viewer for ACTION_VIEW with the PDF's data and type, so the same call now
        // succeeds.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf"), viewer);
        SOpenFileUtil.openFile(activity, pdf);
        // A chooser is started for a result. The real intent sits in EXTRA_INTENT with data, type
        // and a read grant.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SOpenFileUtil.REQUEST_CODE_OPEN_FILE, chooser.requestCode);
        Intent open = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(pdf, open.getData());
        assertEquals("application/pdf", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The caller's own FileProvider, with its files folder as root "files".
        String authority = "com.example.caller.fileprovider";
        // Builds FileProvider's private path strategy by reflection and puts it in the static
        // cache under the authority. This lets getFileProviderUri work without a provider entry in
        // a manifest.
        Class<?> strategyClass = Class.forName("android.support.v4.content.FileProvider$SimplePathStrategy");
        Constructor<?> constructor = strategyClass.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        Object strategy = constructor.newInstance(authority);
        Method addRoot = strategyClass.getDeclaredMethod("addRoot", String.class, File.class);
        addRoot.setAccessible(true);
        addRoot.invoke(strategy, "files", app.getFilesDir());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<String, Object>) cache.get(null)).put(authority, strategy);
        assertEquals("content://" + authority + "/files/Doc/report.pdf",
                SOpenFileUtil.getFileProviderUri(authority, app, new File(app.getFilesDir(), "Doc/report.pdf")).toString());
    }

    @Test
    public void officeFile() throws Exception {
        // Port 0 on the loopback address lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path is served. Any other path, such as missing.pdf, gets the server's 404.
        server.createContext("/files/report.pdf", exchange -> {
            byte[] body = "%PDF-1.4 report".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Activity activity = activity();
            SOfficeFileUtility office = SOfficeFileUtility.getInstance(activity);
            // An error answer leaves no file behind.
            office.decodeURL("http://localhost:" + server.getAddress().getPort() + "/files/missing.pdf");
            // The download runs off the main thread, so the test waits until the expected toast
            // text appears.
            waitFor(() -> "檔案下載失敗".equals(ShadowToast.getTextOfLatestToast()));
            // Checked under the default save path, before setDefaultSavePath changes it.
            assertFalse(new File(office.getDefaultSavePath(), "missing.pdf").exists());

            assertTrue(office.setDefaultSavePath(app.getCacheDir().getPath()));
            office.decodeURL("http://localhost:" + server.getAddress().getPort() + "/files/report.pdf");
            // A successful download ends in an item list dialog. Waiting for it also means the
            // file has been written.
            waitFor(() -> ShadowAlertDialogItems.latest() != null);
            final File file = new File(app.getCacheDir(), "report.pdf");
            assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(file.toPath())));

            // Open with no app for PDF: the Play prompt, whose yes opens the reader's store page.
            shadowOf(ShadowAlertDialogItems.latest()).clickOnItem(1);
            AlertDialog play = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("無可開啟的應用程式", shadowOf(play).getTitle());
            play.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("market://details?id=" + SOfficeFileUtility.DOWNLOAD_PDF_APP_PACKAGE,
                    shadowOf(app).getNextStartedActivity().getDataString());

            office.decodePath(file.getPath());
            // Item 2 deletes the file and shows a toast beginning with its name.
            shadowOf(ShadowAlertDialogItems.latest()).clickOnItem(2);
            assertFalse(file.exists());
            assertEquals("report.pdf已刪除", ShadowToast.getTextOfLatestToast());

            office.decodePath(file.getPath());
            // A path that no longer exists gives a toast and no dialog.
            assertEquals("檔案開啟失敗", ShadowToast.getTextOfLatestToast());

            // A type with no entry gets the office app's prompt; a PDF by URL is typed as a PDF all the same.
            File notes = new File(app.getCacheDir(), "notes.txt");
            Files.write(notes.toPath(), "notes".getBytes());
            office.decodePath(notes.getPath());
            // Item 1 on a .txt file leads to the prompt for DOWNLOAD_OFFICE_APP_PACKAGE instead.
            shadowOf(ShadowAlertDialogItems.latest()).clickOnItem(1);
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("market://details?id=" + SOfficeFileUtility.DOWNLOAD_OFFICE_APP_PACKAGE,
                    shadowOf(app).getNextStartedActivity().getDataString());
            office.openPDFbyUrl("http://localhost/a.pdf");
            // The intent is typed MIME_TYPE_PDF whatever app would handle it.
            assertEquals(SOfficeFileUtility.MIME_TYPE_PDF, shadowOf(app).getNextStartedActivity().getType());
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    /** The latest platform AlertDialog that lists items. */
    private static final class ShadowAlertDialogItems {
        static AlertDialog latest() {
            AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            // A ProgressDialog is itself an AlertDialog, so it is skipped, along with dismissed
            // dialogs. Only a showing item list counts.
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
        }
    }

    /**
     * A concrete PDFWebView that supplies a layout and WebView id from the library's own
     * resources.
     */
    public static class PdfScreen extends PDFWebView {
        @Override
        protected int getLayoutResourceId() {
            return R.layout.fragment_webview;
        }

        @Override
        protected int getWebViewById() {
            return R.id.web_view;
        }
    }

    @Test
    public void pdfWebView() {
        PdfScreen screen = Robolectric.buildActivity(PdfScreen.class, new Intent(app, PdfScreen.class)
                .putExtra(PDFWebView.DEF_EXTRA_URL, "http://localhost/a.pdf")).setup().get();
        WebView webView = screen.findViewById(R.id.web_view);
        // The PDF URL is percent-encoded into the url parameter of the Google Docs viewer (":" as
        // %3A, "/" as %2F).
        assertEquals("https://docs.google.com/gview?embedded=true&url=http%3A%2F%2Flocalhost%2Fa.pdf", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Without the URL extra, the screen finishes at once and shows a toast.
        screen = Robolectric.buildActivity(PdfScreen.class, new Intent(app, PdfScreen.class)).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals("PDF開啟失敗", ShadowToast.getTextOfLatestToast());
    }
}
