package android.calltech.com.utilities

import android.calltech.com.launcher.AppDelegate
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.URLSpan
import android.widget.TextView
import java.util.Locale
import java.util.UUID

/**
 * Settings and small helpers shared by the whole app: preference keys, the notification channel,
 * the Lottie asset names, the server address, and text conversions between Arabic and English.
 */
object Constants {

    // region Preference keys
    /**
     * The name of the app's SharedPreferences file (AppDelegate, BaseFragment). Logging out clears
     * that whole file.
     */
    const val KEY_APP_REFER = "calltech_canteen_prefs"
    const val KEY_AUTH_TOKEN = "auth_token"
    const val KEY_BUNDLE_ID = "bundle_id"
    const val KEY_IS_LOGGDED_IN = "is_logged_in"
    const val PUSH_TOKEN = "push_token"
    // endregion

    // region Notifications
    const val channelId = "calltech_canteen_notifications"
    const val channelName = "CallTech Canteen"
    // endregion

    // region Lottie assets (src/main/assets)
    const val loader = "loader.json"
    const val calltechSplash = "calltechSplash.json"
    // endregion

    // region Server
    /**
     * The canteen server's address, the one setting every request is sent to. It is read from the
     * system property canteen.server.url (tests and the README's start command set it), else the
     * stand-in server on this machine. Retrofit needs it to end in "/", which is added if missing.
     */
    var baseUrl: String = System.getProperty("canteen.server.url", "http://127.0.0.1:8080/")!!
        .let { if (it.endsWith("/")) it else "$it/" }

    /**
     * Invoices are served by the same server: canteen/invoices/Order-N.pdf is resolved against it.
     */
    val baseInvoiceUrl: String get() = baseUrl
    // endregion

    // region Installation id
    /**
     * Kept apart from KEY_APP_REFER, so that logging out (which clears that file) keeps the id.
     */
    private const val INSTALLATION_PREFS = "calltech_installation"
    private const val KEY_DEVICE_UNIQUE_ID = "device_unique_id"

    /**
     * A stable id of this installation: a random UUID made on first use and kept in
     * SharedPreferences, so every later call answers the same until the app's data is wiped.
     */
    @JvmStatic
    @Synchronized
    fun getUniqueId(context: Context): String? {
        val prefs = (context.applicationContext ?: context)
            .getSharedPreferences(INSTALLATION_PREFS, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_DEVICE_UNIQUE_ID, null)
        if (id.isNullOrEmpty()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_UNIQUE_ID, id).apply()
        }
        return id
    }
    // endregion

    // region Language
    /**
     * True when the app's current locale language is Arabic ("ar"). The app's own configuration is
     * asked first; before the application exists the JVM default locale answers.
     */
    @JvmStatic
    fun isLangArabic(): Boolean = currentLocale().language == "ar"

    private fun currentLocale(): Locale {
        return try {
            val locales = AppDelegate.instance.resources.configuration.locales
            if (locales.isEmpty) Locale.getDefault() else locales.get(0)
        } catch (e: Exception) {
            // AppDelegate.instance is not set yet (no Application created).
            Locale.getDefault()
        }
    }

    /**
     * Arabic-Indic (٠-٩) and Persian (۰-۹) digits become ASCII 0-9, the Arabic decimal and
     * thousands separators (٫ ٬) become "." and ",", and the Arabic letter mark that Arabic number
     * formatting puts before a minus sign is dropped; everything else is kept. For example
     * String.format("%.2f", 12.5) in Arabic, "١٢٫٥٠", gives "12.50". Null stays null.
     */
    @JvmStatic
    fun convertToEnglish(value: String?): String? {
        if (value == null) return null
        val converted = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                in '\u0660'..'\u0669' -> converted.append('0' + (c - '\u0660'))
                in '\u06F0'..'\u06F9' -> converted.append('0' + (c - '\u06F0'))
                '\u066B' -> converted.append('.')
                '\u066C' -> converted.append(',')
                '\u061C' -> { }
                else -> converted.append(c)
            }
        }
        return converted.toString()
    }

    /**
     * English month and weekday names in a date become Arabic when the app is in Arabic, e.g.
     * "Mon, 05 Jan 2024" gives "الاثنين, 05 يناير 2024"; in any other language the text is returned
     * as it is. Full names are replaced before the three-letter ones, so "January" does not become
     * "ينايرuary". The Arabic names hold no Latin letters, so no later replacement rewrites an
     * earlier one.
     */
    @JvmStatic
    fun convertToAr(value: String): String {
        if (!isLangArabic()) return value
        var result = value
        for ((english, arabic) in FULL_NAMES) result = result.replace(english, arabic)
        for ((english, arabic) in SHORT_NAMES) result = result.replace(english, arabic)
        return result
    }

    private val FULL_NAMES = listOf(
        "January" to "يناير", "February" to "فبراير", "March" to "مارس", "April" to "أبريل",
        "June" to "يونيو", "July" to "يوليو", "August" to "أغسطس", "September" to "سبتمبر",
        "October" to "أكتوبر", "November" to "نوڤمبر", "December" to "ديسمبر",
        "Sunday" to "الأحد", "Monday" to "الاثنين", "Tuesday" to "الثلاثاء", "Wednesday" to "الأربعاء",
        "Thursday" to "الخميس", "Friday" to "الجمعة", "Saturday" to "السبت"
    )

    private val SHORT_NAMES = listOf(
        "Jan" to "يناير", "Feb" to "فبراير", "Mar" to "مارس", "Apr" to "أبريل", "May" to "مايو",
        "Jun" to "يونيو", "Jul" to "يوليو", "Aug" to "أغسطس", "Sep" to "سبتمبر", "Oct" to "أكتوبر",
        "Nov" to "نوڤمبر", "Dec" to "ديسمبر",
        "Sun" to "الأحد", "Mon" to "الاثنين", "Tue" to "الثلاثاء", "Wed" to "الأربعاء",
        "Thu" to "الخميس", "Fri" to "الجمعة", "Sat" to "السبت"
    )
    // endregion

    // region Text views
    /**
     * Every link (URLSpan) in the view's text is replaced by one with the same address that draws
     * without an underline; the links still open when tapped.
     */
    @JvmStatic
    fun stripUnderlines(textView: TextView) {
        val text = textView.text ?: return
        val spannable: Spannable = if (text is Spannable) text else SpannableString(text)
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        if (spans.isEmpty()) return
        for (span in spans) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            val flags = spannable.getSpanFlags(span)
            spannable.removeSpan(span)
            spannable.setSpan(URLSpanNoUnderline(span.url), start, end, flags)
        }
        textView.text = spannable
    }

    private class URLSpanNoUnderline(url: String?) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }
    // endregion
}
