package info.telvavo.pluxapi.bioplux.ble;

import android.content.Context;

import info.telvavo.pluxapi.bioplux.BiopluxCommunication;
import info.telvavo.pluxapi.bioplux.OnBiopluxDataAvailable;
import info.telvavo.pluxapi.bioplux.utils.Source;

import java.util.List;

/**
 * BLE transport over one DeviceService. The commands DeviceService offers are handed on to it, and
 * it sends states, replies, frames and events as broadcasts, and frames to the callback when one is
 * given. The commands it has no write for return false without sending anything.
 */
public class BLECommunication extends BiopluxCommunication {

    private final DeviceService deviceService;

    public BLECommunication(Context activityContext) {
        this(activityContext, null);
    }

    public BLECommunication(Context activityContext, OnBiopluxDataAvailable callback) {
        super(activityContext, callback);
        deviceService = new DeviceService(activityContext, callback);
    }

    /**
     * DeviceService sets itself up in its constructor and registers its receiver on connect.
     */
    @Override
    public void init() {
    }

    /**
     * DeviceService arms its own data-stream watchdog on start.
     */
    @Override
    public void setDataStreamingAlarm() {
    }

    @Override
    public boolean start(float baseFreq, List<Source> sources) {
        return deviceService.start(baseFreq, sources);
    }

    @Override
    public boolean addSchedule(long startTime, long duration, int nRepeats, long repeatPeriod, float baseFreq, List<Source> sources) {
        return false;
    }

    @Override
    public boolean getSchedules() {
        return false;
    }

    @Override
    public boolean deleteSchedule(long scheduleId) {
        return false;
    }

    @Override
    public boolean deleteAllSchedules() {
        return false;
    }

    @Override
    public boolean stop() {
        return deviceService.stop();
    }

    @Override
    public boolean connect(String address) {
        return deviceService.connect(address);
    }

    @Override
    public void disconnect() {
        deviceService.disconnect();
    }

    /**
     * Devices are found by the Bluetooth Classic scan (BTHDeviceScan); there is no BLE scan here.
     */
    @Override
    public void scan() {
    }

    @Override
    public boolean getDescription() {
        return deviceService.description();
    }

    @Override
    public boolean getVersion() {
        return deviceService.version();
    }

    @Override
    public boolean getBattery() {
        return deviceService.battery();
    }

    @Override
    public boolean reset() {
        return deviceService.reset();
    }

    @Override
    public boolean getTime() {
        return false;
    }

    @Override
    public boolean setTime(long timestamp) {
        return false;
    }

    @Override
    public boolean update() {
        return false;
    }

    @Override
    public boolean setParameter(int hwdOptions, int sensitivity, byte[] scaleFactors) {
        return false;
    }

    @Override
    public void firmwareUpdated() {
    }

    @Override
    public boolean sendByteArray(byte[] bytes) {
        return false;
    }

    /**
     * DeviceService unregisters its only receiver itself when it disconnects.
     */
    @Override
    public void unregisterReceivers() {
    }
}
