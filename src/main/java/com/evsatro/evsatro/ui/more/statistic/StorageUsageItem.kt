/*
 * Holds one storage category row: a display name, an item count and a byte size. sizeText turns
 * the size into a localized bytes, KB, MB or GB string, using the integer format when the value
 * rounds to .0.
 */
package com.evsatro.evsatro.ui.more.statistic

import com.evsatro.evsatro.tool.getString
import com.vestel.cloud.R

class StorageUsageItem(
    val name: String?,
    private val bytes: Long,
    val count: Int
) {
    companion object

    val sizeText: String get() = formatBytes(bytes)

    /**
     * Rounds to one decimal and checks the last digit. 2048 bytes gives "2.0", which counts as
     * whole, while 1536 gives "1.5", which does not.
     */
    private fun isWholeNumber(f: Float): Boolean {
        val str = "%.1f".format(f)
        return str.endsWith("0")
    }

    // Each unit takes over once the size reaches 820 of the previous one
    private fun formatBytes(size: Long): String = when {
        size < 820 -> getString(/* resId = */ R.string.l_settings_usedBytesFormat, size)
        // 839680 is 820 × 1024, so 900000 bytes falls through to about 0.86 MB.
        size < 839680 -> (size / 1024f).let { value ->
            getString(
                /* resId = */ if (isWholeNumber(value)) R.string.l_settings_usedKBFormatInteger else R.string.l_settings_usedKBFormatFloat,
                value
            )
        }
        size < 859832320 -> (size / (1024f * 1024f)).let { value ->
            getString(
                /* resId = */ if (isWholeNumber(value)) R.string.l_settings_usedMBFormatInteger else R.string.l_settings_usedMBFormatFloat,
                value
            )
        }
        else -> (size / (1024f * 1024f * 1024f)).let { value ->
            getString(
                if (isWholeNumber(value)) R.string.l_settings_usedGBFormatInteger else R.string.l_settings_usedGBFormatFloat,
                value
            )
        }
    }
}
