package com.example.lotozal

import android.content.Context
import android.os.Handler
import android.util.Log
import java.io.File
import java.math.BigInteger
import java.net.URL
import java.security.MessageDigest
import kotlin.random.Random

const val ALPHABET: String = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

fun logMsg(msg: String): Int {
    return Log.i("updater", msg)
}

fun randomString(): String {
    return Array(32) { ALPHABET[Random.nextInt(0, ALPHABET.length)] }.joinToString(separator = "")
}

fun md5(file: String): String {
    val md = MessageDigest.getInstance("MD5")
    md.update(File(file).readBytes())

    var hashText = BigInteger(1, md.digest()).toString(16)
    while (hashText.length < 32) {
        hashText = "0$hashText"
    }

    return hashText
}

// Downloads the update's APK into externalDir on the calling (updater) thread, then hands its path
// to onDownloaded on the main thread, where a dialog may be shown.
fun tryFetchUpdate(info: UpdateInfo, externalDir: String, appContext: Context, onDownloaded: (String) -> Unit) {
    val apk = "$externalDir/${randomString()}.apk"
    logMsg("downloading ${info.url} to ${apk}")
    URL(info.url).openStream().use { input -> File(apk).outputStream().use { input.copyTo(it) } }
    Handler(appContext.mainLooper).post { onDownloaded(apk) }
}
