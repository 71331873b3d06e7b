/*
 * Static helpers for display text and screen size: a build label from the current year and the
 * constants below, an address line joined from optional parts, and a large-screen check.
 */
package com.melterio.utils

import android.content.Context
import android.content.res.Configuration
import com.melterio.R
import org.joda.time.DateTime

const val PRINT_SERVER_VERSION = "1.9.9"
const val PRINT_SERVER_FW = 174

class Common {
    companion object {
        fun getBuildText(context: Context) : String {
            // The arguments go into lbl_developed in the order year, version, firmware number, so
            // the string resource must expect them in that order.
            return String.format(context.getString(R.string.lbl_developed), DateTime().year, PRINT_SERVER_VERSION, PRINT_SERVER_FW)
        }

        fun formatAddress(address1: String?, address2: String?, address3: String?, address4: String?, address5: String?, zip: String?) : String {
            val sb = StringBuilder()
            var sep = ""
            val list = ArrayList<String>()
            // Null and empty parts are dropped before joining, so ("1 Main St", null, "", null,
            // null, "12345") gives "1 Main St, 12345", and all-empty input gives an empty string.
            if(!address1.isNullOrEmpty()) list.add(address1)
            if(!address2.isNullOrEmpty()) list.add(address2)
            if(!address3.isNullOrEmpty()) list.add(address3)
            if(!address4.isNullOrEmpty()) list.add(address4)
            if(!address5.isNullOrEmpty()) list.add(address5)
            if(!zip.isNullOrEmpty()) list.add(zip)
            for(address in list) {
                sb.append(sep).append(address)
                sep = ", "
            }

            return sb.toString()
        }

        @Suppress("deprecation")
        fun isTablet(context: Context) : Boolean {
            // Only the size bits of screenLayout are compared, so large and xlarge screens count
            // as tablets.
            return ((context.resources.configuration.screenLayout
                    and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
                    || ((context.resources.configuration.screenLayout
                    and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        }
    }
}
