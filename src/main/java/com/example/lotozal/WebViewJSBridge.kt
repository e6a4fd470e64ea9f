/*
 * Receives JSON messages posted from a WebView page and, for the save-file type, writes the given
 * text as a plain-text file into the shared Downloads collection through MediaStore. After a
 * successful write it shows a confirmation dialog on the UI thread. Other types, missing fields or
 * a null parse result only log or do nothing.
 */
package com.example.lotozal

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import com.beust.klaxon.Klaxon

class WebViewJSBridge(
    private val appContext: Context,
    private val activity: MainActivity
) {

    /**
     * The annotation exposes this method to page JavaScript; the message's type field selects the
     * action.
     */
    @JavascriptInterface
    fun postMessage(data: String) {
        logMsg("Message from WL: ${data}")

        val msg = Klaxon().parse<WebViewMessage>(data)

        if (msg != null) {
            when (msg.type) {
                "save-file" -> {
                    saveFileToDisk(msg.fileName, msg.text)
                }
                else -> {
                    logMsg("Unknown WebView message")
                }
            }
        }

    }

    fun saveFileToDisk(fileName: String?, text: String?) {
        // Both fields are nullable in the message; if either is missing, nothing is written and no
        // dialog appears.
        if (fileName is String && text is String) {
            val resolver = appContext.contentResolver
            val contentValues = ContentValues()

            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            contentValues.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS
            );

            // insert creates the MediaStore entry and returns its URI, or null on failure, in
            // which case nothing is written.
            val uri = resolver.insert(
                MediaStore.Files.getContentUri("external"),
                contentValues
            )

            if (uri != null) {
                logMsg("Writting to ${uri}: ${text}")
                resolver.openOutputStream(uri).use { fos ->
                    if (fos != null) {
                        // toByteArray encodes the text as UTF-8.
                        fos.write(text.toByteArray())
                        fos.close()


                        // The page calls in on WebView's own thread; the dialog needs the UI thread.
                        activity.runOnUiThread {
                            val builder = AlertDialog.Builder(activity)
                            builder.setTitle(android.R.string.dialog_alert_title)
                                .setMessage(
                                    appContext.getString(R.string.file_x_was_saved_to)
                                        .replace("{fileName}", fileName)
                                        .replace("{dirName}", Environment.DIRECTORY_DOWNLOADS)
                                )
                                .setPositiveButton(android.R.string.ok) { dialog, id ->
                                    dialog.dismiss();
                                }
                                .show();
                        }
                    }


                }
            }
        }
    }
}
