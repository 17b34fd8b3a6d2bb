/*
 * BaseService for the push-server registration. It holds the URL and parameters given at
 * construction and returns copies, with an empty header map, so BaseService's later header
 * insertion never changes the caller's map.
 */
package tw.com.velrotro.android.pushq.core.service;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationService extends BaseService {
    private String mUrl = null;
    private Map< String, String > mParams = null;

    public PushNotificationService(String url, Map< String, String > params) {
        mParams = params;
        mUrl = url;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public Map< String, String > getParams() {
        return new HashMap< String, String >(mParams);
    }

    @Override
    public Map< String, String > getHeaders() {
        return new HashMap< String, String >();
    }
}
