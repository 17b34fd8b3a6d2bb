/*
 * Two lifecycle hooks, which WebViewController implements.
 */
package tw.com.velrotro.hybrid

interface WebViewToggle {
    fun onResume()
    fun onPause()
}
