/*
 * Performs WebService requests over HttpURLConnection for both the blocking and the asynchronous
 * contract. createConnection sets headers and writes any POST body, and connect follows redirects
 * by hand, then reads a 2xx body and its cookies. requestSync and addWebService wrap connect in
 * the same retry loop, one on the caller's thread and one in an AsyncTask. Async tasks are kept in
 * tasks per tag until they finish or cancelWebService removes them, while loadImage shares the
 * redirect logic but decodes a bitmap and is not tracked.
 */
package com.pelviria.networklibs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class HttpSyncConnection implements WebSyncConnection, WebConnection {

    /**
     * Optional; while it is null, logI and logE do nothing.
     */
    private LoggerListener loggerListener;
    // Async requests under way, by tag, for cancelWebService.
    private final Map<Object, List<AsyncTask<?, ?, ?>>> tasks = new HashMap<>();

    /**
     * Non-form types, or a form with null params, yield the raw body or "". Form params are built
     * by Uri.Builder into a percent-encoded query string that starts with '?', e.g. {a="1 2"}
     * gives "?a=1%202", in the map's iteration order.
     */
    private String getParams(WebService service) {
        Uri.Builder uriBuilder = new Uri.Builder();
        Map<String, String> params = service.getParams();
        if (!service.getContentType().equals(WebService.CONTENT_TYPE_WWW) || params == null) {
            return (service.getBody() == null) ? "" : service.getBody();
        }
        for (String key : params.keySet()) {
            uriBuilder.appendQueryParameter(key, params.get(key));
        }
        return uriBuilder.build().toString();
    }

    // Only a form GET carries its parameters in the URL; a POST sends them, or its raw body, as the body.
    private String getQuery(WebService service) {
        return (service.getMethod() == WebService.METHOD_GET && service.getContentType().equals(WebService.CONTENT_TYPE_WWW)) ? getParams(service) : "";
    }

    /**
     * Decodes with the platform default charset in 1024-char chunks; an IOException mid-read is
     * printed and the text read so far is returned.
     */
    private String readStream(InputStream inputStream) {
        StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            char[] chars = new char[1024];
            int count;
            while ((count = br.read(chars)) != -1) {
                buffer.append(chars, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Headers are set after Content-Type, so a service header of the same name replaces it;
     * getHeaders must not return null.
     */
    private void addHeaders(Map<String, String> headers, HttpURLConnection connection) {
        connection.setRequestProperty("charset", "utf-8");
        for (String key : headers.keySet()) {
            connection.setRequestProperty(key, headers.get(key));
        }
    }

    private WebService.Response connect(WebService service) throws IOException, WebError.IpRestrictionWebError {
        URL url = new URL(service.getUrl() + getQuery(service));
        HttpURLConnection connection = createConnection(url, service);

        // Timing starts once the first connection exists, which for a POST is after its body was
        // written, and covers the wait for the status plus any redirects.
        long timeStart = System.currentTimeMillis();
        int statusCode = connection.getResponseCode();
        // HttpURLConnection follows same-protocol redirects itself, so this loop mostly sees the
        // ones it leaves alone, such as between http and https. It stops when Location is absent
        // or points back at the first or current URL: A to B to A ends with the 3xx status.
        while (isRedirect(statusCode)) {
            URL newUrl = connection.getURL();
            List<String> locations = connection.getHeaderFields().get("Location");
            if (locations != null) {
                if (!locations.isEmpty()) {
                    // Only an absolute Location parses; a relative one throws
                    // MalformedURLException, which callers handle as an IOException.
                    newUrl = new URL(locations.get(0));
                }
            }
            if (newUrl.equals(url) || newUrl.equals(connection.getURL())) {
                break;
            }
            // The new connection repeats the method, headers and any POST body.
            connection = createConnection(newUrl, service);
            statusCode = connection.getResponseCode();
        }
        long networkTime = System.currentTimeMillis() - timeStart;

        WebService.Response response = new WebService.Response();
        response.statusCode = statusCode;

        // Any other status, including a 3xx the loop stopped on, returns a response holding only
        // the status code.
        if (isOK(statusCode)) {
            String body = readStream(connection.getInputStream());
            // Thrown rather than returned, so the retry loops end at once instead of retrying.
            if (WebError.isIpRestriction(body)) {
                logE("IpRestrictions");
                throw new WebError.IpRestrictionWebError();
            }

            // Set-Cookie values are joined with ';', e.g. "a=1; Path=/" and "b=2" give "a=1;
            // Path=/;b=2;", and kept only on the response.
            StringBuilder tmpCookies = new StringBuilder("");
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            if (cookies != null) {
                for (String it : cookies) {
                    tmpCookies.append(it).append(";");
                }
            }
            response.cookie = tmpCookies.toString();
            response.networkTimeMs = networkTime;
            response.body = body;
            return response;
        } else {
            logI("Connect error, status code = " + statusCode);
            logI(service.getUrl());
            return response;
        }
    }

    private void logI(String msg) {
        if (loggerListener != null) {
            loggerListener.i(msg);
        }
    }

    private void logE(String msg) {
        if (loggerListener != null) {
            loggerListener.e(msg);
        }
    }

    private boolean isRedirect(int statusCode) {
        return statusCode >= 300 && statusCode < 400;
    }

    @Override
    public String requestSync(WebService service) throws InterruptedException,
            ExecutionException, TimeoutException {
        WebService.Response response = null;
        try {
            // Attempts number retryTimes plus one: with 2, i runs -1, 0, 1 for three tries. Only
            // non-2xx statuses retry; an exception leaves the loop.
            int i = -1;
            while (i < service.getRetryTimes()) {
                response = connect(service);
                if (isOK(response.statusCode)) {
                    // onResponse runs on the caller's thread before the body is returned.
                    service.onResponse(response);
                    return response.body;
                }
                i++;
            }
            // response stays null only for a negative retry count, which returns null with no
            // callback.
            if (response != null) {
                service.onError(new WebError("UnknownError", response.statusCode));
            }
        } catch (WebError.IpRestrictionWebError e) {
            e.printStackTrace();
            service.onError(e);
        } catch (IOException e) {
            e.printStackTrace();
            // I/O failures become a WebError named by the exception class, e.g.
            // SocketTimeoutException, with status 500.
            service.onError(new WebError(e.getClass().getSimpleName(), 500));
        }
        return null;
    }

    @Override
    public void setLoggerListener(LoggerListener listener) {
        loggerListener = listener;
    }

    @Override
    public void addWebService(WebService service, Object tag) {
        AsyncTask<Void, Void, WebService.Response> task = new AsyncTask<Void, Void, WebService.Response>() {

            // Written on the worker thread and read in onPostExecute; AsyncTask orders the two.
            private WebError error;

            @Override
            protected WebService.Response doInBackground(Void... params) {
                try {
                    int i = -1;
                    WebService.Response response = null;
                    while (i < service.getRetryTimes()) {
                        response = connect(service);
                        if (isOK(response.statusCode)) {
                            return response;
                        }
                        i++;
                    }
                    if (response != null) {
                        error = new WebError("UnknownError", response.statusCode);
                    } else {
                        // Reached only with a negative retry count, when the loop never runs.
                        error = new WebError("UnknownError", 0);
                    }
                } catch (WebError.IpRestrictionWebError e) {
                    e.printStackTrace();
                    error = e;
                } catch (IOException e) {
                    error = new WebError(e.getClass().getSimpleName(), 500);
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(WebService.Response response) {
                super.onPostExecute(response);
                tasks.get(tag).remove(this);
                if (response != null) {
                    service.onResponse(response);
                } else {
                    service.onError(error);
                }
            }
        };
        // A null tag is a valid HashMap key, so untagged requests share one list.
        if (!tasks.containsKey(tag)) {
            tasks.put(tag, new ArrayList<AsyncTask<?, ?, ?>>());
        }
        tasks.get(tag).add(task);
        // THREAD_POOL_EXECUTOR lets requests run in parallel instead of one at a time.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void loadImage(final ImageWebService service, Objects objects) {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

            private int errorCode;

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    URL url = new URL(service.getUrl() + getQuery(service));
                    HttpURLConnection connection = createConnection(url, service);
                    int statusCode = connection.getResponseCode();
                    while (isRedirect(statusCode)) {
                        URL newUrl = connection.getURL();
                        List<String> locations = connection.getHeaderFields().get("Location");
                        if (locations != null) {
                            if (!locations.isEmpty())
                                newUrl = new URL(locations.get(0));
                        }
                        if (newUrl.equals(url) || newUrl.equals(connection.getURL())) {
                            break;
                        }
                        connection = createConnection(newUrl, service);
                        statusCode = connection.getResponseCode();
                    }
                    if (isOK(statusCode)) {
                        StringBuilder tmpCookies = new StringBuilder("");
                        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
                        if (cookies != null) {
                            for (String it : cookies) {
                                tmpCookies.append(it).append(";");
                            }
                            // Unlike connect, image responses copy their cookies into
                            // CookieManager.
                            CookieManager.getInstance().parseFromHeader(tmpCookies.toString());
                        }
                        // decodeStream returns null for data it cannot decode, which reaches
                        // onError with errorCode still 0, as does an IOException.
                        return BitmapFactory.decodeStream(connection.getInputStream());
                    } else {
                        logI("Connect error, status code = " + statusCode);
                        errorCode = statusCode;
                        return null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (bitmap != null) {
                    service.onResponse(bitmap);
                } else {
                    // The WebError carries an empty message and either the failing status or 0.
                    service.onError(new WebError("", errorCode));
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean isOK(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * Headers, timeouts and method must be set before getOutputStream, which opens the connection;
     * after that they can no longer change.
     */
    private HttpURLConnection createConnection(URL url, WebService service) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A process-wide system property, set again on each connection.
        System.setProperty("http.keepAlive", "true");
        connection.setRequestProperty("Content-Type", service.getContentType());
        addHeaders(service.getHeaders(), connection);
        connection.setReadTimeout(service.getTimeout());
        connection.setConnectTimeout(service.getTimeout());
        // Any method other than METHOD_GET is sent as POST.
        connection.setRequestMethod((service.getMethod() == WebService.METHOD_GET ? "GET" : "POST"));
        connection.setDoInput(true);

        if (service.getMethod() == WebService.METHOD_POST) {
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            // replaceFirst drops the first '?' anywhere in the text, which for form params is the
            // leading one, giving "a=1&b=2"; getBytes uses the platform charset.
            outputStream.write(getParams(service).replaceFirst("[?]", "").getBytes());
            outputStream.close();
        }
        return connection;
    }

    @Override
    public void cancelWebService(Object tag) {
        // cancel(true) interrupts running tasks, and a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so its service hears nothing.
        List<AsyncTask<?, ?, ?>> cancelled = tasks.remove(tag);
        if (cancelled != null) {
            for (AsyncTask<?, ?, ?> task : cancelled) {
                task.cancel(true);
            }
        }
    }
}
