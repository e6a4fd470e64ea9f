/*
 * Holds a link path, empty by default, and an optional nullable query.
 */
package com.example.lotozal

data class IntentLink(val path: String = "", val query: String? = null)
