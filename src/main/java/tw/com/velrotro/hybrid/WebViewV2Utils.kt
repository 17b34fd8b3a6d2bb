package tw.com.velrotro.hybrid

import android.net.Uri
import android.util.Log

class WebViewV2Utils: HybridProtocol<WebViewV2Utils.Callback> {

    companion object {
        private val TAG = WebViewV2Utils::class.java.simpleName
        private val WEB_VIEW_SCHEME = "native://webview/v2".toLowerCase()
        private val WEB_VIEW_ACTION_OPEN_FULL_VIEW = "/v2/openfullview".toLowerCase()
        private val BLANK_URL_PARM = "isblank".toLowerCase()
        private val HTML_CODE_PARM = "htmlcode".toLowerCase()
        private val BACK_BTN_PARM = "back_btn".toLowerCase()
    }

    abstract class DefaultCallbackImpl : Callback {
        override fun openFullView(url: String, showBackBtn: Boolean) = TODO("not implemented")
        override fun openFullViewWithHtml(html: String, showBackBtn: Boolean) = TODO("not implemented")
        override fun openExternalBrowser(url: String) = TODO("not implemented")
    }

    override fun isNativeRequest(url: String): Boolean {
        val tempUrl = url.toLowerCase()
        return tempUrl.isNotBlank() && tempUrl.startsWith(WEB_VIEW_SCHEME)
    }

    override fun exec(url: String, callback: Callback) {
        try {
            if(!isNativeRequest(url)) {
                throwError(url, callback, null)
            }

            val uri = Uri.parse(url)
            when {
                uri.path.equals(WEB_VIEW_ACTION_OPEN_FULL_VIEW, ignoreCase = true) -> {
                    try {
                        // Only the exact, case-sensitive value "true" enables the button. For
                        // example, back_btn=TRUE or back_btn=1 gives false, and a missing
                        // parameter also gives false.
                        val showBackBtn = uri.getQueryParameter(BACK_BTN_PARM) == "true"
                        if (uri.getBooleanQueryParameter(HTML_CODE_PARM, false)) {
                            callback.openFullViewWithHtml(getQueryParameterHtml(uri), showBackBtn)
                        } else {
                            val urlParm = getQueryParameterUrl(uri)
                            // isblank sends the URL to an external browser, where showBackBtn does
                            // not apply.
                            if (uri.getBooleanQueryParameter(BLANK_URL_PARM, false)) {
                                callback.openExternalBrowser(urlParm)
                            } else {
                                callback.openFullView(urlParm, showBackBtn)
                            }
                        }
                    } catch (e: NullPointerException) {
                        Log.e(TAG, "query string error => " + uri.query)
                        e.printStackTrace()
                    } catch (e: UnsupportedOperationException) {
                        Log.e(TAG, "query string error => " + uri.query)
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            throwError(url,callback, e)
        }
    }

    interface Callback {
        fun openFullView(url: String, showBackBtn: Boolean)
        fun openFullViewWithHtml(html: String, showBackBtn: Boolean)
        fun openExternalBrowser(url: String)
    }

}
