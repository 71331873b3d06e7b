package com.melterio.stariosdk;

import android.content.Context;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

/**
 * Printer checks for the settings screen.
 */
public class PrinterFunctions {

    /**
     * Opens the port, reads the printer's status and gives it as text; a port that can't be
     * opened gives the error's message.
     */
    public static String getStatus(Context context, String portName, String portSettings) {
        StarIOPort port = null;
        try {
            port = StarIOPort.getPort(portName, portSettings, 10000, context);
            StarPrinterStatus status = port.retreiveStatus();
            if (!status.offline) {
                return "Online";
            } else if (status.coverOpen) {
                return "Offline: cover open";
            } else if (status.receiptPaperEmpty) {
                return "Offline: out of paper";
            }
            return "Offline";
        } catch (StarIOPortException e) {
            return e.getMessage();
        } finally {
            if (port != null) {
                StarIOPort.releasePort(port);
            }
        }
    }
}
