package info.telvavo.pluxapi.bioplux;

import android.content.Context;

import info.telvavo.pluxapi.Communication;
import info.telvavo.pluxapi.bioplux.ble.BLECommunication;
import info.telvavo.pluxapi.bioplux.bth.BTHCommunication;

public class BiopluxCommunicationFactory {

    private final String TAG = this.getClass().getSimpleName();


    /**
     * Provide callback after.
     * Create BiopluxCommunication via Factory based on the {@link Communication}.
     * For an unsupported Communication
     * the created {@link BiopluxCommunication} is null.
     *
     * @param type            Desired Communication.
     * @param activityContext Context
     * @return BiopluxCommunication
     */
    public BiopluxCommunication getCommunication(Communication type, Context activityContext) {
        // Each call returns a new instance. A null type throws NullPointerException at the switch,
        // and types other than BLE and BTH return null. BTH is given a null callback here.
        BiopluxCommunication communication = null;

        switch (type) {
            case BLE:
                communication = new BLECommunication(activityContext);
                break;
            case BTH:
                communication = new BTHCommunication(activityContext, null);
                break;
        }

        return communication;
    }

    /**
     * Callback as an argument of the constructor.
     * Create BiopluxCommunication via Factory
     * based on the {@link Communication}.
     * For an unsupported Communication
     * the created {@link BiopluxCommunication} is null.
     *
     * @param type            Desired Communication.
     * @param activityContext Context
     * @return BiopluxCommunication
     */
    public BiopluxCommunication getCommunication(Communication type, Context activityContext, OnBiopluxDataAvailable callback) {
        // The same rules apply as in the overload above: a fresh instance on each call, null for
        // an unmatched type, and NullPointerException for a null type.
        BiopluxCommunication communication = null;

        switch (type) {
            case BLE:
                communication = new BLECommunication(activityContext, callback);
                break;
            case BTH:
                communication = new BTHCommunication(activityContext, callback);
                break;
        }

        return communication;
    }
}
