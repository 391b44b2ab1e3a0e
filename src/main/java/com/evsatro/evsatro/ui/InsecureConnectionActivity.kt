/*
 * Activity that only displays the activity_insecure_connection layout and has no other behaviour.
 */
package com.evsatro.evsatro.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.vestel.cloud.R

class InsecureConnectionActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insecure_connection)
    }
}
