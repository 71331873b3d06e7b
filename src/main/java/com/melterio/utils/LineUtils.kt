/*
 * Builds display text from comma-separated "key|label" entries, keeping only the part after the
 * first pipe.
 */
package com.melterio.utils

object LineUtils {

    fun getItemWithForcedMods(item: String, mods: String?) : String {
        // Labels are placed before the item, so mods "1|No salt,2|Large" with "Fries" give "No
        // salt, Large Fries". If no entry has a pipe, the item is returned unchanged.
        if(!mods.isNullOrEmpty()) {
            val split = mods!!.split(",")
            val sb = StringBuilder()
            var sep = ""
            for(value in split) {
                val kv = value.split("|")
                if(kv.size > 1) {
                    sb.append(sep).append(kv[1])
                    sep = ", "
                }
            }

            if(sb.isNotEmpty()) return "${sb.toString()} $item"
        }

        return item
    }

    fun getExtras(extInfo: String, extras: String) : String {
        val extList = ArrayList<String>()
        if(extInfo.isNotEmpty()) extList.addAll(extInfo.split(","))
        if(extras.isNotEmpty()) extList.addAll(extras.split(","))

        val sb = StringBuilder()
        // Each label gets its own line led by "+ ", so "a|Bacon" and "b|Egg" give "+ Bacon\n+
        // Egg".
        var sep = "+ "
        for(extra in extList) {
            val kv = extra.split("|")
            if(kv.size > 1) {
                sb.append(sep).append(kv[1])
                sep = "\n+ "
            }
        }

        return sb.toString()
    }
}
