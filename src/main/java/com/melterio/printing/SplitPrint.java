/*
 * Prints one combined receipt for an order that has been split into several bills, as an AsyncTask
 * that sends raster data to a StarIO printer. On the UI thread, onPreExecute shows a spinner that
 * cannot be cancelled. It also reads preferences, the header, footer and logo from settings, and
 * the tax rates and labels. It opens a cursor over the child bills and loads the parent order's
 * totals into fields. doInBackground opens the port and, for some port settings, calls
 * processRasterData to fill the shared byte list with rendered text. It then checks printer status
 * and writes the bytes. onPostExecute closes the bill cursor, dismisses the dialog and passes the
 * result string to the context's BillPrintResponse.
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
import android.preference.PreferenceManager;
import android.text.Layout.Alignment;

import com.melterio.R;
import com.melterio.data.PosandroBase;
import com.melterio.stariosdk.RasterDocument;
import com.melterio.stariosdk.RasterDocument.RasPageEndMode;
import com.melterio.stariosdk.RasterDocument.RasSpeed;
import com.melterio.stariosdk.RasterDocument.RasTopMargin;
import com.melterio.stariosdk.StarBitmap;
import com.melterio.utils.Shared;
import com.melterio.utils.Utils;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * The String result is empty on success, or holds an error message for the caller; the varargs
 * input of doInBackground is not read.
 */
public class SplitPrint extends AsyncTask<String, Integer, String> {

	public ProgressDialog _progressDialog;

	/**
	 * Collects every raster command byte in print order; it holds boxed Bytes so that
	 * doInBackground can unbox them into one byte array before writing.
	 */
	private ArrayList<Byte> list = new ArrayList<Byte>();// Array list
	private StarIOPort port = null;
	/**
	 * Scratch array that is rebuilt for each command before its contents are appended to list.
	 */
	private Byte[] tempList;
	/**
	 * Printer address from the "ip4" preference; it is only read when the settings query returns a
	 * row, so otherwise it stays null.
	 */
	private String tcp;
	private String portSettings;
	private String header;
	private String footer;
	private String taxLabel1;
	private String taxLabel2;
	private String taxLabel3;
	private String taxLabel4;
	private String registerName;
	private String mSubTotal;
	private String mDiscount;
	private String mTotal;
	/**
	 * Tax amounts of the parent order; they feed the grand total block, not the totals of each
	 * bill.
	 */
	private double mTax1;
	private double mTax2;
	private double mTax3;
	private double mTax4;
	private boolean printReference;
	private boolean printModifierTotal;
	private Bitmap bitmapLogo;
	private long displayReference;
	/**
	 * Configured tax percentages; a tax line prints only when both the rate and that bill's tax
	 * amount are above zero.
	 */
	private double taxrate1;
	private double taxrate2;
	private double taxrate3;
	private double taxrate4;
	/**
	 * Child bills of the order; opened in onPreExecute, walked in processRasterData and closed in
	 * onPostExecute.
	 */
	private Cursor cOrderBills;
	/**
	 * The context passed to the constructor must implement this, because onPreExecute casts it
	 * without a check.
	 */
	public interface BillPrintResponse {
		void billPrintUpdate(String output);
	}
	private BillPrintResponse interfaceBillPrint = null;

	private Context context;
	private Long mLiteID;
	
	/**
	 * Font sizes handed to Utils.createRasterCommand for ordinary and emphasised rows.
	 */
	private int NORMAL_FONT_SIZE = 13;
	private int LARGE_FONT_SIZE = 15;

	private Locale ukLocale;
	
	/**
	 * liteID is the _id of the parent order; the bills are the rows whose fldParentID equals it.
	 */
	public SplitPrint(final Context context, long liteID) {
		this.context = context;
		this.mLiteID = liteID;
		_progressDialog = new ProgressDialog(context);
	}

	/**
	 * Used for both the parent order row and each child bill row, so both expose the same totals
	 * columns.
	 */
	private static String[] projectionOrder = {
		"_id",
		"fldRef",
		"fldOrderInfo",
		"fldDisplayReference",
		"fldTax1",
		"fldTax2",
		"fldTax3",
		"fldTax4",
		"fldDiscountValue",
		"fldSubTotal",
		"fldTotal",
	};
	
	private static String[] projectionLines = {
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
		"fldItemID",
		"fldForcedModifier",
	};
	
	private static String[] taxRateProjections = {
			"fldTax1",
			"fldTax2",
			"fldTax3",
			"fldTax4",
			"fldTaxLabel1",
			"fldTaxLabel2",
			"fldTaxLabel3",
			"fldTaxLabel4",
	};
	
	private String[] projectionSettings = {
		"_id",
        "fldHeader",
        "fldFooter",
        "fldLogo",
	};
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Throws ClassCastException here if the context does not implement BillPrintResponse.
		interfaceBillPrint = (BillPrintResponse)context;
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage(context.getResources().getString(R.string.printing_progress));
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults when unset: empty register name, reference printed, modifier totals folded into
		// the line price.
		registerName = prefs.getString("registerName", "");
		printReference = prefs.getBoolean("print_ref", true);
		printModifierTotal = prefs.getBoolean("print_mod_total", false);
		ukLocale = Locale.UK;
		
		Cursor settingCursor = context.getContentResolver().query(PosandroBase.Setting.CONTENT_URI, projectionSettings, null, null, null);
		if (settingCursor != null) {
            if (settingCursor.moveToFirst()) {
            	tcp= prefs.getString("ip4", "");
				byte[] logoImage = settingCursor.getBlob(settingCursor.getColumnIndexOrThrow("fldLogo"));
				if (logoImage != null) {
                	// decodeByteArray gives null for bytes it cannot decode, which leaves the logo
                	// unprinted.
                	bitmapLogo = BitmapFactory.decodeByteArray(logoImage, 0, logoImage.length);
                }
				header = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldHeader"));
				footer = settingCursor.getString(settingCursor.getColumnIndexOrThrow("fldFooter"));
            }
            settingCursor.close();
        }
		// The result decides in doInBackground whether a raster document is built at all.
		portSettings = Utils.GetPortSetting(tcp, prefs.getString("ip4_model", ""), prefs.getString("macAds", ""));
		
		// Selects the child bills, e.g. mLiteID 42 gives "fldParentID=42".
		String whereSplit = "fldParentID=" + mLiteID;
		cOrderBills = context.getContentResolver().query(PosandroBase.Order.CONTENT_URI, projectionOrder, whereSplit, null, null);
		
        Cursor taxcur = context.getContentResolver().query(PosandroBase.Setting.CONTENT_URI, taxRateProjections, null, null, null);
		if (taxcur != null) {
			if (taxcur.moveToFirst()) {
				taxrate1 = taxcur.getDouble(taxcur.getColumnIndexOrThrow("fldTax1"));
				taxrate2 = taxcur.getDouble(taxcur.getColumnIndexOrThrow("fldTax2"));
				taxrate3 = taxcur.getDouble(taxcur.getColumnIndexOrThrow("fldTax3"));
				taxrate4 = taxcur.getDouble(taxcur.getColumnIndexOrThrow("fldTax4"));
				taxLabel1 = taxcur.getString(taxcur.getColumnIndexOrThrow("fldTaxLabel1"));
		    	taxLabel2 = taxcur.getString(taxcur.getColumnIndexOrThrow("fldTaxLabel2"));
	    		taxLabel3 = taxcur.getString(taxcur.getColumnIndexOrThrow("fldTaxLabel3"));
	    		taxLabel4 = taxcur.getString(taxcur.getColumnIndexOrThrow("fldTaxLabel4"));
	    		// Null labels become empty so the isEmpty checks in printBillTotals fall back to
	    		// the default tax label.
	    		taxLabel1 = taxLabel1==null?"":taxLabel1;
		    	taxLabel2 = taxLabel2==null?"":taxLabel2;
	    		taxLabel3 = taxLabel3==null?"":taxLabel3;
	    		taxLabel4 = taxLabel4==null?"":taxLabel4;
			}
			taxcur.close();
		}
		
		// Loads the parent order by id; its totals become the grand total.
		Uri uri = ContentUris.withAppendedId(PosandroBase.Order.CONTENT_ID_URI_BASE, mLiteID);
		Cursor cOrder = context.getContentResolver().query(uri, projectionOrder, null, null, null);
		if (cOrder != null) {
            if (cOrder.moveToFirst()) {
                long displayref = cOrder.getLong(cOrder.getColumnIndexOrThrow("fldRef"));
                displayReference = cOrder.getLong(cOrder.getColumnIndexOrThrow("fldDisplayReference"));
                // Falls back to fldRef when no display reference was stored, e.g.
                // fldDisplayReference 0 and fldRef 1057 prints 1057.
                if (displayReference == 0) displayReference = displayref;
                // UK locale with "%.2f" forces a dot decimal separator whatever the device locale,
                // e.g. 12.5 becomes "12.50".
                mSubTotal = String.format(ukLocale, "%.2f", cOrder.getDouble(cOrder.getColumnIndexOrThrow("fldSubTotal")));
				mTax1 = cOrder.getDouble(cOrder.getColumnIndexOrThrow("fldTax1"));
				mTax2 = cOrder.getDouble(cOrder.getColumnIndexOrThrow("fldTax2"));
				mTax3 = cOrder.getDouble(cOrder.getColumnIndexOrThrow("fldTax3"));
				mTax4 = cOrder.getDouble(cOrder.getColumnIndexOrThrow("fldTax4"));
                mDiscount = String.format(ukLocale, "%.2f", cOrder.getDouble(cOrder.getColumnIndexOrThrow("fldDiscountValue")));
				mTotal = String.format(ukLocale, "%.2f", cOrder.getDouble(cOrder.getColumnIndexOrThrow("fldTotal")));
            }
            cOrder.close();
        }
	}

	@Override
	protected String doInBackground(String... strings) {
		String result = "";
		try {
			// Opens the port with a 10000 ms timeout; on failure port stays null, and the catch
			// block uses that to pick the connection message.
			port = StarIOPort.getPort(tcp, portSettings, 10000, context);
			try 
			{
				// Short pause after opening the port before any status is queried.
				Thread.sleep(500);
			}
			catch(InterruptedException ex) {}

			// Only these port settings get a rendered raster document
			if (portSettings.isEmpty() || portSettings.equals(";d127")) {
				processRasterData();
			}
		
			// Unboxes the accumulated list into the plain byte array that writePort needs.
			int commandSize = list.size();
			byte[] printBuffer = new byte[commandSize];
			for(int i = 0; i<printBuffer.length; i++){
				printBuffer[i] = list.get(i);
			}

			// Status is checked before writing; the cover-open and paper-empty causes are reported
			// before the generic offline message.
			StarPrinterStatus status = port.retreiveStatus();
			if(status.offline){
				if (status.coverOpen) {
					throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_cover_open));
				} else if (status.receiptPaperEmpty) {
					throw new StarIOPortException(context.getResources().getString(R.string.lbl_paper_not_present));
				} else {
					throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
				}
			}
			
			// beginCheckedBlock and endCheckedBlock bracket the write, so the second status
			// reflects the printer after the job, including cutter errors.
			StarPrinterStatus starPrinterStatus = port.beginCheckedBlock();
			if (starPrinterStatus.offline){
				throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
			}

			port.writePort(printBuffer, 0, printBuffer.length);

			starPrinterStatus = port.endCheckedBlock();
			if (starPrinterStatus.cutterError) {
				throw new StarIOPortException(context.getResources().getString(R.string.lbl_cutter_error));
			}
			if (starPrinterStatus.offline) {
				throw new StarIOPortException(context.getResources().getString(R.string.lbl_printer_offline));
			}
		}
		catch(StarIOPortException e){
			e.printStackTrace();
			// A null port means getPort itself failed, so a generic connection message replaces
			// the exception text.
			if (port == null) {
				result = context.getResources().getString(R.string.failed_to_connect);
			} else {
				result = e.getMessage();
			}
		}
		finally {
			// The port is released on every path; an error while releasing overwrites any earlier
			// result.
			if(port != null){
				try {
					StarIOPort.releasePort(port);
				} catch (Exception e) {
					e.printStackTrace();
					result = e.getMessage();
				}
			}
		}
		return result;
	}
	
	private void processRasterData(){
		RasPageEndMode pageEndMode = RasPageEndMode.FeedAndFullCut;
		// Medium speed with feed and full cut at page end; the begin and end command data wrap
		// everything appended below.
		RasterDocument rasterDoc = new RasterDocument(RasSpeed.Medium, pageEndMode, pageEndMode, RasTopMargin.Standard, 0, 0, 0);
		byte[] command = rasterDoc.BeginDocumentCommandData();
		tempList = new Byte[command.length];
		Utils.CopyArray(command, tempList);
		list.addAll(Arrays.asList(tempList));
		
		if (bitmapLogo != null) {
			// Scales the logo to 576 dots wide before it is converted to raster rows.
			StarBitmap starbitmap = new StarBitmap(bitmapLogo, false, 576);
			command = starbitmap.getImageRasterDataForPrinting(false);
			tempList = new Byte[command.length];
			Utils.CopyArray(command, tempList);
			list.addAll(Arrays.asList(tempList));
		}
		
		if (header != null) {
			// Header lines are split on CRLF; only the first line is bold.
			String[] splitheader = header.split("\r\n");
			for (int k = 0; k < splitheader.length; k++) {
	    		if (k == 0) renderText(splitheader[k], null, 1, Alignment.ALIGN_CENTER, NORMAL_FONT_SIZE);
	    		else renderText(splitheader[k], null, 0, Alignment.ALIGN_CENTER, NORMAL_FONT_SIZE);
	    	}
		}
    	
    	String currentDate = Shared.fmtDisplayReceipt.print(new DateTime());
    	renderText("\r\n" + currentDate + "\r\n", null, 0, Alignment.ALIGN_CENTER, NORMAL_FONT_SIZE);
    	
    	// The reference block shows register name and display reference between rules, e.g. "Till
    	// 1 - 1057".
    	if (printReference == true) {
    		renderText("------------------------------------------------", null, 0, Alignment.ALIGN_CENTER, NORMAL_FONT_SIZE);
	    	renderText(registerName + " - " + displayReference, null, 1, Alignment.ALIGN_CENTER, NORMAL_FONT_SIZE);
	    	renderText("------------------------------------------------\r\n", null, 0, Alignment.ALIGN_CENTER, NORMAL_FONT_SIZE);
    	}
    	
    	// Walks every child bill; each one produces a heading, its lines and its own totals.
    	cOrderBills.moveToFirst();
	    while (cOrderBills.isAfterLast() == false) {
	    	String whereBill = "fldBillID=" + cOrderBills.getLong(cOrderBills.getColumnIndexOrThrow("_id"));
	    	Cursor cLine = context.getContentResolver().query(PosandroBase.Line.CONTENT_URI, projectionLines, whereBill, null, "fldSortOrder");
	    	// Prints a bill when its line query returned rows, or when the query returned null; a
	    	// bill with zero lines is skipped.
	    	if (cLine != null && cLine.getCount() != 0 || cLine == null) {
	    		// fldOrderInfo must contain a '|', because the text after the first '|' is the
	    		// bill heading, e.g. "a|Guest 2" prints "*** Guest 2 ***".
	    		String[] splitBillname = cOrderBills.getString(cOrderBills.getColumnIndexOrThrow("fldOrderInfo")).split("\\|");
	    		
	    		renderText("\r\n*** " + splitBillname[1] + " ***\r\n", null, 1, Alignment.ALIGN_CENTER, LARGE_FONT_SIZE);
				
	    		if (cLine != null) {
                    cLine.moveToFirst();
                    while (cLine.isAfterLast() == false) {
						printLineDetails(cLine);
                        cLine.moveToNext();
                    }
                    cLine.close();
                }
        		
        		renderText("\r\n", null, 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
        		// Per-bill totals come from the current bill row, not from the parent order
        		// fields.
        		printBillTotals(cOrderBills, false);
	    	} else {
	    		cLine.close();
	    	}
	    	cOrderBills.moveToNext();
        }
	    
	    renderText(" ", null, 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
    	renderText("\r\n*** " + context.getResources().getString(R.string.lbl_grand_total).toUpperCase() + " ***\r\n", null, 1, Alignment.ALIGN_CENTER, LARGE_FONT_SIZE);
	    // Passing null with true makes printBillTotals use the parent order values loaded in
	    // onPreExecute.
	    printBillTotals(null, true);
    	
    	// The trailing blank lines feed the footer past the cutter before the document end
    	// command.
    	renderText("\r\n" + (footer != null ? footer : "") + "\r\n\r\n\r\n\r\n", null, 0, Alignment.ALIGN_CENTER, NORMAL_FONT_SIZE);
		
		command = rasterDoc.EndDocumentCommandData();
		tempList = new Byte[command.length];
		Utils.CopyArray(command, tempList);
		list.addAll(Arrays.asList(tempList));
	}
	
	/**
	 * For a bill, values are read from the given cursor's current row; for the grand total, the
	 * cursor is ignored and the m-prefixed fields are used, so it may be null.
	 */
	private void printBillTotals(Cursor cOrderBills, boolean isGrandTotal) {
		String totalDiscount, totalTax1, totalTax2, totalTax3, totalTax4, total, subTotal;
		double dTax1 = 0, dTax2 = 0, dTax3 = 0, dTax4 = 0;
		if (isGrandTotal== true) {
        	subTotal = mSubTotal;
            totalDiscount = mDiscount;
            total = mTotal;
            dTax1 = mTax1;
            dTax2 = mTax2;
            dTax3 = mTax3;
            dTax4 = mTax4;
        } else {
        	subTotal = String.format(ukLocale, "%.2f", cOrderBills.getDouble(cOrderBills.getColumnIndexOrThrow("fldSubTotal")));
            dTax1 = cOrderBills.getDouble(cOrderBills.getColumnIndexOrThrow("fldTax1"));
	        dTax2 = cOrderBills.getDouble(cOrderBills.getColumnIndexOrThrow("fldTax2"));
	        dTax3 = cOrderBills.getDouble(cOrderBills.getColumnIndexOrThrow("fldTax3"));
	        dTax4 = cOrderBills.getDouble(cOrderBills.getColumnIndexOrThrow("fldTax4"));
            totalDiscount = String.format(ukLocale, "%.2f", cOrderBills.getDouble(cOrderBills.getColumnIndexOrThrow("fldDiscountValue")));
            total = String.format(ukLocale, "%.2f", cOrderBills.getDouble(cOrderBills.getColumnIndexOrThrow("fldTotal")));
        }
    	
    	renderText(context.getResources().getString(R.string.sub_total), subTotal, 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
    	renderText(context.getResources().getString(R.string.discount), totalDiscount, 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
    	
    	if (taxrate1 > 0 && dTax1 > 0) {
    		String percentTaxLabel = context.getResources().getString(R.string.tax_percentage);
    		if(!taxLabel1.isEmpty()){
    			// A custom label is escaped so any literal % survives String.format, e.g. "VAT 5%"
    			// becomes "VAT 5%% (%s)" and prints "VAT 5% (20.00%)" for rate 20.
    			percentTaxLabel = taxLabel1.replace("%", "%%") + " (%s)";
    		}
    		// The rate is formatted first and "%" is appended afterwards, so the sign reaches the
    		// label as plain argument text rather than as a format specifier.
    		String percent = String.format(percentTaxLabel, (String.format(ukLocale, "%.2f", taxrate1) + "%"));
			totalTax1 = String.format(ukLocale, "%.2f", dTax1);
			renderText(percent, totalTax1, 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
		}

    	if (taxrate2 > 0 && dTax2 > 0) {
    		String percentTaxLabel = context.getResources().getString(R.string.tax_percentage);
    		if(!taxLabel2.isEmpty()){
    			percentTaxLabel = taxLabel2.replace("%", "%%") + " (%s)";
    		}
			String percent = String.format(percentTaxLabel, (String.format(ukLocale, "%.2f", taxrate2) + "%"));
			totalTax2 = String.format(ukLocale, "%.2f", dTax2);
			renderText(percent, totalTax2, 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
		}
		
		if (taxrate3 > 0 && dTax3 > 0) {
    		String percentTaxLabel = context.getResources().getString(R.string.tax_percentage);
    		if(!taxLabel3.isEmpty()){
    			percentTaxLabel = taxLabel3.replace("%", "%%") + " (%s)";
    		}
			String percent = String.format(percentTaxLabel, (String.format(ukLocale, "%.2f", taxrate3) + "%"));
			totalTax3 = String.format(ukLocale, "%.2f", dTax3);
			renderText(percent, totalTax3, 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
		}

    	if (taxrate4 > 0 && dTax4 > 0) {
    		String percentTaxLabel = context.getResources().getString(R.string.tax_percentage);
    		if(!taxLabel4.isEmpty()){
    			percentTaxLabel = taxLabel4.replace("%", "%%") + " (%s)";
    		}
			String percent = String.format(percentTaxLabel, (String.format(ukLocale, "%.2f", taxrate4) + "%"));
			totalTax4 = String.format(ukLocale, "%.2f", dTax4);
			renderText(percent, totalTax4, 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
		}
    	
    	renderText("------------------------------------------------------------------------", null, 0, Alignment.ALIGN_CENTER, NORMAL_FONT_SIZE);
		// The total row is bold and large, framed by the rules above and below it.
		renderText(context.getResources().getString(R.string.total), total, 1, Alignment.ALIGN_NORMAL, LARGE_FONT_SIZE);
    	renderText("------------------------------------------------------------------------", null, 0, Alignment.ALIGN_CENTER, NORMAL_FONT_SIZE);
	}
	
	/**
	 * Prints one order line: quantity and item (prefixed by forced modifiers), its price, an
	 * optional modifier row, an optional extras row, an optional discount and a small spacer.
	 */
	private void printLineDetails(Cursor cLine) {
		int qty = cLine.getInt(cLine.getColumnIndexOrThrow("fldQty"));
		String menuItem = cLine.getString(cLine.getColumnIndexOrThrow("fldItem"));
		double price = cLine.getDouble(cLine.getColumnIndexOrThrow("fldLineTotal"));
		String value, menuExtras = cLine.getString(cLine.getColumnIndexOrThrow("fldExtras"));
		String menuExtInfo = cLine.getString(cLine.getColumnIndexOrThrow("fldExtInfo"));
		double dExtraTotal = cLine.getDouble(cLine.getColumnIndexOrThrow("fldExtraTotal"));
		String forcedModifier = cLine.getString(cLine.getColumnIndexOrThrow("fldForcedModifier"));
		double discount = cLine.getDouble(cLine.getColumnIndexOrThrow("fldDiscountValue"));
		forcedModifier = (forcedModifier!=null)?forcedModifier:"";
		
		// Forced modifiers are comma-separated "x|name" pairs; only the names are joined and
		// placed before the item, e.g. "a|Large,b|Hot" with "Tea" gives "Large, Hot Tea".
		if (!forcedModifier.isEmpty()) {
			String[] list = forcedModifier.split(",");
			forcedModifier = "";
			String separator = "";
			for(String f : list){
				String[] ff = f.split("\\|");
				forcedModifier += separator;
				forcedModifier += ff[1];
				separator = ", ";
			}
			menuItem = forcedModifier + " " + menuItem;
		}
		
		String modifiers = "";
		// Extended info uses the same "x|name" pairs, printed as one bracketed row under the item.
		if (!menuExtInfo.isEmpty()) {
			String[] list = menuExtInfo.split(",");
			String separator = "";
			for(String f : list){
				String[] ff = f.split("\\|");
				modifiers += separator;
				modifiers += ff[1];
				separator = ", ";
			}
		}
		// When modifier totals are shown, the line shows fldLineTotal alone and the extras row
		// carries fldExtraTotal; otherwise both are summed, e.g. 4.00 and 0.50 print as "4.50".
		if (printModifierTotal == true)
			value = String.format(ukLocale, "%.2f", price);
		else value = String.format(ukLocale, "%.2f", (price + dExtraTotal));
		
		// Long item lines are wrapped after 33 characters
		String lineprint = qty + " " + menuItem;
		// A 40-character line prints its first 33 characters, then the last 7 on a new line, with
		// the value passed alongside.
		if (lineprint.length() > 33) {
			renderText(lineprint.substring(0, 33) + "\n" + lineprint.substring(33), value, 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
		} else {
			renderText(lineprint, value, 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
		}
		
		if (!menuExtInfo.isEmpty()) {
			renderText("(" + modifiers + ")", null, 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
		}
		
		String extras = "";
		if (!menuExtras.isEmpty()) {
			String[] list = menuExtras.split(",");
			String separator = "";
			for(String f : list){
				String[] ff = f.split("\\|");
				extras += separator;
				extras += ff[1];
				separator = ", ";
			}
			
			extras = " + " + extras;
			if (printModifierTotal == true)
				renderText(extras, String.format(ukLocale, "%.2f", dExtraTotal), 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
			else renderText(extras, null, 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
		}
		
		// Discounts print as a negative amount with an empty label, e.g. 1.5 prints "-1.50".
		if (discount > 0){
			value = String.format(ukLocale, "%.2f", discount);
			renderText("", "-" + value, 0, Alignment.ALIGN_NORMAL, NORMAL_FONT_SIZE);
		}
		
		// Size 5 gives a narrow spacer between items.
		renderText(" ", null, 1, Alignment.ALIGN_NORMAL, 5);
	}
	
	/**
	 * Converts one row to raster bytes through Utils.createRasterCommand and appends them to list;
	 * menuqty is the left-hand text, value is an optional amount (null for none), and bold is 0 or
	 * 1.
	 */
	private void renderText(String menuqty, String value, int bold, Alignment align, int size) {
		byte[] command = Utils.createRasterCommand(menuqty, size, bold, align, value);
		tempList = new Byte[command.length];
		Utils.CopyArray(command, tempList);
		list.addAll(Arrays.asList(tempList));
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
		// The cursor is closed before the destroyed check, so it is released even when the
		// activity is gone.
		cOrderBills.close();
		// If the activity is destroyed, the dialog is left as it is and no callback is made.
		if (((Activity)context).isDestroyed()) return;
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
        }
		// An empty string tells the caller that the print succeeded; any other value is the
		// message to show.
		interfaceBillPrint.billPrintUpdate(s);
	}
}
