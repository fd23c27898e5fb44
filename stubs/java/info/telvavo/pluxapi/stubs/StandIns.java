// Stand-in devices within reach, not real ones: the registry that the host's stand-in shadows look in.
package info.telvavo.pluxapi.stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Discovery finds each stand-in registered here (ShadowStandInAdapter), and an RFCOMM socket to one's
 * address reaches it (ShadowStandInDevice, ShadowStandInSocket).
 */
public final class StandIns {

    private static final Map<String, StandInDevice> devices = new LinkedHashMap<>();

    private StandIns() {
    }

    public static synchronized void register(StandInDevice device) {
        devices.put(device.getAddress(), device);
    }

    public static synchronized void clear() {
        devices.clear();
    }

    /**
     * The stand-in at this address, or null when none is there.
     */
    public static synchronized StandInDevice find(String address) {
        return devices.get(address);
    }

    public static synchronized Collection<StandInDevice> all() {
        return new ArrayList<>(devices.values());
    }
}
