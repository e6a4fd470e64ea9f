package com.example.lotozal

import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * The popup's chrome client: the page's window.close() takes the popup off the screen.
 */
class PopupWebChromeClient(private val mainClient: MainWebChromeClient) : WebChromeClient() {

    override fun onCloseWindow(window: WebView?) {
        (window?.parent as? ViewGroup)?.removeView(window)
        window?.destroy()
        mainClient.activity.popupWebView = null
    }
}
