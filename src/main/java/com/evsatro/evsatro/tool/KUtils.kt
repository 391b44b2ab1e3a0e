/*
 * Top-level helpers that reach app resources, preferences and the logger through the application
 * context. They also build cached auth headers and a WebView token cookie, fill URL placeholders,
 * size directories and format byte counts. Number formatting reads the default locale.
 */
package com.evsatro.evsatro.tool

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Typeface
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.ConfigurationCompat
import com.AppConfig
import com.bumptech.glide.load.model.LazyHeaders
import com.evsatro.evsatro.App
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.logging.Logger
import com.vestel.cloud.R
import java.io.File
import java.net.HttpCookie
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale
import java.util.Stack
import kotlin.LazyThreadSafetyMode
import kotlin.math.ln
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolved once on first read without synchronization, so the App instance must exist before any
 * helper here runs.
 */
val appContext: Context by lazy(LazyThreadSafetyMode.NONE) { App.getInstance().applicationContext }

val locale: Locale get() = ConfigurationCompat.getLocales(appContext.resources.configuration).get(0)

val hasStoragePermission: Boolean
    get() = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE).all {
        ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED
    }

/**
 * Stays null until httpHeaders is first read; once set, it holds until setCachedHeaders replaces
 * it.
 */
private var cachedHeaders: LazyHeaders? = null

/**
 * Passing null makes the next httpHeaders read rebuild the headers from the current token.
 */
fun setCachedHeaders(value: LazyHeaders?) {
    cachedHeaders = value
}

val httpHeaders: LazyHeaders?
    get() {
        if (cachedHeaders == null) {
            // The `!!` throws if no auth token is stored at the first read.
            cachedHeaders = LazyHeaders.Builder()
                .addHeader("Mountbit-Auth", PreferencesStore.getAuthToken()!!)
                .addHeader("User-Agent", MiscUtils.getUserAgent())
                .build()
        }
        return cachedHeaders
    }

fun syncTokenCookie(webView: WebView, url: String) {
    CookieManager.getInstance().apply {
        // Version 0 makes toString emit the plain name=value form that setCookie expects.
        HttpCookie("token", PreferencesStore.getAuthToken()).let {
            it.version = 0
            setAcceptCookie(true)
            setCookie(url, it.toString())
            setAcceptThirdPartyCookies(webView, true)
            // Writes the cookie store to persistent storage so the WebView sees it at once.
            flush()
        }
    }
}

/**
 * Compares the style against localized resource strings on every call; null or unknown styles fall
 * back to the regular font.
 */
fun getTypefaceForStyle(context: Context, styleString: String?): Typeface? = when (styleString) {
    context.getString(R.string.font_normal) -> ResourcesCompat.getFont(context, R.font.font_regular)
    context.getString(R.string.font_light) -> ResourcesCompat.getFont(context, R.font.font_light)
    context.getString(R.string.font_medium) -> ResourcesCompat.getFont(context, R.font.font_medium)
    context.getString(R.string.font_semibold) -> ResourcesCompat.getFont(context, R.font.font_semibold)
    context.getString(R.string.font_bold) -> ResourcesCompat.getFont(context, R.font.font_bold)
    else -> ResourcesCompat.getFont(context, R.font.font_regular)
}

/**
 * Read once from the system display metrics, so later rotation or resize is not reflected.
 */
val screenWidth: Int by lazy(LazyThreadSafetyMode.NONE) {
    Resources.getSystem().displayMetrics.widthPixels
}

val statusBarHeight: Int
    get() {
        val resourceId = appContext.resources.getIdentifier("status_bar_height", "dimen", "android")
        // A missing system dimen gives an id of 0, and the height is then 0.
        return if (resourceId > 0) {
            App.getInstance().resources.getDimensionPixelSize(resourceId)
        } else 0
    }

/**
 * Treated as one unit letter per character and indexed by exponent in formatBytes and
 * formatByteCount.
 */
val byteUnits: String by lazy(LazyThreadSafetyMode.NONE) {
    getString(R.string.l_common_byteCountFormatUnits)
}

val isTokenPresent: Boolean
    get() = if (AppConfig.useSubscriptionsUrl) {
        val subscriptionUrl = PreferencesStore.getSubscriptionsUrl()
        !subscriptionUrl.isNullOrBlank()
    } else {
        AppConfig.isTokenPresentByDefault
    }

/**
 * Walks the tree iteratively with an explicit stack on the IO dispatcher and sums regular file
 * lengths. listFiles returns null for a plain file or an unreadable directory, so such entries add
 * nothing; a file receiver yields 0.
 */
suspend fun File.getDirSize(): Long = withContext(Dispatchers.IO) {
    val stack: Stack<File> = Stack()
    stack.clear()
    stack.push(this@getDirSize)
    var fSize = 0L

    while (!stack.isEmpty()) {
        val fileList = stack.pop().listFiles() ?: continue
        for (file in fileList) {
            if (file.isDirectory) {
                stack.push(file)
            } else {
                fSize += file.length()
            }
        }
    }
    return@withContext fSize
}

fun getString(@StringRes res: Int): String = appContext.getString(res)
fun getString(res: Int, vararg params: Any): String = appContext.getString(res, *params)

fun getColor(@ColorRes id: Int): Int = ContextCompat.getColor(appContext, id)

/**
 * The quantity is passed both to pick the plural form and as the format argument.
 */
fun getQuantityString(res: Int, quantity: Int): String = appContext.resources.getQuantityString(res, quantity, quantity)

fun showToast(@StringRes message: Int, length: Int = Toast.LENGTH_SHORT) {
    showToast(getString(message), length)
}

/**
 * A null message shows nothing and returns null.
 */
fun showToast(message: String?, length: Int = Toast.LENGTH_SHORT) = message?.let {
    Toast.makeText(appContext, message, length).show()
}

/**
 * Replaces every occurrence of each placeholder in turn. The `!!` throws only when {token} is
 * present and no token is stored. Example: "a?t={timestamp}&l={lang}" gets the current epoch
 * millis and the language code.
 */
fun applyUrlPlaceholders(url: String): String {
    // Token replacement
    val result = if (url.contains("{token}")) {
        val authToken = PreferencesStore.getAuthToken()!!
        url.replace("{token}", authToken)
    } else url

    // Timestamp replacement
    val withTimestamp = if (url.contains("{timestamp}")) {
        val timestamp = System.currentTimeMillis().toString()
        result.replace("{timestamp}", timestamp)
    } else result

    // Language code replacement
    val withLang = if (url.contains("{lang}")) {
        val languageCode = getLanguageCode()
        withTimestamp.replace("{lang}", languageCode)
    } else withTimestamp

    // OS replacement
    return if (url.contains("{os}")) {
        withLang.replace("{os}", "Android")
    } else withLang
}

@JvmName("currentLocale")
fun getLocale(): Locale = locale

/**
 * Reads the JVM default locale, not the configuration locale above, and maps the legacy "in" code
 * to "id".
 */
fun getLanguageCode(): String {
    // Get the language code from the current locale
    var languageCode = java.util.Locale.getDefault().language

    // Handle special cases for language codes
    when (languageCode) {
        "in" -> languageCode = "id"  // Indonesian
    }

    return languageCode
}

/**
 * Formats with formatBytes, then splits the result at its single space into number and unit. That
 * is why the format must yield exactly one space. With smartToShort, a number with three or more
 * integer digits moves to the next unit letter. Example: with one decimal, "512.0" becomes "0.5",
 * and "1000.5" becomes "1.0", which then prints as "1". A whole number always drops its decimals.
 */
fun formatByteCount(
    byteCount: Long,
    format: String = getString(R.string.l_common_byteCountFormatFloat),
    longBase: Long = 1024,
    smartToShort: Boolean = false
): String {
    var (sizeStr, units) = formatBytes(byteCount, format, longBase).split(' ')

    val decimalSeparator = DecimalFormatSymbols.getInstance().decimalSeparator

    // Takes the digit right after the format's last '.' as the decimal count, so a format of "%.1f
    // %s" gives 1.
    val sizeStrNumberDecimal =
        NumberFormat.getInstance(Locale.getDefault()).parse(format.substringAfterLast('.').first().toString())!!.toInt()

    if (smartToShort && sizeStr.substringBefore(decimalSeparator).length >= 3) {

        if (units.first() == byteUnits[0])
            units = units.replace(byteUnits[0], byteUnits[1])
        else if (units.first() == byteUnits[1])
            units = units.replace(byteUnits[1], byteUnits[2])

        val indexSliceNumber = if (sizeStr.substringBefore(decimalSeparator).length == 3) 0 else 1
        // Shift to the next unit: leading digit, separator, then the configured number of decimals
        sizeStr = buildString {
            append(if (indexSliceNumber == 0) '0' else sizeStr.first())
            append(decimalSeparator)
            append(sizeStr.substring(indexSliceNumber, indexSliceNumber + sizeStrNumberDecimal))
        }
    }

    // Parsed with the default locale, so it matches the separator used by String.format above.
    val sizeStrNumber = NumberFormat.getInstance(Locale.getDefault()).parse(sizeStr)!!.toFloat()
    val sizeStrNumberInt = sizeStrNumber.toInt()

    sizeStr = if (sizeStrNumber - sizeStrNumberInt == 0f) sizeStrNumberInt.toString() else sizeStr

    return "$sizeStr $units"
}

/**
 * Below longBase it uses the first unit letter. Otherwise exp is floor(log base longBase of the
 * count), clamped to the number of letters, and the letter at exp-1 is used. Example: 2048 with
 * base 1024 gives exp 1 and the value 2.0.
 */
private fun formatBytes(bytesCount: Long, format: String, longBase: Long): String {
    val b = byteUnits
    val unit = b[0]
    return if (bytesCount < longBase) {
        String.format(format, bytesCount.toFloat(), unit)
    } else {
        var exp = (ln(bytesCount.toDouble()) / ln(longBase.toDouble())).toInt()
        val prefix: String
        if (b.length < exp) {
            exp = b.length
            prefix = "" + b[b.length - 1]
        } else {
            prefix = "" + b[exp - 1]
        }
        String.format(format, (bytesCount / longBase.toDouble().pow(exp)), prefix)
    }
}

/**
 * Each wrapper returns the Int from the default logger.
 */
fun logInfo(tag: String, message: String): Int = Logger.getDefaultLogger().info(tag, message)
fun logVerbose(tag: String, message: String, throwable: Throwable? = null): Int =
    Logger.getDefaultLogger().verbose(tag, message)

fun logDebug(tag: String, message: String, throwable: Throwable? = null): Int =
    Logger.getDefaultLogger().debug(tag, message, throwable)

fun logWarning(tag: String, message: String, throwable: Throwable? = null): Int =
    Logger.getDefaultLogger().warn(tag, message, throwable)

fun logError(tag: String, message: String, throwable: Throwable? = null): Int =
    Logger.getDefaultLogger().error(tag, message, throwable)
