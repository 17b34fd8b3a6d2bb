/*
 * Typed success and failure callbacks for a request whose result is parsed into RESPONSE_ENTITY.
 */
package com.pelviria.networklibs;

public interface WebServiceListener<RESPONSE_ENTITY> {
    void onRequestSuccess(RESPONSE_ENTITY response);

    void onRequestFailed(WebError error);
}
