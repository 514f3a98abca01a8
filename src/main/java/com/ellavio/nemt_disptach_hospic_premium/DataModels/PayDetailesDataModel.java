package com.ellavio.nemt_disptach_hospic_premium.DataModels;

/**
 * The pay summary read by Gson: cr_ is the current pay period, pr_ the last one and last_ yesterday.
 * A field absent from the response stays null.
 */
public class PayDetailesDataModel {
    /**
     * Every figure stays the server's string. Gson fills a field only when its name matches a
     * response key exactly.
     */
    public String cr_daystart, cr_dayend, cr_totalhours, cr_totalovetime, cr_hourrate, cr_payableamount, cr_runs, cr_miles;
    public String pr_daystart, pr_dayend, pr_totalhours, pr_totalovetime, pr_hourrate, pr_payableamount, pr_runs, pr_miles;
    public String last_totalhours, last_totalovetime, last_payableamount, last_approval, last_runs, last_miles;
}
