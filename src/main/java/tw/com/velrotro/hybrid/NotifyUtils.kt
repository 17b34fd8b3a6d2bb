package tw.com.velrotro.hybrid

import android.net.Uri

class NotifyUtils: HybridProtocol<NotifyUtils.Callback> {

    companion object {
        private val TAG = NotifyUtils::class.java.simpleName
        private val WEB_VIEW_SCHEME = "native://notification".toLowerCase()
        private val WEB_VIEW_ACTION_STATUS = "/status".toLowerCase()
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

            if (uri.path.equals(WEB_VIEW_ACTION_STATUS, ignoreCase = true)) {
                val statusCallback = uri.getQueryParameter("callback")
                callback.getNotifyStatus(statusCallback)
            }else if (uri.getQueryParameter("enable")!=null) {
                // Android reads "0" or "false" (any case) as false and anything else as true. The
                // true default never applies, since this branch requires the parameter.
                callback.setNotifyEnable(uri.getBooleanQueryParameter("enable", true))
            }
        } catch (e: Exception) {
            throwError(url,callback, e)
        }
    }

    interface Callback {
        fun setNotifyEnable(enable: Boolean)
        fun getNotifyStatus(callback: String)
    }

}
