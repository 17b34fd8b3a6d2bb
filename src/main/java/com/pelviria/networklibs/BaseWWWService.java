/*
 * Supplies defaults for form-encoded POST services: no raw body, one attempt, a 30000 ms timeout,
 * caching on and cookies off. Failures are forwarded to the listener given at construction, and
 * subclasses supply the rest of WebService.
 */
package com.pelviria.networklibs;

/**
 * Description: base service class for most of the post request
 */
public abstract class BaseWWWService<RESPONSE_ENTITY> implements WebService {

    protected WebServiceListener<RESPONSE_ENTITY> mListener;

    public BaseWWWService(WebServiceListener<RESPONSE_ENTITY> listener) {
        super();
        mListener = listener;
    }

    @Override
    public void onError(WebError error) {
        mListener.onRequestFailed(error);
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE_WWW;
    }

    @Override
    public int getMethod() {
        return METHOD_POST;
    }

    @Override
    public int getRetryTimes() {
        // Zero retries means one attempt in HttpSyncConnection's loop, which runs retryTimes plus
        // one times.
        return 0;
    }

    @Override
    public int getTimeout() {
        return 30000;
    }

    @Override
    public boolean shouldCache() {
        return true;
    }

    @Override
    public boolean isUseCookie() {
        return false;
    }
}
