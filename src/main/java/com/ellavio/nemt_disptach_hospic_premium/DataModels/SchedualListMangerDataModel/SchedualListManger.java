/*
 * Builds the trip lists of one schedule response. Gson fills each trip from its JSON entry, the
 * nextDayTrip flag is set, and then the trip's row view is created. The no-argument constructor
 * gives two empty lists, which callers use when the server reports no trips.
 */
package com.ellavio.nemt_disptach_hospic_premium.DataModels.SchedualListMangerDataModel;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The trips of a schedule response: "data" holds the driver's trips and "twoman_data" the two-man
 * team trips. Each trip gets its row view.
 */
public class SchedualListManger {

    public List<SchedualObjectDataModel> schedualObjectDataModelList = new ArrayList<SchedualObjectDataModel>();
    public List<SchedualObjectDataModel> schedualObjectTwoManDataModelList = new ArrayList<SchedualObjectDataModel>();

    public SchedualListManger() {
    }

    /**
     * A key that is missing or not an array leaves its list empty, because optJSONArray returns
     * null and addTrips then returns.
     */
    public SchedualListManger(JSONObject jsonObject, Context context, boolean nextDayTrip) {
        addTrips(jsonObject.optJSONArray("data"), schedualObjectDataModelList, context, nextDayTrip);
        addTrips(jsonObject.optJSONArray("twoman_data"), schedualObjectTwoManDataModelList, context, nextDayTrip);
    }

    private void addTrips(JSONArray jArray, List<SchedualObjectDataModel> list, Context context, boolean nextDayTrip) {
        if (jArray == null) {
            return;
        }
        Gson gson = new Gson();
        for (int i = 0; i < jArray.length(); i++) {
            SchedualObjectDataModel model = gson.fromJson(jArray.optJSONObject(i).toString(), SchedualObjectDataModel.class);
            // Set after Gson, so the caller's flag wins over any value in the JSON.
            model.nextDayTrip = nextDayTrip;
            // Built last, so the row's click handler sees the model with every field, including
            // nextDayTrip, already set.
            model.schedualObjectViewModel = new SchedualObjectViewModel(context, model);
            list.add(model);
        }
    }
}
