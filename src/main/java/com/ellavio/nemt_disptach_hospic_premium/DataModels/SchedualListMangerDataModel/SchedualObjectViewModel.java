/*
 * Inflates one schedule row and fills its time, client name and addresses from the trip. Tapping
 * the row hands the trip to CallDetailSingleton and then opens SchedualDetailActivity. The map
 * button passes the pickup and drop addresses without the room to the hosting activity. The row
 * view is kept public so list fragments can add it to their layout.
 */
package com.ellavio.nemt_disptach_hospic_premium.DataModels.SchedualListMangerDataModel;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ellavio.nemt_disptach_hospic_premium.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium.Activities.SchedualDetailActivity;
import com.ellavio.nemt_disptach_hospic_premium.R;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.CallDetailSingleton;

/**
 * The row of one trip in a schedule list. Tapping it opens the trip's detail screen; its map button
 * shows the trip's route on the map page of the hosting MainFragmentActivity.
 */
public class SchedualObjectViewModel {

    /**
     * Created once per trip; the fragments add this same instance to their list layout.
     */
    public View schedualRowView;

    public SchedualObjectViewModel(final Context context, final SchedualObjectDataModel schedualObjectDataModel) {
        // Inflated without a parent; the fragments attach it to their list later.
        schedualRowView = LayoutInflater.from(context).inflate(R.layout.schedual_row, null);
        ((TextView) schedualRowView.findViewById(R.id.rowPickupTimeTV)).setText(schedualObjectDataModel.pck_time);
        ((TextView) schedualRowView.findViewById(R.id.rowClientNameTV)).setText(schedualObjectDataModel.trip_user);
        ((TextView) schedualRowView.findViewById(R.id.rowPickupAddressTV)).setText(schedualObjectDataModel.pck_add);
        ((TextView) schedualRowView.findViewById(R.id.rowDropAddressTV)).setText(schedualObjectDataModel.drp_add);

        schedualRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SchedualDetailActivity reads the trip from the singleton when it is constructed.
                CallDetailSingleton.getInstance().setSchedualObjectDataModel(schedualObjectDataModel);
                // The fragments pass their activity as the context, so the activity can be started
                // without a new-task flag.
                context.startActivity(new Intent(context, SchedualDetailActivity.class));
            }
        });

        schedualRowView.findViewById(R.id.rowMapButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With any other context the map button does nothing.
                if (context instanceof MainFragmentActivity) {
                    ((MainFragmentActivity) context).showLocationOnMapFragment(
                            schedualObjectDataModel.pck_add_withoutroom, schedualObjectDataModel.drp_add_withoutroom);
                }
            }
        });
    }
}
