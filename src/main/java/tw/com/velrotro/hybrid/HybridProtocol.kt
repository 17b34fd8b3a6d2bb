/*
 * Sets the contract for handlers of URLs sent from web content: isNativeRequest claims a URL and
 * exec acts on it with a callback. Shared helpers read and decode the url and htmlcode query
 * values, yielding an empty string when a value is absent, and throwError reports failures.
 */
package tw.com.velrotro.hybrid

import android.net.Uri
import android.util.Base64

interface HybridProtocol<T> {

    private val htmlCodeKey: String
        get() = "htmlcode"

    val htmlCode: String
        get() = htmlCodeKey

    fun isNativeRequest(url: String): Boolean

    fun exec(url: String, callback: T)


    /**
     * url: 傳回到此程式的網址queryParameter
     * url_format: url設定編碼方式
     */
    fun getQueryParameterUrl(uri: Uri): String {
        if (!uri.queryParameterNames.contains("url")) return ""
        var url = uri.getQueryParameter("url") ?: return ""
        // An unknown or missing url_format returns the value as received; malformed base64 or hex
        // makes decoding throw.
        if (uri.queryParameterNames.contains("url_format")) {
            when (uri.getQueryParameter("url_format")) {
                "base64" -> {
                    val decodedBytes = Base64.decode(plusIssueFix(url), Base64.DEFAULT)
                    url = String(decodedBytes)
                }
                "hex" -> {
                    // 需要再處理 & 符號
                    val decodedBytes = url.decodeHex()
                    url = String(decodedBytes).replace("\\u0026", "&")
                }
            }
        }
        return url
    }

    /**
     * htmlcode: js帶過來的html原始碼參數
     */
    fun getQueryParameterHtml(uri: Uri): String {
        return if (uri.queryParameterNames.contains(htmlCode)) {
            val html = uri.getQueryParameter(htmlCode) ?: return ""
            val decodedBytes = Base64.decode(plusIssueFix(html), Base64.DEFAULT)
            String(decodedBytes)
        } else {
            ""
        }
    }

    /**
     * base64的+號會變成空格字元，要還原
     */
    private fun plusIssueFix(url: String): String {
        // Example: base64 "ab+c" read back as "ab c" is turned into "ab+c" again before decoding.
        return url.replace(" ", "+")
    }

    /**
     * Two hex digits make one byte, so "48ff" gives bytes 72 and -1; an odd length fails the check
     * with IllegalStateException, and a non-hex pair throws NumberFormatException.
     */
    fun String.decodeHex(): ByteArray {
        check(length % 2 == 0) { "Must have an even length" }

        return chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
    }

    @Throws(IllegalArgumentException::class)
    fun throwError(url: String, callback: Any, e: Throwable?) {
        e?.printStackTrace()
        throw IllegalArgumentException("${javaClass.simpleName}: URL 參數錯誤 => $url , callback =>$callback" +
                " throwable => $e")
    }
}
