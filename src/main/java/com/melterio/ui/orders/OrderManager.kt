/*
 * Reads and writes one order and its line rows through the app's content provider, always keyed by
 * the order id given at construction. Construction loads the four configured tax rates and the
 * service-charge percentage, which later calls depend on: getOrderById and updateTotals add a
 * service total from the percentage, and updateTotals files each line's tax into one of four
 * buckets by matching its rate. updateTotals rebuilds the order's counts and money totals from its
 * lines and writes them back. updateTenderedTotals writes what remains of given cash, card and
 * cheque amounts after paying for one line. The delete methods remove one line, or the whole order
 * with its lines.
 */
package com.melterio.ui.orders

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.preference.PreferenceManager
import android.provider.BaseColumns
import com.melterio.data.PosandroBase
import com.melterio.models.Line
import com.melterio.models.Order
import com.melterio.utils.Extensions
import com.melterio.utils.Shared
import java.math.BigDecimal
import java.math.RoundingMode
import org.joda.time.DateTime

/**
 * id is the order's row id; every order and line query, update and delete here is scoped to it, so
 * one instance serves one order.
 */
class OrderManager(val context: Context, private val id: Long) {
    //region Variables
    private var servicePercentage: Int = 0

    /**
     * Columns fetched for each line row; every column read in getLinesByOrderId must be listed
     * here, since getColumnIndexOrThrow throws for a column missing from the projection.
     */
    private val projectionLines = arrayOf(BaseColumns._ID, "fldItemID", "fldQty", "fldItem", "fldUnitPrice", "fldLineTotal",
            "fldExtras", "fldExtInfo", "fldExtraTotal", "fldDiscountValue", "fldSortOrder", "fldSeperator",
            "fldForcedModifier", "fldOverride", "fldPoints", "fldTaxValue")

    /**
     * Only what updateTotals needs per line; fldDiscountable decides whether a line counts toward
     * the discountable subtotal.
     */
    private val projectionLineTotals = arrayOf("fldTaxValue", "fldExtraTotal", "fldLineTotal", "fldQty", "fldDiscountable")

    /**
     * The two date columns are formatted by SQLite strftime into day/month/year hour:minute text
     * and aliased back to their own names so getColumnIndexOrThrow still finds them.
     */
    private val projections = arrayOf("fldDiscountPercentage", "fldOrderInfo", "fldPeople", "fldSubTotal", "fldTax",
            "fldDiscountValue", "fldTips", "fldTotal", "fldDID", "fldRef", "fldItems", "fldLines",
            "fldPayment", "fldCompletedBy", "fldCreatedBy", "fldDisplayReference", "fldCash", "fldCard", "fldCheque",
            "strftime('%d/%m/%Y %H:%M',fldCreatedDate) as fldCreatedDate", "strftime('%d/%m/%Y %H:%M',fldUpdatedDate) as fldUpdatedDate")

    /**
     * The order of these columns fixes which bucket, tax1 to tax4, a matching line rate feeds in
     * updateTotals.
     */
    private val taxRateProjections = arrayOf("fldTax1", "fldTax2", "fldTax3", "fldTax4")

    /**
     * Order fields that updateTotals needs but cannot derive from the line rows.
     */
    private val orderInfoProjections = arrayOf("fldDiscountPercentage", "fldOrderInfo", "fldStatus", "fldPeople", "fldCustomerID")

    /**
     * Filled once at construction: index 0 holds fldTax1 through index 3 holding fldTax4.
     */
    private val taxRatesArray = DoubleArray(4)
    //endregion

    init {
        // Both must run before any public method; updateTotals compares line rates against
        // taxRatesArray and several methods read servicePercentage.
        setTaxRates()
        setServiceCharge()
    }

    //region Private Methods
    private fun setServiceCharge() {
        // Read once, so a later change to the preference is not seen by this instance.
        servicePercentage = PreferenceManager.getDefaultSharedPreferences(context).getInt("service_charge", 0)
    }

    private fun setTaxRates() {
        // Reads the first settings row only; if the query returns no cursor, all four rates stay
        // at 0.0.
        context.contentResolver.query(PosandroBase.Setting.CONTENT_URI, taxRateProjections, null, null, null)?.use { cursor ->
            cursor.moveToFirst()
            taxRatesArray[0] = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax1"))
            taxRatesArray[1] = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax2"))
            taxRatesArray[2] = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax3"))
            taxRatesArray[3] = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax4"))
        }
    }
    //endregion

    //region Lines
    fun getLinesByOrderId(): ArrayList<Line> {
        val linesList = ArrayList<Line>()
        val selection = "fldOrderID=" + id
        // Lines come back ordered by fldSortOrder, and a null cursor yields an empty list. With no
        // matching rows, moveToFirst leaves the cursor after the last row, so the loop body never
        // runs.
        context.contentResolver.query(PosandroBase.Line.CONTENT_URI, projectionLines, selection, null, "fldSortOrder")?.use { lineCursor ->

            lineCursor.moveToFirst()
            while (!lineCursor.isAfterLast) {
                val line = Line()
                line.id = lineCursor.getLong(lineCursor.getColumnIndexOrThrow(BaseColumns._ID))
                line.qty = lineCursor.getInt(lineCursor.getColumnIndexOrThrow("fldQty"))
                line.item = lineCursor.getString(lineCursor.getColumnIndexOrThrow("fldItem"))
                line.lineTotal = lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("fldLineTotal"))
                line.extras = lineCursor.getString(lineCursor.getColumnIndexOrThrow("fldExtras"))
                line.extInfo = lineCursor.getString(lineCursor.getColumnIndexOrThrow("fldExtInfo"))
                line.extraTotal = lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("fldExtraTotal"))
                line.discountValue = lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("fldDiscountValue"))
                line.seperator = lineCursor.getInt(lineCursor.getColumnIndexOrThrow("fldSeperator"))
                line.forcedModifier = lineCursor.getString(lineCursor.getColumnIndexOrThrow("fldForcedModifier"))
                line.points = lineCursor.getInt(lineCursor.getColumnIndexOrThrow("fldPoints"))
                // Kept as raw "rate|amount" text; updateTenderedTotals splits it when tax is
                // broken down.
                line.taxValue = lineCursor.getString(lineCursor.getColumnIndexOrThrow("fldTaxValue"))
                linesList.add(line)
                lineCursor.moveToNext()
            }

        }
        return linesList
    }

    /**
     * Deletes by the row id appended to the URI and returns the provider's count of removed rows,
     * 0 when none matched.
     */
    fun deleteLineById(lineId: Long): Int {
        val lineUri = ContentUris.withAppendedId(PosandroBase.Line.CONTENT_ID_URI_BASE, lineId)
        return context.contentResolver.delete(lineUri, null, null)
    }
    //endregion

    //region Order
    fun getOrderById(): Order? {
        val orderUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, id)
        // Returns null both when the query yields no cursor and when no row has this id.
        context.contentResolver.query(orderUri, projections, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            val order = Order()
            order.did = cursor.getLong(cursor.getColumnIndexOrThrow("fldDID"))
            order.ref = cursor.getLong(cursor.getColumnIndexOrThrow("fldRef"))
            order.discountPercentage = cursor.getDouble(cursor.getColumnIndexOrThrow("fldDiscountPercentage"))
            order.orderInfo = cursor.getString(cursor.getColumnIndexOrThrow("fldOrderInfo"))
            order.people = cursor.getInt(cursor.getColumnIndexOrThrow("fldPeople"))
            order.cash = cursor.getDouble(cursor.getColumnIndexOrThrow("fldCash"))
            order.card = cursor.getDouble(cursor.getColumnIndexOrThrow("fldCard"))
            order.cheque = cursor.getDouble(cursor.getColumnIndexOrThrow("fldCheque"))
            order.subTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("fldSubTotal"))
            order.discountValue = cursor.getDouble(cursor.getColumnIndexOrThrow("fldDiscountValue"))
            order.tax = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax"))
            order.tips = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTips"))
            order.total = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTotal"))
            order.createdDate = cursor.getString(cursor.getColumnIndexOrThrow("fldCreatedDate"))
            order.updatedDate = cursor.getString(cursor.getColumnIndexOrThrow("fldUpdatedDate"))
            order.items = cursor.getInt(cursor.getColumnIndexOrThrow("fldItems"))
            order.lines = cursor.getInt(cursor.getColumnIndexOrThrow("fldLines"))
            order.completedBy = cursor.getLong(cursor.getColumnIndexOrThrow("fldCompletedBy"))
            order.createdBy = cursor.getLong(cursor.getColumnIndexOrThrow("fldCreatedBy"))

            // Names come from the user table by id; if no user row matches, the name field keeps
            // whatever Order set it to.
            val completedByUri = ContentUris.withAppendedId(PosandroBase.User.CONTENT_ID_URI_BASE, order.completedBy)
            context.contentResolver.query(completedByUri, arrayOf("fldName"), null, null, null)?.use { completedByCursor ->
                if (completedByCursor.moveToFirst()) {
                    order.completedByName = completedByCursor.getString(completedByCursor.getColumnIndexOrThrow("fldName"))
                }
            }

            val createdByUri = ContentUris.withAppendedId(PosandroBase.User.CONTENT_ID_URI_BASE, order.createdBy)
            context.contentResolver.query(createdByUri, arrayOf("fldName"), null, null, null)?.use { cursorCreatedBy ->
                if (cursorCreatedBy.moveToFirst()) {
                    order.createdByName = cursorCreatedBy.getString(cursorCreatedBy.getColumnIndexOrThrow("fldName"))
                }
            }

            // Pipe-separated order info; the order type at index 7 is optional
            val orderInfo = Extensions.splitByPipe(order.orderInfo)

            // fldOrderInfo must hold at least seven pipe fields: index 0 table, 1 customer, 5
            // serviceCharge, 6 taxIncExc, with indexes 2 to 4 not read. Fewer fields make indexing
            // throw, and non-numeric text at 0, 5 or 6 makes parseInt throw NumberFormatException.
            order.table = Integer.parseInt(orderInfo[0])
            order.customer = orderInfo[1]
            order.serviceCharge = Integer.parseInt(orderInfo[5])
            order.taxIncExc = Integer.parseInt(orderInfo[6])
            // An eighth field, when present, becomes the order type; any other count gives an
            // empty type.
            if (orderInfo.size == 8) {
                order.orderType = orderInfo[7]
            } else {
                order.orderType = ""
            }
            // Computed only when the preference is positive and this order's serviceCharge field
            // is 0; e.g. 10 percent of a subtotal of 45.50 gives 4.55. Otherwise serviceTotal
            // keeps the Order default.
            if (servicePercentage > 0 && order.serviceCharge == 0) {
                order.serviceTotal = Extensions.scale2d(BigDecimal(servicePercentage / 100.toDouble() * order.subTotal))
            }


            return order
        }
        return null
    }

    fun deleteOrderById(preInsert: Boolean) {
        val orderUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, id)
        // With preInsert the order row stays and only fldStatus is set to 2; its lines are
        // untouched.
        if (preInsert) {
            val weekId = 2
            val values = ContentValues()
            values.put("fldStatus", weekId)
            context.contentResolver.update(orderUri, values, null, null)
        } else {
            // Lines are deleted only when the order row was actually removed, so if no order row
            // has this id, line rows with that fldOrderID are left in place.
            val rowsDeleted = context.contentResolver.delete(orderUri, null, null)
            if (rowsDeleted > 0) {
                val selection = "fldOrderID=" + id
                context.contentResolver.delete(PosandroBase.Line.CONTENT_URI, selection, null)
            }
        }
    }

    /**
     * Recomputes totals from scratch in a new Order rather than adjusting stored values, so
     * repeated calls give the same result for unchanged lines. The result is written to the order
     * row and returned; fields not filled here, such as payments, names and references, stay at
     * Order defaults in the returned object.
     */
    fun updateTotals(): Order {
        val order = Order()
        val selection = "fldOrderID=" + id
        context.contentResolver.query(PosandroBase.Line.CONTENT_URI, projectionLineTotals, selection, null, null)?.use { cursor ->
            cursor.moveToFirst()
            order.lines = cursor.count
            while (!cursor.isAfterLast) {
                val taxValue = cursor.getString(cursor.getColumnIndexOrThrow("fldTaxValue"))
                val lineTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("fldLineTotal"))
                val extTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("fldExtraTotal"))
                val qty = cursor.getInt(cursor.getColumnIndexOrThrow("fldQty"))
                val discountable = cursor.getInt(cursor.getColumnIndexOrThrow("fldDiscountable"))

                order.items += qty
                // Both the line total and the extras total count toward the subtotal, and the
                // running sum goes through scale2d after each row.
                order.subTotal = Extensions.scale2d(BigDecimal(order.subTotal + (lineTotal + extTotal)))
                if (discountable > 0) {
                    // The discount later applies only to this subtotal of rows with
                    // fldDiscountable above 0.
                    order.discountableSubTotal = Extensions.scale2d(BigDecimal(order.discountableSubTotal + (lineTotal + extTotal)))
                }

                // Tax value is "rate|amount"
                val parsed = Extensions.splitByPipe(taxValue)
                val taxRate = parsed[0].toDouble()
                val taxAmount = parsed[1].toDouble()
                order.tax = Extensions.scale2d(BigDecimal(order.tax + taxAmount))

                // i becomes the 1-based position of the configured rate, so a rate equal to
                // fldTax2's value lands in tax2. Matching uses exact double equality, and a line
                // whose rate matches none of the four still counts in order.tax but in no bucket.
                // Gross buckets add only lineTotal, not extras.
                var i = 0
                for (value in taxRatesArray) {
                    i++
                    if (value == taxRate) {
                        when (i) {
                            1 -> {
                                order.tax1 = Extensions.scale2d(BigDecimal(order.tax1 + taxAmount))
                                order.grossTax1 = Extensions.scale2d(BigDecimal(order.grossTax1 + lineTotal))
                            }
                            2 -> {
                                order.tax2 = Extensions.scale2d(BigDecimal(order.tax2 + taxAmount))
                                order.grossTax2 = Extensions.scale2d(BigDecimal(order.grossTax2 + lineTotal))
                            }
                            3 -> {
                                order.tax3 = Extensions.scale2d(BigDecimal(order.tax3 + taxAmount))
                                order.grossTax3 = Extensions.scale2d(BigDecimal(order.grossTax3 + lineTotal))
                            }
                            4 -> {
                                order.tax4 = Extensions.scale2d(BigDecimal(order.tax4 + taxAmount))
                                order.grossTax4 = Extensions.scale2d(BigDecimal(order.grossTax4 + lineTotal))
                            }
                        }
                    }
                }
                cursor.moveToNext()
            }
        }

        val orderUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, id)
        // Order-level fields are read after the line loop; the same rule of at least seven
        // fldOrderInfo fields applies as in getOrderById.
        context.contentResolver.query(orderUri, orderInfoProjections, null, null, null)?.use { orderCursor ->
            orderCursor.moveToFirst()
            order.discountPercentage = orderCursor.getDouble(orderCursor.getColumnIndexOrThrow("fldDiscountPercentage"))
            order.orderInfo = orderCursor.getString(orderCursor.getColumnIndexOrThrow("fldOrderInfo"))
            order.status = orderCursor.getInt(orderCursor.getColumnIndexOrThrow("fldStatus"))
            order.people = orderCursor.getInt(orderCursor.getColumnIndexOrThrow("fldPeople"))

            val orderInfo = Extensions.splitByPipe(order.orderInfo)

            order.serviceCharge = Integer.parseInt(orderInfo[5])
            order.taxIncExc = Integer.parseInt(orderInfo[6])
            order.table = Integer.parseInt(orderInfo[0])
            order.customer = orderInfo[1]
            if (orderInfo.size == 8) {
                order.orderType = orderInfo[7]
            } else {
                order.orderType = ""
            }

            order.customerID = orderCursor.getLong(orderCursor.getColumnIndexOrThrow("fldCustomerID"))
        }


        // Same rule as in getOrderById: a positive preference and a serviceCharge field of 0 are
        // both needed.
        if (servicePercentage > 0) {
            if (order.serviceCharge == 0) {
                order.serviceTotal = Extensions.scale2d(BigDecimal(servicePercentage / 100.toDouble() * order.subTotal))
            }
        }

        // Example: subtotal 100, discountable subtotal 50, tax 20, service 10 and a 10 percent
        // discount give discountValue 5; total is 125 when taxIncExc is 1, so tax is added, and
        // 105 otherwise.
        if (order.discountPercentage > 0) {
            order.discountValue = Extensions.scale2d(BigDecimal(order.discountPercentage / 100.toDouble() * order.discountableSubTotal))
            if (order.taxIncExc == 1)
                order.total = Extensions.scale2d(BigDecimal(order.subTotal + order.tax + order.serviceTotal - order.discountValue))
            else
                order.total = Extensions.scale2d(BigDecimal(order.subTotal + order.serviceTotal - order.discountValue))
        } else {
            if (order.taxIncExc == 1)
                order.total = Extensions.scale2d(BigDecimal(order.subTotal + order.tax + order.serviceTotal))
            else
                order.total = Extensions.scale2d(BigDecimal(order.subTotal + order.serviceTotal))
        }

        val updateUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, id)
        val values = ContentValues()
        // fldSent is reset to 0 on every recompute; discountPercentage, status and orderInfo are
        // read but not written back.
        values.put("fldSent", 0)
        values.put("fldPeople", order.people)
        values.put("fldItems", order.items)
        values.put("fldLines", order.lines)
        values.put("fldSubTotal", order.subTotal)
        values.put("fldDiscountValue", order.discountValue)
        values.put("fldTax", order.tax)
        values.put("fldTax1", order.tax1)
        values.put("fldTax2", order.tax2)
        values.put("fldTax3", order.tax3)
        values.put("fldTax4", order.tax4)
        values.put("fldGrossTax1", order.grossTax1)
        values.put("fldGrossTax2", order.grossTax2)
        values.put("fldGrossTax3", order.grossTax3)
        values.put("fldGrossTax4", order.grossTax4)
        values.put("fldTotal", order.total)
        // The timestamp text comes from Shared.fmt applied to the current time.
        values.put("fldUpdatedDate", Shared.fmt.print(DateTime()))
        context.contentResolver.update(updateUri, values, null, null)
        return order
    }

    /**
     * Writes the amounts left after paying for one line, taken from cash first, then card, then
     * cheque. Does nothing when the line total is 0 or less.
     */
    fun updateTenderedTotals(line: Line, cash: Double, card: Double, cheque: Double, taxBreakDown: Int) {
        if (line.lineTotal > 0) {

            val values = ContentValues()

            // Service on this line uses HALF_UP rounding; e.g. 10 percent of 8.00 gives 0.80.
            val serviceCharge = if (servicePercentage > 0)
                     Extensions.scale2d(BigDecimal(servicePercentage / 100.toDouble() * line.lineTotal), RoundingMode.HALF_UP)
                else
                0.0

            var taxAmount = 0.0
            // Line tax is included only when taxBreakDown is 1, and line.taxValue must then be
            // "rate|amount" text.
            if (taxBreakDown == 1) {
                val taxValue = line.taxValue
                val parsed = Extensions.splitByPipe(taxValue)
                 taxAmount = parsed[1].toDouble()
            }

            val tenderedAmount = Extensions.scale2d(BigDecimal(cash - (line.lineTotal +  serviceCharge + taxAmount)))

            var extraAmount = 0.0

            // Any shortfall in cash is taken from card, then from cheque
            if (tenderedAmount < 0) {
                values.put("fldCash", 0.0)
                extraAmount = Math.abs(tenderedAmount)
            } else {
                values.put("fldCash", tenderedAmount)
            }

            // Continuing with cash 5 instead: the shortfall is 3.80; card 2 leaves -1.80, so card
            // is stored as 0 and 1.80 carries to cheque; cheque 10 stores 8.20. Card is written
            // only when cash fell short, and cheque only when card did too.
            if (extraAmount > 0) {
                val remainingCard = Extensions.scale2d(BigDecimal(card - extraAmount))
                if (remainingCard < 0) {
                    extraAmount = Math.abs(remainingCard)
                    values.put("fldCard", 0.0)
                } else {
                    values.put("fldCard", remainingCard)
                    extraAmount = 0.0
                }
                if (extraAmount > 0) {
                    val remainingCheque = Extensions.scale2d(BigDecimal(cheque - extraAmount))
                    // A negative remainder is replaced by 0, since a second put on the same key
                    // overwrites the first.
                    values.put("fldCheque", remainingCheque)
                    if (remainingCheque < 0) {
                        values.put("fldCheque", 0.0)
                    }
                }
            }
            val orderUri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, id)
            // Only the columns put above change; when cash covers the line, card and cheque keep
            // their stored amounts.
            context.contentResolver.update(orderUri, values, null, null)
        }
    }
    //endregion

}
