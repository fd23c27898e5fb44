package info.telvavo.pluxapi;

/**
 * A device found by a scan. Two entries are the same device when their addresses are equal.
 */
public class BDevice {

    public String deviceName;
    public String deviceAddress;

    public BDevice(String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BDevice)) return false;
        return deviceAddress != null && deviceAddress.equals(((BDevice) o).deviceAddress);
    }

    @Override
    public int hashCode() {
        return deviceAddress == null ? 0 : deviceAddress.hashCode();
    }
}
