/*
 * Maps each device model to its major and minor product id pair. getByPID scans the constants in
 * declaration order and returns the first match, so (2, 10) gives MOTIONPLUX.
 */
package info.telvavo.pluxapi;

public enum PluxDevicesPID {

    BIOPLUX1(1, 1), BIOSIGNALSPLUX8CH(2, 1),
    BIOSIGNALSPLUX4CH(2, 2), MOTIONPLUX(2, 10),
    OPENBANPLUX(2, 20), EE(3, 1),
    USB_DATA_CABLE(4, 1), GESTUREWATCH(5, 1),
    MUSCLEBAN(5, 2), BITALINO1(6, 1), BITALINO2(6, 2);


    public int majorPID;
    public int minorPID;

    PluxDevicesPID(int majorPID, int minorPID) {
        this.majorPID = majorPID;
        this.minorPID = minorPID;
    }

    public static PluxDevicesPID getByPID(int majorPID, int minorPID) {
        for (PluxDevicesPID item : PluxDevicesPID.values()) {
            if (item.majorPID == majorPID && item.minorPID == minorPID)
                return item;
        }
        // An unknown pair only prints a stack trace and returns null, so callers must check the
        // result for null.
        try {
            throw new Exception("Unable to find the PID " + majorPID + "; " + minorPID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
