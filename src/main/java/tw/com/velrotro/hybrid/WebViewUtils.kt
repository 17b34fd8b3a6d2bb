package tw.com.velrotro.hybrid

import android.net.Uri
import android.util.Log

class WebViewUtils : HybridProtocol<WebViewUtils.Callback> {
    private val webViewV2 = WebViewV2Utils()

    companion object {
        private val TAG = WebViewUtils::class.java.simpleName
        private val WEB_VIEW_SCHEME = "native://webview".toLowerCase()
        private val WEB_VIEW_ACTION_OPEN_FULL_VIEW = "/openfullview".toLowerCase()
        private val WEB_VIEW_ACTION_CLOSE_FULL_VIEW = "/closefullview".toLowerCase()
        private val WEB_VIEW_ACTION_PULL_REFRESH_VIEW = "/pull_refresh".toLowerCase()
        private val BLANK_URL_PARM = "isblank".toLowerCase()
        private val ENABLE_URL_PARM = "enable".toLowerCase()
        private val HTML_CODE_PARM = "htmlcode".toLowerCase()
    }

    abstract class DefaultCallbackImpl : Callback {
        override fun openFullView(url: String, showBackBtn: Boolean) = TODO("not implemented")
        override fun openFullViewWithHtml(html: String, showBackBtn: Boolean) = TODO("not implemented")
        override fun openExternalBrowser(url: String) = TODO("not implemented")
        override fun closeFullView(redirect: String) = TODO("not implemented")
        override fun setPullRefresh(enable: Boolean) = TODO("not implemented")
    }

    override fun isNativeRequest(url: String): Boolean {
        val tempUrl = url.toLowerCase()
        return tempUrl.isNotBlank() && tempUrl.startsWith(WEB_VIEW_SCHEME)
    }

    override fun exec(url: String, callback: Callback) {
        try {
            // v2 requests are handed over to WebViewV2Utils
            if (webViewV2.isNativeRequest(url)) {
                // The adapter forwards only the three actions that WebViewV2Utils.Callback
                // declares.
                webViewV2.exec(url, object : WebViewV2Utils.Callback{
                    override fun openFullView(url: String, showBackBtn: Boolean) = callback.openFullView(url, showBackBtn)
                    override fun openFullViewWithHtml(html: String, showBackBtn: Boolean) = callback.openFullViewWithHtml(html, showBackBtn)
                    override fun openExternalBrowser(url: String) = callback.openExternalBrowser(url)
                })
                return
            }
            if (!isNativeRequest(url)) {
                throwError(url, callback, null)
            }
            val uri = Uri.parse(url)
            when {
                uri.path.equals(WEB_VIEW_ACTION_OPEN_FULL_VIEW, ignoreCase = true) -> {
                    try {
                        // When htmlcode is true, the isblank flag is not read. Full views opened
                        // from this path always show the back button when built from HTML and
                        // never when built from a URL.
                        if (uri.getBooleanQueryParameter(HTML_CODE_PARM, false)) {
                            callback.openFullViewWithHtml(getQueryParameterHtml(uri), true)
                        } else {
                            val urlParm = getQueryParameterUrl(uri)
                            if (uri.getBooleanQueryParameter(BLANK_URL_PARM, false)) {
                                callback.openExternalBrowser(urlParm)
                            } else {
                                callback.openFullView(urlParm, false)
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
                uri.path.equals(WEB_VIEW_ACTION_CLOSE_FULL_VIEW, ignoreCase = true) -> {
                    // Stays empty when there is no query or no redirect parameter, so
                    // closeFullView always receives a non-null string.
                    var redirectUrl = ""
                    val query = uri.query
                    if (!query.isNullOrBlank() && uri.queryParameterNames.contains("redirect")) {
                        redirectUrl = uri.getQueryParameter("redirect")
                    }
                    callback.closeFullView(redirectUrl)
                }
                uri.path.equals(WEB_VIEW_ACTION_PULL_REFRESH_VIEW, ignoreCase = true) -> {
                    // A missing enable parameter counts as true. Only values such as enable=false
                    // or enable=0 turn refresh off.
                    if (uri.getBooleanQueryParameter(ENABLE_URL_PARM, true)) {
                        callback.setPullRefresh(true)
                    } else {
                        callback.setPullRefresh(false)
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
        fun closeFullView(redirect: String)
        fun setPullRefresh(enable: Boolean)
    }

}
