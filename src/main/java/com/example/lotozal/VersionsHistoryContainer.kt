/*
 * Keeps the version strings the user chose to skip as a JSON map in a file under the given
 * directory. The map is loaded once and falls back to empty when the file is missing or
 * unparsable. Each change rewrites the whole file under the same lock used for lookups.
 */
package com.example.lotozal

import com.beust.klaxon.Klaxon
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class VersionsHistoryContainer(externalDir: String) {
    private val dictFileName: String = "$externalDir/versions.dict.json"


    private val versionsDictionary: AtomicReference<Map<String, Boolean>> = AtomicReference(run {

        try {
            val jsonMapString = File(dictFileName).readText()

            logMsg("got json from filesystem: ${jsonMapString}")
            Klaxon().parse<Map<String, Boolean>?>(jsonMapString) ?: emptyMap()


        } catch (ex: Exception) {
            logMsg("got exception processing prev. dict: ${ex}")

            emptyMap()
        }
    })


    init {
        logMsg("got fresh versions dict: ${versionsDictionary}")
    }

    fun shouldWeSkipVersion(version: String): Boolean {

        synchronized(versionsDictionary) {
            return versionsDictionary.get()[version] ?: false
        }

    }

    fun markVersionAsSkipped(version: String) {

        synchronized(versionsDictionary) {
            // Builds a new map with the entry added, then persists the full map.
            versionsDictionary.set(versionsDictionary.get()+ (version to  true))

            val newJsonMapString = Klaxon().toJsonString(versionsDictionary.get())
            File(dictFileName).writeText(newJsonMapString)

        }
    }


}
