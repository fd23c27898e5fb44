/*
 * Callback for decoded frames, given either as an identifier with a sequence-and-channels array or
 * as a BiopluxFrame.
 */
package info.telvavo.pluxapi.bioplux;

import info.telvavo.pluxapi.bioplux.utils.BiopluxFrame;

public interface OnBiopluxDataAvailable {
    void onBiopluxDataAvailable(String identifier, int[] dataFrame);
    void onBiopluxDataAvailable(BiopluxFrame biopluxFrame);

}
