// Stand-in for the status a StarIO port reports. A stand-in printer is always ready, so every
// flag stays false.
package com.starmicronics.stario;

public class StarPrinterStatus {

    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
    public boolean cutterError;
}
