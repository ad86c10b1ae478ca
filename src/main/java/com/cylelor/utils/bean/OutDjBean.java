/*
 * Holds one order, parsed by fastjson from the getDjxx response and read by BtService to lay out
 * the receipt. It is plain fields with getters and setters, and any field missing from the JSON
 * stays null.
 */
package com.cylelor.utils.bean;

import java.util.Date;
import java.util.List;

/**
 * 出库单（订单）。
 */
public class OutDjBean {
    private String id;
    /**
     * Printed as the order number and also encoded into the logo QR code.
     */
    private String fph;
    private String qyid;
    private String qymc;
    private String merName;
    /**
     * Printed only for orders that are not cold-chain; edate is printed for both kinds.
     */
    private Date indate;
    private Date edate;
    private String shlxr;
    /**
     * A null value prints as an empty phone number.
     */
    private String shdh;
    /**
     * BtService prints per-item codes only when this starts with "1302", so it must be non-null.
     */
    private String aCode;
    private String shichangName;
    /**
     * Iterated twice by BtService: once for lines and total, once for per-item codes.
     */
    private List<OutdjMx> outMxList;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getFph() { return fph; }
    public void setFph(String fph) { this.fph = fph; }
    public String getQyid() { return qyid; }
    public void setQyid(String qyid) { this.qyid = qyid; }
    public String getQymc() { return qymc; }
    public void setQymc(String qymc) { this.qymc = qymc; }
    public String getMerName() { return merName; }
    public void setMerName(String merName) { this.merName = merName; }
    public Date getIndate() { return indate; }
    public void setIndate(Date indate) { this.indate = indate; }
    public Date getEdate() { return edate; }
    public void setEdate(Date edate) { this.edate = edate; }
    public String getShlxr() { return shlxr; }
    public void setShlxr(String shlxr) { this.shlxr = shlxr; }
    public String getShdh() { return shdh; }
    public void setShdh(String shdh) { this.shdh = shdh; }
    public String getACode() { return aCode; }
    public void setACode(String aCode) { this.aCode = aCode; }
    public String getShichangName() { return shichangName; }
    public void setShichangName(String shichangName) { this.shichangName = shichangName; }
    public List<OutdjMx> getOutMxList() { return outMxList; }
    public void setOutMxList(List<OutdjMx> outMxList) { this.outMxList = outMxList; }
}
