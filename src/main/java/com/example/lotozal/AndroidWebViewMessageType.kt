/*
 * Pairs each WebView message type with a fixed lowercase, hyphenated string value.
 */
package com.example.lotozal

enum class AndroidWebViewMessageType(val value: String) {
    SaveFile("save-file"),
    GeoEnable("geo-enable"),
    PasteFromClipboard("paste-from-clipboard"),
    PickContact("pick-contact"),
    ContactList("contact-list")
}
