/*
 * Prints one order's sales receipt on a receipt printer as a background task. onPreExecute runs on
 * the UI thread: it shows a spinner and reads preferences, the print-settings row, the order row,
 * the order's lines cursor, the completing user's name and the tax rates into fields.
 * doInBackground opens the port and builds the whole receipt into the shared byte list, as raster
 * images or as line-mode text depending on the port settings. It then checks printer status and
 * writes the bytes inside a checked block. onPostExecute closes the lines cursor, dismisses the
 * spinner and passes the result text (empty when nothing failed) to the context, which must
 * implement SalesPrintResponse.
 */
package com.melterio.printing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;

import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.stariosdk.RasterDocument;
import com.melterio.stariosdk.StarBitmap;
import com.melterio.utils.Shared;
import com.melterio.utils.Utils;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.joda.time.DateTime;

public class SalesPrint extends AsyncTask<String, Integer, String> {

    //declare progress dialog
    public ProgressDialog _progressDialog;

    /**
     * Scratch buffer that the render helpers reuse for each encoded chunk. doInBackground
     * reassigns it to hold the finished receipt that is written to the port.
     */
    private byte[] data;
    /**
     * Boxed copy of the latest chunk, needed because chunks are appended to list through
     * Arrays.asList, which takes object elements.
     */
    private Byte[] tempList;

    /**
     * Opened in doInBackground and released on every path out of it, including the path that
     * rethrows a non-port error.
     */
    private StarIOPort port = null;

    /**
     * Decoded from the settings row's logo blob and left null when the blob is null; only raster
     * mode prints it.
     */
    private Bitmap bitmapLogo;

    /**
     * Printer address. It is read from preferences only when the settings row exists.
     */
    private String tcp;
    /**
     * Picks the rendering path in doInBackground: empty or the literal ";d127" gives raster
     * output, and any other value gives line-mode text.
     */
    private String portSettings;

    private String header;
    private String footer;
    private String registerName;
    private boolean printReference;
    private boolean showServedBy;
    /**
     * Reference printed after the register name. It falls back to the plain order reference when
     * the stored display reference is 0.
     */
    private long displayReference;

    /**
     * Row id of the order being printed. It is used both to load the order row and to filter the
     * lines.
     */
    private Long mLiteID;
    /**
     * Optional card-transaction strings keyed txt_*. When non-null, raster mode prints them as a
     * customer-copy block; line mode does not read it.
     */
    private Bundle bundleSumUpDetails;
    /**
     * When positive, lines are matched on fldBillID instead of fldOrderID, with mLiteID as the
     * value.
     */
    private long parentOrderID;

    private String[] printing_projections = new String[]{"_id", "fldHeader", "fldFooter", "fldLogo"};

    /**
     * Columns read from the single order row. fldOrderInfo holds pipe-separated fields that are
     * split in onPreExecute.
     */
    private static String[] order_projections = new String[]{"fldOrderInfo", "fldPeople", "fldSubTotal", "fldTax1", "fldTax2", "fldTax3", "fldTax4", "fldDiscountValue", "fldTotal", "fldTendered", "fldCash", "fldCard", "fldCheque", "fldCompletedBy", "fldRef", "fldPayment", "fldDisplayReference"};

    private static String[] line_projections = new String[]{"_id", "fldQty", "fldItem", "fldUnitPrice", "fldTaxValue", "fldLineTotal", "fldExtras", "fldExtInfo", "fldExtraTotal", "fldDiscountValue", "fldItemID", "fldForcedModifier", "fldTranslation"};

    private String customer = null;
    private String contact = null;
    private String add = null;
    private String payment;
    private int people = 0;
    private int table = 0;
    /**
     * Sixth field of fldOrderInfo. The service charge line prints only when this is 0 and the
     * percentage is positive. The default of 1 keeps that line off if the order row is not found.
     */
    private int sCharged = 1;
    /**
     * Whole-number percent taken from the int preference service_charge, e.g. 10 means 10%.
     */
    private double serviceChargePercentage;

    private double taxrate1;
    private double taxrate2;
    private double taxrate3;
    private double taxrate4;


    /**
     * Opened in onPreExecute, walked by whichever process method runs, and closed in
     * onPostExecute.
     */
    private Cursor cLines;

    /**
     * Tax amounts of the order, paired by number with taxrate1-4 and taxLabel1-4. A tax line
     * prints only when both its rate and its amount are above 0.
     */
    private double tax1;
    private double tax2;
    private double tax3;
    private double tax4;
    private double discount;

    /**
     * Two-decimal UK-locale text, e.g. 12.5 becomes "12.50". The service charge is later parsed
     * back from this string.
     */
    private String subtotal;
    /**
     * Two-decimal text. It is also parsed into a BigDecimal to compute the change.
     */
    private String total;

    /**
     * Stays 0 unless fldTendered is non-null. The tendered and change lines print only when it is
     * above 0, and only in raster mode.
     */
    private BigDecimal amountTendered = new BigDecimal(0);
    private BigDecimal change = new BigDecimal(0);
    private String completed_by = null;
    private Locale ukLocale;

    /**
     * The receipt being built, in print order. Every helper appends to it, and doInBackground
     * unboxes it into data in one pass once building ends.
     */
    private ArrayList<Byte> list = new ArrayList<>();

    private Context context;

    private static String[] taxRateProjections = new String[]{"fldTax1", "fldTax2", "fldTax3", "fldTax4", "fldTaxLabel1", "fldTaxLabel2", "fldTaxLabel3", "fldTaxLabel4"};
    /**
     * Custom tax names. A null column value becomes "", so the isEmpty checks made while
     * formatting tax lines can fall back to the default tax text.
     */
    private String taxLabel1,taxLabel2,taxLabel3,taxLabel4;

    /**
     * When true, an item line shows fldLineTotal alone and its modifiers line shows fldExtraTotal.
     * When false, the item line shows their sum and the modifiers line has no price.
     */
    private boolean printModifierTotal;

    /**
     * Set by casting the context in onPreExecute, so the context passed in must implement
     * SalesPrintResponse or that cast throws ClassCastException.
     */
    public SalesPrintResponse interfaceSalesPrint = null;

    /**
     * Receives the result string: empty when printing raised no port error, otherwise a message
     * meant for display.
     */
    public interface SalesPrintResponse {
        void salesPrintUpdate(String error);
    }

    /**
     * Only stores its arguments and creates the dialog. All database and preference reads wait for
     * onPreExecute. onPostExecute later casts the same context to Activity.
     */
    public SalesPrint(Context context, long liteID, Bundle bundleSumUpDetails, long parentOrderID) {

        this.context = context;
        this.mLiteID = liteID;
        this.bundleSumUpDetails=bundleSumUpDetails;
        this.parentOrderID = parentOrderID;

        //instantiation of the progress dialog
        _progressDialog = new ProgressDialog(context);

    }

    /**
     * Runs on the UI thread before doInBackground and fills every field the render methods read.
     * The lines cursor it opens stays open for doInBackground.
     */
    protected void onPreExecute() {

        interfaceSalesPrint = (SalesPrintResponse) context;

        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setMessage(context.getResources().getString(R.string.sales_printing_progress));
        // Not cancelable, so the spinner stays up until onPostExecute dismisses it.
        _progressDialog.setCancelable(false);
        _progressDialog.show();

        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(context);

        registerName = sharedpref.getString("registerName", "");
        // The reference block and the served-by line both print unless their preferences are
        // switched off.
        printReference = sharedpref.getBoolean("print_ref", true);
        showServedBy = sharedpref.getBoolean("show_served_by",true);
        String model = sharedpref.getString("ip4_model", "");
        String macAds = sharedpref.getString("macAds", "");

        // The UK locale gives every %.2f amount a dot decimal separator, whatever the device
        // locale.
        ukLocale = Locale.UK;

        // Only the first settings row is read; its header, footer and logo feed both rendering
        // paths.
        Cursor cPrinting = context.getContentResolver().query(PosandroBase.Setting.CONTENT_URI, printing_projections, null, null, null);

        if(cPrinting!=null){
            if(cPrinting.moveToFirst()){

                // The printer address is read only inside this branch, so it depends on the
                // settings row being present.
                tcp = sharedpref.getString("ip4", "");

                byte[] logo = cPrinting.getBlob(cPrinting.getColumnIndexOrThrow("fldLogo"));
                if (logo != null) {
                    bitmapLogo = BitmapFactory.decodeByteArray(logo, 0, logo.length);
                }

                header = cPrinting.getString(cPrinting.getColumnIndexOrThrow("fldHeader"));
                footer = cPrinting.getString(cPrinting.getColumnIndexOrThrow("fldFooter"));

            }
            cPrinting.close();
        }

        // Combines address, model and MAC into the settings string that later chooses raster or
        // line mode.
        portSettings = Utils.GetPortSetting(tcp,model,macAds);

        Uri myOrder = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
        Cursor c = context.getContentResolver().query(myOrder, order_projections, null, null, null);

        if(c!=null) {
            if (c.moveToFirst()) {

                // A display reference of 0 means none is set, so the order reference is printed
                // instead, e.g. fldRef 57 with fldDisplayReference 0 prints 57.
                long order_ref = c.getLong(c.getColumnIndexOrThrow("fldRef"));
                //get the new displayReference (with color coding)
                displayReference = c.getLong(c.getColumnIndexOrThrow("fldDisplayReference"));
                if (displayReference == 0) {
                    displayReference = order_ref;
                }

                String linesSelection = "";

                // With a positive parentOrderID the lines are matched on fldBillID, otherwise on
                // fldOrderID, e.g. mLiteID 42 gives the selection fldOrderID=42.
                if (parentOrderID > 0) {
                    linesSelection = "fldBillID" + "=" + mLiteID;
                } else {
                    linesSelection = "fldOrderID" + "=" + mLiteID;
                }

                // Sorted by fldSortOrder so lines print in their stored order. This cursor
                // outlives the method and is closed in onPostExecute.
                cLines = context.getContentResolver().query(PosandroBase.Line.CONTENT_URI, line_projections, linesSelection, null, "fldSortOrder");

                String strOrderInfo = c.getString(c.getColumnIndexOrThrow("fldOrderInfo"));

                // Split on "|" into at most 8 parts. Parts 0 to 5 are read as table, customer,
                // contact, address, postcode and service flag, e.g. "5|C|T|A|P|0" gives table 5
                // and sCharged 0.
                String[] oInfo = strOrderInfo.split("\\|", 8);
                //table
                table = Integer.valueOf(oInfo[0]);
                //people
                people = c.getInt(c.getColumnIndexOrThrow("fldPeople"));
                //customer
                customer = oInfo[1];
                contact = oInfo[2];
                add = oInfo[3];
                //add postcode
                add = add + "," + oInfo[4];

                sCharged = Integer.valueOf(oInfo[5]);

                Double tempSubtotal = c.getDouble(c.getColumnIndexOrThrow("fldSubTotal"));
                subtotal = String.format(ukLocale, "%.2f", tempSubtotal);

                tax1 = c.getDouble(c.getColumnIndexOrThrow("fldTax1"));
                tax2 = c.getDouble(c.getColumnIndexOrThrow("fldTax2"));
                tax3 = c.getDouble(c.getColumnIndexOrThrow("fldTax3"));
                tax4 = c.getDouble(c.getColumnIndexOrThrow("fldTax4"));
                discount = c.getDouble(c.getColumnIndexOrThrow("fldDiscountValue"));

                Double tempTotal = c.getDouble(c.getColumnIndexOrThrow("fldTotal"));
                total = String.format(ukLocale, "%.2f", tempTotal);

                payment =  c.getString(c.getColumnIndexOrThrow("fldPayment"));

                // MathContext.UNLIMITED keeps every digit, so neither the tendered amount nor the
                // change from the subtraction below is rounded.
                MathContext mc = MathContext.UNLIMITED;
                // The tendered value is read as text so BigDecimal keeps its exact digits. Change
                // is tendered minus the two-decimal total, e.g. "20" minus "12.50" gives 7.50.
                String str = c.getString(c.getColumnIndexOrThrow("fldTendered"));
                if (str != null) {
                    amountTendered = new BigDecimal(str, mc);
                    BigDecimal bdTotal = new BigDecimal(total);
                    change = amountTendered.subtract(bdTotal, mc);
                }

                //completed by
                int who = c.getInt(c.getColumnIndexOrThrow("fldCompletedBy"));
                Uri completedBy = ContentUris.withAppendedId(PosandroBase.User.CONTENT_ID_URI_BASE, who);

                // Name of the user who completed the order. If no row is found, completed_by stays
                // null and the served-by line is skipped.
                Cursor cWho = context.getContentResolver().query(completedBy, new String[]{"fldName"}, null, null, null);
                if (cWho != null) {
                    if (cWho.moveToFirst()) {
                        completed_by = cWho.getString(0);
                    }
                    cWho.close();
                }

                //tax rates
                Cursor cTaxRates = context.getContentResolver().query(PosandroBase.Setting.CONTENT_URI, taxRateProjections, null, null, null);

                if(cTaxRates!=null){
                    if(cTaxRates.moveToFirst()){

                        // Rates come from the settings table, separate from the order's tax
                        // amounts read above.
                        taxrate1 = cTaxRates.getDouble(cTaxRates.getColumnIndexOrThrow("fldTax1"));
                        taxrate2 = cTaxRates.getDouble(cTaxRates.getColumnIndexOrThrow("fldTax2"));
                        taxrate3 = cTaxRates.getDouble(cTaxRates.getColumnIndexOrThrow("fldTax3"));
                        taxrate4 = cTaxRates.getDouble(cTaxRates.getColumnIndexOrThrow("fldTax4"));

                        taxLabel1 = cTaxRates.getString(cTaxRates.getColumnIndexOrThrow("fldTaxLabel1"));
                        taxLabel2 = cTaxRates.getString(cTaxRates.getColumnIndexOrThrow("fldTaxLabel2"));
                        taxLabel3 = cTaxRates.getString(cTaxRates.getColumnIndexOrThrow("fldTaxLabel3"));
                        taxLabel4 = cTaxRates.getString(cTaxRates.getColumnIndexOrThrow("fldTaxLabel4"));

                        // Nulls become "" so the tax line code can use isEmpty to choose the
                        // default label.
                        taxLabel1 = taxLabel1 == null ? "" : taxLabel1;
                        taxLabel2 = taxLabel2 == null ? "" : taxLabel2;
                        taxLabel3 = taxLabel3 == null ? "" : taxLabel3;
                        taxLabel4 = taxLabel4 == null ? "" : taxLabel4;
                    }

                    cTaxRates.close();
                }
            }

            c.close();
        }

        // Read as an int preference and widened to double for the percentage math.
        serviceChargePercentage = sharedpref.getInt("service_charge",0);

        printModifierTotal = sharedpref.getBoolean("print_mod_total", false);
    }

    /**
     * Runs off the UI thread. Builds the entire receipt in memory first, then checks status, then
     * writes it in one checked block. A StarIOPortException becomes the returned message; any
     * other Throwable releases the port and propagates.
     */
    protected String doInBackground(String... params) {

        String result = "";

        try {
            try {

                // Opens the port with a 10000 ms timeout.
                port = StarIOPort.getPort(tcp, portSettings, 10000, context);

                try {
                    // Waits half a second after opening, before the status read below. An
                    // interrupt only ends the wait early.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                // Empty settings or the literal ";d127" select raster rendering; every other value
                // selects line-mode text. Both paths append to list.
                if (portSettings.isEmpty() || portSettings.equals(";d127")) {
                    processRasterData();
                }
                else {
                    processLineModeData();
                }

                // Unboxes the built list into the byte array that is written to the port.
                data = new byte[list.size()];

                for (int i = 0; i < data.length; i++) {
                    data[i] = list.get(i);
                }

                // Status is read before printing so nothing is written while the printer is
                // offline. The message names the cause, checked in order: cover open, then paper
                // empty, then plain offline.
                StarPrinterStatus status = port.retreiveStatus();

                if (status.offline) {
                    if (status.coverOpen) {
                        throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_cover_open));
                    }
                    else if (status.receiptPaperEmpty) {
                        throw new StarIOPortException(context.getResources().getString(R.string.lbl_paper_not_present));
                    }
                    else {
                        //Offline
                        throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
                    }
                }

                StarPrinterStatus printerStatus;
                // All receipt bytes go out between beginCheckedBlock and endCheckedBlock. The
                // status returned at the end is the one checked for a cutter error or a printer
                // gone offline.
                printerStatus = port.beginCheckedBlock();

                // Offline at the start of the checked block aborts before any receipt data is
                // sent.
                if (printerStatus.offline == true) {

                    //Offline
                    throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
                }

                if (this.data != null) {
                    port.writePort(this.data, 0, this.data.length);
                }

                /*
                 End of commands
                 */
                printerStatus = port.endCheckedBlock();

                // Both checks use the status returned by endCheckedBlock, after all data was sent.
                if (printerStatus.cutterError == true) {
                    throw new StarIOPortException(context.getResources().getString(R.string.lbl_cutter_error));
                }

                if (printerStatus.offline == true) {
                    throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
                }

            }
            catch (StarIOPortException e) {

                e.printStackTrace();

                // A port exception with an empty message is reported with the generic
                // failed-to-connect text instead.
                if (!e.getMessage().isEmpty()) {
                    result = e.getMessage();
                }
                else {
                    result = context.getResources().getString(R.string.failed_to_connect);
                }
            }
        }
        catch (Throwable t) {
            //release the port before passing the error on
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The port is released before the error propagates, so a failure outside the printer
            // calls does not leave it open.
            throw t;
        }

        // On the normal path and after a caught port exception the port is released here. A
        // failure to release replaces the result with that failure's message.
        if (port != null) {
            try {
                StarIOPort.releasePort(port);
            }
            catch (Exception e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }

        return result;
    }

    /**
     * Line-mode helper. It pads with spaces so the two texts fill 48 columns, then appends the
     * text plus CRLF to list, encoded in the platform default charset. E.g. "Total" and "12.50"
     * get 38 spaces. Texts totalling 48 or more get no padding. A rightText ending in "\r\n"
     * counts those two characters and also yields a blank line.
     */
    private void renderLineText(String rightText, String priceText) {

        StringBuilder sb = new StringBuilder();

        //layout rendering output in between 48 spaces
        int remainingSpaces = 48 - rightText.length() - priceText.length();

        for (int i = 0; i < remainingSpaces; i++) {
            sb.append(" ");
        }

        String fmt = rightText + sb.toString() + priceText + "\r\n";

        this.data = fmt.getBytes();
        this.tempList = new Byte[this.data.length];
        Utils.CopyArray(this.data, this.tempList);

        list.addAll(Arrays.asList(this.tempList));
    }

    /**
     * Builds the receipt as plain text with inline printer control bytes for alignment, bold, tab
     * stops and the enlarged total, padded to 48 columns. It reads the same fields as the raster
     * path but prints no logo, line discounts, translations, tendered or change lines, or card
     * block.
     */
    private void processLineModeData() {

        //change text alignment
        list.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 97, (byte) 1}));

        if (header != null) {

            // Header lines are separated by CRLF, and only the first is printed bold.
            String[] headers = header.split("\r\n");

            for (int i = 0; i < headers.length; i++) {

                if (i == 0) {
                    //bold text
                    list.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 69, (byte) 1}));

                    // The trailing CRLF here plus the helper's own CRLF puts a blank line after
                    // each header line.
                    renderLineText(headers[i] + "\r\n","");

                    //bold restore
                    list.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 69, (byte) 0}));
                }
                else {
                    renderLineText(headers[i] + "\r\n","");
                }
            }

            renderLineText("\n","");
        }

        //set horizontal tab positions
        list.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 68, (byte) 2, (byte) 16, (byte) 34, (byte) 0}));

        // Prints the current time at printing, not a time stored with the order.
        DateTime dt = new DateTime();
        renderLineText(Shared.fmtDisplayReceipt.print(dt) + "\r\n\r\n","");

        // Reference block: register name and display reference in bold between two 48-dash rules.
        if(printReference){
            renderLineText("------------------------------------------------\r\n","");
            //enable bold
            list.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 69, (byte) 1}));
            renderLineText(registerName + " - " + displayReference, "");
            //disable bold
            list.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 69, (byte) 0}));
            renderLineText("\r\n------------------------------------------------\r\n\r\n","");
        }

        //restore original alignment
        list.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 97, (byte) 0}));

        // Rewinds the shared lines cursor; the loop below leaves it after the last row.
        cLines.moveToFirst();

        while (!cLines.isAfterLast()) {
            int qty = cLines.getInt(cLines.getColumnIndexOrThrow("fldQty"));
            String item = cLines.getString(cLines.getColumnIndexOrThrow("fldItem"));
            double itemTotal = cLines.getDouble(cLines.getColumnIndexOrThrow("fldLineTotal"));
            String extras = cLines.getString(cLines.getColumnIndexOrThrow("fldExtras"));
            String extInfo = cLines.getString(cLines.getColumnIndexOrThrow("fldExtInfo"));
            double extTotal = cLines.getDouble(cLines.getColumnIndexOrThrow("fldExtraTotal"));
            String frcdMods = cLines.getString(cLines.getColumnIndexOrThrow("fldForcedModifier"));

            // A null forced-modifier column is treated as having none.
            if (frcdMods == null) {
                frcdMods = "";
            }

            // As in raster mode, the name of every comma-separated forced modifier entry is joined
            // and put before the item name.
            if (!frcdMods.isEmpty()) {
                StringBuilder sbMods = new StringBuilder();
                String sep = "";
                String[] parts = frcdMods.split(",");
                for (String str : parts) {
                    String[] modParts = str.split("\\|");
                    // Each comma-separated entry is split on "|" and only its second field is
                    // printed, e.g. "7|Large,9|Hot" gives "Large, Hot".
                    sbMods.append(sep).append(modParts[1]);
                    sep = ", ";
                }
                // Forced modifier names go before the item name, e.g. "Large Coffee".
                item = sbMods.toString() + " " + item;
            }

            StringBuilder sbExt = new StringBuilder();

            // Extra info uses the same entry format and is printed later in brackets on its own
            // line.
            if(!extInfo.isEmpty()) {
                String sep = "";
                String[] parts = extInfo.split(",");
                for (String str : parts) {
                    String[] extInfoParts = str.split("\\|");
                    sbExt.append(sep).append(extInfoParts[1]);
                    sep = ", ";
                }
            }

            // With printModifierTotal the modifier total is shown on its own line below, so the
            // item price excludes it.
            String priceText;
            if (printModifierTotal) {
                priceText = String.format(ukLocale, "%.2f", itemTotal);
            }
            else {
                priceText = String.format(ukLocale, "%.2f", itemTotal + extTotal);
            }

            StringBuilder sb = new StringBuilder();

            //layout rendering output in between 48 spaces
            int remainingSpaces = 48 - (qty + " " + item).length() - priceText.length();

            for (int i = 0; i < remainingSpaces; i++) {
                sb.append(" ");
            }

            String fmt = qty + " " + item + sb.toString() + priceText + "\r\n";

            this.data = fmt.getBytes();
            this.tempList = new Byte[this.data.length];
            Utils.CopyArray(this.data, this.tempList);

            list.addAll(Arrays.asList(this.tempList));

            if (!extInfo.isEmpty()) {
                String fmt2 = "(" + sbExt + ")" + "\r\n";

                this.data = fmt2.getBytes();
                this.tempList = new Byte[this.data.length];
                Utils.CopyArray(this.data, this.tempList);

                list.addAll(Arrays.asList(this.tempList));
            }

            StringBuilder sbMods = new StringBuilder();

            // Optional modifiers use the same entry format and print as one " + " line under the
            // item.
            if (!extras.isEmpty()) {
                String sep = "";
                String[] parts = extras.split(",");
                for (String str : parts) {
                    String[] modParts = str.split("\\|");
                    sbMods.append(sep).append(modParts[1]);
                    sep = ", ";
                }

                StringBuilder sb2 = new StringBuilder();

                if (printModifierTotal) {
                    //layout rendering output in between 48 spaces
                    int remainingSpaces2 = 48 - (" + " + sbMods).length() - String.format(ukLocale, "%.2f", extTotal).length();

                    for (int i = 0; i < remainingSpaces2; i++) {
                        sb2.append(" ");
                    }

                    fmt = (" + " + sbMods + sb2.toString() + String.format(ukLocale, "%.2f", extTotal) + "\r\n");
                }
                else {
                    //layout rendering output in between 48 spaces
                    int remainingSpaces2 = 48 - (" + " + sbMods).length();

                    for (int i = 0; i < remainingSpaces2; i++) {
                        sb2.append(" ");
                    }

                    fmt = (" + " + sbMods + sb2.toString() + "\r\n");
                }

                this.data = fmt.getBytes();
                this.tempList = new Byte[this.data.length];
                Utils.CopyArray(this.data, this.tempList);

                list.addAll(Arrays.asList(this.tempList));
            }

            // Advances to the next line row; the loop ends once the cursor is after the last row.
            cLines.moveToNext();
        }

        renderLineText("\r\n","");
        renderLineText(context.getResources().getString(R.string.sub_total),subtotal);

        // Order-level discount prints only when above 0.
        if (discount > 0) {
            renderLineText(context.getResources().getString(R.string.discount),String.format(ukLocale, "%.2f", discount));
        }
        // A custom label has each % doubled so String.format prints it literally, and "(%s)"
        // receives the rate, e.g. label "VAT" with rate 20 gives "VAT(20.00%)". Without a label
        // the tax_percentage string is used as the format.
        if ((taxrate1 > 0) && (tax1 > 0)) {
            String rate1 = context.getResources().getString(R.string.tax_percentage);
            if(!taxLabel1.isEmpty()){
                rate1 = taxLabel1.replace("%", "%%") + "(%s)";
            }
            renderLineText(String.format(rate1, String.format(ukLocale, "%.2f", taxrate1) + "%"),String.format(ukLocale, "%.2f", tax1));
        }
        if ((taxrate2 > 0) && (tax2 > 0)) {
            String rate2 = context.getResources().getString(R.string.tax_percentage);
            if(!taxLabel2.isEmpty()){
                rate2 = taxLabel2.replace("%", "%%") + "(%s)";
            }
            renderLineText(String.format(rate2, String.format(ukLocale, "%.2f", taxrate2) + "%"),String.format(ukLocale, "%.2f", tax2));
        }
        if ((taxrate3 > 0) && (tax3 > 0)) {
            String rate3 = context.getResources().getString(R.string.tax_percentage);
            if(!taxLabel3.isEmpty()){
                rate3 = taxLabel3.replace("%", "%%") + "(%s)";
            }
            renderLineText(String.format(rate3, String.format(ukLocale, "%.2f", taxrate3) + "%"),String.format(ukLocale, "%.2f", tax3));
        }
        if ((taxrate4 > 0) && (tax4 > 0)) {
            String rate4 = context.getResources().getString(R.string.tax_percentage);
            if(!taxLabel4.isEmpty()){
                rate4 = taxLabel4.replace("%", "%%") + "(%s)";
            }
            renderLineText(String.format(rate4, String.format(ukLocale, "%.2f", taxrate4) + "%"),String.format(ukLocale, "%.2f", tax4));
        }

        // The charge is recomputed from the formatted subtotal, e.g. "40.00" at 12 percent gives
        // 4.80. If parsing fails the line still prints, showing 0.00.
        if (serviceChargePercentage > 0 && sCharged == 0) {
            double subTotal = 0.00;
            double percentage = 0.00;
            double serviceCharge = 0.00;

            try {
                subTotal = Shared.nf.parse(subtotal).doubleValue();
                percentage = (serviceChargePercentage / 100.00);
                serviceCharge = subTotal * percentage;

            } catch (ParseException e) {
                e.printStackTrace();
            }

            renderLineText(context.getResources().getString(R.string.service),String.format(ukLocale, "%.2f", serviceCharge));
        }

        renderLineText("------------------------------------------------\r\n","");

        //enlarge text for the total
        list.addAll(Arrays.asList(new Byte[]{(byte) 29, (byte) 33, (byte) 17}));
        renderLineText(context.getResources().getString(R.string.total),total);
        // Restores the normal text size right after the total line.
        list.addAll(Arrays.asList(new Byte[]{(byte) 29, (byte) 33, (byte) 0}));

        renderLineText("------------------------------------------------\n\n","");

        // Table line prints only for a non-zero table, with the people count added when it is
        // non-zero too.
        if (table != 0) {
            String tabledet = (context.getResources().getString(R.string.lbl_table_no)) + " " + table;

            if (people != 0) {
                tabledet = tabledet + " for " + people + " " + context.getResources().getString(R.string.lbl_people);
            }

            renderLineText(tabledet,"");
        }

        if (customer != null && !customer.isEmpty()) {
            renderLineText(((context.getResources().getString(R.string.lbl_customer)) + ": " + customer + "\n"),"");
        }

        // The length > 5 check skips an address that is just the joining comma or a very short
        // fragment.
        if (add != null && add.length() > 5) {
            renderLineText(((context.getResources().getString(R.string.lbl_address)) + ": " + add + "\n"),"");
        }

        if (contact != null && !contact.isEmpty()) {
            renderLineText(((context.getResources().getString(R.string.lbl_contact)) + ": " + contact + "\n"),"");
        }

        //change text alignment
        list.addAll(Arrays.asList(new Byte[]{(byte) 27, (byte) 97, (byte) 1}));

        // The served-by line needs both a found user name and the show_served_by preference.
        if (completed_by != null && showServedBy) {
            renderLineText(("\r\n" + (context.getResources().getString(R.string.served_by)) + " " + completed_by + "\n"),"");
        }

        //footer and paper feed
        renderLineText(("\n" + (footer != null ? footer : "") + "\n" + "\n" + "\n" + "\n" + "\n" + "\n" + "\n"),"");
    }

    /**
     * Builds the receipt as raster images: begin-document commands, an optional logo, each text
     * block drawn by Utils.createRasterCommand at a given size, weight and alignment, then
     * end-document commands. The document is created with medium speed and the feed-and-full-cut
     * page-end mode.
     */
    private void processRasterData() {

        RasterDocument rasDoc = new RasterDocument(RasterDocument.RasSpeed.Medium,
                RasterDocument.RasPageEndMode.FeedAndFullCut,
                RasterDocument.RasPageEndMode.FeedAndFullCut,
                RasterDocument.RasTopMargin.Standard,
                0,
                0,
                0);

        // Begin-document commands must come first in list; the matching end commands are appended
        // last.
        byte[] command1 = rasDoc.BeginDocumentCommandData();

        this.tempList = new Byte[command1.length];
        Utils.CopyArray(command1, this.tempList);
        list.addAll(Arrays.asList(this.tempList));

        if (bitmapLogo != null) {
            // The logo is converted to raster data and placed above the header.
            StarBitmap starLogo = new StarBitmap(bitmapLogo, false, 576);
            byte[] logo = starLogo.getImageRasterDataForPrinting(false);

            this.tempList = new Byte[logo.length];
            Utils.CopyArray(logo, this.tempList);
            list.addAll(Arrays.asList(this.tempList));
        }

        if (header != null) {
            String[] headers = header.split("\r\n");

            for (int i = 0; i < headers.length; i++) {
                if (i == 0) {
                    // The first header line is bold (flag 1); every header line is centred at size
                    // 13.
                    renderText(headers[i], null, 1, Layout.Alignment.ALIGN_CENTER, 13);
                } else {
                    renderText(headers[i], null, 0, Layout.Alignment.ALIGN_CENTER, 13);
                }
            }
        }

        DateTime dt = new DateTime();
        // Current date and time, centred and padded with blank lines.
        renderText(("\r\n" + Shared.fmtDisplayReceipt.print(dt) + "\r\n"), null, 0, Layout.Alignment.ALIGN_CENTER, 13);

        if(printReference){
            renderText("------------------------------------------------", null, 0, Layout.Alignment.ALIGN_CENTER, 13);
            // Bold register name and display reference between two dashed rules.
            renderText(registerName + " - " + displayReference, null, 1, Layout.Alignment.ALIGN_CENTER, 13);
            renderText("------------------------------------------------\r\n", null, 0, Layout.Alignment.ALIGN_CENTER, 13);
        }

        // Rewinds the shared lines cursor before the per-line loop.
        cLines.moveToFirst();

        while (!cLines.isAfterLast()) {

            int qty = cLines.getInt(cLines.getColumnIndexOrThrow("fldQty"));
            String item = cLines.getString(cLines.getColumnIndexOrThrow("fldItem"));
            double itemTotal = cLines.getDouble(cLines.getColumnIndexOrThrow("fldLineTotal"));
            String extras = cLines.getString(cLines.getColumnIndexOrThrow("fldExtras"));
            String extInfo = cLines.getString(cLines.getColumnIndexOrThrow("fldExtInfo"));
            double extTotal = cLines.getDouble(cLines.getColumnIndexOrThrow("fldExtraTotal"));
            String frcdMods = cLines.getString(cLines.getColumnIndexOrThrow("fldForcedModifier"));
            // Per-line discount, printed as a negative amount below the item when above 0.
            double discountVal = cLines.getDouble(cLines.getColumnIndexOrThrow("fldDiscountValue"));
            // Optional second-language item name, printed on its own line.
            String translation = cLines.getString(cLines.getColumnIndexOrThrow("fldTranslation"));

            if (frcdMods == null) {
                frcdMods = "";
            }

            //Forced Modifier Section
            if (!frcdMods.isEmpty()) {
                StringBuilder sbMods = new StringBuilder();
                String sep = "";
                String[] parts = frcdMods.split(",");

                for (String str : parts) {
                    String[] modParts = str.split("\\|");
                    sbMods.append(sep).append(modParts[1]);
                    sep = ", ";
                }

                item = sbMods.toString() + " " + item;
            }

            //Extra Info Section
            StringBuilder sbExt = new StringBuilder();
            if(!extInfo.isEmpty()) {
                String sep = "";
                String[] parts = extInfo.split(",");
                for (String str : parts) {
                    String[] extInfoParts = str.split("\\|");
                    sbExt.append(sep).append(extInfoParts[1]);
                    sep = ", ";
                }
            }

            String priceText;
            if (printModifierTotal) {
                priceText = String.format(ukLocale, "%.2f", itemTotal);
            }
            else {
                priceText = String.format(ukLocale, "%.2f", itemTotal + extTotal);
            }

            // Quantity is joined to the name. A combined string longer than 33 characters gets a
            // newline after the 33rd, e.g. 40 characters become 33 then 7 on the next line.
            item = qty + " " + item;
            if(item.length() > 33){
                item = item.substring(0,33) + "\n" + item.substring(33);
            }

            //render Item
            renderText(item, priceText, 0, Layout.Alignment.ALIGN_NORMAL, 13);

            //render Extras
            if (!extInfo.isEmpty()) {
                renderText(("(" + sbExt + ")"), null, 0, Layout.Alignment.ALIGN_NORMAL, 13);
            }

            StringBuilder sbMods = new StringBuilder();
            if (!extras.isEmpty()) {
                String sep = "";
                String[] parts = extras.split(",");
                for (String str : parts) {
                    String[] modParts = str.split("\\|");
                    sbMods.append(sep).append(modParts[1]);
                    sep = ", ";
                }

                String itemName = " + " + sbMods;
                if (printModifierTotal) {
                    // With printModifierTotal the modifier line carries fldExtraTotal, matching an
                    // item price that excludes it.
                    renderText(itemName, String.format(ukLocale, "%.2f", extTotal), 0, Layout.Alignment.ALIGN_NORMAL, 13);
                }
                else {
                    renderText(itemName, null, 0, Layout.Alignment.ALIGN_NORMAL, 13);
                }
            }

            //Item Translation section
            if (translation != null && !translation.isEmpty()) {
                // Text with any character in the range checked by isProbablyArabic is aligned
                // opposite, so right-to-left text starts at the right edge; other text starts at
                // the left.
                boolean isTranslatedString = isProbablyArabic(translation);

                if (isTranslatedString) {
                    renderText(translation, null, 0, Layout.Alignment.ALIGN_OPPOSITE, 13);
                }
                else {
                    renderText(translation, null, 0, Layout.Alignment.ALIGN_NORMAL, 13);
                }
            }

            if(discountVal > 0){
                // Empty left text with a right-hand amount, e.g. a discount of 1.5 prints "-1.50".
                renderText(("") ,("-" + String.format(ukLocale,"%.2f",discountVal)), 0, Layout.Alignment.ALIGN_NORMAL, 13);
            }

            //print space
            renderText((" "), null, 1, Layout.Alignment.ALIGN_NORMAL, 5);

            // Advances to the next line row; the loop ends once the cursor is after the last row.
            cLines.moveToNext();
        }

        //print space
        renderText((" "), null, 0, Layout.Alignment.ALIGN_NORMAL, 13);

        //render Sub Total
        renderText(context.getResources().getString(R.string.sub_total), subtotal, 0, Layout.Alignment.ALIGN_NORMAL, 13);

        //render Discount, if exists
        if (discount > 0) {
            renderText(context.getResources().getString(R.string.discount), String.format(ukLocale,"%.2f",discount), 0, Layout.Alignment.ALIGN_NORMAL, 13);
        }

        //render Tax1
        if ((taxrate1 > 0) && (tax1 > 0)) {
            String rate1 = context.getResources().getString(R.string.tax_percentage);
            if(!taxLabel1.isEmpty()){
                // Same label escaping as line mode, but with a space before the bracket, e.g. "VAT
                // (20.00%)".
                rate1 = taxLabel1.replace("%", "%%") + " (%s)";
            }
            renderText(String.format(rate1, String.format(ukLocale, "%.2f", taxrate1) + "%"), String.format(ukLocale,"%.2f",tax1), 0, Layout.Alignment.ALIGN_NORMAL, 13);
        }

        //render Tax2
        if ((taxrate2 > 0) && (tax2 > 0)) {
            String rate2 = context.getResources().getString(R.string.tax_percentage);
            if(!taxLabel2.isEmpty()){
                rate2 = taxLabel2.replace("%", "%%") + " (%s)";
            }
            renderText(String.format(rate2, String.format(ukLocale, "%.2f", taxrate2) + "%"), String.format(ukLocale,"%.2f",tax2), 0, Layout.Alignment.ALIGN_NORMAL, 13);
        }

        //render Tax3
        if ((taxrate3 > 0) && (tax3 > 0)) {
            String rate3 = context.getResources().getString(R.string.tax_percentage);
            if(!taxLabel3.isEmpty()){
                rate3 = taxLabel3.replace("%", "%%") + " (%s)";
            }
            renderText(String.format(rate3, String.format(ukLocale, "%.2f", taxrate3) + "%"), String.format(ukLocale,"%.2f",tax3), 0, Layout.Alignment.ALIGN_NORMAL, 13);
        }

        //render Tax4
        if ((taxrate4 > 0) && (tax4 > 0)) {
            String rate4 = context.getResources().getString(R.string.tax_percentage);
            if(!taxLabel4.isEmpty()){
                rate4 = taxLabel4.replace("%", "%%") + " (%s)";
            }
            renderText(String.format(rate4, String.format(ukLocale, "%.2f", taxrate4) + "%"), String.format(ukLocale,"%.2f",tax4), 0, Layout.Alignment.ALIGN_NORMAL, 13);
        }

        //render service charge, if exists
        if (serviceChargePercentage > 0 && sCharged == 0) {
            // Same service charge calculation as in line mode; 0.00 prints if the subtotal text
            // fails to parse.
            double subTotal = 0.00;
            double percentage = 0.00;
            double serviceCharge = 0.00;

            try {
                subTotal = Shared.nf.parse(subtotal).doubleValue();
                percentage = (serviceChargePercentage / 100.00);
                serviceCharge = subTotal * percentage;

            } catch (ParseException e) {
                e.printStackTrace();
            }

            renderText(context.getResources().getString(R.string.service), String.format(ukLocale,"%.2f",serviceCharge), 0, Layout.Alignment.ALIGN_NORMAL, 13);
        }

        //print divider
        renderText("------------------------------------------------------------------------", null, 0, Layout.Alignment.ALIGN_CENTER, 13);

        //render Total
        renderText(context.getResources().getString(R.string.total),total, 1, Layout.Alignment.ALIGN_NORMAL, 15);

        //print divider
        renderText("------------------------------------------------------------------------", null, 0, Layout.Alignment.ALIGN_CENTER, 13);

        // Tendered and change print only when something was tendered. Change prints through
        // BigDecimal.toString, so its scale follows the inputs, e.g. 20 minus 12.50 prints 7.50.
        if (amountTendered.doubleValue() > 0) {
            renderText(context.getResources().getString(R.string.lbl_amount_tendered) + " " + "(" + payment + ")",String.format(ukLocale,"%.2f", amountTendered),0, Layout.Alignment.ALIGN_NORMAL, 13);
            renderText(context.getResources().getString(R.string.lbl_change_due)+"\r\n",change.toString(),0, Layout.Alignment.ALIGN_NORMAL, 13);
        }

        if (table != 0) {
            String tabledet = context.getResources().getString(R.string.lbl_table_no) + " " + table;

            if (people != 0) {
                tabledet = tabledet + " for " + people + " " + context.getResources().getString(R.string.lbl_people);
            }

            renderText((tabledet), null, 0, Layout.Alignment.ALIGN_NORMAL, 13);
        }

        if (customer != null && !customer.isEmpty()) {
            renderText((context.getResources().getString(R.string.lbl_customer)) + ": " + customer, null, 0, Layout.Alignment.ALIGN_NORMAL, 13);
        }

        // The same length > 5 check as in line mode keeps a lone joining comma off the receipt.
        if (add != null && add.length() > 5) {
            renderText((context.getResources().getString(R.string.lbl_address)) + ": " + add, null, 0, Layout.Alignment.ALIGN_NORMAL, 13);
        }

        if (contact != null && !contact.isEmpty()) {
            renderText((context.getResources().getString(R.string.lbl_contact)) + ": " + contact, null, 0, Layout.Alignment.ALIGN_NORMAL, 13);
        }

        //print space
        renderText((" "), null, 0, Layout.Alignment.ALIGN_NORMAL, 13);

        // Card-payment block: date, transaction type, entry mode and card type, then amount, card
        // number, transaction and merchant codes, then the customer-copy notice, each value
        // printed as stored in the bundle.
        if (bundleSumUpDetails != null) {
            renderText((bundleSumUpDetails.getString("txt_date")), null, 0, Layout.Alignment.ALIGN_CENTER, 13);

            //print space
            renderText((" "), null, 0, Layout.Alignment.ALIGN_NORMAL, 13);

            renderText((bundleSumUpDetails.getString("txt_transaction_type")), null, 0, Layout.Alignment.ALIGN_CENTER, 13);
            renderText((bundleSumUpDetails.getString("txt_entry_mode")), null, 0, Layout.Alignment.ALIGN_CENTER, 13);
            renderText((bundleSumUpDetails.getString("txt_card_type")), null, 0, Layout.Alignment.ALIGN_CENTER, 13);


            //print space
            renderText((" "), null, 0, Layout.Alignment.ALIGN_NORMAL, 13);

            renderText((context.getResources().getString(R.string.lbl_amount)), (bundleSumUpDetails.getString("txt_amount")), 0, Layout.Alignment.ALIGN_NORMAL, 13);

            //print space
            renderText((" "), null, 0, Layout.Alignment.ALIGN_NORMAL, 13);

            renderText((context.getResources().getString(R.string.lbl_card_number)), (bundleSumUpDetails.getString("txt_card_number")), 0, Layout.Alignment.ALIGN_NORMAL, 13);
            renderText((context.getResources().getString(R.string.lbl_transaction_code)), (bundleSumUpDetails.getString("txt_transaction_code")), 0, Layout.Alignment.ALIGN_NORMAL, 13);
            renderText((context.getResources().getString(R.string.lbl_merchant_code)), (bundleSumUpDetails.getString("txt_merchant_code")), 0, Layout.Alignment.ALIGN_NORMAL, 13);

            //print space
            renderText((" "), null, 0, Layout.Alignment.ALIGN_NORMAL, 13);

            renderText((context.getResources().getString(R.string.lbl_customers_copy)),null,0, Layout.Alignment.ALIGN_CENTER, 13);
            renderText((context.getResources().getString(R.string.lbl_please_retain)),null,0, Layout.Alignment.ALIGN_CENTER, 13);
        }

        if (completed_by != null && showServedBy) {
            // Centred served-by line, shown only with a found user name and the show_served_by
            // preference set.
            renderText(("\r\n" + (context.getResources().getString(R.string.served_by)) + " " + completed_by), null, 0, Layout.Alignment.ALIGN_CENTER, 13);
        }

        //LF and Cut.
        renderText(("\r\n" + (footer != null ? footer : "") + "\r\n" + "\r\n" + "\r\n"), null, 0, Layout.Alignment.ALIGN_CENTER, 13);

        // End-document commands go last so the page-end feed and cut follow the footer.
        byte[] command6 = rasDoc.EndDocumentCommandData();

        this.tempList = new Byte[command6.length];
        Utils.CopyArray(command6, this.tempList);
        list.addAll(Arrays.asList(this.tempList));

    }

    /**
     * Checks if a string contains any characters in the Arabic range U+0600 to U+06E0.
     *
     * @param text The string to check.
     * @return true if the string contains at least one such character, false otherwise.
     */

    private static boolean isProbablyArabic(String text) {

        //------Define the Unicode range checked for Arabic------
        final int ARABIC_START = 0x0600;
        // The upper bound is inclusive, so U+06E0 itself counts as a match.
        final int ARABIC_END = 0x06E0;

        // Iterate through code points to correctly handle characters
        // that might be outside the Basic Multilingual Plane.
        for (int i = 0; i < text.length(); ) {

            final int codePoint = text.codePointAt(i);

            if (codePoint >= ARABIC_START && codePoint <= ARABIC_END) {
                return true; // Found an Arabic character.
            }

            i += Character.charCount(codePoint);
        }

        return false; // No Arabic characters found.
    }

    /**
     * Raster helper. Utils.createRasterCommand turns one text block, with an optional right-hand
     * text, into printer bytes at the given font size, bold flag (1 bold, 0 normal) and alignment.
     * The bytes are appended to list.
     */
    private void renderText(String leftText, String rightText, int bold, Layout.Alignment align, int fontSize) {

        byte[] command2 = Utils.createRasterCommand(leftText, fontSize, bold, align, rightText);

        this.tempList = new Byte[command2.length];
        Utils.CopyArray(command2, this.tempList);
        list.addAll(Arrays.asList(this.tempList));

    }

    /**
     * Runs on the UI thread with doInBackground's result. The lines cursor is closed before the
     * destroyed-activity check so it is released even when nothing else runs.
     */
    protected void onPostExecute(String startResult) {

        if (cLines != null) {
            cLines.close();
        }

        //if activity destroyed, don't touch the progress dialog
        if (((Activity)context).isDestroyed()) {
            // Returning here also skips the callback, so a destroyed activity receives no result.
            return;
        }

        //if progress dialog is open, dismiss it
        if (_progressDialog != null && _progressDialog.isShowing()) {
            // Dismissed only while showing, so a dialog that is already gone is left alone.
            _progressDialog.dismiss();
        }

        //report the result to the caller
        interfaceSalesPrint.salesPrintUpdate(startResult);
    }
}
