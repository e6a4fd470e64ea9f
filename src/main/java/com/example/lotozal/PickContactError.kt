/*
 * Enumerates three failure kinds: an exception, no data, or denied permission.
 */
package com.example.lotozal

enum class PickContactError {
    EXCEPTION,
    NO_DATA,
    PERMISSION_DENIED
}
