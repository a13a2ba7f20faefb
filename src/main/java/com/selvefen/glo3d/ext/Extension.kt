package com.selvefen.glo3d.ext

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

fun Fragment.hideKeyboard() {
    view?.let { activity?.hideKeyboard(it) }
}

fun Activity.hideKeyboard() {
    // When nothing has focus, a new View stands in, so the call always gets a non-null view.
    hideKeyboard(currentFocus ?: View(this))
}

infix fun Context.getColorCompat(res: Int) = ContextCompat.getColor(this, res)

/**
 * Plain-call form: getColorCompat(ctx, R.color.x).
 */
@JvmName("getColorCompatOf")
fun getColorCompat(context: Context, res: Int) = ContextCompat.getColor(context, res)

/**
 * Plain-call form of Activity.hideKeyboard(): hideKeyboard(activity).
 */
@JvmName("hideKeyboardOf")
fun hideKeyboard(activity: Activity) = activity.hideKeyboard()

/**
 * Plain-call form for fragments. A dialog fragment's keyboard belongs to its dialog window, so
 * that window's focused view is used when there is one.
 */
@JvmName("hideKeyboardOf")
fun hideKeyboard(fragment: Fragment) {
    val focused = (fragment as? DialogFragment)?.dialog?.currentFocus
    if (focused != null) focused.hideKeyboard() else fragment.hideKeyboard()
}

/**
 * Flag 0 hides the keyboard however it was shown, using the given view's window token.
 */
fun Context.hideKeyboard(view: View) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun View.showKeyboard() {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

// simply call view.focusAndShowKeyboard()
private fun showTheKeyboardNow(view: View) {
    // Shows the keyboard only if the view actually holds focus; post defers the call to a later UI
    // loop pass.
    if (view.isFocused) {
        view.post {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}

fun View.focusAndShowKeyboard() {
    // This is to be called when the window already has focus.
    requestFocus()
    // requestFocus alone is not enough, because the keyboard can show only once the window itself
    // has focus.
    if (this.hasWindowFocus()) {
        showTheKeyboardNow(this)
    } else {
        // We need to wait until the window gets focus.
        this.viewTreeObserver.addOnWindowFocusChangeListener(
            object : ViewTreeObserver.OnWindowFocusChangeListener {
                override fun onWindowFocusChanged(hasFocus: Boolean) {
                    // Acts on the first focus gain only, then removes itself so later focus
                    // changes neither reopen the keyboard nor keep the listener registered.
                    if (hasFocus) {
                        showTheKeyboardNow(this@focusAndShowKeyboard)
                        // It's very important to remove this listener here!!
                        this@focusAndShowKeyboard.viewTreeObserver.removeOnWindowFocusChangeListener(this)
                    }
                }
            })
    }
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}
