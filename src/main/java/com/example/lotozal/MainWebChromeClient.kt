/*
 * Connects a WebView's browser-level requests to the hosting MainActivity: location prompts,
 * file-upload choosers and new windows. Pending requests are parked in fields on the activity
 * (geolocation origin and callback, upload callbacks, popup WebView), so the activity's permission
 * and activity-result handlers can finish them later. Geolocation is granted at once when the
 * permission is held; otherwise the user sees a rationale dialog or the system permission request.
 * Popups get a new WebView added on top of the activity's content view.
 */
package com.example.lotozal

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Message
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainWebChromeClient(val activity: MainActivity) : WebChromeClient() {

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)

        // Clears any earlier pending request, so the activity answers only the one stored below,
        // if any.
        activity.mGeoLocationRequestOrigin = null
        activity.mGeoLocationCallback = null

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // The last argument false asks WebView not to retain this grant for later prompts from
            // the origin.
            callback?.invoke(origin, true, false)
        } else {
            // After an earlier refusal, a rationale dialog is shown first, and its button listener
            // receives the origin and callback instead of the activity fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder(activity)
                    .setMessage(R.string.allow_geolocation)
                    .setNeutralButton(android.R.string.ok, OnGeolocationClickListener(this, origin, callback))
                    .show()
            } else {
                // Stored on the activity because the system permission result is delivered there,
                // not to this client.
                activity.mGeoLocationRequestOrigin = origin
                activity.mGeoLocationCallback = callback
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    activity.GEOLOCATION_REQUEST_CODE
                )
            }
        }
    }

    // Older file chooser entry point (used for file upload)
    @Suppress("UNUSED_PARAMETER")
    override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?, capture: String?) {
        // The callback stays on the activity until the result for
        // SELECT_FILE_FOR_UPLOAD_REQUEST_CODE arrives; the chooser offers only images.
        activity.mUploadMessage = uploadMsg
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        activity.startActivityForResult(Intent.createChooser(i, activity.getString(R.string.file_browser)), activity.SELECT_FILE_FOR_UPLOAD_REQUEST_CODE)
    }

    // For Lollipop and newer (used for file upload)
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Any earlier unanswered callback is completed with null before being replaced, since
            // WebView expects every chooser callback to be answered.
            activity.uploadMessage?.onReceiveValue(null)
            activity.uploadMessage = filePathCallback

            val contentSelectionIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            
            try {
                activity.startActivityForResult(contentSelectionIntent, activity.SELECT_FILE_FOR_UPLOAD_REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                // With no picker app installed, the callback is dropped and false is returned, so
                // WebView treats the request as not handled.
                activity.uploadMessage = null
                Toast.makeText(activity.applicationContext, R.string.cannot_open_file_chooser, Toast.LENGTH_LONG).show()
                return false
            }
            true
        } else {
            false
        }
    }

    // Handles creating new windows (e.g., from target="_blank" links or popups)
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)
        // WebView receives the new window through the transport carried by the message.
        val transport = resultMsg?.obj as WebView.WebViewTransport
        
        activity.popupWebView = WebView(activity)
        activity.popupWebView?.settings?.javaScriptEnabled = true
        activity.popupWebView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        activity.popupWebView?.settings?.setSupportMultipleWindows(true)
        activity.popupWebView?.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        layout.addView(activity.popupWebView) // Add to layout
        transport.webView = activity.popupWebView
        // Sending the message hands the popup to the opening page; its clients are attached
        // afterwards.
        resultMsg.sendToTarget()

        activity.popupWebView?.webViewClient = PopupWebViewClient() // New WebViewClient for popup
        activity.popupWebView?.webChromeClient = PopupWebChromeClient(this) // New WebChromeClient for popup

        // Returning true tells WebView that a window was created.
        return true
    }
}
