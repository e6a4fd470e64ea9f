package com.example.lotozal

import android.webkit.WebViewClient

/**
 * The popup's own client: as a plain WebViewClient it keeps the popup's navigation inside the popup.
 */
class PopupWebViewClient : WebViewClient()
