/*
 * Holds the date, miles and earning strings for one row of the weekly pay list. The constructor
 * sets them once and there are no setters, so they are read-only afterwards.
 */
package com.ellavio.nemt_disptach_hospic_premium.Adapters;

/**
 * One day of the weekly pay list.
 */
public class Payment_Helper {
    private String date, miles, earning;

    public Payment_Helper(String date, String miles, String earning) {
        this.date = date;
        this.miles = miles;
        this.earning = earning;
    }

    public String getDate() {
        return date;
    }

    public String getMiles() {
        return miles;
    }

    public String getEarning() {
        return earning;
    }
}
