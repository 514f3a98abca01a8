/*
 * Shows a driver's pay summary for the current pay period, the last pay period and yesterday,
 * fetched from the server's driver_schedule.php "getpay_detail" action. onCreateView binds every
 * text view, wires pull-to-refresh to the same loader and starts a first load at once.
 * doGetPayDetailes sends the request. A "true" status passes the JSON to updatePayDetailes, which
 * maps the "data" object into a PayDetailesDataModel, and updateTextView then writes each field to
 * its view. The progress field is shared by the handler's onStart and onFinish, and onFinish also
 * ends the refresh gesture so the user can pull again.
 */
package com.ellavio.nemt_disptach_hospic_premium.Fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.ellavio.nemt_disptach_hospic_premium.DataModels.PayDetailesDataModel;
import com.ellavio.nemt_disptach_hospic_premium.DataModels.SchedualListMangerDataModel.SchedualListManger;
import com.ellavio.nemt_disptach_hospic_premium.R;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Each load replaces the view texts wholesale, so the screen always shows the latest successful
 * response; a failed or non-true response leaves the previous values in place.
 */
public class PaySummaryScreenFragment extends Fragment {
    ScrollView mScrollView;
    PullToRefreshScrollView mPullRefreshScrollView;
    private TextView currentPayPeriodLabel, currentPay_totalHours, currentPay_overTimeHours, currentPay_hourlyRate, currentPay_payableAmount;
    private TextView lastPayPeriodLabel, lastPay_totalHours, lastPay_overTimeHours, lastPay_hourlyRate, lastPay_payableAmount;
    private TextView yesterday_hours, yesterday_overTimeHours, yesterday_amount, yesterday_status;
    private TextView lastPay_last_runs, lastPay_last_miles, yesterday_pr_runs, yesterday_pr_miles, currentPay_cr_runs, currentPay_cr_miles;
    private ProgressDialog progress;
    private SchedualListManger schedualListManger;
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pay_detailes_screen, container, false);
        currentPayPeriodLabel = rootView.findViewById(R.id.currentPayPeriodLabel);
        currentPay_totalHours = rootView.findViewById(R.id.currentPay_totalHours);
        currentPay_overTimeHours = rootView.findViewById(R.id.currentPay_overTimeHours);
        currentPay_hourlyRate = rootView.findViewById(R.id.currentPay_hourlyRate);
        currentPay_payableAmount = rootView.findViewById(R.id.currentPay_payableAmount);

        lastPayPeriodLabel = rootView.findViewById(R.id.lastPayPeriodLabel);
        lastPay_totalHours = rootView.findViewById(R.id.lastPay_totalHours);
        lastPay_overTimeHours = rootView.findViewById(R.id.lastPay_overTimeHours);
        lastPay_hourlyRate = rootView.findViewById(R.id.lastPay_hourlyRate);
        lastPay_payableAmount = rootView.findViewById(R.id.lastPay_payableAmount);

        yesterday_hours = rootView.findViewById(R.id.yesterday_hours);
        yesterday_overTimeHours = rootView.findViewById(R.id.yesterday_overTimeHours);
        yesterday_amount = rootView.findViewById(R.id.yesterday_amount);
        yesterday_status = rootView.findViewById(R.id.yesterday_status);

        currentPay_cr_runs = rootView.findViewById(R.id.currentPay_cr_runs);
        currentPay_cr_miles = rootView.findViewById(R.id.currentPay_cr_miles);
        lastPay_last_runs = rootView.findViewById(R.id.lastPay_last_runs);
        lastPay_last_miles = rootView.findViewById(R.id.lastPay_last_miles);
        yesterday_pr_runs = rootView.findViewById(R.id.yesterday_pr_runs);
        yesterday_pr_miles = rootView.findViewById(R.id.yesterday_pr_miles);

        // Created here but never shown, so it is non-null and not showing; the request's onStart
        // check therefore passes on the first load and swaps in a visible dialog.
        progress = new ProgressDialog(getActivity());

        mPullRefreshScrollView = rootView.findViewById(R.id.pull_refresh_scrollview);
        // Each pull re-runs the same request, so refreshing and the first load share one code
        // path.
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                doGetPayDetailes();
            }
        });
        mScrollView = mPullRefreshScrollView.getRefreshableView();

        // Runs every time the view is created, so returning to this fragment refetches the
        // summary.
        doGetPayDetailes();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    /**
     * Gson converts the "data" object's string form into the model; a missing "data" key or a
     * mapping error is only printed, and the text views keep their old contents.
     */
    private void updatePayDetailes(JSONObject response) {
        Gson gson = new Gson();
        try {
            String payData = response.getJSONObject("data").toString();
            PayDetailesDataModel pdmodel = gson.fromJson(payData, PayDetailesDataModel.class);
            updateTextView(pdmodel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Fields go into three groups: cr_* fill the current-period views, pr_* the last-period views
     * and last_* the yesterday views. Concatenating with "" or "$" turns any field type into text,
     * and a null field shows as the word null.
     */
    private void updateTextView(PayDetailesDataModel pdmodel) {
        // For example, cr_daystart "A" and cr_dayend "B" give "Current Pay Period (A to B )", with
        // a space kept before the closing bracket.
        currentPayPeriodLabel.setText("Current Pay Period (" + pdmodel.cr_daystart + " to " + pdmodel.cr_dayend + " )");
        currentPay_totalHours.setText("" + pdmodel.cr_totalhours);
        currentPay_overTimeHours.setText("" + pdmodel.cr_totalovetime);
        currentPay_hourlyRate.setText("$" + pdmodel.cr_hourrate);
        currentPay_payableAmount.setText("$" + pdmodel.cr_payableamount);

        lastPayPeriodLabel.setText("Last Pay Period (" + pdmodel.pr_daystart + " to " + pdmodel.pr_dayend + " )");
        lastPay_totalHours.setText("" + pdmodel.pr_totalhours);
        lastPay_overTimeHours.setText("" + pdmodel.pr_totalovetime);
        lastPay_hourlyRate.setText("$" + pdmodel.pr_hourrate);
        lastPay_payableAmount.setText("$" + pdmodel.pr_payableamount);

        yesterday_hours.setText("" + pdmodel.last_totalhours);
        yesterday_overTimeHours.setText("" + pdmodel.last_totalovetime);
        yesterday_amount.setText("$" + pdmodel.last_payableamount);
        yesterday_status.setText("" + pdmodel.last_approval);

        // The lastPay_last_* views take pr_* values and the yesterday_pr_* views take last_*
        // values, so the view names do not match the field prefixes.
        currentPay_cr_runs.setText("" + pdmodel.cr_runs);
        currentPay_cr_miles.setText("" + pdmodel.cr_miles);
        lastPay_last_runs.setText("" + pdmodel.pr_runs);
        lastPay_last_miles.setText("" + pdmodel.pr_miles);
        yesterday_pr_runs.setText("" + pdmodel.last_runs);
        yesterday_pr_miles.setText("" + pdmodel.last_miles);

    }

    int current_check = 0;
    int next_check = 0;

    public void doGetPayDetailes() {
        asHclient = new AsyncHttpClient();
        final UserDataSingleton userData = UserDataSingleton.getInstance(getActivity());
        RequestParams params = new RequestParams();
        asHclient.setURLEncodingEnabled(false);
        params.put("action", "getpay_detail");
        params.put("driverID", userData.drv_code);

        String url = "https://" + userData.domain + "/android/driver_schedule.php?"
                + "action=getpay_detail&"
                + "driverID=" + userData.drv_code;

        asHclient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Initiated the request
                if (progress != null) {
                    // Showing a dialog only when none is visible keeps repeated refreshes from
                    // stacking dialogs; the field is replaced by the shown one so onFinish
                    // dismisses the right instance.
                    if (!progress.isShowing()) {
                        progress = ProgressDialog.show(getActivity(), "Updating List", "Please wait...", true, false);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded as UTF-8 before parsing; a missing "status" key throws
                    // inside the try, is printed, and shows no toast.
                    String result = new String(responseBody, "UTF-8");
                    Log.d("Webservices", result);
                    JSONObject responseObj = new JSONObject(result);
                    String success = responseObj.getString("status");
                    // The comparison ignores case, so "TRUE" or "True" also counts as success; any
                    // other value, such as "false", leads only to the toast.
                    if (success.equalsIgnoreCase("true")) {
                        updatePayDetailes(responseObj);
                    } else {
                        Toast.makeText(getActivity(), "No Payment Deailes Available", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // getActivity() returns null once the fragment is detached, so a late failure
                // shows no toast.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Internet/Domain Issue.Try Again! ",
                            Toast.LENGTH_LONG).show();
                }
                error.printStackTrace(System.out);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {

            }

            @Override
            public void onFinish() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // Without this the pull-to-refresh indicator would stay in its refreshing state
                // after the request ends.
                mPullRefreshScrollView.onRefreshComplete();
            }
        });
    }

}
