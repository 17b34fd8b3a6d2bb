package com.pelviria.networklibs;

import android.graphics.Bitmap;

/**
 * Description: This WebService for image
 */
public interface ImageWebService extends  WebService {

    /**
     * If you want to load image success, please use this method, not onResponse.
     * @param bitmap
     */
    void onResponse(Bitmap bitmap);
}
