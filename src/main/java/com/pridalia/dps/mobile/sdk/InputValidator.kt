/*
 * Checks user input: whether a bitmap is present, email and phone formats against regex patterns
 * built at runtime by StringUnscrambler, and a name's trimmed length.
 */
package com.pridalia.dps.mobile.sdk

import android.graphics.Bitmap
import java.io.IOException

object InputValidator {

    fun hasBitmap(bitmap: Bitmap?): Boolean {
        return bitmap != null
    }

    fun isValidEmail(email: String): Boolean {
        val pattern = StringUnscrambler.unscramble("", 118)
        return Regex(pattern).matches(email)
    }

    @Throws(IOException::class)
    fun isValidPhone(phone: String): Boolean {
        val pattern = StringUnscrambler.unscramble("", 44)
        // The raw phone must pass the first pattern before its digits are counted.
        if (!Regex(pattern).matches(phone)) return false
        val cleaned = phone.filter { it.isDigit() }
        return when {
            // 11 digits with a leading prefix: validate the remaining 10 digits
            cleaned.length == 11 && cleaned.startsWith("") -> {
                val local = cleaned.drop(1)
                Regex(StringUnscrambler.unscramble("", 1677)).matches(local)
            }
            // For example, "(555) 123-4567" cleans to 10 digits and takes this branch; any other
            // digit count returns false.
            cleaned.length == 10 -> Regex(
                StringUnscrambler.unscramble("", 52)
            ).matches(cleaned)
            else -> false
        }
    }

    fun isValidName(name: String): Boolean {
        // Only trimmed length counts, so " a " fails and 2 to 30 characters pass.
        return name.trim().isNotEmpty() && name.trim().length in 2..30
    }
}
