/*
 * Drives the jobs a page can start through a fully set-up activity's real chrome client and
 * JavaScript bridge: saving files, geolocation prompts, upload choosers and popups. launch()
 * builds a fresh activity for each test and takes the chrome client and bridge from the WebView's
 * shadow. Robolectric shadows show what came out (resolver inserts, dialogs, toasts, started
 * activities, requested permissions). The helpers then feed permission and activity results back
 * into the activity's handlers, as the system would.
 */
package com.example.lotozal

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

/**
 * Equal to the web app URL, so answers can be matched against the origin the page would send.
 */
private const val ORIGIN = "https://app.example/"

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var chrome: MainWebChromeClient
    private lateinit var bridge: WebViewJSBridge

    private val answers = mutableListOf<Pair<String?, Boolean>>()
    /**
     * Records each origin and allow value the callback gets, in order, so a test sees how often
     * and how the prompt was answered; the retain flag is ignored.
     */
    private val geoCallback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }

    /**
     * Parameters for a chooser that opens one image; createIntent gives an empty Intent.
     */
    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Before
    fun launch() {
        // setup() runs the activity through onCreate, so the WebView and its clients exist before
        // each test.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        chrome = shadowOf(webView).webChromeClient as MainWebChromeClient
        bridge = shadowOf(webView).getJavascriptInterface("AndroidWebView") as WebViewJSBridge
    }

    @Test
    fun saveFileWritesToDownloadsAndSaysWhere() {
        val resolver = shadowOf(activity.applicationContext.contentResolver)
        for ((id, name) in listOf(1 to "a.txt", 2 to "b.txt")) {
            val written = ByteArrayOutputStream()
            // Registers a stream at the URI the id-th insert is expected to get, so each of the
            // two saves writes into its own buffer.
            resolver.registerOutputStream(Uri.parse("${MediaStore.Files.getContentUri("external")}/$id"), written)

            postFromPage("""{"type":"save-file","fileName":"$name","text":"text of $name"}""")

            assertEquals("text of $name", written.toString())
            // The latest insert holds the row for this round's file, placed under Downloads.
            val values = resolver.insertStatements.last().contentValues
            assertEquals(name, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            assertEquals(Environment.DIRECTORY_DOWNLOADS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals("File $name was saved to ${Environment.DIRECTORY_DOWNLOADS}", dialog.message.toString())
        }
    }

    // WebView calls JavaScript interfaces on a background thread of its own.
    private fun postFromPage(message: String) {
        // join returns once the bridge call finishes, and idling the main looper then runs what it
        // posted there, such as the dialog.
        thread { bridge.postMessage(message) }.join()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun incompleteOrUnknownMessagesSaveNothing() {
        // Each message either lacks fileName or text or has a type other than save-file, and none
        // may insert a row or show a dialog.
        postFromPage("""{"type":"save-file","text":"no name"}""")
        postFromPage("""{"type":"save-file","fileName":"no-text.txt"}""")
        postFromPage("""{"type":"geo-enable","fileName":"a.txt","text":"x"}""")

        assertTrue(shadowOf(activity.applicationContext.contentResolver).insertStatements.isEmpty())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun geolocationIsAllowedAtOnceWhenPermissionIsHeld() {
        // With the permission already granted, the prompt is answered true at once and no
        // permission request is made.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt(ORIGIN, geoCallback)

        assertEquals(listOf(ORIGIN to true), answers)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun geolocationAsksForPermissionAndAnswersTheStoredOrigin() {
        // Two rounds on the same callback: the first grant answers true, the following denial
        // answers false, and both times the stored origin is sent back and then cleared.
        for (result in listOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)) {
            chrome.onGeolocationPermissionsShowPrompt(ORIGIN, geoCallback)
            answerPermissionRequest(result)
        }

        assertEquals(listOf(ORIGIN to true, ORIGIN to false), answers)
        assertNull(activity.mGeoLocationRequestOrigin)
        assertNull(activity.mGeoLocationCallback)
    }

    @Test
    fun geolocationRationaleDialogOkAsksForPermission() {
        // Once a rationale is due, a dialog appears first and no permission is requested until its
        // neutral button is clicked.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        chrome.onGeolocationPermissionsShowPrompt(ORIGIN, geoCallback)

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.allow_geolocation), shadowOf(dialog).message.toString())
        assertNull(shadowOf(activity).lastRequestedPermission)
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Idling runs the click listener, which stores origin and callback and only then requests
        // the permission.
        shadowOf(Looper.getMainLooper()).idle()
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED)

        assertEquals(listOf(ORIGIN to true), answers)
    }

    /**
     * Checks that the last request asked for fine location under GEOLOCATION_REQUEST_CODE, then
     * replies with a single result, as the system would.
     */
    private fun answerPermissionRequest(result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(activity.GEOLOCATION_REQUEST_CODE, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun uploadHandsThePickedFileOrNullToThePage() {
        val picture = Uri.parse("content://media/external/images/media/7")
        val picked = mutableListOf<List<Uri>?>()
        // RESULT_OK hands the page a one-element list; RESULT_CANCELED hands it null even though
        // the reply still carries the picture.
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            assertTrue(chrome.onShowFileChooser(webView, { picked += it?.toList() }, chooserParams))
            pickerAnswers(Intent.ACTION_PICK, result, picture)
        }
        assertEquals(listOf(listOf(picture), null), picked)
        assertNull(activity.uploadMessage)

        val pickedByOlderChooser = mutableListOf<Uri?>()
        // The older single-Uri chooser gets the Uri itself and is started with an ACTION_CHOOSER
        // intent.
        chrome.openFileChooser({ pickedByOlderChooser += it }, "image/*", null)
        pickerAnswers(Intent.ACTION_CHOOSER, Activity.RESULT_OK, picture)
        assertEquals(listOf(picture), pickedByOlderChooser)
        assertNull(activity.mUploadMessage)
    }

    private fun pickerAnswers(action: String, result: Int, picture: Uri) {
        // Takes the next activity started for result, checks its request code and action, and
        // replies through onActivityResult with the picture as data.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(activity.SELECT_FILE_FOR_UPLOAD_REQUEST_CODE, started.requestCode)
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, result, Intent().setData(picture))
    }

    @Test
    fun uploadWithoutPickerAppSaysSoAndReturnsFalse() {
        // Makes starting an activity fail when nothing resolves the intent, so the chooser cannot
        // open.
        shadowOf(activity.application).checkActivities(true)

        assertFalse(chrome.onShowFileChooser(webView, { }, chooserParams))
        assertEquals(activity.getString(R.string.cannot_open_file_chooser), ShadowToast.getTextOfLatestToast())
        assertNull(activity.uploadMessage)
    }

    @Test
    fun popupOpensOverThePageAndClosesItself() {
        // onCreateWindow must put the popup into the transport carried by the message and return
        // true.
        val transport = webView.WebViewTransport()
        assertTrue(chrome.onCreateWindow(webView, false, true, Handler(Looper.getMainLooper()).obtainMessage(0, transport)))

        val popup = activity.popupWebView!!
        assertSame(popup, transport.webView)
        // The popup joins the main WebView's parent and is drawn over the page.
        assertSame(webView.parent, popup.parent)
        assertTrue(shadowOf(popup).webViewClient is PopupWebViewClient)

        // Closing goes through the popup's own chrome client, which detaches the popup, destroys
        // it and clears the activity's reference.
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertNull(popup.parent)
        assertTrue(shadowOf(popup).wasDestroyCalled())
        assertNull(activity.popupWebView)
    }
}
