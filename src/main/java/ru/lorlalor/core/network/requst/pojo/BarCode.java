/*
 * Holds a numeric bar code with its validity in seconds, plus two fields kept only locally: a
 * deadline time and a string form of the code.
 */
package ru.lorlalor.core.network.requst.pojo;

import com.google.gson.annotations.Expose;

public class BarCode {
    private int barCode;
    private int ttlSeconds; // время валидность в секундах;
    /**
     * Expose with both flags false keeps this field out of JSON only when the Gson instance
     * honours Expose annotations. Nothing here derives maxTime from ttlSeconds; it holds whatever
     * setMaxTime last stored.
     */
    @Expose(serialize = false,deserialize = false)
    private long maxTime;// время до которого штрих код актуален
    @Expose(serialize = false,deserialize = false)
    private String strBarCode;

    public String getStrBarCode() {
        return strBarCode;
    }

    public void setStrBarCode(String strBarCode) {
        this.strBarCode = strBarCode;
    }

    public BarCode() {
    }

    public int getBarCode() {
        return barCode;
    }

    public void setBarCode(int barCode) {
        this.barCode = barCode;
    }

    public int getTtlSeconds() {
        return ttlSeconds;
    }

    public void setTtlSeconds(int ttlSeconds) {
        this.ttlSeconds = ttlSeconds;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }
}
