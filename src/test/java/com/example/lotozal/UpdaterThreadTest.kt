/*
 * Tests the app updater against a local HTTP server that serves a manifest JSON and fake APK
 * bytes, with every https URL sent there by a JVM-wide stream handler. Each test sets the
 * manifest, waits until the activity's updater thread sleeps, and runs one state machine step on a
 * test thread. It then checks the updater's state, the .apk files in the external files dir, the
 * update dialog and any started activity. The updater's private field names, step method and loop
 * signature are reached by reflection, so renaming them breaks these tests.
 */
package com.example.lotozal

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class UpdaterThreadTest {

    companion object {
        private val APK = "not really an apk, but its bytes".toByteArray()
        /**
         * padStart restores leading zeros that BigInteger drops: a digest starting with byte 0x0f
         * would print only 31 hex digits.
         */
        private val APK_MD5 = BigInteger(1, MessageDigest.getInstance("MD5").digest(APK)).toString(16).padStart(32, '0')
        /**
         * Port 0 lets the system pick a free port, read back later through server.address.port.
         */
        private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        /**
         * Volatile because the server's handler threads read the manifest that the test thread
         * writes.
         */
        @Volatile private var manifest = ""

        // Serves the update manifest and the APK here, and sends the updater's fixed manifest URL to
        // this server (the factory can be set once per JVM).
        @BeforeClass
        @JvmStatic
        fun serveUpdates() {
            server.createContext("/") { exchange ->
                val body = if (exchange.requestURI.path.endsWith("android-manifest.json")) manifest.toByteArray() else APK
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) =
                        URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
                }
            }
        }
    }

    private lateinit var activity: MainActivity
    private lateinit var dir: File

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The directory where downloads and the versions history are looked for.
        dir = activity.getExternalFilesDir(null)!!
    }

    // Offers a version from the manifest and runs one step of the updater's state machine off the
    // main thread, as its own thread does every 20 minutes.
    private fun offer(version: String, md5: String = APK_MD5) {
        // The manifest names the version, the digest and the server's APK URL.
        manifest = """{"version":"$version","md5":"$md5","url":"http://127.0.0.1:${server.address.port}/app.apk"}"""
        awaitSleep(field("updaterThread")) // its own first step is done
        activity.updaterThread.switchToWaiting(0)
        val step = UpdaterThread::class.java.getDeclaredMethod("executeUpdaterStateMachineStep")
        // The step runs off the main thread; join waits for it, and idling then shows whatever it
        // posted, such as the dialog.
        thread { step.apply { isAccessible = true }.invoke(activity.updaterThread) }.join()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun awaitSleep(thread: Thread) {
        // Polls every 10 ms with no timeout, so a thread that never sleeps or waits with a timeout
        // hangs the test.
        while (thread.state != Thread.State.TIMED_WAITING) Thread.sleep(10)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String): T =
        UpdaterThread::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity.updaterThread) as T

    private fun state() = field<AtomicReference<UpdaterState>>("state").get()

    private fun assertWaitsForNextCheck() {
        assertEquals(UpdaterStateType.US_WAITING, state().state)
        // A next check more than a minute away shows the updater did not schedule an immediate
        // retry.
        assertTrue(state().time2switch > System.currentTimeMillis() + 60000)
    }

    /**
     * listFiles returns null if the directory is missing, and the !! then fails the test.
     */
    private fun apks() = dir.listFiles { file -> file.name.endsWith(".apk") }!!.toList()

    private fun updateDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun answer(which: Int) {
        updateDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newVersionIsDownloadedCheckedAndOffered() {
        offer("v13")

        assertArrayEquals(APK, apks().single().readBytes())
        assertTrue(updateDialog().isShowing)
        assertEquals("Do you want to install version v13?", updateDialog().findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(UpdaterStateType.US_WAITING_USER_INPUT, state().state)
    }

    @Test
    fun currentOrSkippedVersionIsNotDownloaded() {
        // v14 is marked skipped beforehand; v12 is expected to be passed over as not newer, and
        // neither may download or show a dialog.
        VersionsHistoryContainer(dir.absolutePath).markVersionAsSkipped("v14")
        for (version in listOf("v12", "v14")) {
            offer(version)
            assertTrue(apks().isEmpty())
            assertNull(ShadowDialog.getLatestDialog())
            assertWaitsForNextCheck()
        }
    }

    @Test
    fun wrongMd5IsNotOffered() {
        // A digest that does not match the served bytes must stop the offer.
        offer("v13", md5 = "0".repeat(32))

        assertNull(ShadowDialog.getLatestDialog())
        assertWaitsForNextCheck()
    }

    @Test
    fun yesInstallsTheDownloadedApkThroughTheFileProvider() {
        offer("v13")
        answer(DialogInterface.BUTTON_POSITIVE)

        // Installing means viewing a content URI of the package-archive type whose authority is
        // the package name and whose last segment is the downloaded file's name; the activity then
        // finishes.
        val install = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals(activity.packageName, install.data!!.authority)
        assertEquals(apks().single().name, install.data!!.lastPathSegment)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remindMeLaterRecordsNothingAndWaits() {
        offer("v13")
        answer(DialogInterface.BUTTON_NEGATIVE)

        // Remind me later writes no versions history file.
        assertFalse(File(dir, "versions.dict.json").exists())
        assertFalse(activity.isFinishing)
        assertWaitsForNextCheck()
    }

    @Test
    fun dismissedDialogWaitsForTheNextCheck() {
        offer("v13")
        updateDialog().cancel() // back, or a tap outside it
        shadowOf(Looper.getMainLooper()).idle()

        assertWaitsForNextCheck()
    }

    // Runs the updater thread's own loop on a thread of the test's until its 20-minute sleep.
    @Test
    fun failedCheckWaitsForTheNextOne() {
        manifest = """{"version":"v13"}""" // no md5 and no url
        awaitSleep(field("updaterThread"))
        activity.updaterThread.switchToWaiting(0)
        // The loop is found as the only declared method returning void that takes a single
        // UpdaterThread, so that signature must stay unique; it is invoked with a null receiver.
        val loop = UpdaterThread::class.java.declaredMethods.single {
            it.returnType == Void.TYPE && it.parameterTypes.contentEquals(arrayOf(UpdaterThread::class.java))
        }
        // runCatching swallows the exception that the interrupt causes once it ends the sleep.
        val checker = thread { runCatching { loop.apply { isAccessible = true }.invoke(null, activity.updaterThread) } }
        awaitSleep(checker)
        checker.interrupt()
        checker.join()

        assertTrue(apks().isEmpty())
        assertWaitsForNextCheck()
    }

    @Test
    fun skippedVersionIsRecordedAndPassedByLater() {
        offer("v13")
        answer(DialogInterface.BUTTON_NEUTRAL)

        assertTrue(VersionsHistoryContainer(dir.absolutePath).shouldWeSkipVersion("v13"))
        // A second offer of the skipped version still leaves one APK and one shown dialog.
        offer("v13")
        assertEquals(1, apks().size)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
