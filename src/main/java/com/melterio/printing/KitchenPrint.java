/*
 * Prints kitchen tickets for one order to up to three configured printers, off the UI thread.
 * onPreExecute runs on the UI thread: it shows a spinner, reads preferences, takes printer ports
 * from the settings table and parses the order header. It also opens a cursor over the order lines
 * and keeps it in fields. doInBackground takes each chosen printer in turn, builds either a text
 * command stream or a raster document from the lines routed to it, checks printer status, writes
 * the bytes and marks the printed lines. onPostExecute closes the cursor and passes a per-printer
 * summary to the context, which must implement KitchenResponse.
 */
package com.melterio.printing;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Layout;

import com.melterio.R;
import com.melterio.data.PosandroBase.Line;
import com.melterio.data.PosandroBase.Order;
import com.melterio.data.PosandroBase.Setting;
import com.melterio.data.PosandroBase.User;
import com.melterio.stariosdk.RasterDocument;
import com.melterio.utils.Shared;
import com.melterio.utils.Utils;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The String arguments given to execute are never read and the result is always null; per-printer
 * outcomes travel through mapPrintingResult instead.
 */
public class KitchenPrint extends AsyncTask<String, Integer, String> {

	/**
	 * Every column that getColumnIndexOrThrow looks up on cLines must be listed here, or that call
	 * throws IllegalArgumentException in the background loop.
	 */
	private static final String[] line_projections = {
            "_id",
            "fldQty",
            "fldItem",
            "fldUnitPrice",
            "fldTaxValue",
            "fldLineTotal",
            "fldExtras",
            "fldExtInfo",
            "fldExtraTotal",
            "fldDiscountValue",
            "fldPrinters",
            "fldSeperator",
            "fldForcedModifier"
    };

    /**
     * fldOrderInfo is a pipe-delimited string that onPreExecute splits into table, customer,
     * contact, address parts and order type.
     */
    private static final String[] order_projections = {
            "fldOrderInfo",
            "fldPeople",
            "fldSubTotal",
            "fldTax",
            "fldDiscountValue",
            "fldTotal",
            "fldCompletedBy",
            "fldRef",
            "fldCreatedBy",
            "fldDisplayReference"
    };

    /**
     * Serves as the resource source, content resolver, StarIO context and result listener;
     * onPreExecute casts it to KitchenResponse, so it must implement that interface.
     */
    @SuppressLint("StaticFieldLeak")
    private final Context context;
    /**
     * Row id of the order: appended to the order URI and used as the fldOrderID filter for its
     * lines.
     */
    private final Long mLiteID;
    /**
     * Opened in onPreExecute, walked twice per printer in doInBackground (count pass, then print
     * pass) and closed in onPostExecute; stays null when the order row is not found.
     */
    private Cursor cLines;
    public ProgressDialog _progressDialog;
    /**
     * Pipe-separated printer numbers such as "1|3"; each part must parse as an int, and only 1, 2
     * and 3 select a port.
     */
    private String printerIps;
    /**
     * Read from the buzz_ips preference; a printer buzzes when this string contains its number as
     * text, e.g. "1|3" contains "3".
     */
    private String buzzIps;
    private boolean printReference;
    /**
     * Shown after the register name; taken from fldDisplayReference, or from fldRef when that is
     * 0.
     */
    private long displayReference;
    private String registerName;
    /**
     * When true, order type, table and serves print after the item lines instead of before them.
     */
    private Boolean tableNoBottom;
    /**
     * Raster path only: when true, the customer name prints large at the bottom instead of
     * labelled near the top.
     */
    private Boolean customerBottom;
    /**
     * When true, only lines with fldLinePrinted=0 are selected, so lines marked after an earlier
     * successful print are skipped.
     */
    private final boolean unprintedLines;
    /**
     * The eighth field of fldOrderInfo; its isEmpty check decides whether an order type heading
     * prints.
     */
    private String orderType;

    private String customer = null;
    private String contact = null;
    private int people = 0;
    private int table = 0;
    /**
     * Holds the fourth and fifth order-info fields joined by a comma, so it is never shorter than
     * one character once set.
     */
    private String add = null;//address
    private String created_by = null;
    /**
     * Sent after the ticket to printers whose number appears in buzzIps.
     */
    private byte[] byteBuzzer;
    private SharedPreferences preferences;
    /**
     * Columns read from the single settings row; only the three port columns are used here.
     */
    private final String[] printing_projections = {
            "_id",
            "fldPort",
            "fldPort2",
            "fldPort3",
            "fldHeader",
            "fldFooter"
    };
    /**
     * Reassigned for each printer in doInBackground and released in that printer's finally block.
     */
    private StarIOPort port = null;
    /**
     * Ids of lines put on the current printer's ticket; marked printed only if that printer
     * succeeds, then cleared before the next printer.
     */
    private final ArrayList<Long> arrLines = new ArrayList<>();
    /**
     * Printer number to port name, filled in onPreExecute only for numbers 1 to 3 listed in
     * printerIps; its entries drive the loop in doInBackground.
     */
    private final Map<Integer, String> mapPorts = new HashMap<>();
    /**
     * Printer number to model preference, passed with the port name to Utils.GetPortSetting.
     */
    private final Map<Integer, String> mapModels = new HashMap<>();
    /**
     * Printer number to the message shown for it; written once per printer in doInBackground and
     * read in onPostExecute.
     */
    private final Map<Integer, String> mapPrintingResult = new HashMap<>();
    private KitchenResponse interfaceKitchen = null;

    /**
     * The dialog is created here but configured and shown only in onPreExecute.
     */
    public KitchenPrint(Context context, long liteId, String printerIps, boolean unprintedLines) {
        this.context = context;
        mLiteID = liteId;
        this.printerIps = printerIps;
        this.unprintedLines = unprintedLines;
        _progressDialog = new ProgressDialog(context);
    }

	/**
	 * Gathers every input on the UI thread so doInBackground works only from fields, the open line
	 * cursor and the content resolver.
	 */
	@Override
	protected void onPreExecute() {
        // Throws ClassCastException before any printing if the context does not implement
        // KitchenResponse.
        interfaceKitchen = (KitchenResponse) context;
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the spinner stays until onPostExecute dismisses it.
        _progressDialog.setMessage(context.getResources().getString(R.string.kitchen_printing_progress));
        _progressDialog.setCancelable(false);
        _progressDialog.show();

        // print_ref defaults to true, so the reference line prints unless it is turned off.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        tableNoBottom = preferences.getBoolean("table_no_bottom", false);
        customerBottom = preferences.getBoolean("customer_bottom", false);
        registerName = preferences.getString("registerName", "");
        printReference = preferences.getBoolean("print_ref", true);

        //printer settings
        Cursor cPrintSetting = context
                .getContentResolver()
                .query(
                        Setting.CONTENT_URI,
                        printing_projections,
                        null,
                        null,
                        null
                );
        // With no settings row, mapPorts stays empty; doInBackground then does nothing and an
        // empty summary is reported.
        if (cPrintSetting.moveToFirst()) {
            String port1 = cPrintSetting.getString(cPrintSetting.getColumnIndexOrThrow("fldPort"));
            String port2 = cPrintSetting.getString(cPrintSetting.getColumnIndexOrThrow("fldPort2"));
            String port3 = cPrintSetting.getString(cPrintSetting.getColumnIndexOrThrow("fldPort3"));
            // Model strings default to "", and that value goes to Utils.GetPortSetting as is.
            String ip1_model = preferences.getString("ip1_model", "");
            String ip2_model = preferences.getString("ip2_model", "");
            String ip3_model = preferences.getString("ip3_model", "");
            buzzIps = preferences.getString("buzz_ips", "");

            // Null port columns become "", so the isEmpty test in doInBackground reports them with
            // ip_not_set_msg.
            if (port1 == null) {
                port1 = "";
            }
            if (port2 == null) {
                port2 = "";
            }
            if (port3 == null) {
                port3 = "";
            }
            // Example: "1|3" gives ["1", "3"], filling entries 1 and 3 only; a number outside 1 to
            // 3 falls through the switch, and a non-numeric part throws NumberFormatException.
            String[] arrPrinters = printerIps.split("\\|");
            for (String arrPrinter : arrPrinters) {
                switch (Integer.parseInt(arrPrinter)) {
                    case 1:
                        mapPorts.put(1, port1);
                        mapModels.put(1, ip1_model);
                        break;
                    case 2:
                        mapPorts.put(2, port2);
                        mapModels.put(2, ip2_model);
                        break;
                    case 3:
                        mapPorts.put(3, port3);
                        mapModels.put(3, ip3_model);
                        break;
                }
            }
        }
        cPrintSetting.close();

        //order info
        Uri orderUri = ContentUris.withAppendedId(Order.CONTENT_ID_URI_BASE, mLiteID);
        Cursor cOrder = context.getContentResolver().query(orderUri, order_projections, null, null, null);
        // If the order row is missing, cLines, table, customer and orderType keep their defaults.
        if (cOrder != null && cOrder.moveToFirst()) {
            long value2 = cOrder.getLong(cOrder.getColumnIndexOrThrow("fldRef"));
            displayReference = cOrder.getLong(cOrder.getColumnIndexOrThrow("fldDisplayReference"));
            // A display reference of 0 means none is set, so the raw fldRef is printed instead.
            if (displayReference == 0) displayReference = value2;

            // The selection is built by concatenating the numeric id; adding the fldLinePrinted
            // filter gives a reprint of only new lines.
            String lineSelection = "fldOrderID=" + mLiteID;
            if (unprintedLines)
                lineSelection += " AND fldLinePrinted=0";

            // Sorted by fldSortOrder so tickets list items in the order's own sequence; the cursor
            // stays open for doInBackground.
            cLines = context.getContentResolver().query(
                    Line.CONTENT_URI,
                    line_projections,
                    lineSelection,
                    null,
                    "fldSortOrder"
            );

            // The limit of 8 keeps any further pipes inside the eighth piece. Example
            // "5|Ann|0123|1 High St|Town|a|b|Dine In" gives table 5, customer Ann, contact 0123,
            // address "1 High St,Town" and order type "Dine In". The string needs eight fields
            // because index 7 is read.
            String[] orderinfo = cOrder.getString(
                    cOrder.getColumnIndexOrThrow("fldOrderInfo")
            ).split("\\|", 8);

            // The first field must be an integer; 0 or less means no table line is printed.
            table = Integer.parseInt(orderinfo[0]);
            people = cOrder.getInt(cOrder.getColumnIndexOrThrow("fldPeople"));
            customer = orderinfo[1];
            contact = orderinfo[2];
            add = orderinfo[3];
            add = add + "," + orderinfo[4];

            // The creator's user id looks up fldName for the "created by" line; created_by stays
            // null if no user row matches.
            int userId = cOrder.getInt(cOrder.getColumnIndexOrThrow("fldCreatedBy"));

            Uri newUri = ContentUris.withAppendedId(User.CONTENT_ID_URI_BASE, userId);
            Cursor cUser = context.getContentResolver().query(newUri, new String[]{"fldName"}, null, null, null);
            if (cUser != null && cUser.moveToFirst()) {
                created_by = cUser.getString(0);
            }
            if (cUser != null) cUser.close();

            orderType = orderinfo[7];
        }
        if (cOrder != null) cOrder.close();


        //Beep
        byteBuzzer = new byte[]{0x07};
	}

    /**
     * Handles each printer in mapPorts separately, so one printer's failure records its own
     * message and does not stop the rest.
     */
    @Override
    protected String doInBackground(String... urls) {
        String portName;
        int count;

        for (Map.Entry<Integer, String> entry : mapPorts.entrySet()) {
            int key = entry.getKey();
            String value = entry.getValue();

            // Count pass: counts lines routed to this printer. Example fldPrinters "1|2" counts
            // once for printer 1 and once for printer 2. Each part must parse as an integer.
            count = 0;
            if (cLines != null && cLines.moveToFirst()) {
                while (!cLines.isAfterLast()) {
                    String printers = cLines.getString(cLines.getColumnIndexOrThrow("fldPrinters"));
                    String[] arrPrinters = printers.split("\\|");
                    for (String arrPrinter : arrPrinters) {
                        int intPrinter = Integer.valueOf(arrPrinter);
                        if (key == intPrinter) count++;
                    }
                    cLines.moveToNext();
                }
            }

            // A printer with no routed lines is never opened and gets no_lines_msg, which
            // onPostExecute leaves out of the summary.
            if (count > 0) {
                if (value.isEmpty()) {
                    mapPrintingResult.put(Math.abs(key), context.getResources().getString(R.string.ip_not_set_msg));
                } else {
                    ArrayList<Byte> commands = new ArrayList<>();
                    // Derives StarIO port settings from port name, model and the macAds
                    // preference; the result also picks the text or raster branch below.
                    String portSettings = Utils.GetPortSetting(value, mapModels.get(key), preferences.getString("macAds", ""));
                    boolean hasError = false;
                    try {
                        // Opens the port with a 10000 ms timeout; a failure throws
                        // StarIOPortException, which the catch turns into this printer's message.
                        port = StarIOPort.getPort(value, portSettings, 10000, context);

                        // short pause after opening the port
                        try {
                            // The 500 ms wait comes before any status query or write; an interrupt
                            // is ignored and printing goes on.
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }

                        RasterDocument rasterDoc;
                        // Text commands are used when the settings string is non-empty and differs
                        // from ";d127"; otherwise the ticket is drawn as a raster document.
                        if (!portSettings.isEmpty() && !portSettings.equals(";d127")) {
                            //non-Raster port
                            //align left
                            commands.addAll(Arrays.asList((byte) 27, (byte) 97, (byte) 0));

                            // Example: register "Bar" and reference 1042 print "Bar - 1042".
                            if (printReference) {
                                String reference = registerName + " - " + displayReference;
                                byte[] ref = (reference + "\n").getBytes();
                                Byte[] refCommand = new Byte[ref.length];
                                Utils.CopyArray(ref, refCommand);
                                commands.addAll(Arrays.asList(refCommand));
                            }

                            // Header block at the top when tableNoBottom is false; the same block
                            // prints after the items otherwise.
                            if (!tableNoBottom) {
                                // print Order Type
                                if (!orderType.isEmpty()) {
                                    //bold
                                    commands.addAll(Arrays.asList((byte) 27, (byte) 69, (byte) 1));
                                    //width x 2 and height x 2
                                    commands.addAll(Arrays.asList((byte) 29, (byte) 33, (byte) 17));
                                    // Each string goes to bytes with the platform default charset,
                                    // then is boxed into Byte[] with Utils.CopyArray so it can
                                    // join the command list.
                                    byte[] value1 = (orderType + "\n").getBytes();
                                    Byte[] tCommand1 = new Byte[value1.length];
                                    Utils.CopyArray(value1, tCommand1);
                                    commands.addAll(Arrays.asList(tCommand1));
                                    //un-bold
                                    commands.addAll(Arrays.asList((byte) 27, (byte) 69, (byte) 0));
                                    //reset width and height
                                    commands.addAll(Arrays.asList((byte) 29, (byte) 33, (byte) 0));
                                }
                                // print Table No
                                if (table > 0) {
                                    //bold
                                    commands.addAll(Arrays.asList((byte) 27, (byte) 69, (byte) 1));
                                    //width x 2 and height x 2
                                    commands.addAll(Arrays.asList((byte) 29, (byte) 33, (byte) 17));
                                    String value1 = context.getResources().getString(R.string.lbl_table_no) + " " + table;
                                    byte[] tableNo = (value1 + "\n").getBytes();
                                    Byte[] tCommand1 = new Byte[tableNo.length];
                                    Utils.CopyArray(tableNo, tCommand1);
                                    commands.addAll(Arrays.asList(tCommand1));
                                    //un-bold
                                    commands.addAll(Arrays.asList((byte) 27, (byte) 69, (byte) 0));
                                    //reset width and height
                                    commands.addAll(Arrays.asList((byte) 29, (byte) 33, (byte) 0));
                                }
                                // print Serves
                                if (people > 0) {
                                    // lbl_serves is a format string that receives the people
                                    // count.
                                    String value1 = String.format(context.getResources().getString(R.string.lbl_serves), people) + "\n";
                                    byte[] accounts = value1.getBytes();
                                    Byte[] accountsCommand = new Byte[accounts.length];
                                    Utils.CopyArray(accounts, accountsCommand);
                                    commands.addAll(Arrays.asList(accountsCommand));
                                }
                            }

                            // print created by and date
                            String value1 = context.getResources().getString(R.string.created_by) + " " + created_by;
                            byte[] createdBy = (value1 + "\n").getBytes();
                            Byte[] userCommand = new Byte[createdBy.length];
                            Utils.CopyArray(createdBy, userCommand);
                            commands.addAll(Arrays.asList(userCommand));

                            // The date string ends with "\r\n" and another "\n" is added, so a
                            // blank line follows it.
                            value1 = Shared.fmtDisplayKitchen.print(new DateTime()) + "\r\n";
                            byte[] dateTime = (value1 + "\n").getBytes();
                            Byte[] dateCommand = new Byte[dateTime.length];
                            Utils.CopyArray(dateTime, dateCommand);
                            commands.addAll(Arrays.asList(dateCommand));

                            // print customer
                            if (customer != null && !customer.isEmpty()) {
                                value1 = context.getResources().getString(R.string.lbl_customer) + ": " + customer;
                                byte[] name = (value1 + "\n").getBytes();
                                Byte[] nameCommand = new Byte[name.length];
                                Utils.CopyArray(name, nameCommand);
                                commands.addAll(Arrays.asList(nameCommand));
                            }

                            // print address
                            if (add != null && add.length() > 5) {
                                value1 = context.getResources().getString(R.string.lbl_address) + ": " + add;
                                byte[] address = (value1 + "\n").getBytes();
                                Byte[] addressCommand = new Byte[address.length];
                                Utils.CopyArray(address, addressCommand);
                                commands.addAll(Arrays.asList(addressCommand));
                            }

                            // print contact
                            if (contact != null && !contact.isEmpty()) {
                                value1 = context.getResources().getString(R.string.lbl_contact) + ": " + contact;
                                byte[] cont = (value1 + "\n").getBytes();
                                Byte[] contactCommand = new Byte[cont.length];
                                Utils.CopyArray(cont, contactCommand);
                                commands.addAll(Arrays.asList(contactCommand));
                            }

                            // print dashes
                            String dashes = "------------------------------------------------\n\n";
                            byte[] dash = dashes.getBytes();
                            Byte[] dashCommand = new Byte[dash.length];
                            Utils.CopyArray(dash, dashCommand);
                            commands.addAll(Arrays.asList(dashCommand));

                            //width x 2
                            commands.addAll(Arrays.asList((byte) 29, (byte) 33, (byte) 16));

                            //print lines
                            count = 0;
                            // The count pass left the cursor past the last row, so it is rewound;
                            // count > 0 here means it has rows.
                            cLines.moveToFirst();
                            while (!cLines.isAfterLast()) {
                                long lineID = cLines.getLong(cLines.getColumnIndexOrThrow("_id"));
                                int qty = cLines.getInt(cLines.getColumnIndexOrThrow("fldQty"));
                                String item = cLines.getString(cLines.getColumnIndexOrThrow("fldItem"));
                                String extras = cLines.getString(cLines.getColumnIndexOrThrow("fldExtras"));
                                String extInfo = cLines.getString(cLines.getColumnIndexOrThrow("fldExtInfo"));
                                String printers = cLines.getString(cLines.getColumnIndexOrThrow("fldPrinters"));
                                String forcedModifiers = cLines.getString(cLines.getColumnIndexOrThrow("fldForcedModifier"));
                                // A null forced-modifier column becomes "" so the prefix step is
                                // skipped.
                                forcedModifiers = forcedModifiers == null ? "" : forcedModifiers;
                                if (!forcedModifiers.isEmpty()) {
                                    // Entries are "id|name" joined by commas, and only the name is
                                    // kept. Example "3|No Onion,4|Extra Cheese" with item "Burger"
                                    // gives "No Onion, Extra Cheese Burger". Each entry needs a
                                    // pipe, since index 1 is read.
                                    String[] arrForcedModifiers = forcedModifiers.split(",");
                                    StringBuilder forcedModifiersListString = new StringBuilder();
                                    String separator1 = "";
                                    for (String modifier : arrForcedModifiers) {
                                        String[] arrForced = modifier.split("\\|");
                                        forcedModifiersListString.append(separator1).append(arrForced[1]);
                                        separator1 = ", ";
                                    }
                                    item = forcedModifiersListString.toString() + " " + item;
                                }

                                // Same routing test as the count pass: the line prints only if
                                // this printer's number is one of its pipe parts.
                                String[] arrPrinters = printers.split("\\|");
                                boolean isAvailable = false;
                                for (String arrPrinter : arrPrinters) {
                                    int intPrinter = Integer.valueOf(arrPrinter);
                                    if (key == intPrinter) isAvailable = true;
                                }

                                if (isAvailable) {
                                    // Example: quantity 2 of "Burger" prints "2 x Burger".
                                    value1 = qty + " x " + item;
                                    byte[] lineCommand = (value1 + "\n").getBytes();
                                    Byte[] tCommand1 = new Byte[lineCommand.length];
                                    Utils.CopyArray(lineCommand, tCommand1);
                                    commands.addAll(Arrays.asList(tCommand1));

                                    // extInfo entries come before extras entries. Each "id|name"
                                    // prints as " + name", so every entry needs a pipe. Both
                                    // columns are dereferenced, so neither may be null.
                                    if (!extras.isEmpty() || !extInfo.isEmpty()) {
                                        List<String> lstExtra = new ArrayList<>();
                                        if (!extInfo.isEmpty())
                                            lstExtra.addAll(Arrays.asList(extInfo.split(",")));
                                        if (!extras.isEmpty())
                                            lstExtra.addAll(Arrays.asList(extras.split(",")));
                                        for (String string : lstExtra) {
                                            String[] arrExtra = string.split("\\|");
                                            value1 = " + " + arrExtra[1];
                                            byte[] extra = (value1 + "\n").getBytes();
                                            Byte[] extraCommand = new Byte[extra.length];
                                            Utils.CopyArray(extra, extraCommand);
                                            commands.addAll(Arrays.asList(extraCommand));
                                        }
                                    }

                                    //empty line
                                    byte[] blank = "\n".getBytes();
                                    Byte[] blankCommand = new Byte[blank.length];
                                    Utils.CopyArray(blank, blankCommand);
                                    commands.addAll(Arrays.asList(blankCommand));

                                    // The line id is queued for marking; it is written back only
                                    // if this printer finishes without error.
                                    count++;
                                    arrLines.add(lineID);
                                }

                                cLines.moveToNext();
                            }

                            //reset width and height
                            commands.addAll(Arrays.asList((byte) 29, (byte) 33, (byte) 0));

                            // print dashes
                            dash = dashes.getBytes();
                            dashCommand = new Byte[dash.length];
                            Utils.CopyArray(dash, dashCommand);
                            commands.addAll(Arrays.asList(dashCommand));

                            // Bottom placement of the header block, centred, used when
                            // tableNoBottom is true.
                            if (tableNoBottom) {
                                // print Order Type
                                if (!orderType.isEmpty()) {
                                    //center
                                    commands.addAll(Arrays.asList((byte) 27, (byte) 97, (byte) 1));
                                    //bold
                                    commands.addAll(Arrays.asList((byte) 27, (byte) 69, (byte) 1));
                                    //width x 2 and height x 2
                                    commands.addAll(Arrays.asList((byte) 29, (byte) 33, (byte) 17));
                                    byte[] orderTypeBytes = (orderType + "\n").getBytes();
                                    Byte[] tCommand1 = new Byte[orderTypeBytes.length];
                                    Utils.CopyArray(orderTypeBytes, tCommand1);
                                    commands.addAll(Arrays.asList(tCommand1));
                                    //un-bold
                                    commands.addAll(Arrays.asList((byte) 27, (byte) 69, (byte) 0));
                                    //reset width and height
                                    commands.addAll(Arrays.asList((byte) 29, (byte) 33, (byte) 0));
                                }
                                // print Table No
                                if (table > 0) {
                                    //center
                                    commands.addAll(Arrays.asList((byte) 27, (byte) 97, (byte) 1));
                                    //bold
                                    commands.addAll(Arrays.asList((byte) 27, (byte) 69, (byte) 1));
                                    //width x 2 and height x 2
                                    commands.addAll(Arrays.asList((byte) 29, (byte) 33, (byte) 17));
                                    value1 = context.getResources().getString(R.string.lbl_table_no) + " " + table;
                                    byte[] tableNo = (value1 + "\n").getBytes();
                                    Byte[] tCommand1 = new Byte[tableNo.length];
                                    Utils.CopyArray(tableNo, tCommand1);
                                    commands.addAll(Arrays.asList(tCommand1));
                                    //un-bold
                                    commands.addAll(Arrays.asList((byte) 27, (byte) 69, (byte) 0));
                                    //reset width and height
                                    commands.addAll(Arrays.asList((byte) 29, (byte) 33, (byte) 0));
                                }
                                // print Serves
                                if (people > 0) {
                                    value1 = String.format(context.getResources().getString(R.string.lbl_serves), people) + "\n";
                                    byte[] accounts = value1.getBytes();
                                    Byte[] accountsCommand = new Byte[accounts.length];
                                    Utils.CopyArray(accounts, accountsCommand);
                                    commands.addAll(Arrays.asList(accountsCommand));
                                }
                            }

                            // feed paper
                            byte[] feed = "\n\n\n\n\n\n".getBytes();
                            Byte[] feedCommand = new Byte[feed.length];
                            Utils.CopyArray(feed, feedCommand);
                            commands.addAll(Arrays.asList(feedCommand));

                        } else {
                            ///Raster port
                            rasterDoc = new RasterDocument(
                                    RasterDocument.RasSpeed.Medium,
                                    RasterDocument.RasPageEndMode.FeedAndFullCut,
                                    RasterDocument.RasPageEndMode.FeedAndFullCut,
                                    RasterDocument.RasTopMargin.Standard,
                                    0,
                                    0,
                                    0
                            );
                            // The begin data must lead the stream, paired with
                            // EndDocumentCommandData at the end of this branch.
                            byte[] commandToSendToPrinterBegin = rasterDoc.BeginDocumentCommandData();
                            Byte[] header1 = new Byte[commandToSendToPrinterBegin.length];
                            Utils.CopyArray(commandToSendToPrinterBegin, header1);
                            commands.addAll(Arrays.asList(header1));

                            if (printReference) {
                                // Three leading CRLFs leave a top gap before the reference line.
                                String reference = "\r\n\r\n\r\n" + registerName + " - " + displayReference;
                                int font = 13;
                                // Each text block is turned into raster bytes by
                                // Utils.createRasterCommand with a font size; headings use 20,
                                // items 18, body text 13.
                                byte[] printableArea = Utils.createRasterCommand(reference, font, 0, Layout.Alignment.ALIGN_NORMAL, null);
                                Byte[] myByte = new Byte[printableArea.length];
                                Utils.CopyArray(printableArea, myByte);
                                commands.addAll(Arrays.asList(myByte));
                            }

                            if (!tableNoBottom) {
                                // print Order Type
                                if (!orderType.isEmpty()) {
                                    int font = 20;
                                    int align = 1;
                                    byte[] printableArea = Utils.createRasterCommand(orderType, font, align, Layout.Alignment.ALIGN_NORMAL, null);
                                    Byte[] myByte = new Byte[printableArea.length];
                                    Utils.CopyArray(printableArea, myByte);
                                    commands.addAll(Arrays.asList(myByte));
                                }
                                // print Table No
                                if (table > 0) {
                                    int font = 20;
                                    int align = 1;
                                    String value1 = context.getResources().getString(R.string.lbl_table_no) + " " + table;
                                    byte[] printableArea = Utils.createRasterCommand(value1, font, align, Layout.Alignment.ALIGN_NORMAL, null);
                                    Byte[] myByte = new Byte[printableArea.length];
                                    Utils.CopyArray(printableArea, myByte);
                                    commands.addAll(Arrays.asList(myByte));
                                }
                                // print Serves
                                if (people > 0) {
                                    int font = 13;
                                    int align = 0;
                                    String value1 = String.format(context.getResources().getString(R.string.lbl_serves), people);
                                    byte[] printableArea = Utils.createRasterCommand(value1, font, align, Layout.Alignment.ALIGN_NORMAL, null);
                                    Byte[] myByte = new Byte[printableArea.length];
                                    Utils.CopyArray(printableArea, myByte);
                                    commands.addAll(Arrays.asList(myByte));
                                }
                            }

                            // print created by and date
                            int font = 13;
                            int align = 0;
                            String value1 = context.getResources().getString(R.string.created_by) + " " + created_by;
                            byte[] printableArea = Utils.createRasterCommand(value1, font, align, Layout.Alignment.ALIGN_NORMAL, null);
                            Byte[] myByte = new Byte[printableArea.length];
                            Utils.CopyArray(printableArea, myByte);
                            commands.addAll(Arrays.asList(myByte));

                            value1 = Shared.fmtDisplayKitchen.print(new DateTime()) + "\r\n";
                            printableArea = Utils.createRasterCommand(value1, font, align, Layout.Alignment.ALIGN_NORMAL, null);
                            myByte = new Byte[printableArea.length];
                            Utils.CopyArray(printableArea, myByte);
                            commands.addAll(Arrays.asList(myByte));

                            // print customer
                            if (customer != null && !customer.isEmpty() && !customerBottom) {
                                font = 13;
                                align = 0;
                                value1 = context.getResources().getString(R.string.lbl_customer) + ": " + customer;
                                printableArea = Utils.createRasterCommand(value1, font, align, Layout.Alignment.ALIGN_NORMAL, null);
                                myByte = new Byte[printableArea.length];
                                Utils.CopyArray(printableArea, myByte);
                                commands.addAll(Arrays.asList(myByte));
                            }

                            // print address
                            if (add != null && add.length() > 5) {
                                font = 13;
                                align = 0;
                                value1 = context.getResources().getString(R.string.lbl_address) + ": " + add;
                                printableArea = Utils.createRasterCommand(value1, font, align, Layout.Alignment.ALIGN_NORMAL, null);
                                myByte = new Byte[printableArea.length];
                                Utils.CopyArray(printableArea, myByte);
                                commands.addAll(Arrays.asList(myByte));
                            }

                            // print contact
                            if (contact != null && !contact.isEmpty()) {
                                font = 13;
                                align = 0;
                                value1 = context.getResources().getString(R.string.lbl_contact) + ": " + contact;
                                printableArea = Utils.createRasterCommand(value1, font, align, Layout.Alignment.ALIGN_NORMAL, null);
                                myByte = new Byte[printableArea.length];
                                Utils.CopyArray(printableArea, myByte);
                                commands.addAll(Arrays.asList(myByte));
                            }

                            // print dashes
                            String dashes = "---------------------------------------------------------------------\r\n";
                            printableArea = Utils.createRasterCommand(dashes, font, align, Layout.Alignment.ALIGN_NORMAL, null);
                            myByte = new Byte[printableArea.length];
                            Utils.CopyArray(printableArea, myByte);
                            commands.addAll(Arrays.asList(myByte));

                            //print lines
                            count = 0;
                            // Rewound after the count pass, as in the text branch.
                            cLines.moveToFirst();
                            while (!cLines.isAfterLast()) {
                                long lineID = cLines.getLong(cLines.getColumnIndexOrThrow("_id"));
                                int qty = cLines.getInt(cLines.getColumnIndexOrThrow("fldQty"));
                                String item = cLines.getString(cLines.getColumnIndexOrThrow("fldItem"));
                                String extras = cLines.getString(cLines.getColumnIndexOrThrow("fldExtras"));
                                String extInfo = cLines.getString(cLines.getColumnIndexOrThrow("fldExtInfo"));
                                String printers = cLines.getString(cLines.getColumnIndexOrThrow("fldPrinters"));
                                // fldSeperator is read only in this branch; a value of 1 adds a
                                // dashed divider under the line.
                                int separator = cLines.getInt(cLines.getColumnIndexOrThrow("fldSeperator"));
                                String forcedModifiers = cLines.getString(cLines.getColumnIndexOrThrow("fldForcedModifier"));
                                forcedModifiers = forcedModifiers == null ? "" : forcedModifiers;
                                if (!forcedModifiers.isEmpty()) {
                                    String[] arrForcedModifiers = forcedModifiers.split(",");
                                    StringBuilder forcedModifiersListString = new StringBuilder();
                                    String separator1 = "";
                                    for (String modifier : arrForcedModifiers) {
                                        String[] arrForced = modifier.split("\\|");
                                        forcedModifiersListString.append(separator1).append(arrForced[1]);
                                        separator1 = ", ";
                                    }
                                    item = forcedModifiersListString.toString() + " " + item;
                                }

                                String[] arrPrinters = printers.split("\\|");
                                boolean isAvailable = false;
                                for (String arrPrinter : arrPrinters) {
                                    int intPrinter = Integer.valueOf(arrPrinter);
                                    if (key == intPrinter) isAvailable = true;
                                }

                                if (isAvailable) {
                                    // Items use font 18; their extras keep font 18 but reset align
                                    // to 0.
                                    font = 18;
                                    align = 1;
                                    value1 = qty + " x " + item;
                                    printableArea = Utils.createRasterCommand(value1, font, align, Layout.Alignment.ALIGN_NORMAL, null);
                                    myByte = new Byte[printableArea.length];
                                    Utils.CopyArray(printableArea, myByte);
                                    commands.addAll(Arrays.asList(myByte));

                                    if (!extras.isEmpty() || !extInfo.isEmpty()) {
                                        List<String> lstExtra = new ArrayList<>();
                                        if (!extInfo.isEmpty())
                                            lstExtra.addAll(Arrays.asList(extInfo.split(",")));
                                        if (!extras.isEmpty())
                                            lstExtra.addAll(Arrays.asList(extras.split(",")));
                                        for (String string : lstExtra) {
                                            String[] arrExtra = string.split("\\|");
                                            align = 0;
                                            value1 = " + " + arrExtra[1];
                                            printableArea = Utils.createRasterCommand(value1, font, align, Layout.Alignment.ALIGN_NORMAL, null);
                                            myByte = new Byte[printableArea.length];
                                            Utils.CopyArray(printableArea, myByte);
                                            commands.addAll(Arrays.asList(myByte));
                                        }
                                    }
                                    // A single space at font 10 leaves a small gap after each
                                    // item.
                                    font = 10;
                                    value1 = " ";
                                    printableArea = Utils.createRasterCommand(value1, font, 1, Layout.Alignment.ALIGN_NORMAL, null);
                                    myByte = new Byte[printableArea.length];
                                    Utils.CopyArray(printableArea, myByte);
                                    commands.addAll(Arrays.asList(myByte));

                                    //separator
                                    if (separator == 1) {
                                        font = 15;
                                        value1 = "--------------- x ---------------\r\n";
                                        printableArea = Utils.createRasterCommand(value1, font, 1, Layout.Alignment.ALIGN_CENTER, null);
                                        myByte = new Byte[printableArea.length];
                                        Utils.CopyArray(printableArea, myByte);
                                        commands.addAll(Arrays.asList(myByte));
                                    }

                                    count++;
                                    arrLines.add(lineID);
                                }

                                cLines.moveToNext();
                            }

                            // print dashes
                            font = 13;
                            align = 0;
                            dashes = "----------------------------------------------------------------------\r\n";
                            printableArea = Utils.createRasterCommand(dashes, font, align, Layout.Alignment.ALIGN_NORMAL, null);
                            myByte = new Byte[printableArea.length];
                            Utils.CopyArray(printableArea, myByte);
                            commands.addAll(Arrays.asList(myByte));

                            // Bottom placement of the header block, used when tableNoBottom is
                            // true.
                            if (tableNoBottom) {
                                // print Order Type
                                if (!orderType.isEmpty()) {
                                    font = 20;
                                    align = 1;
                                    printableArea = Utils.createRasterCommand(orderType, font, align, Layout.Alignment.ALIGN_NORMAL, null);
                                    myByte = new Byte[printableArea.length];
                                    Utils.CopyArray(printableArea, myByte);
                                    commands.addAll(Arrays.asList(myByte));
                                }
                                // print Table No
                                if (table > 0) {
                                    font = 20;
                                    align = 1;
                                    value1 = context.getResources().getString(R.string.lbl_table_no) + " " + table;
                                    printableArea = Utils.createRasterCommand(value1, font, align, Layout.Alignment.ALIGN_CENTER, null);
                                    myByte = new Byte[printableArea.length];
                                    Utils.CopyArray(printableArea, myByte);
                                    commands.addAll(Arrays.asList(myByte));
                                }
                                // print Serves
                                if (people > 0) {
                                    font = 13;
                                    align = 0;
                                    value1 = String.format(context.getResources().getString(R.string.lbl_serves), people);
                                    printableArea = Utils.createRasterCommand(value1, font, align, Layout.Alignment.ALIGN_CENTER, null);
                                    myByte = new Byte[printableArea.length];
                                    Utils.CopyArray(printableArea, myByte);
                                    commands.addAll(Arrays.asList(myByte));
                                }
                            }

                            // The name is passed as is, without a label, at font 20.
                            if (customerBottom) {
                                // print customer
                                font = 20;
                                align = 0;
                                printableArea = Utils.createRasterCommand(customer, font, align, Layout.Alignment.ALIGN_CENTER, null);
                                myByte = new Byte[printableArea.length];
                                Utils.CopyArray(printableArea, myByte);
                                commands.addAll(Arrays.asList(myByte));
                            }

                            // Blank space before the end data, which feeds and cuts as set in the
                            // RasterDocument constructor.
                            value1 = "\r\n\r\n";
                            printableArea = Utils.createRasterCommand(value1, 13, 0, Layout.Alignment.ALIGN_NORMAL, null);
                            myByte = new Byte[printableArea.length];
                            Utils.CopyArray(printableArea, myByte);
                            commands.addAll(Arrays.asList(myByte));

                            byte[] footer = rasterDoc.EndDocumentCommandData();
                            Byte[] footerByte = new Byte[footer.length];
                            Utils.CopyArray(footer, footerByte);
                            commands.addAll(Arrays.asList(footerByte));
                        }


                        // Unboxes the accumulated list into the byte array StarIO writes.
                        byte[] commandToSendToPrinter = new byte[commands.size()];
                        for (int i = 0; i < commands.size(); i++) {
                            commandToSendToPrinter[i] = commands.get(i);
                        }

                        StarPrinterStatus status;

                        // Status is checked before writing; cover open, then paper empty, then a
                        // generic offline message, each thrown as StarIOPortException so the
                        // shared catch records it.
                        status = port.retreiveStatus();

                        if (status.offline) {
                            if (status.coverOpen) {
                                throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_cover_open));
                            } else if (status.receiptPaperEmpty) {
                                throw new StarIOPortException(context.getResources().getString(R.string.lbl_paper_not_present));
                            } else {
                                throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
                            }
                        }

                        // beginCheckedBlock and endCheckedBlock bracket the write so the status
                        // after it reflects this job.
                        status = port.beginCheckedBlock();

                        if (status.offline) {
                            throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
                        }

                        port.writePort(commandToSendToPrinter, 0, commandToSendToPrinter.length);

                        // The beep goes inside the checked block, after the ticket bytes.
                        if (buzzIps.contains(String.valueOf(key))) {
                            port.writePort(byteBuzzer, 0, byteBuzzer.length);//buzz
                        }

                        status = port.endCheckedBlock();

                        // A cutter error is checked before the offline reasons and takes priority
                        // over them.
                        if (status.cutterError) {
                            throw new StarIOPortException(context.getResources().getString(R.string.lbl_cutter_error));
                        }

                        if (status.offline) {
                            if (status.coverOpen) {
                                throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_cover_open));
                            } else if (status.receiptPaperEmpty) {
                                throw new StarIOPortException(context.getResources().getString(R.string.lbl_paper_not_present));
                            } else {
                                throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
                            }
                        }
                    } catch (StarIOPortException e) {
                        // The exception message becomes this printer's result, with
                        // failed_to_connect used when the message is empty.
                        hasError = true;
                        e.printStackTrace();
                        portName = !e.getMessage().isEmpty() ? e.getMessage() : context.getResources().getString(R.string.failed_to_connect);
                        mapPrintingResult.put(Math.abs(key), portName);
                    } finally {
                        // Runs after success or failure: the port is released, and a release error
                        // also counts as a failure.
                        if (port != null) {
                            try {
                                StarIOPort.releasePort(port);
                            } catch (Exception e) {
                                e.printStackTrace();
                                hasError = true;
                            }
                            if (!hasError) {
                                // Success is recorded only when nothing failed, including the
                                // release; the message gets the count of lines printed.
                                mapPrintingResult.put(Math.abs(key), String.format(context.getResources().getString(R.string.success_msg), count));
                                // Only here are lines marked printed. A line routed to two
                                // printers is marked after the first success, but it still prints
                                // on the second, because the cursor's rows were fixed when it was
                                // queried.
                                for (Long lineID : arrLines) {
                                    ContentValues values = new ContentValues();
                                    values.put("fldLinePrinted", 1);
                                    Uri uri = ContentUris.withAppendedId(Line.CONTENT_ID_URI_BASE, lineID);
                                    context.getContentResolver().update(uri, values, null, null);
                                }
                            }
                            // Cleared whether or not the print succeeded, so a failed printer's
                            // line ids are never marked by the next printer's success.
                            arrLines.clear();
                        }
                    }
                }
            } else {
                // Keys come from mapPorts, which holds only 1 to 3, so Math.abs leaves them
                // unchanged.
                mapPrintingResult.put(Math.abs(key), context.getResources().getString(R.string.no_lines_msg));
            }
        }

        return null;
	}
	
	/**
	 * Runs on the UI thread after every printer is done.
	 */
	@Override
	protected void onPostExecute(String result) {
		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.dismiss();
		// The cursor is closed only now, because doInBackground reads it until the last printer.
		if (cLines != null)
			cLines.close();

        //report results through KitchenResponse
        StringBuilder stringBuilder = new StringBuilder();
        String separator = "";
        for (Map.Entry<Integer, String> entry : mapPrintingResult.entrySet()) {
            int key = entry.getKey();
            String value = entry.getValue();
            // Entries with no routed lines are left out; if every printer had none, an empty
            // string is passed on.
            if (!value.equals(context.getResources().getString(R.string.no_lines_msg))) {
                // lbl_printer_x receives the printer number and its message; entries are separated
                // by a blank line.
                stringBuilder.append(separator).append(String.format(context.getResources().getString(R.string.lbl_printer_x), key, value));
                separator = "\n\n";
            }
        }
        interfaceKitchen.kitchenUpdate(stringBuilder.toString());
    }

    /**
     * Implemented by the context passed to the constructor; kitchenUpdate receives the combined
     * summary once, on the UI thread.
     */
    public interface KitchenResponse {
        void kitchenUpdate(String result);
    }
}
