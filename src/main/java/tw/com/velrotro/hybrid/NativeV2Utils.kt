package tw.com.velrotro.hybrid

import android.content.Context
import android.net.Uri
import java.util.Locale
import tw.com.velrotro.hybrid.storage.StorageAction
import tw.com.velrotro.hybrid.storage.StorageFactory
import tw.com.velrotro.hybrid.storage.StorageType

/**
 * Implements HybridProtocol with its own Callback as the receiver type, so exec reports every
 * outcome through that interface.
 */
class NativeV2Utils : HybridProtocol<NativeV2Utils.Callback> {

    companion object {
        private val TAG = NativeV2Utils::class.java.simpleName

        /**
         * isNativeRequest compares this prefix against the URL after lowercasing it. exec matches
         * the path constants below ignoring case.
         */
        private val WEB_VIEW_SCHEME = "native://app/v2".lowercase()
        private val WEB_VIEW_ACTION_GAME_LAUNCH = "/v2/game/launch".lowercase()
        private val WEB_VIEW_STORAGE = "/v2/storage".lowercase()
        private val WEB_VIEW_VERIFICATION = "/v2/verification".lowercase()
        private val WEB_VIEW_APP_INFO = "/v2/info".lowercase()
    }

    /**
     * Platform codes accepted in the platform query parameter; each constant's platform string is
     * spelled the same as its own name.
     */
    enum class EGames(var platform: String) {
        UNKNOWN("UNKNOWN"),
        JDB("JDB"),
        PT("PT"),
        MG("MG"),
        AG("AG"),
        JDBDEMO("JDBDEMO"),
        JDBCASINO("JDBCASINO"),
        JG("JG"),
        UG("UG"),
        PS("PS"),
        PTO("PTO"),
        ISB("ISB"),
        HBN("HBN"),
        BG("BG"),
        SA("SA");

        companion object {
            /**
             * The match is case-sensitive, so "JDB" gives JDB, while "jdb" or any unlisted text
             * gives UNKNOWN.
             */
            fun getByPlatformId(platform: String): EGames {
                return when (platform) {
                    JDB.platform -> JDB
                    PT.platform -> PT
                    MG.platform -> MG
                    AG.platform -> AG
                    JDBDEMO.platform -> JDBDEMO
                    JDBCASINO.platform -> JDBCASINO
                    JG.platform -> JG
                    UG.platform -> UG
                    PS.platform -> PS
                    PTO.platform -> PTO
                    ISB.platform -> ISB
                    HBN.platform -> HBN
                    BG.platform -> BG
                    SA.platform -> SA
                    else -> UNKNOWN
                }
            }
        }
    }

    /**
     * Game categories keyed by the numeric string in the gType query parameter, e.g. "1" for SLOT
     * and "7" for FISH.
     */
    enum class ECategory(var id: String, name: String) {
        UNKNOWN("0", "UNKNOWN"),
        SLOT("1", "老虎機"),
        BACCARAT("2", "百家樂"),
        DRAGON_TIGER("3", "龍虎"),
        ROULETTE("4", "輪盤"),
        SPORT("5", "運動"),
        LOTTERY("6", "彩票"),
        FISH("7", "捕魚機"),
        ANDAR_BAHAR("8", "Andar Bahar"),
        FRUIT_MACHINE("9", "水果機"),
        JG_GAME("10", "JG遊戲"),
        PORKER("11", "撲克"),
        BLACK_JACK("12", "BlackJack"),
        RACE("13", "賽馬"),
        SIABO("14", "骰寶"),
        BINGO("15", "賓果"),
        TABLE_GAMES("16", "TableGames"),
        CARD_GAMES("17", "CardGames"),
        LIVE_GAMES("18", "LiveGames"),
        ARCADE("19", "Arcade"),
        VIRTUAL_GAMES("20", "VirtualGames");

        companion object {
            /**
             * Scans values() in declaration order and returns the first id match; "7" gives FISH,
             * while "99" or "" falls through to UNKNOWN.
             */
            fun getById(gType: String): ECategory {
                for (category in values()) {
                    if (gType == category.id) {
                        return category
                    }
                }
                return UNKNOWN
            }
        }
    }

    override fun isNativeRequest(url: String): Boolean =
        url.lowercase(Locale.getDefault()).let {
            !it.isBlank() && it.startsWith(WEB_VIEW_SCHEME)
        }

    override fun exec(url: String, callback: Callback) {
        try {
            if (!isNativeRequest(url)) {
                throwError(url, callback, Throwable("Unsupported this url."))
            }
            val launchUri = Uri.parse(url)

            when {
                launchUri.path.equals(WEB_VIEW_VERIFICATION, true) -> {
                    // The store exists only when the host supplies a Context; with a null context
                    // pref is null and the "context is null" error is reported.
                    val pref = callback.context?.let {
                        return@let StorageFactory.from(
                            it,
                            StorageType.SHARED_PREFERENCE
                        )
                    }

                    pref ?: throwError(url, callback, Throwable("context is null"))

                    // token key
                    val uriKey = launchUri.getQueryParameter("key")
                    if (uriKey.isNullOrEmpty()) {
                        throwError(url, callback, Throwable("query string key is null"))
                    }

                    // callback name
                    val callbackFunctionName = launchUri.getQueryParameter("callback")

                    // A key with nothing stored reads as the empty-string default, and that value
                    // is passed on as token.
                    val token = pref!!.get(uriKey, "")

                    callback.verification(uriKey, callbackFunctionName, token)
                }
                launchUri.path.equals(WEB_VIEW_STORAGE, true) -> {
                    val pref = callback.context?.let {
                        return@let StorageFactory.from(
                            it,
                            StorageType.SHARED_PREFERENCE
                        )
                    }

                    pref ?: throwError(url, callback, Throwable("context is null"))

                    // Action and key must be non-empty; value is checked only for POST, since GET
                    // and DELETE report an empty value.
                    val uriAction = launchUri.getQueryParameter("action")
                    if (uriAction.isNullOrEmpty()) {
                        throwError(url, callback, Throwable("unknown action"))
                    }

                    val uriKey = launchUri.getQueryParameter("key")
                    if (uriKey.isNullOrEmpty()) {
                        throwError(url, callback, Throwable("query string key is null"))
                    }

                    val uriValue = launchUri.getQueryParameter("value")

                    // callback name
                    val callbackFunctionName = launchUri.getQueryParameter("callback")

                    // Uppercasing lets "post", "Post" and "POST" all match
                    // StorageAction.POST.name.
                    val action = uriAction.uppercase(Locale.getDefault())
                    // An action that matches none of POST, GET or DELETE produces no storageResult
                    // call.
                    when (action) {
                        StorageAction.POST.name -> {
                            if (uriValue.isNullOrEmpty()) {
                                throwError(url, callback, Throwable("query string value is null"))
                            }
                            // A null store yields false here; the outcome is sent as "1" for true
                            // and "0" for false, so a failed write reports "0".
                            val postResult = pref?.post(uriKey, uriValue) ?: false
                            callback.storageResult(
                                StorageAction.POST.name,
                                uriKey,
                                uriValue,
                                callbackFunctionName,
                                if (postResult) "1" else "0"
                            )
                        }
                        StorageAction.GET.name -> {
                            // GET reports the stored value in the data argument, or the empty
                            // string when the key is absent.
                            val getValue = pref!!.get(uriKey, "")
                            callback.storageResult(
                                StorageAction.GET.name,
                                uriKey,
                                "",
                                callbackFunctionName,
                                getValue
                            )
                        }
                        StorageAction.DELETE.name -> {
                            // DELETE reports the store's boolean result as "1" or "0", in the same
                            // form as POST.
                            val deleteResult = pref!!.delete(uriKey)
                            callback.storageResult(
                                StorageAction.DELETE.name,
                                uriKey,
                                "",
                                callbackFunctionName,
                                if (deleteResult) "1" else "0"
                            )
                        }
                    }
                }
                launchUri.path.equals(WEB_VIEW_ACTION_GAME_LAUNCH, true) -> {

                    // Orientation and back button are parsed with toBoolean: "false" gives false,
                    // "yes" also gives false because only "true" (any case) counts, and a missing
                    // parameter gives true.
                    var launchUrl = ""

                    // 平台遊戲
                    val uriPlatform = launchUri.getQueryParameter("platform")

                    // 遊戲類別
                    val uriGType = launchUri.getQueryParameter("gType")

                    // 直橫
                    val supportOrientation =
                        launchUri.getQueryParameter("supportOrientation")?.toBoolean()
                            ?: true

                    // show back button
                    val showBackBtn = launchUri.getQueryParameter("back_btn")?.toBoolean()
                        ?: true

                    val platform = EGames.getByPlatformId(uriPlatform)

                    // 遊戲 URL
                    var launchHtmlCode = ""
                    // The page sends either a game URL or an HTML payload. If the query has a
                    // parameter named htmlCode, the HTML path is used and the payload must be
                    // non-blank; otherwise the URL comes from getQueryParameterUrl.
                    val isLaunchUrl = !launchUri.queryParameterNames.contains(htmlCode)
                    if (!isLaunchUrl) {
                        launchHtmlCode = getQueryParameterHtml(launchUri)
                        if (launchHtmlCode.isBlank()) {
                            throwError(url, callback, Throwable("Unknown html code error."))
                            // Returning here ends exec after reporting a blank HTML payload, so no
                            // launch method runs.
                            return
                        }
                    } else {
                        launchUrl = getQueryParameterUrl(launchUri)
                    }

                    val gType = ECategory.getById(uriGType)

                    // Cases are tried in order. A JDBCASINO baccarat request, a JDB fish request
                    // with a URL, or a JDB/JDBDEMO slot request with a URL never reaches the
                    // generic launch in else.
                    when {
                        platform == EGames.JDBCASINO &&
                        uriGType == ECategory.BACCARAT.id -> {
                            // This case is selected for JDBCASINO with gType "2" whatever the
                            // payload form, but only the URL form leads to a callback.
                            if (isLaunchUrl) {
                                val launchUri = Uri.parse(launchUrl)

                                callback.launchJdbCasinoGameByNativeV2(launchUri, supportOrientation)
                            }
                        }
                        platform == EGames.JDB && isLaunchUrl &&
                                gType.id == ECategory.FISH.id -> {
                            val launchUri = Uri.parse(launchUrl)
                            callback.launchJdbFishMachineGameByNativeV2(launchUri, supportOrientation)
                        }
                        (platform == EGames.JDB || platform == EGames.JDBDEMO) && isLaunchUrl &&
                                gType.id == ECategory.SLOT.id -> {
                            val launchUri = Uri.parse(launchUrl)
                            val redirectUri = Uri.parse(url)
                            callback.launchSlotGameByNativeV2(
                                platform,
                                launchUri,
                                redirectUri,
                                supportOrientation,
                                showBackBtn
                            )
                        }
                        else -> {
                            // The generic launch needs both a known platform and a known category:
                            // platform=PT&gType=1 launches, while platform=XYZ or gType=99 reports
                            // "Unknown uri error.".
                            if (uriPlatform.isNotEmpty() &&
                                uriGType.isNotEmpty() &&
                                (EGames.getByPlatformId(uriPlatform) != EGames.UNKNOWN && gType.id != ECategory.UNKNOWN.id)
                            ) {
                                if (isLaunchUrl) {
                                    val launchUri = Uri.parse(launchUrl)
                                    callback.launchGame(
                                        platform,
                                        gType,
                                        launchUri,
                                        supportOrientation,
                                        showBackBtn
                                    )
                                } else {
                                    callback.launchGameByHtmlCode(
                                        platform,
                                        gType,
                                        launchHtmlCode,
                                        supportOrientation,
                                        showBackBtn
                                    )
                                }
                            } else {
                                throwError(url, callback, Throwable("Unknown uri error."))
                            }
                        }
                    }
                }
                launchUri.path.equals(WEB_VIEW_APP_INFO, true) -> {
                    val callbackFunctionName = launchUri.getQueryParameter("callback")
                    // getAppInfo is called only when a callback name is supplied; without one the
                    // request ends with no call.
                    callbackFunctionName?.let {
                        callback.getAppInfo(it)
                    }
                }
            }
        } catch (e: Exception) {
            // Any Exception raised while parsing or calling into the Callback is handed to
            // throwError along with the request URL.
            throwError(url, callback, e)
        }
    }

    /**
     * Host-side receiver for every outcome of exec; callbackFunctionName arguments carry the
     * page's callback query value unchanged.
     */
    interface Callback {
        /**
         * The storage and verification branches need this to open the shared-preference store; a
         * null value leads to the "context is null" error.
         */
        val context: Context?

        fun launchSlotGameByNativeV2(
            platform: EGames,
            launchUri: Uri,
            redirectUri: Uri,
            isOrientation: Boolean,
            showBackBtn: Boolean
        )

        /**
         * Reached only for JDBCASINO with gType "2" and a game URL.
         */
        fun launchJdbCasinoGameByNativeV2(
            launchUri: Uri,
            isOrientation: Boolean
        )

        fun launchJdbFishMachineGameByNativeV2(
            launchUri: Uri,
            isOrientation: Boolean
        )

        /**
         * Called when a known platform and category match none of the three special cases and the
         * request carries a game URL.
         */
        fun launchGame(
            platform: EGames,
            gType: ECategory,
            launchUri: Uri,
            isOrientation: Boolean,
            showBackBtn: Boolean
        )

        /**
         * The HTML counterpart of launchGame, given the non-blank payload read from the query
         * instead of a URL.
         */
        fun launchGameByHtmlCode(
            platform: EGames,
            gType: ECategory,
            htmlCode: String,
            isOrientation: Boolean,
            showBackBtn: Boolean
        )

        /**
         * action is the StorageAction name. value echoes the posted value for POST and is empty
         * for GET and DELETE. data holds the read value for GET, or "1"/"0" for POST and DELETE.
         */
        fun storageResult(
            action: String,
            key: String,
            value: String,
            callbackFunctionName: String,
            data: String? = null
        )

        fun getAppInfo(callbackFunctionName: String)

        /**
         * token defaults to the empty string, which is also what exec passes when the key has no
         * stored token.
         */
        fun verification(key: String, callbackFunctionName: String, token: String = "")
    }

    /**
     * An abstract base that overrides every Callback member except getAppInfo, so a concrete
     * subclass must at least supply getAppInfo.
     */
    abstract class DefaultCallbackImpl: Callback {
        override val context: Context?
            get() = TODO("not implemented")
        override fun launchSlotGameByNativeV2(
            platform: EGames,
            launchUri: Uri,
            redirectUri: Uri,
            isOrientation: Boolean,
            showBackBtn: Boolean
        ) {
            TODO("not implemented")
        }

        override fun launchJdbCasinoGameByNativeV2(launchUri: Uri, isOrientation: Boolean) {
            TODO("not implemented")
        }

        override fun launchJdbFishMachineGameByNativeV2(launchUri: Uri, isOrientation: Boolean) {
            TODO("not implemented")
        }

        override fun launchGame(
            platform: EGames,
            gType: ECategory,
            launchUri: Uri,
            isOrientation: Boolean,
            showBackBtn: Boolean
        ) {
            TODO("not implemented")
        }

        override fun launchGameByHtmlCode(
            platform: EGames,
            gType: ECategory,
            htmlCode: String,
            isOrientation: Boolean,
            showBackBtn: Boolean
        ) {
            TODO("not implemented")
        }

        override fun storageResult(
            action: String,
            key: String,
            value: String,
            callbackFunctionName: String,
            data: String?
        ) {
            TODO("not implemented")
        }

        /**
         * An override cannot restate default arguments, so token still defaults to the empty
         * string declared in Callback.
         */
        override fun verification(key: String, callbackFunctionName: String, token: String) {
            TODO("not implemented")
        }

    }
}
