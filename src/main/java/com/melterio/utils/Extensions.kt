/*
 * Static helpers for showing toasts, formatting and rounding numbers to two decimals, and
 * splitting strings on a pipe.
 */
package com.melterio.utils

import android.content.Context
import android.widget.Toast
import java.math.BigDecimal
import java.math.RoundingMode

class Extensions {
    companion object {
        fun toast(context: Context, message: String, duration: Int) {
            // Only 0 maps to a short toast, and any other value shows a long one.
            Toast.makeText(context, message, duration.let { if (it == 0) Toast.LENGTH_SHORT else Toast.LENGTH_LONG }).show()
        }

        fun format2c(value: Double) : String {
            // The default locale is used, so the decimal separator may be a comma.
            return String.format("%.2f", value)
        }

        fun scale2d(value: BigDecimal, rounding: RoundingMode = RoundingMode.HALF_EVEN): Double {
            // With HALF_EVEN, 2.345 becomes 2.34 and 2.355 becomes 2.36.
            return value.setScale(2, rounding).toDouble()
        }

        fun splitByPipe(value: String): Array<String> {
            return value.split("|").toTypedArray()
        }
    }
}
