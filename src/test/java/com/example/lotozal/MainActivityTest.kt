/*
 * Checks that the launcher intent resolves to MainActivity, whose content is a WebView that loaded
 * the web app URL with JavaScript on, a plain WebViewClient, the MainWebChromeClient and the
 * bridge under the name AndroidWebView.
 */
package com.example.lotozal

import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherStartsTheWebAppWithItsClientsAndBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        assertEquals(MainActivity::class.java.name, launch?.component?.className)

        // The WebView is the sole child of the content frame because onCreate hands it to
        // setContentView.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://app.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // An exact class comparison, so a WebViewClient subclass would fail here.
        assertEquals(WebViewClient::class.java, shadowOf(webView).webViewClient.javaClass)
        assertTrue(shadowOf(webView).webChromeClient is MainWebChromeClient)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidWebView") is WebViewJSBridge)
    }
}
