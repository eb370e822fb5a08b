/*
 * Shows a phone field's digits grouped by how many there are, without changing the stored text,
 * and maps cursor offsets between the two forms by counting the digits before the cursor.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Visual transformation that formats phone input as: +1 (555) 123-4567
 */
class PhoneVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val digits = raw.filter { it.isDigit() }

        // Grouping goes by digit count and drops any typed separators: 555123 gives (555) 123, ten
        // digits give (555) 123-4567, and 15551234567 gives +1 (555) 123-4567.
        val formatted = when {
            digits.length < 4 -> digits
            digits.length < 7 -> "(${digits.substring(0, 3)}) ${digits.substring(3)}"
            digits.length < 11 -> "(${digits.substring(0, 3)}) ${digits.substring(3, 6)}-${digits.substring(6)}"
            // Eleven digits not starting with 1, or twelve or more digits, fall through and show
            // the raw text exactly as typed.
            digits.startsWith("1") && digits.length == 11 ->
                "+1 (${digits.substring(1, 4)}) ${digits.substring(4, 7)}-${digits.substring(7)}"
            else -> raw
        }

        // An offset maps to the place after the same number of digits on the other side; raw
        // 5551234567 to (555) 123-4567 maps offset 3 to 4 and offset 10 to 14.
        fun afterDigits(s: String, count: Int): Int {
            var seen = 0
            s.forEachIndexed { i, c -> if (seen == count) return i; if (c.isDigit()) seen++ }
            // When s holds no more than count digits, the offset lands at the end.
            return s.length
        }
        val offsetMapping = object : OffsetMapping {
            // When the shown text equals the raw text, offsets map one to one.
            override fun originalToTransformed(offset: Int): Int =
                if (formatted == raw) offset else afterDigits(formatted, raw.take(offset).count { it.isDigit() })
            override fun transformedToOriginal(offset: Int): Int =
                if (formatted == raw) offset else afterDigits(raw, formatted.take(offset).count { it.isDigit() })
        }

        return TransformedText(AnnotatedString(formatted), offsetMapping)
    }
}
