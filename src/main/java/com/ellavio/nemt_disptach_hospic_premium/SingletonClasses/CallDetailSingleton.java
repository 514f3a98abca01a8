/*
 * Keeps one trip record in a single lazily created instance, so the screen where a trip is tapped
 * can store it and the screens that show or update that trip read back the same object.
 */
package com.ellavio.nemt_disptach_hospic_premium.SingletonClasses;

import com.ellavio.nemt_disptach_hospic_premium.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;

/**
 * Hands the tapped trip to the screens that show and update it.
 */
public class CallDetailSingleton {

    private static CallDetailSingleton instance;
    /**
     * Null until the setter first stores a trip; the getter returns whatever was set last.
     */
    private SchedualObjectDataModel schedualObjectDataModel;

    public static synchronized CallDetailSingleton getInstance() {
        if (instance == null) {
            instance = new CallDetailSingleton();
        }
        return instance;
    }

    public SchedualObjectDataModel getSchedualObjectDataModel() {
        return schedualObjectDataModel;
    }

    public void setSchedualObjectDataModel(SchedualObjectDataModel schedualObjectDataModel) {
        this.schedualObjectDataModel = schedualObjectDataModel;
    }
}
