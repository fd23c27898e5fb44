/*
 * A mutable holder of command inputs: the caller creates one per command, sets only the fields
 * that command's builder reads, and passes it to getCommand, so every field left unset keeps its
 * default of 0 or null.
 */
package info.telvavo.pluxapi;

import info.telvavo.pluxapi.bioplux.utils.Source;

import java.util.List;

/**
 * Holds the values that the command builders read. Each command reads only the values it needs.
 */
public class CommandArguments {

    private float baseFreq;
    /**
     * The setter stores and the getter returns this same list reference, so a caller's later
     * changes to the list are seen by any builder that reads it afterwards.
     */
    private List<Source> sources;
    /**
     * deleteSchedule() passes its schedule argument through this field, so it also serves as the
     * key of the schedule to delete.
     */
    private long startTime;
    private long duration;
    private int nRepeats;
    private long repeatPeriod;
    private long time;
    private long stopBlockAddress;
    private int port;
    private int paramAdd;
    /**
     * Held by reference, like sources; setParameter() fills it together with port and paramAdd.
     */
    private byte[] paramArray;

    public float getBaseFreq() {
        return baseFreq;
    }

    public void setBaseFreq(float baseFreq) {
        this.baseFreq = baseFreq;
    }

    public List<Source> getSources() {
        return sources;
    }

    public void setSources(List<Source> sources) {
        this.sources = sources;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getNRepeats() {
        return nRepeats;
    }

    public void setNRepeats(int nRepeats) {
        this.nRepeats = nRepeats;
    }

    public long getRepeatPeriod() {
        return repeatPeriod;
    }

    public void setRepeatPeriod(long repeatPeriod) {
        this.repeatPeriod = repeatPeriod;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getStopBlockAddress() {
        return stopBlockAddress;
    }

    public void setStopBlockAddress(long stopBlockAddress) {
        this.stopBlockAddress = stopBlockAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getParamAdd() {
        return paramAdd;
    }

    public void setParamAdd(int paramAdd) {
        this.paramAdd = paramAdd;
    }

    public byte[] getParamArray() {
        return paramArray;
    }

    public void setParamArray(byte[] paramArray) {
        this.paramArray = paramArray;
    }
}
