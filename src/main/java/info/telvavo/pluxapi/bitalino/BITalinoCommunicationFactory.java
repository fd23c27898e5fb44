package info.telvavo.pluxapi.bitalino;

import android.content.Context;

import info.telvavo.pluxapi.Communication;
import info.telvavo.pluxapi.bitalino.bth.BTHCommunication;
import info.telvavo.pluxapi.bitalino.bth.OnBITalinoDataAvailable;

public class BITalinoCommunicationFactory {

    /**
     * Create BITalinoCommunication via Factory based on the {@link Communication}.
     * Only BTH is supported; for any other Communication the result is null.
     *
     * @param type            Desired Communication.
     * @param activityContext Context
     * @param callback        receives the frames
     * @return BITalinoCommunication
     */
    public BITalinoCommunication getCommunication(Communication type, Context activityContext, OnBITalinoDataAvailable callback) {
        BITalinoCommunication communication = null;

        switch (type) {
            case BTH:
                communication = new BTHCommunication(activityContext, callback);
                break;
        }

        return communication;
    }
}
