package tw.com.velrotro.hybrid

import android.content.Context
import android.net.Uri

/**
 * Web呼叫Native方法，用以下帶入參數規則
 *      native://app/XXX?callback=yyy&qqq=1&qqq=2&qqq=3...
 *
 *      XXX：對應的行為
 *
 *      callback：Native執行結束後要回呼的web方法名稱。
 *
 *      qqq：以key-value方式帶入到Native
 */
class NativeUtils : HybridProtocol<NativeUtils.Callback> {

    /**
     * Checked before this class's own routing, so URLs it claims never reach the path matching
     * below.
     */
    private val apiV2 = NativeV2Utils()

    interface Callback : NativeV2Utils.Callback {
        fun getUUID(callback: String)
        fun launchGame(platform: EGames, launchUri: Uri, redirectUri: Uri, isOrientation: Boolean)
        fun getAppVersion(callback: String)
        fun openQRCodeScanner(callback: String)
        fun enterMainPage()
    }

    /**
     * Every member throws NotImplementedError, so a subclass overrides what it supports and any
     * other action fails loudly when it is requested.
     */
    abstract class DefaultCallbackImpl: Callback {
        override fun enterMainPage() {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }

        override fun getUUID(callback: String) {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }

        override fun launchGame(
            platform: EGames,
            launchUri: Uri,
            redirectUri: Uri,
            isOrientation: Boolean
        ) {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }

        override fun getAppVersion(callback: String) {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }

        override fun launchSlotGameByNativeV2(
            platform: NativeV2Utils.EGames,
            launchUri: Uri,
            redirectUri: Uri,
            isOrientation: Boolean,
            showBackBtn: Boolean
        ) {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }

        override fun launchJdbCasinoGameByNativeV2(launchUri: Uri, isOrientation: Boolean) {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }

        override fun launchJdbFishMachineGameByNativeV2(launchUri: Uri, isOrientation: Boolean) {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }

        override fun launchGame(
            platform: NativeV2Utils.EGames,
            gType: NativeV2Utils.ECategory,
            launchUri: Uri,
            isOrientation: Boolean,
            showBackBtn: Boolean
        ) {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }

        override fun launchGameByHtmlCode(
            platform: NativeV2Utils.EGames,
            gType: NativeV2Utils.ECategory,
            htmlCode: String,
            isOrientation: Boolean,
            showBackBtn: Boolean
        ) {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }

        override val context: Context?
            get() = throw NotImplementedError("An operation is not implemented: not implemented")

        override fun storageResult(
            action: String,
            key: String,
            value: String,
            callbackFunctionName: String,
            data: String?
        ) {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }

        override fun verification(key: String, callbackFunctionName: String, token: String) {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }
    }

    enum class EGames(var id: String) {
        JDB("0"),
        PT("1"),
        MG("2");

        companion object {
            /**
             * Maps the platform query value, so "1" gives PT, while an unknown id such as "3"
             * throws, and exec rewraps that through throwError.
             */
            fun getByPlatformId(platformId: String): EGames {
                return when(platformId) {
                    JDB.id -> JDB
                    PT.id -> PT
                    MG.id -> MG
                    else -> throw IllegalArgumentException("Unknown platform id: $platformId")
                }
            }
        }
    }

    companion object {

        private val TAG = NativeUtils::class.java.simpleName

        // scheme: native, host: app, path: XXXXX...
        private val WEB_VIEW_SCHEME = "native://app".toLowerCase()
        /**
         * Lowercased, e.g. "/closeintroview"; exec compares paths with ignoreCase anyway, so the
         * case here does not affect matching.
         */
        private val WEB_VIEW_ACTION_CLOSE_INTRO_VIEW = "/closeIntroView".toLowerCase()
        private val WEB_VIEW_ACTION_GET_UUID = "/uuid".toLowerCase()
        private val WEB_VIEW_ACTION_GAME_LAUNCH = "/game/launch".toLowerCase()
        private val WEB_VIEW_ACTION_VERSION = "/version".toLowerCase()
        private val WEB_VIEW_ACTION_QRCODE = "/qrcode".toLowerCase()

    }

    override fun isNativeRequest(url: String): Boolean {
        val urlLowerCase = url.toLowerCase()
        return urlLowerCase.isNotBlank() && urlLowerCase.startsWith(WEB_VIEW_SCHEME)
    }

    override fun exec(url: String, callback: Callback) {
        try {
            // checking request is native v2 or not
            if (apiV2.isNativeRequest(url)) {
                apiV2.exec(url, callback)
                return
            }
            // The IllegalArgumentException thrown here is caught below and passed to throwError
            // again, so the final message wraps this one.
            if (!isNativeRequest(url)) throwError(url, callback, null)
            val uri = Uri.parse(url)
            when {
                // There is no else branch, so an unrecognised path returns without calling
                // anything.
                uri.path.equals(WEB_VIEW_ACTION_CLOSE_INTRO_VIEW, ignoreCase = true) ->
                    callback.enterMainPage()
                uri.path.equals(WEB_VIEW_ACTION_GET_UUID, ignoreCase = true) ->
                    uri.getQueryParameter("callback")?.let { callback.getUUID(it) }
                uri.path.equals(WEB_VIEW_ACTION_GAME_LAUNCH, ignoreCase = true) -> {
                    uri.getQueryParameter("platform")?.let {

                        // This is empty when no url parameter is given, and Uri.parse turns it
                        // into an empty Uri.
                        val urlProperty = getQueryParameterUrl(uri)
                        // Defaults to true when absent; a present value gives true only if it is
                        // "true" in any letter case.
                        val supportOrientation : Boolean = uri.getQueryParameter("supportOrientation")?.toBoolean() ?: true
                        val platformType = EGames.getByPlatformId(it)
                        // The redirect Uri is the whole incoming request URL, not a query value.
                        callback.launchGame(platformType, Uri.parse(urlProperty), Uri.parse(url), supportOrientation)
                    }
                }
                uri.path.equals(WEB_VIEW_ACTION_VERSION, ignoreCase = true) -> {
                    uri.getQueryParameter("callback")?.let { callback.getAppVersion(it) }
                }
                uri.path.equals(WEB_VIEW_ACTION_QRCODE, ignoreCase = true) -> {
                    uri.getQueryParameter("callback")?.let { callback.openQRCodeScanner(it) }
                }
            }
        } catch (e: Exception) {
            // Only Exception subclasses land here; NotImplementedError from DefaultCallbackImpl is
            // an Error and propagates unchanged.
            throwError(url, callback, e)
        }
    }

}
