/*
 * Pairs two view-visibility events with the JavaScript call text each carries.
 */
package tw.com.velrotro.hybrid

enum class JsInterface(val jsFunction: String ) {
    WebViewDidAppear("nativeViewDidAppear()"),
    WebViewDisAppear("nativeViewDidDisappear()")

}
