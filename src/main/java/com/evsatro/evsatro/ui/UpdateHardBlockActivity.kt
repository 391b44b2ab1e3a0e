/*
 * Shows the blocking update screen: the message includes the stored current version, and the
 * button opens the store. It extends AppCompatActivity directly, so BaseActivity's PIN check and
 * activity counting do not apply here.
 */
package com.evsatro.evsatro.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.utils.openStore
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R

class UpdateHardBlockActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_hard_block)

        findViewById<AppCompatTextView>(ViewIds.Id.updateMessage).text =
            getString(R.string.l_update_updateHardMessage, PreferencesStore.actualVersion)

        findViewById<AppCompatButton>(ViewIds.Id.updateButton).setOnClickListener {
            openStore()
        }
    }
}
