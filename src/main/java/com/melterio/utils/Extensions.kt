package com.melterio.utils

import android.content.Context
import android.widget.Toast
import java.math.BigDecimal
import java.math.RoundingMode

class Extensions {
    companion object {
        fun Context.toast(message: String, duration: Int) {
            // 0 gives a short toast; any other value, including LENGTH_LONG, gives a long one.
            Toast.makeText(this, message, duration.let { if (it == 0) Toast.LENGTH_SHORT else Toast.LENGTH_LONG }).show()
        }

        fun format2c(value: Double) : String {
            return String.format("%.2f", value)
        }

        /**
         * HALF_EVEN by default: 2.345 gives 2.34, 2.355 gives 2.36.
         */
        fun BigDecimal.scale2d(rounding: RoundingMode = RoundingMode.HALF_EVEN): Double {
            return setScale(2, rounding).toDouble()
        }

        fun String.splitByPipe(): Array<String> {
            return split("|").toTypedArray()
        }
    }
}
