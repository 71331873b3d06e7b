/*
 * Recomputes an order's money totals from its line rows and stores them on the order row, and
 * reads stored totals back for tendering. setTaxRates must run before updateTotals: it loads the
 * four configured tax rates into arrayTaxes, and each line's rate is matched against them to split
 * tax into four buckets. setServiceCharge holds a percentage that updateTotals and tenderTotals
 * apply unless field 5 of the order's info string is non-zero. fldOrderInfo is pipe-separated:
 * table at index 0, customer at 1, service-charge field at 5, tax mode at 6 and an optional order
 * type at 7.
 */
package com.melterio.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melterio.data.PosandroBase;
import com.melterio.models.Order;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.joda.time.DateTime;

public class OrderHelper {
    private Context context;
    private static final String[] taxRateProjections = {
            "fldTax1" , "fldTax2" , "fldTax3" , "fldTax4"
    };
    /**
     * Slot i holds the rate for tax bucket i+1; all zeros until setTaxRates finds a settings row,
     * and getArrayTaxes hands out this same array, so a caller's changes alter later matching.
     */
    private double[] arrayTaxes = new double[4];
    /**
     * Whole percent, for example 10 for ten percent; 0 turns the service charge off.
     */
    private int serviceCharge = 0;

    public OrderHelper(Context context){
        this.context = context;
    }

    public void setTaxRates(){
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(PosandroBase.Setting.CONTENT_URI,taxRateProjections,null,null,null);
        // Only the first settings row is read; with no row, earlier rates stay.
        if (cur != null && cur.moveToFirst()){
            arrayTaxes[0] = cur.getDouble(cur.getColumnIndexOrThrow("fldTax1"));
            arrayTaxes[1] = cur.getDouble(cur.getColumnIndexOrThrow("fldTax2"));
            arrayTaxes[2] = cur.getDouble(cur.getColumnIndexOrThrow("fldTax3"));
            arrayTaxes[3] = cur.getDouble(cur.getColumnIndexOrThrow("fldTax4"));
        }
        if (cur != null) {
            cur.close();
        }
    }

    public double[] getArrayTaxes(){
        return this.arrayTaxes;
    }

    public void setServiceCharge(int serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    private final String[] lineProjections = {
            "fldTaxValue",
            "fldExtraTotal",
            "fldLineTotal",
            "fldQty",
            "fldDiscountable"
    };

    /**
     * With billID above 0 only lines of that bill are summed and the result goes to the bill's own
     * order row; otherwise every line of orderID is summed. Discount, status and info are always
     * read from the orderID row.
     */
    public Order updateTotals(long orderID, long billID) {
        Order order = new Order();
        // Changes the rounding mode of the shared formatter, not the BigDecimal rounding used
        // below.
        Shared.formated.setRoundingMode(RoundingMode.DOWN);

        String where = "fldOrderID=" + orderID;
        // signum gives 1, 0 or -1: a negative billID is not treated as a bill, but it is also not
        // 0, so it never marks the order empty further down.
        int isBill = Long.signum(billID);
        if (isBill > 0) {
            where += " AND fldBillID=" + billID;
        }

        Cursor cursor = context.getContentResolver().query(PosandroBase.Line.CONTENT_URI, lineProjections, where, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            //Loop over lines b/t orderID
            while ( !cursor.isAfterLast() ) {

                String taxValue = cursor.getString(cursor.getColumnIndexOrThrow("fldTaxValue"));
                double lineTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("fldLineTotal"));
                double extraTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("fldExtraTotal"));
                int qty = cursor.getInt(cursor.getColumnIndexOrThrow("fldQty"));
                int discountable = cursor.getInt(cursor.getColumnIndexOrThrow("fldDiscountable"));

                double lineSubTotal = lineTotal + extraTotal;

                // The running sum is rounded to cents after each line; new BigDecimal(double)
                // keeps the binary error, so 0.10 plus 0.20 first becomes 0.30000000000000004 and
                // is stored as 0.30.
                BigDecimal subTotal = new BigDecimal(lineSubTotal + order.subTotal);
                subTotal = subTotal.setScale(2, RoundingMode.HALF_EVEN);
                order.subTotal = subTotal.doubleValue();

                order.items += qty;

                // Only discountable lines build the base that the percentage discount later
                // applies to.
                if (discountable > 0) {
                    BigDecimal dSubTotal = new BigDecimal(lineSubTotal + order.discountableSubTotal);
                    dSubTotal = dSubTotal.setScale(2, RoundingMode.HALF_EVEN);
                    order.discountableSubTotal = dSubTotal.doubleValue();
                }

                // format: taxRate|taxValue
                String taxRateTaxValue[] = taxValue.split("\\|");

                // For a value "20|1.67" the rate is 20.0, and 1.67 is added to the overall tax and
                // to the bucket whose configured rate equals 20.0.
                double taxRate = Double.valueOf(taxRateTaxValue[0]);

                BigDecimal tax = new BigDecimal(order.tax + Double.valueOf(taxRateTaxValue[1]));
                tax = tax.setScale(2, RoundingMode.HALF_EVEN);
                order.tax = tax.doubleValue();

                // Rates are compared with exact double equality and the first matching slot wins;
                // a rate matching no slot still counts in order.tax but in no bucket. The gross
                // figures add lineTotal without the extras.
                for (int i = 0; i< arrayTaxes.length; i++) {
                    if (arrayTaxes[i]==taxRate){
                        switch (i+1){

                            case 1:
                                tax = new BigDecimal(order.tax1 + Double.valueOf(taxRateTaxValue[1]));
                                tax = tax.setScale(2, RoundingMode.HALF_EVEN);
                                order.tax1 = tax.doubleValue();
                                tax = new BigDecimal(order.grossTax1 + lineTotal);
                                tax = tax.setScale(2, RoundingMode.HALF_EVEN);
                                order.grossTax1 = tax.doubleValue();
                                break;

                            case 2:
                                tax = new BigDecimal(order.tax2 + Double.valueOf(taxRateTaxValue[1]));
                                tax = tax.setScale(2, RoundingMode.HALF_EVEN);
                                order.tax2 = tax.doubleValue();
                                tax = new BigDecimal(order.grossTax2 + lineTotal);
                                tax = tax.setScale(2, RoundingMode.HALF_EVEN);
                                order.grossTax2 = tax.doubleValue();
                                break;

                            case 3:
                                tax = new BigDecimal(order.tax3 + Double.valueOf(taxRateTaxValue[1]));
                                tax = tax.setScale(2, RoundingMode.HALF_EVEN);
                                order.tax3 = tax.doubleValue();
                                tax = new BigDecimal(order.grossTax3 + lineTotal);
                                tax = tax.setScale(2, RoundingMode.HALF_EVEN);
                                order.grossTax3 = tax.doubleValue();
                                break;

                            case 4:
                                tax = new BigDecimal(order.tax4 + Double.valueOf(taxRateTaxValue[1]));
                                tax = tax.setScale(2, RoundingMode.HALF_EVEN);
                                order.tax4 = tax.doubleValue();
                                tax = new BigDecimal(order.grossTax4 + lineTotal);
                                tax = tax.setScale(2, RoundingMode.HALF_EVEN);
                                order.grossTax4 = tax.doubleValue();
                                break;
                        }
                        // Leaves the search after the first match, so two slots holding the same
                        // rate never both receive the line.
                        break;
                    }
                }

                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        Uri uri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, orderID);
        cursor = context.getContentResolver().query(uri, orderInfoProjections, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                order.discountPercentage = cursor.getDouble(cursor.getColumnIndexOrThrow("fldDiscountPercentage"));
                order.orderInfo = cursor.getString(cursor.getColumnIndexOrThrow("fldOrderInfo"));
                order.status = cursor.getInt(cursor.getColumnIndexOrThrow("fldStatus"));
                order.people = cursor.getInt(cursor.getColumnIndexOrThrow("fldPeople"));
                // Fields 0, 1, 5 and 6 must be present; field 7 sets the order type only when the
                // string has exactly eight fields.
                String values[] = order.orderInfo.split("\\|");
                order.serviceCharge = Integer.valueOf(values[5]);
                order.taxIncExc = Integer.valueOf(values[6]);
                order.table = Integer.valueOf(values[0]);
                order.customer = values[1];
                order.orderType = (values.length==8) ? values[7] : "";
                order.customerID = cursor.getLong(cursor.getColumnIndexOrThrow("fldCustomerID"));
            }
            cursor.close();
        }

        // Service charge
        if (serviceCharge>0 && order.serviceCharge==0) {
            // For serviceCharge 10 and a subtotal of 45.20, 0.1 × 45.20 is rounded to cents with
            // Math.round, giving 4.52.
            double serviceRate = (double) serviceCharge / 100;
            double serviceValue = serviceRate * order.subTotal;
            serviceValue = Math.round(serviceValue * 100.0) / 100.0;
            order.serviceTotal = serviceValue;
        }

        // totals
        if (order.discountPercentage > 0) {
            // The discount applies to the discountable subtotal only: 10 percent of a discountable
            // 30.00 within a 50.00 subtotal gives 3.00, and with tax mode 0 and no service charge
            // the total is 47.00.
            double discount = order.discountPercentage / 100;
            BigDecimal dscValue = new BigDecimal(discount * order.discountableSubTotal);
            dscValue = dscValue.setScale(2, RoundingMode.HALF_EVEN);
            order.discountValue = dscValue.doubleValue();
            //check if tax included/excluded
            if(order.taxIncExc==1){
                // Tax mode 1 adds the summed tax on top of the subtotal; any other mode leaves it
                // out of the total.
                BigDecimal total = new BigDecimal((order.subTotal + order.tax+ order.serviceTotal) - order.discountValue);
                total = total.setScale(2, RoundingMode.HALF_EVEN);
                order.total = total.doubleValue();
            }else{
                BigDecimal total = new BigDecimal((order.subTotal + order.serviceTotal) - order.discountValue);
                total = total.setScale(2, RoundingMode.HALF_EVEN);
                order.total = total.doubleValue();
            }
        } else {

            //check if tax included/excluded
            if(order.taxIncExc==1){
                BigDecimal total = new BigDecimal(order.subTotal + order.tax+ order.serviceTotal);
                total = total.setScale(2, RoundingMode.HALF_EVEN);
                order.total = total.doubleValue();
            }else{
                BigDecimal total = new BigDecimal(order.subTotal + order.serviceTotal);
                total = total.setScale(2, RoundingMode.HALF_EVEN);
                order.total = total.doubleValue();
            }
        }

        // When billing, totals go to the bill's row, and the orderID row is not updated by this
        // call.
        if (isBill > 0) {
            uri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, billID);
        } else {
            uri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, orderID);
        }

        ContentValues values = new ContentValues();
        // An order is marked empty only when it has no items, table 0, no customer, no order type
        // and billID is exactly 0. A status of -1 is lifted back to 0 once any of these changes,
        // and other statuses stay as they are.
        if (order.items == 0 && order.table == 0 && order.customer.isEmpty() && order.orderType.isEmpty() && isBill == 0) {
            // empty order gets status -1
            values.put("fldStatus", -1);
        } else if(order.status == -1) {
            // order no longer empty: status -1 back to 0
            values.put("fldStatus", 0);
        }
        // Every recompute clears fldSent to 0 and stamps fldUpdatedDate with the current time
        // through Shared.fmt.
        values.put("fldSent",0);
        values.put("fldPeople", order.people);
        values.put("fldItems", order.items);
        values.put("fldSubTotal",order.subTotal);
        values.put("fldTax",order.tax);
        values.put("fldDiscountValue", order.discountValue);
        values.put("fldTotal", order.total);

        values.put("fldTax1", order.tax1);
        values.put("fldTax2", order.tax2);
        values.put("fldTax3", order.tax3);
        values.put("fldTax4", order.tax4);

        values.put("fldGrossTax1", order.grossTax1);
        values.put("fldGrossTax2", order.grossTax2);
        values.put("fldGrossTax3", order.grossTax3);
        values.put("fldGrossTax4", order.grossTax4);

        values.put("fldUpdatedDate", Shared.fmt.print(new DateTime()));
        context.getContentResolver().update(uri, values, null, null);

        return order;
    }

    private final String[] orderInfoProjections = {
            "fldDiscountPercentage",
            "fldOrderInfo",
            "fldStatus",
            "fldPeople",
            "fldCustomerID"
    };

    private final String[] tenderTotalsProjections = {
            "fldDiscountPercentage",
            "fldOrderInfo",
            "fldPeople",
            "fldSubTotal",
            "fldTax",
            "fldDiscountValue",
            "fldTotal"
    };

    /**
     * Reads the totals already stored on an order row without recomputing them; only the service
     * total is worked out afresh from the current serviceCharge. Fields left unread, such as the
     * tax buckets, keep the model's defaults.
     */
    public Order tenderTotals(long keyID) {
        Order order = new Order();
        Uri uri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, keyID);
        Cursor cursor = context.getContentResolver().query(uri, tenderTotalsProjections, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            order.discountPercentage = cursor.getDouble(cursor.getColumnIndexOrThrow("fldDiscountPercentage"));
            order.people = cursor.getInt(cursor.getColumnIndexOrThrow("fldPeople"));
            order.subTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("fldSubTotal"));
            order.discountValue = cursor.getDouble(cursor.getColumnIndexOrThrow("fldDiscountValue"));
            order.tax = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTax"));
            order.total = cursor.getDouble(cursor.getColumnIndexOrThrow("fldTotal"));
            String orderInfo = cursor.getString(cursor.getColumnIndexOrThrow("fldOrderInfo"));
            String values[] = orderInfo.split("\\|");
            order.table = Integer.valueOf(values[0]);
            order.customer = values[1];
            order.serviceCharge = Integer.valueOf(values[5]);
        }
        if (cursor != null) {
            cursor.close();
        }

        // Service charge
        if (serviceCharge!=0 && order.serviceCharge==0) {
            double serviceRate = (double) serviceCharge / 100;
            double serviceValue = serviceRate * order.subTotal;
            serviceValue = Math.round(serviceValue * 100.0) / 100.0;
            order.serviceTotal = serviceValue;
        }

        return order;
    }

    /**
     * True only for a positive employee id without the permission; an id of 0 or below never asks
     * for a PIN.
     */
    public static boolean showPinAuthentication(int empId, boolean hasPermission) {
        return empId > 0 && !hasPermission;
    }
}
