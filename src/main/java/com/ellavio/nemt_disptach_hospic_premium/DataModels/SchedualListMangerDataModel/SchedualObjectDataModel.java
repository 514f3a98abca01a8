package com.ellavio.nemt_disptach_hospic_premium.DataModels.SchedualListMangerDataModel;

/**
 * One trip as the server sends it, read by Gson, with its row view.
 */
public class SchedualObjectDataModel {
    /**
     * Any key missing from a trip's JSON leaves its field null.
     */
    public String tdid, status, date, type, pck_time, drp_time, org_apptime, ccode, trip_user, wc;
    public String picklocation, pck_add, pck_add_withoutroom, pickup_tel, trip_tel, pickup_instruction;
    public String droplocation, drp_add, drp_add_withoutroom, d_phnum, destination_instruction;
    public String patient_weight, v_pref, trip_remarks;
    public String stretcher, dstretcher, bar_stretcher, escort, wchair, dwchair, oxygen;
    public String picksignature;
    /**
     * True for tomorrow's trips, whose detail screen is read-only.
     */
    public boolean nextDayTrip;
    /**
     * transient keeps Gson from reading or writing the row view. It is set only after parsing.
     */
    public transient SchedualObjectViewModel schedualObjectViewModel;
}
