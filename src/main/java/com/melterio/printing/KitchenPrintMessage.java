/*
 * Prints a free-text kitchen message for one order on one of three configured Star printers, as a
 * background task. onPreExecute runs on the UI thread: it shows a spinner that cannot be
 * dismissed, reads preferences and the chosen printer's port from the settings row, then loads
 * order details and the creator's name from the content provider into fields. doInBackground turns
 * those fields and the message into one raster byte stream, checks the printer status, writes the
 * stream and records a readable outcome under the printer number. onPostExecute closes the spinner
 * and passes the formatted outcome to the launching Context, which must implement KitchenResponse.
 */
package com.melterio.printing;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Layout;

import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.stariosdk.RasterDocument;
import com.melterio.utils.Shared;
import com.melterio.utils.Utils;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The launching Context is also the callback target. Every field is filled in onPreExecute and
 * then read on the worker thread, so each instance prints once.
 */
public class KitchenPrintMessage extends AsyncTask<String, Integer, String> {
    private Context context;
    private Long mLiteID;
    private int printerNo;
    private ProgressDialog _progressDialog;
    private SharedPreferences preferences;

    /**
     * Order details start as null or 0 and keep those values when no order row is found; a table
     * or people count of 0 leaves that line off the ticket.
     */
    private String customer = null, contact = null;
    private int people = 0, table = 0;
    private String add = null;
    private String created_by = null;
    private String registerName, orderType;
    private long displayReference;
    private String message, buzzIps;
    private byte[] byteBuzzer;
    /**
     * Column names read from the order row; columns that are projected but never read cost nothing
     * beyond the query.
     */
    private static String[] order_projections = {"fldOrderInfo", "fldPeople", "fldSubTotal", "fldTax", "fldDiscountValue", "fldTotal", "fldCompletedBy", "fldRef", "fldCreatedBy", "fldDisplayReference"};
    private String[] printing_projections = {"_id", "fldPort", "fldPort2", "fldPort3", "fldHeader", "fldFooter"};
    private boolean printReference;
    private StarIOPort port = null;
    /**
     * Keyed by printer number and filled only for the selected printer, so a lookup for printerNo
     * returns null when the settings row is missing or printerNo is not 1, 2 or 3.
     */
    private Map<Integer, String> mapPorts = new HashMap<>();
    private Map<Integer, String> mapModels = new HashMap<>();
    /**
     * Holds one outcome text per printer, written exactly once by doInBackground in the normal
     * paths and read back in onPostExecute.
     */
    private Map<Integer, String> mapPrintingResult = new HashMap<>();
    private Boolean tableNoBottom;
    private KitchenResponse interfaceKitchen = null;

    /**
     * Only stores the arguments and builds the dialog. Nothing is queried or shown until execute
     * triggers onPreExecute.
     */
    KitchenPrintMessage(Context context, Long mLiteID, int printerNo, String message) {
        this.context = context;
        this.mLiteID = mLiteID;
        this.printerNo = printerNo;
        this._progressDialog = new ProgressDialog(context);
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        // The cast throws ClassCastException before the dialog appears if the Context does not
        // implement KitchenResponse.
        this.interfaceKitchen = (KitchenResponse) context;
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setMessage(context.getResources().getString(R.string.printing_progress));
        _progressDialog.setCancelable(false);
        _progressDialog.show();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        tableNoBottom = preferences.getBoolean("table_no_bottom", false);
        registerName = preferences.getString("registerName", "");
        // The reference line is printed unless the setting is explicitly turned off.
        printReference = preferences.getBoolean("print_ref", true);

        // Only the first settings row is used, and it supplies the port for each of the three
        // printers.
        Cursor cursor = context.getContentResolver().query(PosandroBase.Setting.CONTENT_URI, printing_projections, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String port = cursor.getString(cursor.getColumnIndexOrThrow("fldPort"));
                String port2 = cursor.getString(cursor.getColumnIndexOrThrow("fldPort2"));
                String port3 = cursor.getString(cursor.getColumnIndexOrThrow("fldPort3"));
                String ip1Model = preferences.getString("ip1_model", "");
                String ip2Model = preferences.getString("ip2_model", "");
                String ip3Model = preferences.getString("ip3_model", "");
                // buzz_ips is read only inside this branch, so it stays null when the settings row
                // is missing.
                buzzIps = preferences.getString("buzz_ips", "");

                // Null ports become empty strings, so doInBackground's isEmpty check reports them
                // as "IP not set" rather than failing.
                if (port == null) port = "";
                if (port2 == null) port2 = "";
                if (port3 == null) port3 = "";

                // Only printer numbers 1, 2 and 3 get a port and model entry. doInBackground reads
                // the entry for printerNo and treats a missing one as "IP not set".
                switch (printerNo) {
                    case 1:
                        mapPorts.put(1, port);
                        mapModels.put(1, ip1Model);
                        break;
                    case 2:
                        mapPorts.put(2, port2);
                        mapModels.put(2, ip2Model);
                        break;
                    case 3:
                        mapPorts.put(3, port3);
                        mapModels.put(3, ip3Model);
                        break;
                }

            }
            cursor.close();
        }

        // Looks up the single order by its row id, mLiteID.
        Uri uri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
        cursor = context.getContentResolver().query(uri, order_projections, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            long refNo = cursor.getLong(cursor.getColumnIndexOrThrow("fldRef"));
            displayReference = cursor.getLong(cursor.getColumnIndexOrThrow("fldDisplayReference"));
            // A zero display reference falls back to the raw reference. For example,
            // fldDisplayReference 0 with fldRef 42 prints "register - 42".
            if (displayReference
                    == 0) displayReference = refNo;
            // The limit of 8 keeps any extra separators inside the last piece. For
            // "5|c|p|st|town|f|g|type|x" the parts are values[0]="5" through values[7]="type|x".
            // The pieces at indexes 5 and 6 are not used here.
            String[] values = cursor.getString(cursor.getColumnIndexOrThrow("fldOrderInfo"))
                    .split("\\|", 8);

            // Integer.valueOf throws NumberFormatException if the first field is not an integer,
            // for example when it is empty.
            table = Integer.valueOf(values[0]);
            people = cursor.getInt(cursor.getColumnIndexOrThrow("fldPeople"));

            customer = values[1];
            contact = values[2];
            add = values[3];
            // The two address parts are joined with a comma even when they are empty, so "st" and
            // "town" give "st,town" and two blanks give ",".
            add += "," + values[4];
            int createdBy = cursor.getInt(cursor.getColumnIndexOrThrow("fldCreatedBy"));

            //Getting an employee name from its id
            Uri createdByUri = ContentUris.withAppendedId(PosandroBase.User.CONTENT_ID_URI_BASE, createdBy);
            // If no user row matches, created_by stays null and the ticket prints the label
            // followed by "null".
            Cursor userCursor = context.getContentResolver().query(createdByUri, new String[]{"fldName"}, null, null, null);
            if (userCursor != null) {
                if (userCursor.moveToFirst()) {
                    created_by = userCursor.getString(0);
                }
                userCursor.close();
            }
            orderType = values[7];
            cursor.close();
        }

        // Extra bytes sent after the ticket, but only to printers listed in buzz_ips.
        byteBuzzer = new byte[]{7};
    }

    protected String doInBackground(String... args) {
        // A missing or empty port skips all printer I/O, and the else branch records the "IP not
        // set" message.
        String portName = mapPorts.get(printerNo);
        if (portName != null && !portName.isEmpty()) {
            ArrayList<Byte> commands = new ArrayList<>();
            byte[] line_command;
            Byte[] list;
            String portSettings;
            // Port settings come from the port name, the model chosen for this printer and the
            // stored macAds preference.
            portSettings = Utils.GetPortSetting(portName, mapModels.get(printerNo), preferences.getString("macAds", ""));
            boolean failed = false;

            try {
                // Opens the port with a 10000 ms timeout. A failure throws StarIOPortException,
                // which is caught below with port still null.
                this.port = StarIOPort.getPort(portName, portSettings, 10000, context);
                try {
                    // Waits half a second after opening, before any status query. An interrupt is
                    // ignored and printing goes on.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                // The raster ticket is built only for these two settings values. With any other
                // value the command list stays empty and zero bytes are written.
                if (portSettings.isEmpty() || portSettings.equals(";d127")) {
                    // Every section follows the same pattern: render text to a byte[], box it into
                    // a Byte[] of the same length, and append it to commands in print order.
                    RasterDocument rasterDocument = new RasterDocument(RasterDocument.RasSpeed.Medium, RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasPageEndMode.FeedAndFullCut, RasterDocument.RasTopMargin.Standard, 0, 0, 0);
                    line_command = rasterDocument.BeginDocumentCommandData();
                    list = new Byte[line_command.length];
                    Utils.CopyArray(line_command, list);
                    commands.addAll(Arrays.asList(list));

                    if (printReference) {
                        // The leading blank lines push the "register - reference" line down from
                        // the top edge.
                        line_command = Utils.createRasterCommand("\r\n\r\n\r\n" + registerName + " - " + displayReference, 13, 0, Layout.Alignment.ALIGN_NORMAL, null);
                        list = new Byte[line_command.length];
                        Utils.CopyArray(line_command, list);
                        commands.addAll(Arrays.asList(list));
                    }

                    //Print Table No (If setting is on top)
                    if (!tableNoBottom) {
                        if (!orderType.isEmpty()) {
                            // Order type, table number and serves count use 20 and 1 in place of
                            // the 13 and 0 used for the body lines.
                            line_command = Utils.createRasterCommand(orderType, 20, 1, Layout.Alignment.ALIGN_NORMAL, null);
                            list = new Byte[line_command.length];
                            Utils.CopyArray(line_command, list);
                            commands.addAll(Arrays.asList(list));
                        }

                        if (table > 0) {
                            line_command = Utils.createRasterCommand(context.getResources().getString(R.string.lbl_table_no) + " " + table, 20, 1, Layout.Alignment.ALIGN_NORMAL, null);
                            list = new Byte[line_command.length];
                            Utils.CopyArray(line_command, list);
                            commands.addAll(Arrays.asList(list));
                        }
                        if (people > 0) {
                            line_command = Utils.createRasterCommand(String.format(context.getResources().getString(R.string.lbl_serves), people), 13, 0, Layout.Alignment.ALIGN_NORMAL, null);
                            list = new Byte[line_command.length];
                            Utils.CopyArray(line_command, list);
                            commands.addAll(Arrays.asList(list));
                        }
                    }

                    //Print Created By
                    line_command = Utils.createRasterCommand(context.getResources().getString(R.string.created_by) + " " + created_by, 13, 0, Layout.Alignment.ALIGN_NORMAL, null);
                    list = new Byte[line_command.length];
                    Utils.CopyArray(line_command, list);
                    commands.addAll(Arrays.asList(list));

                    // The current time is printed in the shared kitchen format, followed by a
                    // blank line.
                    line_command = Utils.createRasterCommand(Shared.fmtDisplayKitchen.print((new DateTime())) + "\r\n", 13, 0, Layout.Alignment.ALIGN_NORMAL, null);
                    list = new Byte[line_command.length];
                    Utils.CopyArray(line_command, list);
                    commands.addAll(Arrays.asList(list));

                    if (customer != null && !customer.isEmpty()) {
                        line_command = Utils.createRasterCommand(context.getResources().getString(R.string.lbl_customer) + ": " + customer, 13, 0, Layout.Alignment.ALIGN_NORMAL, null);
                        list = new Byte[line_command.length];
                        Utils.CopyArray(line_command, list);
                        commands.addAll(Arrays.asList(list));
                    }
                    // The length test leaves off addresses of five characters or fewer, such as
                    // the "," made from two empty parts.
                    if (add != null && add.length() > 5) {
                        line_command = Utils.createRasterCommand(context.getResources().getString(R.string.lbl_address) + ": " + add, 13, 0, Layout.Alignment.ALIGN_NORMAL, null);
                        list = new Byte[line_command.length];
                        Utils.CopyArray(line_command, list);
                        commands.addAll(Arrays.asList(list));
                    }
                    if (contact != null && !contact.isEmpty()) {
                        line_command = Utils.createRasterCommand(context.getResources().getString(R.string.lbl_contact) + ": " + contact, 13, 0, Layout.Alignment.ALIGN_NORMAL, null);
                        list = new Byte[line_command.length];
                        Utils.CopyArray(line_command, list);
                        commands.addAll(Arrays.asList(list));
                    }
                    // The dashed rules frame the message, which is rendered with 18 and 1.
                    line_command = Utils.createRasterCommand("---------------------------------------------------------------------\r\n", 13, 0, Layout.Alignment.ALIGN_NORMAL, null);
                    list = new Byte[line_command.length];
                    Utils.CopyArray(line_command, list);
                    commands.addAll(Arrays.asList(list));

                    line_command = Utils.createRasterCommand(message, 18, 1, Layout.Alignment.ALIGN_NORMAL, null);
                    list = new Byte[line_command.length];
                    Utils.CopyArray(line_command, list);
                    commands.addAll(Arrays.asList(list));

                    line_command = Utils.createRasterCommand("\n----------------------------------------------------------------------\r\n", 13, 0, Layout.Alignment.ALIGN_NORMAL, null);
                    list = new Byte[line_command.length];
                    Utils.CopyArray(line_command, list);
                    commands.addAll(Arrays.asList(list));

                    //Print Table No (If setting is on bottom)
                    if (tableNoBottom) {
                        if (!orderType.isEmpty()) {
                            line_command = Utils.createRasterCommand(orderType, 20, 1, Layout.Alignment.ALIGN_NORMAL, null);
                            list = new Byte[line_command.length];
                            Utils.CopyArray(line_command, list);
                            commands.addAll(Arrays.asList(list));
                        }

                        if (table > 0) {
                            // Unlike the top placement, the bottom placement centres the table and
                            // serves lines, while the order type stays left-aligned.
                            line_command = Utils.createRasterCommand(context.getResources().getString(R.string.lbl_table_no) + " " + table, 20, 1, Layout.Alignment.ALIGN_CENTER, null);
                            list = new Byte[line_command.length];
                            Utils.CopyArray(line_command, list);
                            commands.addAll(Arrays.asList(list));
                        }
                        if (people > 0) {
                            line_command = Utils.createRasterCommand(String.format(context.getResources().getString(R.string.lbl_serves), people), 13, 0, Layout.Alignment.ALIGN_CENTER, null);
                            list = new Byte[line_command.length];
                            Utils.CopyArray(line_command, list);
                            commands.addAll(Arrays.asList(list));
                        }
                    }
                    line_command = Utils.createRasterCommand("\r\n\r\n", 13, 0, Layout.Alignment.ALIGN_NORMAL, null);
                    list = new Byte[line_command.length];
                    Utils.CopyArray(line_command, list);
                    commands.addAll(Arrays.asList(list));

                    // The end-document data must come last so the page-end mode set in the
                    // constructor takes effect after all the text.
                    line_command = rasterDocument.EndDocumentCommandData();
                    list = new Byte[line_command.length];
                    Utils.CopyArray(line_command, list);
                    commands.addAll(Arrays.asList(list));
                }

                int size = commands.size();

                byte[] commandBytes = new byte[size];

                // Unboxes the list into the byte[] that writePort takes; the length is the total
                // of all appended fragments.
                for (int i = 0; i < size; i++) {
                    commandBytes[i] = commands.get(i);
                }

                // Checks the status before writing. An offline printer is reported as cover open,
                // paper empty or plain offline, in that order of precedence.
                StarPrinterStatus status = port.retreiveStatus();
                if (status.offline) {
                    if (status.coverOpen) {
                        throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_cover_open));

                    } else if (status.receiptPaperEmpty) {
                        throw new StarIOPortException(context.getResources().getString(R.string.lbl_paper_not_present));

                    } else {
                        throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
                    }
                }
                // Starts a checked block and aborts before any write if the printer is already
                // offline at that point.
                StarPrinterStatus starPrinterStatus = port.beginCheckedBlock();
                if (starPrinterStatus.offline) {
                    throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
                }
                port.writePort(commandBytes, 0, commandBytes.length);

                // This is a substring test on the raw setting, so "1,3" matches printer 1 and
                // printer 3.
                if (buzzIps.contains(String.valueOf(printerNo))) {
                    port.writePort(byteBuzzer, 0, byteBuzzer.length);
                }
                // endCheckedBlock reports the state after printing. A cutter error or a printer
                // gone offline is recorded as a failure even though the data was sent.
                starPrinterStatus = port.endCheckedBlock();

                if (starPrinterStatus.cutterError) {
                    throw new StarIOPortException(context.getResources().getString(R.string.lbl_cutter_error));
                }
                if (starPrinterStatus.offline) {
                    throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
                }
            } catch (StarIOPortException e) {
                e.printStackTrace();
                String result;
                // All exceptions thrown above carry a resource message. An empty message, for
                // example from the port library, becomes the generic failure text.
                if (!e.getMessage().isEmpty()) {
                    result = e.getMessage();
                } else {
                    result = context.getResources().getString(R.string.failed_to_connect);
                }
                // The failure text is stored under the printer number, and failed stops the
                // finally block from overwriting it.
                mapPrintingResult.put(Math.abs(printerNo), result);
                failed = true;
            } finally {
                // The port is released even after a failure. When getPort threw, port is null and
                // only the catch result remains.
                if (port != null) {
                    boolean isReleased = true;
                    try {
                        StarIOPort.releasePort(port);
                    } catch (Exception e) {
                        e.printStackTrace();
                        isReleased = false;
                    }
                    // keep the printer error message instead of reporting success
                    if (isReleased && !failed)
                        mapPrintingResult.put(Math.abs(printerNo), context.getResources().getString(R.string.lbl_success));
                }
            }
        } else
            mapPrintingResult.put(Math.abs(printerNo), context.getResources().getString(R.string.ip_not_set_msg));
        // The return value is unused; the outcome is passed through mapPrintingResult instead.
        return null;

    }

    protected void onPostExecute(String response) {
        // update the UI
        if (_progressDialog != null && _progressDialog.isShowing())
            _progressDialog.dismiss();

        // Formats the printer number and its recorded outcome into the lbl_printer_x text and
        // hands it to the Context's callback on the UI thread.
        interfaceKitchen.kitchenMessageUpdate(String.format(context.getResources().getString(R.string.lbl_printer_x), printerNo, mapPrintingResult.get(printerNo)));
    }

    /**
     * The Context passed to the constructor must implement this interface; it receives one line
     * per task, such as the printer number together with its success or error text.
     */
    public interface KitchenResponse {
        void kitchenMessageUpdate(String message);
    }
}
