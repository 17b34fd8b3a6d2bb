/*
 * Describes one HTTP request as getters the caller fills in, plus onResponse and onError callbacks
 * for the outcome; Response holds the status, timing, body, cookie and an optional parsed
 * instance.
 */
package com.pelviria.networklibs;

import java.util.Map;

public interface WebService {
    String CONTENT_TYPE_WWW = "application/x-www-form-urlencoded";

    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    String getUrl();

    int getMethod();

    String getContentType();

    Map<String, String> getHeaders();

    Map<String, String> getParams();

    int getTimeout();

    String getBody();

    int getRetryTimes();

    boolean shouldCache();

    boolean isUseCookie();

    void onResponse(Response result);

    void onError(WebError error);

    /**
     * Every field is public and mutable; the three-argument constructor leaves statusCode at 0 and
     * instance at null.
     */
    public static  class Response <RESPONSE_ENTITY>{
        public int statusCode;

        public long networkTimeMs;

        public String body;

        public String cookie;

        public RESPONSE_ENTITY instance;

        public Response( long networkTimeMs, String body, String cookie) {
            this.networkTimeMs = networkTimeMs;
            this.body = body;
            this.cookie = cookie;
        }

        public Response() {
        }
    }


}
