// Stand-in for Star Micronics' StarIO port (a printer, a device that can't be had). The printers
// present are the port names listed, comma-separated, in the system property "stario.printers"
// (none by default, e.g. -Dstario.printers=TCP:printer1,BT:Star1): searchPrinter lists them and
// getPort opens only them. A port keeps every byte written to it under its name, and a run takes
// what was printed with StarIOPort.printed(portName). The printers are always ready.
package com.starmicronics.stario;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StarIOPort {

    private static final Map<String, ByteArrayOutputStream> written = new HashMap<>();

    private final String portName;

    private StarIOPort(String portName) {
        this.portName = portName;
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context)
            throws StarIOPortException {
        if (!printers().contains(portName)) {
            throw new StarIOPortException("Failed to open port " + portName);
        }
        return new StarIOPort(portName);
    }

    /** A port in memory holds nothing to let go of. */
    public static void releasePort(StarIOPort port) {
    }

    public void writePort(byte[] data, int offset, int size) {
        synchronized (written) {
            written.computeIfAbsent(portName, name -> new ByteArrayOutputStream()).write(data, offset, size);
        }
    }

    public StarPrinterStatus retreiveStatus() {
        return new StarPrinterStatus();
    }

    public StarPrinterStatus beginCheckedBlock() {
        return new StarPrinterStatus();
    }

    public StarPrinterStatus endCheckedBlock() {
        return new StarPrinterStatus();
    }

    /** The printers whose port names start with target, as "TCP:" or "BT:". */
    public static List<PortInfo> searchPrinter(String target) throws StarIOPortException {
        List<PortInfo> found = new ArrayList<>();
        for (String name : printers()) {
            if (name.startsWith(target)) {
                found.add(new PortInfo(name, "", "", ""));
            }
        }
        return found;
    }

    /** The bytes written to the port since the last call, for a run to read what was printed. */
    public static byte[] printed(String portName) {
        synchronized (written) {
            ByteArrayOutputStream bytes = written.remove(portName);
            return bytes == null ? new byte[0] : bytes.toByteArray();
        }
    }

    private static List<String> printers() {
        String names = System.getProperty("stario.printers", "");
        return names.isEmpty() ? new ArrayList<>() : List.of(names.split(","));
    }
}
