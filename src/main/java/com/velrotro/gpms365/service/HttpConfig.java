/*
 * Holds the process-wide web and API base addresses and builds full URLs from them. setDomain and
 * setApiDomain make a non-empty base end with a separator. initWebUrl must supply the index, intro
 * and launcher paths before their getters are used, since those getters simply append the path to
 * the domain. API endpoints are built from the API base, dropping the path's leading slash when
 * the base already ends in one.
 */
package com.velrotro.gpms365.service;

import android.text.TextUtils;
import android.util.Log;

import com.velrotro.gpms365.BuildConfig;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class HttpConfig {
    public static String SESSION;
    private static String domain = "";
    private static String indexUrl;
    private static String introUrl;
    private static String launcherUrl;
    private static String mNavigationUrl = "";
    private static String mApiDomain = "";

    /**
     * With a non-empty APPEND_URI_TAG the path becomes "/service/agent-/app/version/getList";
     * otherwise it is "/service/app/version/getList".
     */
    private static final String CheckAppVersionUrl = String.format("/service%s/app/version/getList",
            !TextUtils.isEmpty(BuildConfig.APPEND_URI_TAG) ? "/agent-" : "");

    /**
     * Path of the register-device API.
     *
     */
    private static final String RegisterDevice = "/service/app/device";

    public static void initWebUrl(JsonObject urlElement) {
        if (urlElement != null) {
            // Each key must be present, because Gson's get returns null for a missing key and
            // getAsString would then fail.
            indexUrl = urlElement.get("index").getAsString();
            introUrl = urlElement.get("intro").getAsString();
            launcherUrl = urlElement.get("launcher").getAsString();
        } else {
            // A null object fails fast with an unchecked exception instead of leaving the paths
            // unset.
            throw new RuntimeException("Must have url");
        }
    }

    public static void setDomain(String d) {
        if (d != null && d.length() > 0) {
            // Append slash if it's not exists.
            if (d.lastIndexOf(File.separator) != d.length() - 1) {
                domain = d + File.separator;
            } else {
                domain = d;
            }
        } else {
            domain = d;
        }
    }

    public static void setApiDomain(String d) {
        if (d != null && d.length() > 0) {
            // Append slash if it's not exists.
            if (d.lastIndexOf(File.separator) != d.length() - 1) {
                mApiDomain = d + File.separator;
            } else {
                mApiDomain = d;
            }
        } else {
            // Null or empty input is stored as given, so getApiDomain can return null or "".
            mApiDomain = d;
        }
    }

    public static String getNavigationUrl() {
        return mNavigationUrl;
    }

    /**
     * Get index url, with a pid query appended when the URI tag is set.
     *
     */
    public static String getIndexUrl() {
        if (!TextUtils.isEmpty(BuildConfig.APPEND_URI_TAG)) {
            try {
                // Adds an empty pid parameter; for example, an existing query "a=1" becomes
                // "a=1&pid=", and with no query the result is just "pid=".
                String query = appendUri(domain + indexUrl, "pid=").toString();
                Log.d("HWLog", "index url => " + query);
                return query;
            } catch (Exception e) {
                // On a malformed URI the failure is only printed, and the plain concatenated URL
                // below is returned instead.
                e.printStackTrace();
            }
        }

        return domain + indexUrl;
    }

    public static URI appendUri(String uri, String appendQuery) throws URISyntaxException {
        URI oldUri = new URI(uri);

        String newQuery = appendQuery;
        // Joins with "&" only when a query already exists, so the result never has a leading or
        // doubled separator.
        if (oldUri.getQuery() != null) {
            newQuery = oldUri.getQuery() + "&" + appendQuery;
        }

        // Rebuilding from its parts keeps the scheme, authority, path and fragment unchanged and
        // replaces only the query.
        return new URI(oldUri.getScheme(), oldUri.getAuthority(), oldUri.getPath(), newQuery,
                oldUri.getFragment());
    }

    public static String getIntroUrl() {
        return domain + introUrl;
    }


    public static String getLauncherUrl() {
        return domain + launcherUrl;
    }


    public static void setNavigationUrl(String navigationUrl) {
        Log.d("HttpConfig", "mNavigationUrl is " + navigationUrl);
        mNavigationUrl = navigationUrl;
    }

    public static String getDomain() {
        return domain;
    }

    public static String getApiDomain() {
        return mApiDomain;
    }

    public static String getCheckAppVersionUrl() {
        // With base "h/" the result is "h/service/app/version/getList", and substring(1) avoids a
        // double slash; with an empty base the result is the bare path.
        return mApiDomain + (mApiDomain.endsWith("/") ? CheckAppVersionUrl.substring(1) : CheckAppVersionUrl);
    }

    /**
     * REST API of register-device.
     * domain + "service/app/device"
     *
     */
    public static String getRegisterDevice() {
        // Uses the same slash handling as getCheckAppVersionUrl.
        return mApiDomain + (mApiDomain.endsWith("/") ? RegisterDevice.substring(1) : RegisterDevice);
    }
}
