/*
 * Lists tomorrow's trips for the signed-in driver. onCreateView loads the list once, and every
 * pull-to-refresh loads it again through doGetNextDayCallList. Each reply becomes a
 * SchedualListManger, whose ready-made row views updateCallList swaps into the layout. The driver
 * code and domain come from UserDataSingleton when each request is made.
 */
package com.ellavio.nemt_disptach_hospic_premium.Fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.ellavio.nemt_disptach_hospic_premium.DataModels.SchedualListMangerDataModel.SchedualListManger;
import com.ellavio.nemt_disptach_hospic_premium.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;
import com.ellavio.nemt_disptach_hospic_premium.R;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Tomorrow's trips. Their rows are built with nextDayTrip set, so their detail screen is read-only.
 */
public class NextScheduleScreenFragment extends Fragment {

    /**
     * Replaced with a new client on every request.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();
    /**
     * Its refresh listener starts a reload, and the request's onFinish ends the refresh animation.
     */
    PullToRefreshScrollView mPullRefreshScrollView;
    /**
     * Holds the no-schedule label first, then one row per trip.
     */
    private LinearLayout nextDayScheduleLinearLayout;
    private TextView nextDayNoSchedualTV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_next_schedual_screen, container, false);
        nextDayScheduleLinearLayout = rootView.findViewById(R.id.nextDayScheduleLinearLayout);
        nextDayNoSchedualTV = rootView.findViewById(R.id.nextDayNoSchedualTV);
        mPullRefreshScrollView = rootView.findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                doGetNextDayCallList();
            }
        });
        // Loads the list as soon as the page is created, without waiting for a pull.
        doGetNextDayCallList();
        return rootView;
    }

    private void updateCallList(SchedualListManger schedualListManger) {
        // Clears the old rows. The no-schedule label is removed as well, so it is added back at
        // once as the first child.
        nextDayScheduleLinearLayout.removeAllViews();
        nextDayScheduleLinearLayout.addView(nextDayNoSchedualTV);
        // The label shows only when the driver's list is empty; the two-man list is not shown on
        // this page.
        nextDayNoSchedualTV.setVisibility(schedualListManger.schedualObjectDataModelList.isEmpty() ? View.VISIBLE : View.GONE);
        for (SchedualObjectDataModel model : schedualListManger.schedualObjectDataModelList) {
            // Each reply builds a new manager with newly inflated rows, so no row already has a
            // parent when it is added.
            nextDayScheduleLinearLayout.addView(model.schedualObjectViewModel.schedualRowView);
        }
    }

    public void doGetNextDayCallList() {
        asHclient = new AsyncHttpClient();
        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());
        // Switches off the client's URL encoding for this GET.
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "getNextDaySchedule_List");
        params.put("driverID", userDataSingleton.drv_code);
        // Sends action "getNextDaySchedule_List" and the driver code as query parameters.
        asHclient.get("https://" + userDataSingleton.domain + "/android/driver_schedule.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    Log.d("Webservices", response);
                    JSONObject obj = new JSONObject(response);
                    // When status is "true", rows are built with nextDayTrip set to true. Any
                    // other status gives an empty manager, which clears the list and shows the
                    // label.
                    if (obj.getString("status").equalsIgnoreCase("true")) {
                        updateCallList(new SchedualListManger(obj, getActivity(), true));
                    } else {
                        updateCallList(new SchedualListManger());
                    }
                } catch (Exception e) {
                    // A body that is not JSON, or has no "status", is only logged, and the old
                    // rows stay.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // getActivity is null once the fragment is detached, so the toast is skipped then.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                }
                error.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {
                // Runs after the request ends, so the refresh indicator stops after both success
                // and failure.
                mPullRefreshScrollView.onRefreshComplete();
            }
        });
    }
}
