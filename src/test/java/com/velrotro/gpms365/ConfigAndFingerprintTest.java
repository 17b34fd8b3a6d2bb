/*
 * Checks two static helpers without launching any screen: how HttpConfig joins its web and API
 * domains with fixed paths, and how FingerPrintUtils reports a device's fingerprint readiness from
 * Robolectric's fingerprint and keyguard shadows. HttpConfig keeps its domains in static state, so
 * the order of setter calls in httpConfigUrls matters.
 */
package com.velrotro.gpms365;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;

import com.google.gson.JsonObject;
import com.velrotro.gpms365.service.HttpConfig;
import com.velrotro.gpms365.util.FingerPrintUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndFingerprintTest {

    @Test
    public void httpConfigUrls() throws Exception {
        // setDomain adds a trailing slash when it is missing and keeps one already there, so later
        // paths join without a double slash.
        HttpConfig.setDomain("http://web.test:8080");
        assertEquals("http://web.test:8080/", HttpConfig.getDomain());
        HttpConfig.setDomain("http://web.test/");
        assertEquals("http://web.test/", HttpConfig.getDomain());

        JsonObject urls = new JsonObject();
        urls.addProperty("index", "m/index");
        urls.addProperty("intro", "m/intro");
        urls.addProperty("launcher", "m/launcher");
        // initWebUrl joins index, intro and launcher to the current domain; null is refused with
        // Must have url.
        HttpConfig.initWebUrl(urls);
        assertEquals("http://web.test/m/index", HttpConfig.getIndexUrl());
        assertEquals("http://web.test/m/intro", HttpConfig.getIntroUrl());
        assertEquals("http://web.test/m/launcher", HttpConfig.getLauncherUrl());
        try {
            HttpConfig.initWebUrl(null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Must have url", e.getMessage());
        }

        // The pid query that a URI tag appends to the index URL.
        assertEquals("http://web.test/m/index?pid=", HttpConfig.appendUri("http://web.test/m/index", "pid=").toString());
        // appendUri adds the query after an existing one with & and keeps the fragment last.
        assertEquals("http://web.test/m/index?a=1&pid=#top",
                HttpConfig.appendUri("http://web.test/m/index?a=1#top", "pid=").toString());

        HttpConfig.setApiDomain("http://api.test");
        assertEquals("http://api.test/service/app/version/getList", HttpConfig.getCheckAppVersionUrl());
        assertEquals("http://api.test/service/app/device", HttpConfig.getRegisterDevice());
        // An empty API domain leaves a root-relative path.
        HttpConfig.setApiDomain("");
        assertEquals("/service/app/device", HttpConfig.getRegisterDevice());
    }

    @Test
    public void fingerprintSupport() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);

        // The checks run in this order: hardware, enrolled fingerprints, then a secure lock
        // screen; the first that fails gives the result code.
        fingerprints.setIsHardwareDetected(false);
        assertEquals(FingerPrintUtils.DEVICE_NOT_SUPPORTED, FingerPrintUtils.canFingerprintAvailable(app));
        assertFalse(FingerPrintUtils.isDeviceSupported(app));

        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(false);
        assertEquals(FingerPrintUtils.NOT_REGISTER_ANY_FINGERPRINT, FingerPrintUtils.canFingerprintAvailable(app));
        // isDeviceSupported stays true without enrolled fingerprints; it was false only while
        // hardware was missing.
        assertTrue(FingerPrintUtils.isDeviceSupported(app));

        fingerprints.setHasEnrolledFingerprints(true);
        shadowOf(keyguard).setIsKeyguardSecure(false);
        assertEquals(FingerPrintUtils.SCREEN_LOCK_DISABLE, FingerPrintUtils.canFingerprintAvailable(app));

        shadowOf(keyguard).setIsKeyguardSecure(true);
        assertEquals(FingerPrintUtils.FINGERPRINT_SUPPORT, FingerPrintUtils.canFingerprintAvailable(app));
        assertTrue(FingerPrintUtils.isDeviceSupported(app));
    }
}
