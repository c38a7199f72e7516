/*
 * Turns Android's three-callback TextWatcher into one abstract textChanged call, which runs only
 * after each edit. A null Editable arrives as an empty string.
 */
package ro.ralverix.access.utils

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher that hands the field's whole text to textChanged after each change.
 */
abstract class TextWatcherImpl : TextWatcher {

    abstract fun textChanged(text: String)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        textChanged(s?.toString() ?: "")
    }
}
