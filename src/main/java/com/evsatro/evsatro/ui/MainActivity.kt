package com.evsatro.evsatro.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evsatro.evsatro.LoginActivity
import com.evsatro.evsatro.ui.preloader.PreloaderActivity
import com.evsatro.evsatro.work.PreferencesStore

/**
 * The launcher: with no session opens sign-in, before the first-run setup is passed opens it,
 * else the tabs. Extras (a notification's) are handed on.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = when {
            PreferencesStore.getAuthToken().isNullOrBlank() -> LoginActivity::class.java
            !PreferencesStore.isPreloaderPassed() -> PreloaderActivity::class.java
            else -> NavActivity::class.java
        }
        startActivity(Intent(this, next).apply { intent.extras?.let { putExtras(it) } })
        finish()
    }
}
