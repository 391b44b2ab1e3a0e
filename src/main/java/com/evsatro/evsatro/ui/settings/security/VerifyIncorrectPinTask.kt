/*
 * Runnable that, once run, clears the PIN display under the given view and shows its error label
 * with the incorrect-PIN message.
 */
package com.evsatro.evsatro.ui.settings.security

import android.view.View
import com.evsatro.evsatro.R.ViewIds
import com.evsatro.evsatro.ui.view.FontTextView
import com.vestel.cloud.R

internal class VerifyIncorrectPinTask(private val view: View) : Runnable {
  override fun run() {
    // Clearing removes the rejected digits before the error appears.
    view.findViewById<VerifyPinDisplayView>(ViewIds.verifyPinDisplay).clear()
    view.findViewById<FontTextView>(ViewIds.pinError).visibility = View.VISIBLE
    // The message comes from the imported cloud R, while view ids come from the app's R.ViewIds.
    view.findViewById<FontTextView>(ViewIds.pinError).setText(
      R.string.security__error__incorrectPin
    )
  }
}
