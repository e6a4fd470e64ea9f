package com.example.lotozal

import android.util.Log
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import kotlin.random.Random

const val abet: String = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

fun logMsg(msg: String): Int {
    return Log.i("updater", msg)
}

fun randomIt(): String {
    return Array(32) { abet[Random.nextInt(0, abet.length)] }.joinToString(separator = "")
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
