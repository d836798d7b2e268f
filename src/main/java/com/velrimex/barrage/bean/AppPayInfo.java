/*
 * Carries the pay data for one app: an id, a code and a name, then a link and a price for each of
 * three plans, plus an order link and a content text. The class holds values only and does no
 * computing.
 */
package com.velrimex.barrage.bean;

public class AppPayInfo {

    /**
     * The id is 0 until it is set, so 0 cannot be told apart from a missing value.
     */
    private int id;
    /**
     * Each string field starts as null, and no setter rejects null or empty text, so readers must
     * handle both cases.
     */
    private String appCode;
    private String appName;
    private String maxUrl;
    private String monthUrl;
    private String yearUrl;
    /**
     * The prices are doubles with no rounding or currency handling here, so an amount such as 9.9
     * is kept as a binary fraction and may not compare exactly.
     */
    private double maxPrice;
    private double monthPrice;
    private double yearPrice;
    /**
     * The order link is kept apart from the three plan links and is not derived from them.
     */
    private String orderUrl;
    private String payContent;

    public String getAppCode() {
        return appCode;
    }

    public String getAppName() {
        return appName;
    }

    public int getId() {
        return id;
    }

    public double getMaxPrice() {
        return maxPrice;
    }

    public String getMaxUrl() {
        return maxUrl;
    }

    public double getMonthPrice() {
        return monthPrice;
    }

    public String getMonthUrl() {
        return monthUrl;
    }

    public String getOrderUrl() {
        return orderUrl;
    }

    public String getPayContent() {
        return payContent;
    }

    public double getYearPrice() {
        return yearPrice;
    }

    public String getYearUrl() {
        return yearUrl;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMaxPrice(double maxPrice) {
        this.maxPrice = maxPrice;
    }

    public void setMaxUrl(String maxUrl) {
        this.maxUrl = maxUrl;
    }

    public void setMonthPrice(double monthPrice) {
        this.monthPrice = monthPrice;
    }

    public void setMonthUrl(String monthUrl) {
        this.monthUrl = monthUrl;
    }

    public void setOrderUrl(String orderUrl) {
        this.orderUrl = orderUrl;
    }

    public void setPayContent(String payContent) {
        this.payContent = payContent;
    }

    public void setYearPrice(double yearPrice) {
        this.yearPrice = yearPrice;
    }

    public void setYearUrl(String yearUrl) {
        this.yearUrl = yearUrl;
    }
}
