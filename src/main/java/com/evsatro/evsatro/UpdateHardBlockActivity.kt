/*
 * Shows a screen that stops use of the app until it is updated. The message is formatted with the
 * required version read from Connection's prefs, and the button opens the app store through
 * ViewUtils.
 */
package com.evsatro.evsatro

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.evsatro.evsatro.R.ViewIds
import com.evsatro.evsatro.ui.utils.ViewUtils
import com.evsatro.evsatro.work.Connection
import com.vestel.cloud.R

class UpdateHardBlockActivity : AppCompatActivity() {

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_update_hard_block)

        // The text is set once in onCreate, so a change to the required version made while the
        // screen is open is not shown.
        findViewById<AppCompatTextView>(ViewIds.update_msg).text =
                getString(R.string.update__hard__message, Connection.getPrefs().getRequiredVersion())

        findViewById<AppCompatButton>(ViewIds.update_button).setOnClickListener { ViewUtils.openAppStore(this) }
    }

}
