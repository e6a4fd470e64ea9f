package com.example.lotozal

// Error codes for which the URL is treated as unavailable.
val ERRORS_UNAVAILABLE_URL = arrayOf(-11, -2, -6, -12, -5, -3, -10, -16, 4, 1, 2 ,3 , 0)

enum class UpdaterStateType {
    US_WAITING,
    US_DOWNLOADING,
    US_WAITING_USER_INPUT
}

// time2switch: the moment (ms since the epoch) from which the updater may act on its state.
data class UpdaterState(val state: UpdaterStateType, val time2switch: Long)

// The update manifest: the offered version, the md5 of its APK and where to download it.
data class UpdateInfo(val version: String, val md5: String, val url: String)
