/*
 * Runs a background loop that checks a remote JSON manifest for a newer APK, downloads it,
 * verifies its MD5 and asks the user whether to install it. One atomic UpdaterState holds the
 * phase and the earliest time the next step may act. The loop only moves waiting to downloading.
 * The main-thread download callback and the dialog buttons move the state on to waiting-for-input
 * or back to waiting with a new delay. Skipped versions persist through VersionsHistoryContainer.
 */
package com.example.lotozal

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.beust.klaxon.Klaxon
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

class UpdaterThread(
    private val externalDir: Lazy<String>,
    private val appContext: Context,
    private val activity: MainActivity
) {

    /**
     * Starts waiting with the switch time 30 s ahead, so the first pass, which runs at once, does
     * nothing. The first real check comes on the next pass, about 1,200,000 ms after construction.
     */
    private val state = AtomicReference(
        UpdaterState(UpdaterStateType.US_WAITING, System.currentTimeMillis() + 30000)
    )

    /**
     * Lazy, so the history file is first read by whichever thread first asks about a version,
     * normally the updater thread.
     */
    private val versionsDict: VersionsHistoryContainer by lazy { VersionsHistoryContainer(externalDir.value) }
    private var updaterThread: Thread? = null

    init {

        updaterThread = Thread {

            // Never exits; each pass runs one step and then sleeps 20 minutes, so a new state is
            // only acted on at a later pass.
            while (true) {
                try {
                    executeUpdaterStateMachineStep()
                } catch (ex: Exception) {
                    logMsg("failed to check updates: " + ex)
                    // Any failure returns the machine to waiting; otherwise the state could stay
                    // downloading and every later step would skip.
                    switchToWaiting(1200000)
                }

                Thread.sleep(1200000)
            }
        }.apply {
            name = "u-checker"
            start()
        }


    }

    /**
     * Goes back to waiting for a skipped version, for the built-in v12, or for an empty or
     * null-parsed reply. Otherwise it starts the download and returns, leaving the state as
     * downloading until the callback posted to the main thread chooses the next state.
     */
    private fun executeDownloadSteps() {

        logMsg("checking for updates...")
        val url = URL("https://updates.example//apps/android-manifest.json")
        val connection = url.openConnection()
        connection.connect()

        val updateJson =
            connection.getInputStream()?.use { it.readBytes() }?.toString(Charsets.UTF_8)

        if (updateJson != null) {
            logMsg("got update json: ${updateJson}")

            val updateInfo = Klaxon().parse<UpdateInfo>(updateJson)

            if (updateInfo != null) {

                if (versionsDict.shouldWeSkipVersion(updateInfo.version)) {
                    logMsg("version ${updateInfo.version} were marked as skipped before... not downloading...")
                    switchToWaiting(1200000)
                    return
                }

                // The running build's version is fixed here as v12; a manifest offering that same
                // string is not downloaded.
                if ("v12" == updateInfo.version) {
                    logMsg("remote proposes version ${updateInfo.version} and our current version is v12, doing nothing...")
                    switchToWaiting(1200000)
                    return
                }


                tryFetchUpdate(updateInfo, externalDir.value, appContext) { downloadFile ->
                    val realMD5 = md5(downloadFile)

                    // md5 returns lowercase hex left-padded to 32 characters, so the manifest
                    // value must use that exact form to match.
                    if (realMD5 != updateInfo.md5) {
                        logMsg("Incorrect md5 for ${updateInfo.version}")
                        switchToWaiting(1200000)

                    } else {
                        shouldWeAttemptInstallingUpdate(updateInfo.version, downloadFile)
                    }
                }
                return

            }
        }

        logMsg("failed to fetch json from https://updates.example//apps/android-manifest.json")
        switchToWaiting(1200000)
    }

    private fun switchToDownloading() {
        state.set(state.get().copy(state = UpdaterStateType.US_DOWNLOADING))
    }

    private fun switchToWaitingUserInput() {
        state.set(state.get().copy(state = UpdaterStateType.US_WAITING_USER_INPUT))
    }


    /**
     * The default of 0 makes the next loop pass eligible to check again at once.
     */
    fun switchToWaiting(waitTimeMS: Long = 0) {
        state.set(
            state.get().copy(
                state = UpdaterStateType.US_WAITING,
                time2switch = System.currentTimeMillis() + waitTimeMS
            )
        )
    }


    private fun executeUpdaterStateMachineStep() {

        // Nothing happens before time2switch; after switchToWaiting(1200000) at time t, a pass at
        // t+1,199,999 does nothing.
        if (System.currentTimeMillis() >= state.get().time2switch) {
            when (state.get().state) {
                UpdaterStateType.US_WAITING -> {
                    switchToDownloading()
                    executeDownloadSteps()

                }
                UpdaterStateType.US_DOWNLOADING -> {
                    logMsg("still downloading... just skipping...")
                    return
                }
                UpdaterStateType.US_WAITING_USER_INPUT -> {
                    logMsg("waiting for user input... just skipping...")
                    return
                }
            }

        }
    }


    /**
     * Runs on the main thread from the posted callback. The state becomes waiting-for-user-input
     * once the dialog is shown. Each button, or cancelling, resets it to waiting with a 20-minute
     * delay, or 40 minutes after skipping.
     */
    fun shouldWeAttemptInstallingUpdate(version: String, apk: String) {

        if (versionsDict.shouldWeSkipVersion(version)) {
            logMsg("version ${version} were previously marked as skipped...")
            switchToWaiting(1200000)
            return
        }

        val dialogClickListener =
            DialogInterface.OnClickListener { _, which ->
                val answer = when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        VersionDialogResult.VDR_YES_INSTALL
                    }
                    DialogInterface.BUTTON_NEUTRAL -> {
                        VersionDialogResult.VDR_SKIP_VERSION
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        VersionDialogResult.VDR_NOT_NOW
                    }
                    else -> VersionDialogResult.VDR_NOT_NOW
                }
                when (answer) {
                    VersionDialogResult.VDR_YES_INSTALL -> {
                        logMsg("user confirmed he wants update right now...")
                        attemptInstallUpdate(apk)
                        switchToWaiting(1200000)
                    }
                    VersionDialogResult.VDR_NOT_NOW -> {
                        logMsg("not installing update for now (user rejected)....")
                        switchToWaiting(1200000)
                    }

                    VersionDialogResult.VDR_SKIP_VERSION -> {
                        logMsg("skipping the version, user told us to do so...")
                        versionsDict.markVersionAsSkipped(version)
                        switchToWaiting(2400000)
                    }
                }
            }

        val builder = AlertDialog.Builder(activity)

        // A cancel is routed to the negative button, so dismissing the dialog counts as "remind me
        // later".
        builder.setTitle("Update is ready")
            .setMessage("Do you want to install version ${version}?")
            .setPositiveButton("Yes", dialogClickListener)
            .setNegativeButton("Remind me later", dialogClickListener)
            .setNeutralButton("Skip the version", dialogClickListener)
            .setOnCancelListener { dialogClickListener.onClick(it, DialogInterface.BUTTON_NEGATIVE) }


        builder.create().show()
        switchToWaitingUserInput()

    }

    /**
     * Opens the APK in the system installer through ACTION_VIEW with the package-archive MIME
     * type. From Android N on, this needs a FileProvider content URI instead of a file URI.
     */
    private fun attemptInstallUpdate(apk: String) {
        val apkFile = File(apk)

        logMsg("file with apk is E:${apkFile.exists()}, P:${apkFile.absolutePath}")

        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The provider authority is the app's package name.
            FileProvider.getUriForFile(appContext, appContext.packageName, apkFile)
        } else {
            Uri.fromFile(apkFile)
        }
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)

        intent.setDataAndType(uri, "application/vnd.android.package-archive")

        // Assigning flags replaces the ones set in apply, so the read grant is added again below;
        // NEW_TASK is required to start an activity from an application context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)


        appContext.startActivity(intent)

        activity.finish()


    }

}
