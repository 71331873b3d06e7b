package com.melterio.ui.customers

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.BaseColumns
import android.util.Log

import com.melterio.data.PosandroBase
import com.melterio.models.Customer

/**
 * Holds no state of its own apart from a fixed column list. Every method goes through the
 * context's content resolver against PosandroBase.Customer.CONTENT_URI, so the caller must pass a
 * context whose resolver can reach that provider.
 */
object CustomerManager {

    /**
     * Runs once, the first time the object is touched, so the log line marks first use of the
     * manager rather than app start.
     */
    init {
        Log.i(javaClass.simpleName, "customer manager initialised...")
    }

    /**
     * Checks if any customers are unsynced
     */
    fun checkIfAnyUnsyncedCustomers(context: Context): Boolean {
        var result = false

        // Only the row id is fetched because the method needs just the number of matching rows,
        // not their data.
        val projection = arrayOf(BaseColumns._ID)
        // A row counts as unsynced when fldSent is 0; saveCustomers deletes exactly the other
        // rows, those whose fldSent is not 0.
        val where = "fldSent" + "=0"

        val c = context.contentResolver.query(PosandroBase.Customer.CONTENT_URI, projection, where, null, null)
        // use closes the cursor after reading the count; a null cursor is treated as a count of 0,
        // so the result stays false.
        if ((c?.use { it.count } ?: 0) > 0) {
            result = true           // there are unsynced customers...
        }

        return result
    }

    /*
     * Saves the given customers, replacing those already synced
     */
    fun saveCustomers(context: Context, data: ArrayList<Customer>) {
        //
        // clear out any customers from the device that synced with the server already
        //
        context.contentResolver.delete(
            PosandroBase.Customer.CONTENT_URI,
            "fldSent" + "!=0",
            null
        )

        // Each customer becomes its own inserted row; unsynced rows kept by the delete above stay
        // on the device alongside the new ones.
        for (customer in data) {
            val values = ContentValues().apply {
                put("fldMySqlID", customer.id)
                put("fldName", customer.name)
                put("fldEmail", customer.email)
                put("fldContact", customer.contact)
                // The stored fldSent decides the row's fate later: 0 keeps it out of the next
                // saveCustomers delete and makes checkIfAnyUnsyncedCustomers return true.
                put("fldSent", customer.sent)
                put("fldOther", customer.other)
                put("fldNotes", customer.notes)
                put("fldAddress1", customer.address1)
                put("fldAddress2", customer.address2)
                put("fldAddress3", customer.address3)
                put("fldAddress4", customer.address4)
                put("fldAddress5", customer.address5)
                put("fldPostcode", customer.postcode)
            }
            context.contentResolver.insert(PosandroBase.Customer.CONTENT_URI, values)
        }
    }

    /*
     *  Loads a customer's details as name|contact|address|postcode
     */
    fun lookupCustomerForOrderInfo(context: Context, customerId: Long): String {
        // Stays empty when no row matches or the query gives no cursor, so callers get "" rather
        // than a partial string.
        var result = ""

        val projection = arrayOf(
            BaseColumns._ID,
            "fldMySqlID",
            "fldName",
            "fldContact",
            "fldAddress1",
            "fldAddress2",
            "fldAddress3",
            "fldAddress4",
            "fldAddress5",
            "fldPostcode"
        )

        // customerId is a Long, so concatenating it yields a plain numeric clause such as
        // fldMySqlID=42.
        val where = "fldMySqlID" + "=" + customerId
        val c = context.contentResolver.query(PosandroBase.Customer.CONTENT_URI, projection, where, null, null)

        c?.run {
            // Only the first matching row is used; any further rows with the same fldMySqlID are
            // ignored.
            if (moveToFirst()) {
                val name = c.getString(c.getColumnIndexOrThrow("fldName"))
                val contact = c.getString(c.getColumnIndexOrThrow("fldContact"))
                val add1 = c.getString(c.getColumnIndexOrThrow("fldAddress1"))
                val add2 = c.getString(c.getColumnIndexOrThrow("fldAddress2"))
                val add3 = c.getString(c.getColumnIndexOrThrow("fldAddress3"))
                val add4 = c.getString(c.getColumnIndexOrThrow("fldAddress4"))
                val add5 = c.getString(c.getColumnIndexOrThrow("fldAddress5"))
                val postcode = c.getString(c.getColumnIndexOrThrow("fldPostcode"))
                // Each address line becomes "" if null and is trimmed, then all five are joined
                // with commas even when blank, so the field count is fixed; for example "1 High
                // St", null, " Town ", "", "" gives "1 High St,,Town,,".
                val address = add1.orEmpty().trim() + "," + add2.orEmpty().trim() + "," + add3.orEmpty().trim() + "," + add4.orEmpty().trim() + "," + add5.orEmpty().trim()
                // name, contact and postcode are inserted as read, so a null value shows up as the
                // text "null"; a full result looks like "Ann|0123|1 High St,,Town,,|AB1 2CD".
                result = "$name|$contact|$address|$postcode"
            }
            // run does not close the cursor, so it is closed here once the row has been read.
            close()
        }
        return result
    }

    /*
     * returns the fldMySqlID of another customer with the same contact or email, or 0
     */
    fun checkIfCustomerExists(context: Context, customerId: Long, contact: String, email: String): Long {
        // 0 is the answer when there is nothing to search on or no other matching customer.
        var foundId: Long = 0

        val projection = arrayOf(BaseColumns._ID, "fldMySqlID")

        // With where left null, the query below is skipped and 0 is returned.
        var where: String? = null // stays null when contact and email are both empty
        var whereArgs: Array<String>? = null

        when {
            // The contact is bound through a ? placeholder while customerId is concatenated; the
            // _ID test leaves out the row whose _ID equals customerId.
            contact.trim().isNotEmpty() && email.isEmpty() -> {
                where = "fldContact" + "=? " +
                        "AND " + BaseColumns._ID + "!=" + customerId
                whereArgs = arrayOf(contact.trim())
            }
            contact.trim().isEmpty() && email.isNotEmpty() -> {
                where = "fldEmail" + "=? " +
                        "AND " + BaseColumns._ID + "!=" + customerId
                whereArgs = arrayOf(email.trim())
            }
            contact.trim().isNotEmpty() && email.isNotEmpty() -> {
                where = "(" + "fldContact" + "=?" +
                        " OR " + "fldEmail" + "=?) " +
                        "AND " + BaseColumns._ID + "!=" + customerId
                whereArgs = arrayOf(contact.trim(), email.trim())
            }
        }

        if (where == null) return foundId
        val c = context.contentResolver.query(PosandroBase.Customer.CONTENT_URI, projection, where, whereArgs, null)
        c?.use { c ->
            if (c.moveToFirst()) {
                // If several rows match, only the first returned row's fldMySqlID is used; no sort
                // order is given, so which row comes first is up to the provider.
                foundId = c.getLong(c.getColumnIndexOrThrow("fldMySqlID"))
            }
        }
        return foundId
    }

    /*
     * inserts / updates a customer on the device
     */
    fun insertOrUpdateCustomer(context: Context, customerId: Long, params: ContentValues): Uri? {
        var customerUri: Uri? = null
        // A positive id updates the rows whose fldMySqlID equals it; 0 or a negative id inserts a
        // new row instead.
        if (customerId > 0) {
            val customerWhere = "fldMySqlID" + "=" + customerId
            // The count of updated rows is ignored, so an id that matches no row changes nothing
            // and the method still returns null.
            context.contentResolver.update(
                PosandroBase.Customer.CONTENT_URI,
                params, customerWhere, null
            )
        } else {
            customerUri = context.contentResolver.insert(
                PosandroBase.Customer.CONTENT_URI,
                params
            )
        }
        // Null after an update; after an insert, whatever Uri the resolver returned, which can
        // itself be null.
        return customerUri
    }

    /**
     * Shared by loadCustomers, customerLookup and getCustomerById, so every column they read by
     * name must be listed here, or getColumnIndexOrThrow throws.
     */
    private var projections: Array<String> = arrayOf(
        BaseColumns._ID,
        "fldMySqlID",
        "fldName",
        "fldContact",
        "fldEmail",
        "fldAddress1",
        "fldAddress2",
        "fldAddress3",
        "fldAddress4",
        "fldAddress5",
        "fldPostcode",
        "fldSent",
        "fldOther",
        "fldNotes")

    /*
     *  loads all customers from the db
     */
    fun loadCustomers(context: Context) : ArrayList<Customer> {

        val customers = ArrayList<Customer>()

        // No selection and a sort on fldName, so every customer comes back in name order.
        val c = context.contentResolver.query(
            PosandroBase.Customer.CONTENT_URI,
            projections,
            null,
            null,
            "fldName"
        )

        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs and
        // an empty list is returned.
        c?.use { c ->
            c.moveToFirst()
            while (!c.isAfterLast) {
                val customer = Customer()
                customer._id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID))
                customer.id = c.getLong(c.getColumnIndexOrThrow("fldMySqlID"))
                customer.name = c.getString(c.getColumnIndexOrThrow("fldName"))
                customer.contact = c.getString(c.getColumnIndexOrThrow("fldContact"))
                customer.email = c.getString(c.getColumnIndexOrThrow("fldEmail"))
                customer.address1 = c.getString(c.getColumnIndexOrThrow("fldAddress1"))
                customer.address2 = c.getString(c.getColumnIndexOrThrow("fldAddress2"))
                customer.address3 = c.getString(c.getColumnIndexOrThrow("fldAddress3"))
                customer.address4 = c.getString(c.getColumnIndexOrThrow("fldAddress4"))
                customer.address5 = c.getString(c.getColumnIndexOrThrow("fldAddress5"))
                customer.postcode = c.getString(c.getColumnIndexOrThrow("fldPostcode"))
                customer.other = c.getString(c.getColumnIndexOrThrow("fldOther"))
                customer.notes = c.getString(c.getColumnIndexOrThrow("fldNotes"))
                // fldSent is read as an int; 0 marks the row as not yet synced, as
                // checkIfAnyUnsyncedCustomers counts it.
                customer.sent = c.getInt(c.getColumnIndexOrThrow("fldSent"))
                customers.add(customer)
                c.moveToNext()
            }
        }

        return customers
    }

    /*
     * counts the customers on the device
     */
    fun getCustomerCount(context: Context): Int {
        // Stays 0 only when the query gives no cursor.
        var count = 0
        // With count(*) as the only projection the query yields one row holding the total, read
        // from column 0 by index.
        val c = context.contentResolver.query(
            PosandroBase.Customer.CONTENT_URI,
            arrayOf("count(*)"), null, null, null)
        c?.use { c ->
            c.moveToFirst()
            count = c.getInt(0)
        }
        return count
    }

    /*
     * searches the customer database with the given where clause
     */
    fun customerLookup(context: Context, searchString: String?) : ArrayList<Customer> {

        val customers = ArrayList<Customer>()

        // searchString is passed as the raw selection with no arguments, so it must be a whole
        // where clause over these columns, such as fldName LIKE 'Ann%'; null selects every row,
        // the same result as loadCustomers.
        val c = context.contentResolver.query(
            PosandroBase.Customer.CONTENT_URI,
            projections,
            searchString, null,
            "fldName"
        )

        // Rows are mapped to Customer exactly as in loadCustomers and getCustomerById, so a change
        // to one mapping needs the same change in the other two.
        c?.use { c ->
            c.moveToFirst()
            while (!c.isAfterLast) {
                val customer = Customer()
                customer._id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID))
                customer.id = c.getLong(c.getColumnIndexOrThrow("fldMySqlID"))
                customer.name = c.getString(c.getColumnIndexOrThrow("fldName"))
                customer.contact = c.getString(c.getColumnIndexOrThrow("fldContact"))
                customer.email = c.getString(c.getColumnIndexOrThrow("fldEmail"))
                customer.address1 = c.getString(c.getColumnIndexOrThrow("fldAddress1"))
                customer.address2 = c.getString(c.getColumnIndexOrThrow("fldAddress2"))
                customer.address3 = c.getString(c.getColumnIndexOrThrow("fldAddress3"))
                customer.address4 = c.getString(c.getColumnIndexOrThrow("fldAddress4"))
                customer.address5 = c.getString(c.getColumnIndexOrThrow("fldAddress5"))
                customer.postcode = c.getString(c.getColumnIndexOrThrow("fldPostcode"))
                customer.other = c.getString(c.getColumnIndexOrThrow("fldOther"))
                customer.notes = c.getString(c.getColumnIndexOrThrow("fldNotes"))
                customer.sent = c.getInt(c.getColumnIndexOrThrow("fldSent"))
                customers.add(customer)
                c.moveToNext()
            }
        }
        return customers
    }

    /*
     * loads a customer object from the database by its fldMySqlID
     */
    fun getCustomerById(context: Context, customerId: Long) : Customer? {
        // Matches on the fldMySqlID column, not the local _ID.
        val customWhere = "fldMySqlID" +
                "=" + customerId

        val c = context.contentResolver.query(
            PosandroBase.Customer.CONTENT_URI, projections,
            customWhere, null, "fldName")

        // Null is returned when the query yields no cursor or no row; otherwise the first row, by
        // fldName order, is built into the customer.
        return c?.use { c ->
            if (!c.moveToFirst()) return@use null
            val customer = Customer()
            customer._id = c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID))
            customer.id = c.getLong(c.getColumnIndexOrThrow("fldMySqlID"))
            customer.name = c.getString(c.getColumnIndexOrThrow("fldName"))
            customer.contact = c.getString(c.getColumnIndexOrThrow("fldContact"))
            customer.email = c.getString(c.getColumnIndexOrThrow("fldEmail"))
            customer.address1 = c.getString(c.getColumnIndexOrThrow("fldAddress1"))
            customer.address2 = c.getString(c.getColumnIndexOrThrow("fldAddress2"))
            customer.address3 = c.getString(c.getColumnIndexOrThrow("fldAddress3"))
            customer.address4 = c.getString(c.getColumnIndexOrThrow("fldAddress4"))
            customer.address5 = c.getString(c.getColumnIndexOrThrow("fldAddress5"))
            customer.postcode = c.getString(c.getColumnIndexOrThrow("fldPostcode"))
            customer.other = c.getString(c.getColumnIndexOrThrow("fldOther"))
            customer.notes = c.getString(c.getColumnIndexOrThrow("fldNotes"))
            customer.sent = c.getInt(c.getColumnIndexOrThrow("fldSent"))
            // As the last expression of the use block, this customer becomes the method's return
            // value once the cursor is closed.
            customer
        }
    }

}
