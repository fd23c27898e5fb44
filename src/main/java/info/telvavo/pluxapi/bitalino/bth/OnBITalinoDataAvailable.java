package info.telvavo.pluxapi.bitalino.bth;

import info.telvavo.pluxapi.bitalino.BITalinoFrame;

/**
 * Receives each decoded frame, on the reading thread.
 */
public interface OnBITalinoDataAvailable {
    void onBITalinoDataAvailable(BITalinoFrame frame);
}
