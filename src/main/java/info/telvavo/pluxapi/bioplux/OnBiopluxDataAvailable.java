/*
 * Callback through which a decoded BiopluxFrame is handed to its listener.
 */
package info.telvavo.pluxapi.bioplux;

import info.telvavo.pluxapi.bioplux.utils.BiopluxFrame;

public interface OnBiopluxDataAvailable {
    void onBiopluxDataAvailable(BiopluxFrame frame);
}
