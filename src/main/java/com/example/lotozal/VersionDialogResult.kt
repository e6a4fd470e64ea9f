/*
 * The three outcomes of the update prompt.
 */
package com.example.lotozal

enum class VersionDialogResult {
    VDR_YES_INSTALL,
    VDR_NOT_NOW,
    VDR_SKIP_VERSION,
}
