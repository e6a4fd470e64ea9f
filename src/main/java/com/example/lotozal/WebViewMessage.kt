package com.example.lotozal

/**
 * Message exchanged with the web view: a type plus an optional file name and text.
 */
data class WebViewMessage(
    val type: String,
    val fileName: String? = null,
    val text: String? = null
)
