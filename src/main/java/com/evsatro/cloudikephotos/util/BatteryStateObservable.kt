/*
 * Emits battery level and charging state as an RxJava Observable source. subscribe registers this
 * object for ACTION_BATTERY_CHANGED, stores the emitter, and pushes the current state from the
 * sticky broadcast right away. onReceive then forwards each later broadcast, and disposal
 * unregisters the receiver. The emitter is a single field, so each subscribe replaces the one that
 * onReceive uses.
 */
package com.evsatro.cloudikephotos.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.evsatro.logging.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class BatteryStateObservable(private val context: Context) :
    BroadcastReceiver(),
    ObservableOnSubscribe<BatteryStateObservable.BatteryStatus?> {
    /**
     * Set only in subscribe; the receiver is registered only there, after this assignment.
     */
    private lateinit var emitter: ObservableEmitter<BatteryStatus?>

    data class BatteryStatus(
        val level: Float,
        val isCharging: Boolean
    )

    @Throws(Exception::class)
    override fun subscribe(e: ObservableEmitter<BatteryStatus?>) {
        emitter = e

        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        context.registerReceiver(this, intentFilter)
        Logger.getDefaultLogger().debug(TAG, "Registered")

        // Disposing the subscription unregisters this receiver from the context.
        emitter.setCancellable { unregister(this) }

        // Skips the first emission if the subscriber has already disposed.
        if (emitter.isDisposed) return

        // the sticky broadcast gives the current state right away
        val stickyIntent =
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (stickyIntent != null) {
            emitter.onNext(stickyIntent.toBatteryStatus())
        }
    }

    private fun unregister(observable: BroadcastReceiver) {
        context.unregisterReceiver(observable)
        Logger.getDefaultLogger().debug(TAG, "Unregistered")
    }

    override fun onReceive(context: Context, intent: Intent) {
        val batteryStatus = intent.toBatteryStatus()
        Logger.getDefaultLogger().debug(
            TAG, "Battery level update received: ${batteryStatus.level}; " +
                    if (batteryStatus.isCharging) "charging" else "unplugged"
        )
        if (!emitter.isDisposed)
            // Sends a new BatteryStatus with the same values as the one parsed above.
            emitter.onNext(
                BatteryStatus(
                    batteryStatus.level,
                    batteryStatus.isCharging
                )
            )
    }

    companion object {
        const val TAG = "PhBatteryState"

        /**
         * Level is EXTRA_LEVEL divided by EXTRA_SCALE, for example 45 / 100 = 0.45. Only
         * BATTERY_STATUS_CHARGING counts as charging, so a FULL status reports false.
         */
        private fun Intent.toBatteryStatus(): BatteryStatus {
            val status = getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
            val batteryLevel = getIntExtra(BatteryManager.EXTRA_LEVEL, -1).toFloat() /
                    getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            return BatteryStatus(batteryLevel, isCharging)
        }
    }
}
