/*
 * Runs JavaScript in a softly held WebView, choosing the call by API level, and tells the page
 * when its host resumes or pauses.
 */
package tw.com.velrotro.hybrid

import android.os.Build
import android.webkit.WebView

import java.lang.ref.SoftReference

class WebViewController(var mWebView: SoftReference<WebView>): WebViewToggle {

    fun execJS(jsInterface: JsInterface) {
        execJS(jsInterface.jsFunction)
    }

    /**
     * If the WebView has been collected, get() is null and the call does nothing.
     * evaluateJavascript needs KitKat; older devices go through a javascript: URL.
     */
    fun execJS(jsCode: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.get()?.evaluateJavascript(jsCode, null)
        } else {
            mWebView.get()?.loadUrl("javascript:$jsCode")
        }
    }

    override fun onResume() {
        execJS(JsInterface.WebViewDidAppear)
    }

    override fun onPause() {
        execJS(JsInterface.WebViewDisAppear)
    }
}
