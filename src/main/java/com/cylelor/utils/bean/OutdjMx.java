/*
 * One item line of an order. Its number fields are boxed so that a value missing from the JSON
 * stays null.
 */
package com.cylelor.utils.bean;

/**
 * 出库单的一行商品。
 */
public class OutdjMx {
    /**
     * Put into the item's QR link.
     */
    private String id;
    private String cpmc;
    private String sccd;
    private Double num;
    /**
     * Printed after num on cold-chain receipts; other receipts use bzdw, falling back to 件.
     */
    private String unit;
    private String bzdw;
    /**
     * Deposit total. A null value is counted as 0 in the receipt total.
     */
    private Double bzyjnum;
    private Double price;
    /**
     * Subtotal, added to the receipt total for every item, so it must be set.
     */
    private Double zje;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getCpmc() { return cpmc; }
    public void setCpmc(String cpmc) { this.cpmc = cpmc; }
    public String getSccd() { return sccd; }
    public void setSccd(String sccd) { this.sccd = sccd; }
    public Double getNum() { return num; }
    public void setNum(Double num) { this.num = num; }
    public String getUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }
    public String getBzdw() { return bzdw; }
    public void setBzdw(String bzdw) { this.bzdw = bzdw; }
    public Double getBzyjnum() { return bzyjnum; }
    public void setBzyjnum(Double bzyjnum) { this.bzyjnum = bzyjnum; }
    public Double getPrice() { return price; }
    public void setPrice(Double price) { this.price = price; }
    public Double getZje() { return zje; }
    public void setZje(Double zje) { this.zje = zje; }
}
