package com.vallelix.extensions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.core.widget.CompoundButtonCompat
import com.google.android.material.snackbar.Snackbar
import java.time.Instant

fun Context.getInflater(): LayoutInflater = LayoutInflater.from(this)

/** Sets the checked state without reporting it to [listener], which stays set afterwards. */
fun CompoundButton.setCheckedSilently(checked: Boolean, listener: CompoundButton.OnCheckedChangeListener) {
    // The listener is removed first, or setting isChecked would call it.
    setOnCheckedChangeListener(null)
    isChecked = checked
    setOnCheckedChangeListener(listener)
}

/** Tints the button's box (or radio) drawable with [color]. */
fun CompoundButton.setDrawableColorFilter(@ColorInt color: Int) {
    // SRC_IN keeps the drawable's shape and replaces its colours with [color]; nothing happens
    // when the button has no drawable.
    CompoundButtonCompat.getButtonDrawable(this)?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}

fun View.setVisible(visible: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** Starts [intent], or tells the user in a toast that no app can open it. */
fun Context.startActivityOrInform(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Shows the data URI when the intent has one, else the whole intent.
        Toast.makeText(this, intent.dataString ?: intent.toString(), Toast.LENGTH_SHORT).show()
    }
}

/**
 * The !! throws when the activity has no android.R.id.content view to attach to.
 */
fun Activity.makeSnackbar(text: String, duration: Int): Snackbar =
    Snackbar.make(findViewById<View>(android.R.id.content)!!, text, duration)

/** This moment as the device writes a date, with the time of day unless [dateOnly]. */
fun Instant.beautify(context: Context, dateOnly: Boolean): CharSequence = DateUtils.formatDateTime(
    context, toEpochMilli(),
    if (dateOnly) DateUtils.FORMAT_SHOW_DATE else DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
)

/** The view extensions for callers that name them as plain functions. */
object ViewUtils {
    fun setDrawableColorFilter(view: CompoundButton, @ColorInt color: Int) = view.setDrawableColorFilter(color)

    fun setCheckedSilently(view: CompoundButton, checked: Boolean, listener: CompoundButton.OnCheckedChangeListener) =
        view.setCheckedSilently(checked, listener)

    fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)
}
