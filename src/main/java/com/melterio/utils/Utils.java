/*
 * Static helpers for wiping local data, formatting Joda dates by numeric code, copying bytes into
 * boxed arrays, and preparing output for Star printers. createRasterCommand renders text into a
 * bitmap and turns it into printer raster bytes, while GetPortSetting picks a port settings string
 * from the port name's prefix.
 */
package com.melterio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.melterio.data.PosandroBase;
import com.melterio.stariosdk.StarBitmap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Utils {

    /**
     * Clears the default shared preferences, with apply writing asynchronously, then deletes every
     * row from each listed content-provider table; tables not listed here keep their data.
     */
    public static void wipeAllData(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().clear().apply();

        //Clear MelteRio Database
        context.getContentResolver().delete(PosandroBase.User.CONTENT_URI, null, null);
        context.getContentResolver().delete(PosandroBase.Order.CONTENT_URI, null, null);
        context.getContentResolver().delete(PosandroBase.Line.CONTENT_URI, null, null);
        context.getContentResolver().delete(PosandroBase.Setting.CONTENT_URI, null, null);
        context.getContentResolver().delete(PosandroBase.Customer.CONTENT_URI, null, null);
        context.getContentResolver().delete(PosandroBase.Clock.CONTENT_URI, null, null);

        //Delete categories & items
        context.getContentResolver().delete(PosandroBase.Category.CONTENT_URI, null, null);
        context.getContentResolver().delete(PosandroBase.Item.CONTENT_URI, null, null);

        //Delete extras menu
        context.getContentResolver().delete(PosandroBase.Extra.CONTENT_URI, null, null);

        context.getContentResolver().delete(PosandroBase.StockControl.CONTENT_URI, null, null);
        context.getContentResolver().delete(PosandroBase.Stocktake.CONTENT_URI, null, null);
        context.getContentResolver().delete(PosandroBase.Return.CONTENT_URI, null, null);
        context.getContentResolver().delete(PosandroBase.Audit.CONTENT_URI, null, null);
        context.getContentResolver().delete(PosandroBase.StockUpdater.CONTENT_URI, null, null);
        context.getContentResolver().delete(PosandroBase.Message.CONTENT_URI, null, null);
        context.getContentResolver().delete(PosandroBase.SumUp.CONTENT_URI, null, null);
    }

    /**
     * Maps a format code to a Joda pattern; any code outside 1 to 6 falls back to a pattern with a
     * literal 'T' between date and time. Code 4 drops the time, and code 6 contains no slashes or
     * colons.
     */
    public static String getDateTime(DateTime dtime, int format) {

        String dateFormat;
        String dateTime;

        switch (format) {
            case 1:
                dateFormat = "yyyy-MM-dd HH:mm:ss";
                break;
            case 2:
                dateFormat = "dd/MM/yyyy HH:mm:ss";
                break;
            case 3:
                dateFormat = "yyyyMMddHHmmss";
                break;
            case 4:
                dateFormat = "dd/MM/yyyy";
                break;
            case 5:
                dateFormat = "dd/MM/yyyy HH:mm";
                break;
            case 6:
                dateFormat = "dd-MM-yyyy_HHmmss";
                break;
            default:
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
        }

        DateTimeFormatter dfmt = DateTimeFormat.forPattern(dateFormat);
        dateTime = dfmt.print(dtime);

        return dateTime;
    }

    /**
     * Copies with autoboxing, using outArray's length as the count, so inArray must be at least
     * that long or ArrayIndexOutOfBoundsException is thrown; extra input bytes are ignored.
     */
    public static void CopyArray(byte[] inArray, Byte[] outArray) {
        for (int i = 0; i < outArray.length; i++) {
            outArray[i] = inArray[i];
        }
    }

    public static byte[] createRasterCommand(String printText, int textSize, int typeStyle, Layout.Alignment alignment, String footerText) {

        TextPaint textPaint;
        StaticLayout staticLayout;

        //Print width in dots
        int width = 576;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        Typeface typeface;

        try {
            // If creating the serif typeface throws, the default family with the same style is
            // used.
            typeface = Typeface.create(Typeface.SERIF, typeStyle);
        } catch (Exception ex) {
            typeface = Typeface.create(Typeface.DEFAULT, typeStyle);
        }

        paint.setTypeface(typeface);
        // The requested size is doubled, so a textSize of 12 paints at 24 pixels.
        paint.setTextSize(textSize * 2);

        textPaint = new TextPaint(paint);
        staticLayout = new StaticLayout(printText, textPaint, width, alignment, 1, 0, false);

        //Create bitmap
        Bitmap bitmap = Bitmap.createBitmap(staticLayout.getWidth(), staticLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(0, 0);

        //Draw the text
        staticLayout.draw(canvas);

        if (footerText != null)
            new StaticLayout(footerText, textPaint, width, Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false).draw(canvas);

        //Create StarBitmap
        StarBitmap starbitmap = new StarBitmap(bitmap, false, width);
        return starbitmap.getImageRasterDataForPrinting(true);
    }

    /**
     * Chooses the settings string by prefix: "TCP", "BT:TSP" and exactly "USB:" give an empty
     * string. A "BT:Star" or "BT:STAR" port whose device name occurs as a substring of modelList
     * gives ";d127". Anything else, including a Star Bluetooth port whose device is not listed,
     * gives "mini".
     */
    public static String GetPortSetting(String portName, String deviceName, String modelList) {

        String portSettings;

        if (portName.matches("^TCP.*")) {
            portSettings = "";
        } else if (portName.matches("^BT:TSP.*")) {
            portSettings = "";
        } else if ((portName.matches("^BT:Star.*") || portName.matches("^BT:STAR.*")) && modelList.contains(deviceName)) {
            portSettings = ";d127";
        } else if (portName.matches("^USB:$")) {
            portSettings = "";
        } else {
            portSettings = "mini";
        }

        return portSettings;
    }
}
