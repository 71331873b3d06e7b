// Stand-in for a printer that StarIO's search found: its port name, MAC address and model name.
// The fourth value is taken as the app passes it and never read.
package com.starmicronics.stario;

public class PortInfo {

    private final String portName;
    private final String macAddress;
    private final String modelName;

    public PortInfo(String portName, String macAddress, String modelName, String unread) {
        this.portName = portName;
        this.macAddress = macAddress;
        this.modelName = modelName;
    }

    public String getPortName() {
        return portName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModelName() {
        return modelName;
    }
}
