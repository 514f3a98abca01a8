package com.ellavio.nemt_disptach_hospic_premium.DataModels;

/**
 * One vehicle of the getvehicles list, read by Gson.
 */
public class VehicleObjectDataModel {
    /**
     * Gson matches these names to the JSON keys. Absent keys stay null.
     */
    public String id;
    public String vname;
    public String vnumber;
}
