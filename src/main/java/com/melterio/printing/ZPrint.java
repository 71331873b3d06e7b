/*
 * Prints an end-of-day report on a Star receipt printer in the background while a non-cancelable
 * spinner dialog is shown. onPreExecute copies the printer address and every report figure from
 * the Bundle into fields on the UI thread, and doInBackground reads those fields. doInBackground
 * opens the StarIO port and chooses raster or line-mode rendering from the port settings. Both
 * renderers append to one shared list of command bytes, which is checked against printer status
 * and written in a single checked block. The background step returns an empty string on success or
 * an error message, and onPostExecute dismisses the dialog and shows any message.
 */
package com.melterio.printing;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Layout;

import com.melterio.R;
import com.melterio.stariosdk.RasterDocument;
import com.melterio.utils.Shared;
import com.melterio.utils.Utils;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;
import java.util.Arrays;

public class ZPrint extends AsyncTask<String, Integer, String> {
    private ProgressDialog _progressDialog;

    /**
     * Held so the progress dialog, string resources and the error dialog can be reached from every
     * stage of the task.
     */
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private Bundle bundle;
    private StarIOPort port = null;
    /**
     * Report figures arrive as ready-formatted strings and are printed exactly as given, except
     * orders, items and the SumUp count, which are ints turned into text when printed.
     */
    private String tcp, ip4Model, macAds, date, register, employee, average, discounts, cash, card, tips;
    private String cheque, tax1, tax2, tax3, tax4, expenses, total, taxLabel1, taxLabel2,
            taxLabel3, taxLabel4, sumupTotal, reportingCategories;
    private double taxRate1, taxRate2, taxRate3, taxRate4;
    /**
     * Parallel to the semicolon-separated names in reportingCategories: entry i is the value
     * printed beside name i.
     */
    private String[] reportingCategoryValues;
    private int orders, items, sumupTransactions;
    /**
     * Scratch buffer overwritten by every render call; it only carries bytes from one array into
     * the commands list.
     */
    private Byte[] tempList;
    private boolean sumUpLoggedIn;

    /**
     * The dialog is built here but only configured and shown in onPreExecute, so execution must
     * start through AsyncTask for it to appear.
     */
    public ZPrint(Context context, Bundle bundle) {
        super();
        this.context = context;
        this.bundle = bundle;
        _progressDialog = new ProgressDialog(this.context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setMessage(context.getResources().getString(R.string.printing_progress));
        _progressDialog.setCancelable(false);
        _progressDialog.show();

        // The host, model and MAC strings default to empty and are combined into the StarIO port
        // settings in doInBackground.
        tcp = bundle.getString("ip4", "");
        ip4Model = bundle.getString("ip4_model", "");
        macAds = bundle.getString("mac_ads", "");

        // Gates the SumUp rows in both renderers and whether the SumUp count is parsed at all.
        sumUpLoggedIn = bundle.getBoolean("sumupMerchantLoggedIn");

        date = bundle.getString("on_change_date_display");
        register = bundle.getString("register");
        employee = bundle.getString("employee");
        orders = bundle.getInt("txt_orders");
        items = bundle.getInt("txt_items");
        average = bundle.getString("txt_average", "");
        discounts = bundle.getString("txt_discounts", "");
        cash = bundle.getString("txt_cash", "");
        card = bundle.getString("txt_card", "");
        cheque = bundle.getString("txt_cheque", "");

        taxRate1 = bundle.getDouble("tax_rate_1");
        taxRate2 = bundle.getDouble("tax_rate_2");
        taxRate3 = bundle.getDouble("tax_rate_3");
        taxRate4 = bundle.getDouble("tax_rate_4");
        taxLabel1 = bundle.getString("tax_label_1", "");
        taxLabel2 = bundle.getString("tax_label_2", "");
        taxLabel3 = bundle.getString("tax_label_3", "");
        taxLabel4 = bundle.getString("tax_label_4", "");
        tax1 = bundle.getString("txt_tax1", "");
        tax2 = bundle.getString("txt_tax2", "");
        tax3 = bundle.getString("txt_tax3", "");
        tax4 = bundle.getString("txt_tax4", "");
        tips = bundle.getString("txt_tips", "");
        expenses = bundle.getString("txt_expenses", "");

        // ZReport fills in the SumUp count only while SumUp is logged in, and only then is it printed.
        if (sumUpLoggedIn)
            sumupTransactions = Integer.parseInt(bundle.getString("txt_sumup_transactions", "0"));
        // Read without a default; it is only printed while SumUp is logged in.
        sumupTotal = bundle.getString("txt_sumup_total");

        total = bundle.getString("txt_total", "");

        reportingCategories = bundle.getString("reporting_categories", "");
        // When reportingCategories is non-empty, this array must hold at least as many entries as
        // there are names after splitting on ';', or the loops index past its end.
        reportingCategoryValues = bundle.getStringArray("reporting_category_values");
    }

    @Override
    protected String doInBackground(String... params) {
        // An empty result means success; onPostExecute shows a dialog only for a non-empty result.
        String result = "";
        String portName = tcp;
        // The settings string decides the rendering path below; the host string alone is used as
        // the port name.
        String portSetting = Utils.GetPortSetting(tcp, ip4Model, macAds);
        try {
            ArrayList<Byte> commands = new ArrayList<>();
            // 10000 is passed as the StarIO port timeout; if this call throws, port stays null and
            // the error maps to the failed_to_connect text.
            port = StarIOPort.getPort(portName, portSetting, 10000, context);

            try {
                // Waits half a second after opening the port before any command or status request;
                // an interrupt is swallowed and the task goes on.
                Thread.sleep(500L);
            } catch (InterruptedException ex) {
            }

            // Only an empty settings string or this exact value selects raster output; any other
            // value uses line mode.
            if (portSetting.isEmpty() || portSetting.equals(";d127")) {
                processRasterData(commands);
            } else {
                processLineModeData(commands);
                // The raster path needs no cut bytes here because its RasterDocument is built with
                // FeedAndFullCut page-end modes.
                commands.addAll(Arrays.asList((byte) 0x1b, (byte) 0x64, (byte) 0x02)); // Cut
            }

            // StarIOPort.writePort takes a primitive byte array, so the boxed list is unboxed
            // element by element.
            byte[] commandsToSend = new byte[commands.size()];
            for (int i = 0; i < commandsToSend.length; i++) {
                commandsToSend[i] = commands.get(i);
            }

            // Status is checked before writing: an offline printer reports cover open first, then
            // paper empty, otherwise plain offline, each as a localized message.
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

            // Data is written only between beginCheckedBlock and endCheckedBlock, so a printer
            // that goes offline or hits a cutter error during the print is still reported.
            StarPrinterStatus status1 = port.beginCheckedBlock();
            if (status1.offline) {
                throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
            }

            port.writePort(commandsToSend, 0, commandsToSend.length);
            status1 = port.endCheckedBlock();
            if (status1.offline || status1.cutterError) {
                throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
            }
        } catch (StarIOPortException ex) {
            ex.printStackTrace();
            // A null port means getPort itself failed, so the generic connection message replaces
            // the library text.
            if (port == null)
                result = context.getResources().getString(R.string.failed_to_connect);
            else
                result = ex.getMessage();
        } finally {
            // The port is released on success and on failure alike.
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failure while releasing the port replaces any earlier result, even a
                    // successful empty one.
                    result = ex.getMessage();
                }
            }
        }
        return result;
    }

    /**
     * Builds the report as raster commands: begin-document bytes, one rendered block per row via
     * renderText, then end-document bytes.
     */
    private void processRasterData(ArrayList<Byte> commands) {
        int leftMargin = 0, rightMargin = 0, bottomMargin = 0;

        int lineFeed = 15;

        // All margins are zero; each page end feeds and fully cuts, so this document carries its
        // own cut.
        RasterDocument rasterDoc = new RasterDocument(RasterDocument.RasSpeed.Medium,
                RasterDocument.RasPageEndMode.FeedAndFullCut,
                RasterDocument.RasPageEndMode.FeedAndFullCut,
                RasterDocument.RasTopMargin.Standard, leftMargin, rightMargin, bottomMargin);

        byte[] beginDocumentCommand = rasterDoc.BeginDocumentCommandData();
        tempList = new Byte[beginDocumentCommand.length];
        Utils.CopyArray(beginDocumentCommand, tempList);
        commands.addAll(Arrays.asList(tempList));

        // Two blank lines precede the top dashed rule; the first renderText argument is the
        // begin-document bytes each time.
        String content = "\r\n\r\n" + "----------------------------------------------------------------------";
        renderText(beginDocumentCommand, commands, content, null, 0, Layout.Alignment.ALIGN_CENTER, 13);
        renderText(beginDocumentCommand, commands, date, null, 1, Layout.Alignment.ALIGN_CENTER, 18);
        renderText(beginDocumentCommand, commands, "End of day report", null, 0, Layout.Alignment.ALIGN_CENTER, 13);
        renderText(beginDocumentCommand, commands, "Device: " + register, null, 0, Layout.Alignment.ALIGN_CENTER, 13);
        renderText(beginDocumentCommand, commands, "----------------------------------------------------------------------", null, 0, Layout.Alignment.ALIGN_CENTER, 13);
        renderText(beginDocumentCommand, commands, " ", null, 0, Layout.Alignment.ALIGN_CENTER, 15);
        renderText(beginDocumentCommand, commands, "No of orders", orders + "", 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
        renderText(beginDocumentCommand, commands, "Items sold", items + "", 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
        renderText(beginDocumentCommand, commands, "Average order", average, 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
        renderText(beginDocumentCommand, commands, "Discounts", discounts, 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
        renderText(beginDocumentCommand, commands, " ", null, 0, Layout.Alignment.ALIGN_CENTER, lineFeed);
        renderText(beginDocumentCommand, commands, "Cash", cash, 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
        renderText(beginDocumentCommand, commands, "Card", card, 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
        renderText(beginDocumentCommand, commands, "Cheque", cheque, 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
        renderText(beginDocumentCommand, commands, " ", null, 0, Layout.Alignment.ALIGN_CENTER, 13);
        // Each section ends with a blank row rendered at the section's line spacing.
        if (sumUpLoggedIn) {
            renderText(beginDocumentCommand, commands, "SumUp transactions", sumupTransactions + "", 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
            renderText(beginDocumentCommand, commands, "SumUp total", sumupTotal, 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
            renderText(beginDocumentCommand, commands, " ", null, 0, Layout.Alignment.ALIGN_CENTER, lineFeed);
        }
        // A tax row prints only for a positive rate; e.g. rate 20.0 with an empty label gives "Tax
        // 1 (20.0%)", and label "VAT" gives "VAT (20.0%)".
        if (taxRate1 > 0)
            renderText(beginDocumentCommand, commands, (taxLabel1.isEmpty() ? "Tax 1 (" : taxLabel1 + " (") + taxRate1 + "%)", tax1, 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
        if (taxRate2 > 0)
            renderText(beginDocumentCommand, commands, (taxLabel2.isEmpty() ? "Tax 2 (" : taxLabel2 + " (") + taxRate2 + "%)", tax2, 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
        if (taxRate3 > 0)
            renderText(beginDocumentCommand, commands, (taxLabel3.isEmpty() ? "Tax 3 (" : taxLabel3 + " (") + taxRate3 + "%)", tax3, 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
        if (taxRate4 > 0)
            renderText(beginDocumentCommand, commands, (taxLabel4.isEmpty() ? "Tax 4 (" : taxLabel4 + " (") + taxRate4 + "%)", tax4, 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
        renderText(beginDocumentCommand, commands, " ", null, 0, Layout.Alignment.ALIGN_CENTER, lineFeed);
        renderText(beginDocumentCommand, commands, "Tips", tips, 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
        renderText(beginDocumentCommand, commands, "Expenses", expenses, 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);

        if (!reportingCategories.isEmpty()) {
            renderText(beginDocumentCommand, commands, " ", null, 0, Layout.Alignment.ALIGN_CENTER, lineFeed);
            // Category names are split on ';' and paired by index with reportingCategoryValues.
            String[] categories = reportingCategories.split(";");
            for (int i = 0; i < categories.length; i++)
                renderText(beginDocumentCommand, commands, categories[i], reportingCategoryValues[i], 0, Layout.Alignment.ALIGN_NORMAL, lineFeed);
        }

        content = "----------------------------------------------------------------------";
        renderText(beginDocumentCommand, commands, "\r\n" + content, null, 0, Layout.Alignment.ALIGN_CENTER, 13);
        // Date and Total are the only rows rendered with bold set to 1, both at line spacing 18.
        renderText(beginDocumentCommand, commands, "Total", total, 1, Layout.Alignment.ALIGN_NORMAL, 18);
        renderText(beginDocumentCommand, commands, "----------------------------------------------------------------------\r\n", null, 0, Layout.Alignment.ALIGN_CENTER, 13);
        // employee is read without a default, so the Bundle must carry it for isEmpty to be
        // reached.
        if (!employee.isEmpty())
            renderText(beginDocumentCommand, commands, "Employee: " + employee, null, 0, Layout.Alignment.ALIGN_CENTER, 13);
        renderText(beginDocumentCommand, commands, "\r\n", null, 0, Layout.Alignment.ALIGN_CENTER, 13);

        // Closing bytes from the same RasterDocument finish the page that was begun above.
        byte[] endDocumentCommand = rasterDoc.EndDocumentCommandData();
        tempList = new Byte[endDocumentCommand.length];
        Utils.CopyArray(endDocumentCommand, tempList);
        commands.addAll(Arrays.asList(tempList));
    }

    /**
     * Builds the report as plain text mixed with escape sequences, padding two-column rows to
     * fixed widths through renderLineModeText.
     */
    private void processLineModeData(ArrayList<Byte> commands) {
        commands.addAll(Arrays.asList(new Byte[]{0x1b, 0x1d, 0x61, 0x01})); //Center alignment

        commands.addAll(Arrays.asList((byte) 0x1b, (byte) 0x44, (byte) 0x02, (byte) 0x10, (byte) 0x22, (byte) 0x00));
        renderLineModeText(commands, "\r\n------------------------------------------------\r\n");
        // This same sequence is emitted again before the Total block.
        commands.addAll(Arrays.asList((byte) 0x06, (byte) 0x1b, (byte) 0x69, (byte) 0x01, (byte) 0x01));

        commands.addAll(Arrays.asList((byte) 0x1b, (byte) 0x45)); // Bold
        renderLineModeText(commands, date + "\r\n");
        commands.addAll(Arrays.asList((byte) 0x1b, (byte) 0x46));

        commands.addAll(Arrays.asList((byte) 0x1b, (byte) 0x69, (byte) 0x00, (byte) 0x00));
        renderLineModeText(commands, "End of day report\r\n");
        renderLineModeText(commands, "Device: " + register);

        renderLineModeText(commands, "\r\n------------------------------------------------\r\n\r\n");

        // Two-column rows rely on left alignment so their padding lines up at 48 columns.
        commands.addAll(Arrays.asList((byte) 0x1b, (byte) 0x1d, (byte) 0x61, (byte) 0x00)); // Left alignment
        renderLineModeText(commands, "No of orders", orders + "", true);
        renderLineModeText(commands, "Items sold", items + "", true);
        renderLineModeText(commands, "Average order", average, true);
        renderLineModeText(commands, "Discounts", discounts, true);
        renderLineModeText(commands, "\r\n");
        renderLineModeText(commands, "Cash", cash, true);
        renderLineModeText(commands, "Card", card, true);
        renderLineModeText(commands, "Cheque", cheque, true);
        renderLineModeText(commands, "\r\n");
        if (sumUpLoggedIn) {
            renderLineModeText(commands, "SumUp transactions", sumupTransactions + "", true);
            renderLineModeText(commands, "SumUp total", sumupTotal, true);
            renderLineModeText(commands, "\r\n");
        }
        if (taxRate1 > 0)
            renderLineModeText(commands, (taxLabel1.isEmpty() ? "Tax 1 (" : taxLabel1 + " (") + taxRate1 + "%)", tax1, true);
        if (taxRate2 > 0)
            renderLineModeText(commands, (taxLabel2.isEmpty() ? "Tax 2 (" : taxLabel2 + " (") + taxRate2 + "%)", tax2, true);
        if (taxRate3 > 0)
            renderLineModeText(commands, (taxLabel3.isEmpty() ? "Tax 3 (" : taxLabel3 + " (") + taxRate3 + "%)", tax3, true);
        if (taxRate4 > 0)
            renderLineModeText(commands, (taxLabel4.isEmpty() ? "Tax 4 (" : taxLabel4 + " (") + taxRate4 + "%)", tax4, true);
        renderLineModeText(commands, "\r\n");
        // Line mode prints Expenses before Tips, while the raster layout prints Tips first.
        renderLineModeText(commands, "Expenses", expenses, true);
        renderLineModeText(commands, "Tips", tips, true);

        if (!reportingCategories.isEmpty()) {
            renderLineModeText(commands, "\r\n");
            String[] categories = reportingCategories.split(";");
            for (int i = 0; i < categories.length; i++)
                renderLineModeText(commands, categories[i], reportingCategoryValues[i], true);
        }

        commands.addAll(Arrays.asList((byte) 0x06, (byte) 0x1b, (byte) 0x69, (byte) 0x01, (byte) 0x01));

        commands.addAll(Arrays.asList((byte) 0x1b, (byte) 0x45)); // Bold
        // The Total block uses 24-column rules and 24-column padding (screen false) instead of the
        // 48 used elsewhere.
        renderLineModeText(commands, "\r\n------------------------");
        renderLineModeText(commands, "Total", total, false);
        renderLineModeText(commands, "------------------------");
        commands.addAll(Arrays.asList((byte) 0x1b, (byte) 0x46));


        commands.addAll(Arrays.asList((byte) 0x1b, (byte) 0x69, (byte) 0x00,(byte) 0x00));
        // Centering is switched back on only when an employee line follows.
        if (!employee.isEmpty()) {
            commands.addAll(Arrays.asList((byte) 0x1b, (byte) 0x1d, (byte) 0x61, (byte) 0x01)); // Center alignment
            renderLineModeText(commands, "\r\n");
            renderLineModeText(commands, "Employee: " + employee);
        }

        // Space to allow paper to be legible before ripping it off
        renderLineModeText(commands, "\r\n\r\n\r\n");
    }

    /**
     * Pads between left and right so the line fills a fixed width, then appends CRLF and adds the
     * bytes to commands.
     */
    private void renderLineModeText(ArrayList<Byte> commands, String left, String right, boolean screen) {
        StringBuilder middleSpace = new StringBuilder();
        // Width is 48 when screen is true, else 24; e.g. "Cash" and "12.50" give 48 - 4 - 5 = 39
        // spaces. Lengths count chars, not encoded bytes, and a negative count adds no spaces, so
        // long text runs together.
        int spaces = (screen ? (48 - left.length() - right.length()) : (24 - left.length() - right.length()));
        for (int i = 0; i < spaces; i++) middleSpace.append(" ");
        // getBytes uses the platform default charset, so non-ASCII text can yield more bytes than
        // the chars counted for padding.
        byte[] data = (left + middleSpace + right + "\r\n").getBytes();
        tempList = new Byte[data.length];
        Utils.CopyArray(data, tempList);
        commands.addAll(Arrays.asList(tempList));
    }

    /**
     * Adds the bytes without a line ending; callers put CRLF into the text themselves.
     */
    private void renderLineModeText(ArrayList<Byte> commands, String content) {
        byte[] data = content.getBytes();
        tempList = new Byte[data.length];
        Utils.CopyArray(data, tempList);
        commands.addAll(Arrays.asList(tempList));
    }

    /**
     * Converts one label/value row into raster bytes through Utils.createRasterCommand, passing
     * line spacing, bold flag and alignment, then adds them to commands.
     */
    private void renderText(byte[] rasterCommand, ArrayList<Byte> commands, String label,
                            String value, int bold, Layout.Alignment intValue, int lineSpace) {
        byte[] title = Utils.createRasterCommand(label, lineSpace, bold, intValue, value);

        tempList = new Byte[title.length];
        Utils.CopyArray(title, tempList);
        commands.addAll(Arrays.asList(tempList));
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (_progressDialog != null && _progressDialog.isShowing()) _progressDialog.dismiss();
        // An empty result signals success, so the message dialog appears only for a failure.
        if (!result.isEmpty())
            Shared.MsgDialog(context, result, context.getResources().getString(R.string.app_not));
    }
}
