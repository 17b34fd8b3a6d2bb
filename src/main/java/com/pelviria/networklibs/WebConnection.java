/*
 * Asynchronous request contract; requests carry a tag so cancelWebService can stop a group of
 * them.
 */
package com.pelviria.networklibs;

import java.util.Objects;

interface WebConnection {
    void setLoggerListener(LoggerListener listener);

    void addWebService(WebService service, Object tag);

    void loadImage(ImageWebService service, Objects objects);

    void cancelWebService(Object tag);
}
