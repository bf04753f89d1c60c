/*
 * Receives PackageInstaller status callbacks, both at creation and as new intents to a running
 * instance, and always finishes after handling one. A pending-user-action status launches the
 * installer's own confirmation intent. Any other status clears the app's installationPending flag
 * and sends MainActivity a localized outcome message.
 */
package com.telroren.app.updates

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import com.telroren.app.MainActivity
import com.telroren.app.TelroRenApp
import com.telroren.app.i18n.tr

class UpdateResultActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        // An intent without EXTRA_STATUS counts as STATUS_FAILURE and ends in the generic failure
        // message.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The installer needs the user to confirm; launch its confirmation screen
                val confirm = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                // If the confirmation intent is absent, nothing is launched and the activity still
                // finishes. installationPending stays set here because the install has not reached
                // a final status.
                confirm?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            else -> {
                (application as TelroRenApp).installationPending = false
                // STATUS_SUCCESS and STATUS_FAILURE_ABORTED get their own messages; every other
                // failure code shares the message that says data is retained.
                val message = when (status) {
                    PackageInstaller.STATUS_SUCCESS -> tr("Update installed successfully.")
                    PackageInstaller.STATUS_FAILURE_ABORTED -> tr("Update installation cancelled.")
                    else -> tr("Android could not install the update. Your existing data is retained.")
                }
                // If MainActivity is already on top of the task, these flags deliver
                // "updateOutcome" to it through onNewIntent rather than stacking another copy.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("updateOutcome", message),
                )
            }
        }
        // Runs on both branches, so this activity never stays on screen.
        finish()
    }
}
