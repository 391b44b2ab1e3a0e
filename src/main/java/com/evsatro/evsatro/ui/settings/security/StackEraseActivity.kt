/*
 * Activity that shows nothing and finishes itself as soon as onCreate runs, so it serves only as a
 * launch target.
 */
package com.evsatro.evsatro.ui.settings.security

import android.os.Bundle
import com.evsatro.evsatro.ui.BaseActivity

class StackEraseActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
