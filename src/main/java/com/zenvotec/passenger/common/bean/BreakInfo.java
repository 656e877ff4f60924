/*
 * Holds one breach record as plain fields that stay at 0 or null until set. All ten fields have
 * setters, but only reason, ct, startSite and endSite have getters, so id, tel, type, lpn, flag
 * and appOrCall can be written yet not read back through this class.
 */
package com.zenvotec.passenger.common.bean;

/**
 * One breach record of the passenger.
 */
public class BreakInfo {
    /**
     * The id is a long while the other numeric fields are ints, so the setters take those exact
     * types.
     */
    private long id;
    private String tel;
    private int type;
    private String lpn;
    private int flag;
    private int reason;
    private String ct;
    private String startSite;
    private String endSite;
    private int appOrCall;

    public void setId(long id) {
        this.id = id;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLpn(String lpn) {
        this.lpn = lpn;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public String getCt() {
        return ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    public String getStartSite() {
        return startSite;
    }

    public void setStartSite(String startSite) {
        this.startSite = startSite;
    }

    public String getEndSite() {
        return endSite;
    }

    public void setEndSite(String endSite) {
        this.endSite = endSite;
    }

    public void setAppOrCall(int appOrCall) {
        this.appOrCall = appOrCall;
    }
}
