/*
 * Hosts the web app in one WebView with JavaScript, script-opened windows and multiple windows
 * enabled, plus a chrome client and a JavaScript bridge that both hold this activity. Requests
 * answered outside the WebView park their callback in public fields, as OnGeolocationClickListener
 * does for geolocation. The result handlers below answer those callbacks and clear them, so a
 * later result finds nothing to answer. onCreate ends by creating the UpdaterThread.
 */
package com.example.lotozal

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

const val WEB_APP_URL = "https://app.example/"

class MainActivity : AppCompatActivity() {

    /**
     * Request codes that send each result to its own handler below, so they must stay distinct.
     */
    val GEOLOCATION_REQUEST_CODE = 1
    val SELECT_FILE_FOR_UPLOAD_REQUEST_CODE = 2

    // A geolocation prompt waiting for the user's answer to the permission request.
    var mGeoLocationRequestOrigin: String? = null
    var mGeoLocationCallback: GeolocationPermissions.Callback? = null

    // File choosers waiting for the picked file: the older single-Uri one and the current one.
    var mUploadMessage: ValueCallback<Uri>? = null
    var uploadMessage: ValueCallback<Array<Uri>>? = null

    var popupWebView: WebView? = null

    lateinit var updaterThread: UpdaterThread

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // With multiple windows on, window.open reaches the chrome client's onCreateWindow instead
        // of loading in this view.
        webView.settings.setSupportMultipleWindows(true)
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = MainWebChromeClient(this)
        webView.addJavascriptInterface(WebViewJSBridge(applicationContext, this), "AndroidWebView")
        setContentView(webView)
        webView.loadUrl(WEB_APP_URL)

        // lazy defers getExternalFilesDir until the path is first read, and the !! throws only
        // then if no such directory exists.
        updaterThread = UpdaterThread(lazy { getExternalFilesDir(null)!!.absolutePath }, applicationContext, this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == GEOLOCATION_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, counts as denied.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            // Passing false for retain keeps the answer from being remembered, so the origin is
            // asked again next time.
            mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, granted, false)
            mGeoLocationRequestOrigin = null
            mGeoLocationCallback = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == SELECT_FILE_FOR_UPLOAD_REQUEST_CODE) {
            // A cancelled chooser answers null, so the page can open it again.
            val picked = if (resultCode == RESULT_OK) data?.data else null
            // Both callback styles are tried and cleared; only the non-null one receives the
            // result.
            uploadMessage?.onReceiveValue(picked?.let { arrayOf(it) })
            uploadMessage = null
            mUploadMessage?.onReceiveValue(picked)
            mUploadMessage = null
        }
    }
}
