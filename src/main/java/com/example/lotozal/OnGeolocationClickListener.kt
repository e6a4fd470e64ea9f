package com.example.lotozal

import android.Manifest
import android.content.DialogInterface
import android.webkit.GeolocationPermissions
import androidx.core.app.ActivityCompat

/**
 * OK on the geolocation rationale dialog: asks for the permission, keeping the prompt's origin and
 * callback for the activity's permission result handler.
 */
class OnGeolocationClickListener(
    private val client: MainWebChromeClient,
    private val origin: String?,
    private val callback: GeolocationPermissions.Callback?
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val activity = client.activity
        activity.mGeoLocationRequestOrigin = origin
        activity.mGeoLocationCallback = callback
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            activity.GEOLOCATION_REQUEST_CODE
        )
    }
}
