/*
 * Runs WebService requests through a Volley queue. JdbRequest maps a service's method, URL,
 * headers, params and body onto a Volley request and turns the reply into a WebService.Response,
 * copying Set-Cookie into CookieManager. addWebService delivers through listeners on the main
 * thread, Volley's default delivery, while requestSync blocks the caller on a RequestFuture. Both
 * take timeout, retry count and caching from the service, and tags let cancelWebService drop
 * queued requests.
 */
package com.pelviria.networklibs;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class VolleyConnection implements WebConnection, WebSyncConnection {

    protected RequestQueue mRequestQueue;
    public LoggerListener loggerListener;

    public VolleyConnection(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    @Override
    public void setLoggerListener(LoggerListener listener) {
        loggerListener = listener;
    }

    @Override
    public void addWebService(final WebService service, Object tag) {
        Request<WebService.Response> request = new JdbRequest(service, new Response
                .Listener<WebService.Response>() {

            @Override
            public void onResponse(WebService.Response response) {

                // With isShowLog on, a logger must have been set, since hasLogServer is called on
                // it directly.
                if (WebEngine.isShowLog && !loggerListener.hasLogServer()) {
                    writeLogInfo("======" + service.getUrl() + "======");
                    writeLogInfo("response = " + response);
                    writeLogInfo("======");
                }

                // A body that WebError.isIpRestriction flags is reported as an
                // IpRestrictionWebError instead of a response.
                if (WebError.isIpRestriction(response.body)) {
                    service.onError(new WebError.IpRestrictionWebError());
                    return;
                }
                service.onResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley failures that got no reply, such as a timeout or no connection, carry no
                // networkResponse and are reported with SC_NO_CONTENT.
                int statusCode = WebError.SC_NO_CONTENT;
                if (error.networkResponse != null) {
                    statusCode = error.networkResponse.statusCode;
                }
                WebError webError = new WebError(error.getMessage(), statusCode);
                writeLogInfo("service = " + service.getUrl());
                // service.getParams must be non-null here, or logging the failure throws.
                writeLogInfo("body = " + service.getParams().toString());
                writeLogInfo("error = " + error.getMessage());
                writeLogInfo("status code = " + webError.statusCode);
                service.onError(webError);
            }
        });
        // Volley counts retries beyond the first try and grows the timeout by the multiplier each
        // time; with the default multiplier of 1, a 30000 ms timeout becomes 60000 ms on the first
        // retry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                service.getTimeout(),
                service.getRetryTimes(),
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);
        if (!service.shouldCache()) {
            request.setShouldCache(false);
        } else {
            request.setShouldCache(true);
        }
        mRequestQueue.add(request);
    }

    @Override
    public void loadImage(final ImageWebService service, Objects objects) {
        // Zero width and height ask Volley for no downscaling, and RGB_565 decodes at two bytes
        // per pixel without alpha.
        JdbImageRequest imageRequest = new JdbImageRequest(service.getUrl(), new Response
                .Listener<Bitmap>() {

            @Override
            public void onResponse(Bitmap bitmap) {
                service.onResponse(bitmap);
            }
        }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int statusCode = WebError.SC_NO_CONTENT;
                if (error.networkResponse != null) {
                    statusCode = error.networkResponse.statusCode;
                }
                service.onError(new WebError(error.getMessage(), statusCode));
            }
        });
        imageRequest.setHeader(service.getHeaders());
        // The objects argument becomes the tag; WebEngine passes null.
        imageRequest.setTag(objects);
        mRequestQueue.add(imageRequest);
    }

    private void writeLogInfo(String s) {
        if (loggerListener != null) {
            loggerListener.i(s);
        }
    }

    private void writeLogError(String s) {
        if (loggerListener != null) {
            loggerListener.e(s);
        }
    }

    @Override
    public void cancelWebService(Object tag) {
        // Volley rejects a null tag here with IllegalArgumentException, so untagged requests
        // cannot be cancelled this way.
        mRequestQueue.cancelAll(tag);
    }

    @Override
    public String requestSync(final WebService service) throws InterruptedException,
            ExecutionException, TimeoutException {
        // The future takes successful responses directly; errors pass through the listener below,
        // which calls service.onError before failing the future.
        RequestFuture<WebService.Response> future = RequestFuture.newFuture();
        Request<WebService.Response> request = new JdbRequest(service, future, new Response
                .ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                int statusCode = WebError.SC_NO_CONTENT;
                if (error.networkResponse != null) {
                    statusCode = error.networkResponse.statusCode;
                }
                WebError webError = new WebError(error.getMessage(), statusCode);
                writeLogInfo("service = " + service.getUrl());
                writeLogInfo("body = " + service.getParams().toString());
                writeLogInfo("error = " + error.getMessage());
                writeLogInfo("requestSync status code = " + webError.statusCode);
                service.onError(webError);
                future.onErrorResponse(error);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(
                service.getTimeout(),
                service.getRetryTimes(),
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (!service.shouldCache()) {
            request.setShouldCache(false);
        } else {
            request.setShouldCache(true);
        }
        Request r = mRequestQueue.add(request);
        // Linking the request lets cancelling the future cancel the queued request.
        future.setRequest(r);

        WebService.Response response = new WebService.Response();
        try {
            // The wait is one timeout, not the retry budget: with 30000 ms and one retry, Volley
            // may still be working at 30000 ms when this gives up. A Volley failure makes get
            // throw ExecutionException after onError has already run.
            response = future.get(service.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            e.printStackTrace();
            service.onError(new WebError(e.getMessage(), WebError.STATUS_CODE_TIME_OUT));
            return null;
        }

        if (WebEngine.isShowLog && !loggerListener.hasLogServer()) {
            writeLogInfo("======" + service.getUrl() + "======");
            writeLogInfo(response.body);
            writeLogInfo("======");
        }

        // Unlike the success path, onError is called here, yet the body is still returned.
        if (WebError.isIpRestriction(response.body)) {
            writeLogError("IpRestrictions");
            service.onError(new WebError.IpRestrictionWebError());
            return response.body;
        }
        service.onResponse(response);
        return response.body;
    }

    /**
     * Request that reads its method, URL, headers, params and body from the wrapped service until
     * delivery clears it.
     */
    private class JdbRequest extends Request<WebService.Response> {

        private WebService service;
        private Response.Listener<WebService.Response> mListener;

        public JdbRequest(WebService service, Response.Listener<WebService.Response> listener,
                          Response.ErrorListener errorListener) {
            // The service's method code is handed to Volley unchanged as the Request.Method
            // constant.
            super(service.getMethod(), service.getUrl(), errorListener);
            mListener = listener;
            this.service = service;
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            return super.parseNetworkError(volleyError);
        }

        @Override
        protected Response<WebService.Response> parseNetworkResponse(NetworkResponse response) {

            // Volley's parseCharset reads Content-Type and falls back to ISO-8859-1 when no
            // charset is given.
            String parsed;
            try {
                parsed = new String(response.data, HttpHeaderParser.parseCharset(response
                        .headers));
            } catch (UnsupportedEncodingException e) {
                parsed = new String(response.data);
            }
            WebService.Response result = new WebService.Response();
            result.body = parsed;
            result.networkTimeMs = response.networkTimeMs;
            result.statusCode = response.statusCode;
            // Only the single Set-Cookie value held in Volley's header map is kept;
            // parseFromHeader ignores null.
            result.cookie = response.headers.get("Set-Cookie");
            CookieManager.getInstance().parseFromHeader(response.headers.get("Set-Cookie"));
            // If get HttpURLConnection,  please think about how to handle cookies.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(WebService.Response response) {
            // Clearing the listener and service makes delivery happen at most once and frees the
            // service once done.
            if (mListener != null) {
                mListener.onResponse(response);
                mListener = null;
                service = null;
            }
        }

        @Override
        public void deliverError(VolleyError error) {
            // The base class calls the error listener; the references are then dropped as on
            // success.
            super.deliverError(error);
            mListener = null;
            service = null;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // Form services let Volley URL-encode getParams below; other types send
            // service.getBody as bytes in the platform charset, so it must be non-null.
            if (service.getContentType().equals(WebService.CONTENT_TYPE_WWW)) {
                return super.getBody();
            } else {
                return service.getBody().getBytes();
            }
        }

        @Override
        public String getBodyContentType() {
            if (service.getContentType().equals(WebService.CONTENT_TYPE_WWW)) {
                return super.getBodyContentType();
            } else {
                return service.getContentType();
            }
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return service.getHeaders();
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            // Null values are removed from the service's own map, since Volley's form encoding
            // cannot encode them. Keys are copied first so removal doesn't disturb iteration, e.g.
            // {a=1, b=null} becomes {a=1}.
            Map<String, String> basicParams = service.getParams();
            for (String key : new ArrayList<>(basicParams.keySet())) {
                if (basicParams.get(key) == null) {
                    basicParams.remove(key);
                }
            }
            return basicParams;
        }
    }

    /**
     * Image request that records cookies and fetch time and sends the headers set through
     * setHeader.
     */
    private static class JdbImageRequest extends ImageRequest {
        private Map<String, String> header;

        public JdbImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config
        decodeConfig, Response.ErrorListener errorListener) {
            super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        }

        @Override
        protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
            CookieManager.getInstance().parseFromHeader(response.headers.get("Set-Cookie"));
            // The URL itself becomes a key whose value is the network time in milliseconds, e.g.
            // "120".
            CookieManager.getInstance().put(getUrl(), String.valueOf(response.networkTimeMs));
            return super.parseNetworkResponse(response);
        }

        public void setHeader(Map<String, String> header) {
            this.header = header;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return header;
        }
    }

}
