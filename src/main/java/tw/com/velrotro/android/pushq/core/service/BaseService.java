/*
 * Sends a form-encoded POST through Volley. Subclasses supply the URL, body parameters and
 * headers; post takes them once and queues a StringRequest whose outcome goes to the listener. A
 * single static queue, built from the application context on the first post, serves every instance
 * and subclass.
 */
package tw.com.velrotro.android.pushq.core.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

/**
 * Base Service class
 */
public abstract class  BaseService {
    public interface PostCommentResponseListener {
        void requestStarted();
        void requestCompleted(String response);
        void requestEndedWithError(VolleyError error);
    }

    private Map<String,String> mHeaders = null;
    private Map<String,String> mBody = null;
    /** One queue for every post: a queue's dispatcher threads run until it is stopped. */
    private static RequestQueue sQueue = null;

    protected abstract String getUrl();
    protected abstract Map<String, String> getParams();
    protected abstract Map<String, String> getHeaders();

    public void post(Context context, final PostCommentResponseListener listener) {
        // Called synchronously on the caller's thread before queueing. Completion and error arrive
        // later through Volley's delivery, which is the main thread by default.
        listener.requestStarted();
        if (null == sQueue) {
            sQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        // Body and headers are taken here and held in fields, because Volley calls the request's
        // getParams and getHeaders later, on its own schedule.
        mBody = getParams();
        mHeaders = getHeaders();
        StringRequest req = new StringRequest(Request.Method.POST, getUrl(),
                new Response.Listener < String > () {

                    @Override
                    public void onResponse(String response) {
                        listener.requestCompleted(response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.requestEndedWithError(error);
                    }
                })
        {
            @Override
            protected Map < String, String > getParams() throws AuthFailureError {
                return mBody;
            }

            @Override
            public Map < String, String > getHeaders() throws AuthFailureError {
                // Runs each time Volley asks for headers, overriding any Content-Type the subclass
                // supplied.
                mHeaders.put("Content-Type", "application/x-www-form-urlencoded");
                return mHeaders;
            }
        };
        sQueue.add(req);
    }
}
