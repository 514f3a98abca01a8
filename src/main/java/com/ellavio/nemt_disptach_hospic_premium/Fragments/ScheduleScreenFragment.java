/*
 * Fetches a driver's schedule from the server and shows each trip row in one of five sections:
 * current, next, two-man team, remaining and pending. doGetCallList sends the GET request, and its
 * onSuccess handler passes the parsed JSON to updateCallList, which builds a SchedualListManger
 * and then calls reInitLinearLayouts and addCallsInViews in that order. A fetch starts when the
 * view is created, on each resume, on each pull-to-refresh and on each 50-second Handler tick
 * while the fragment is resumed. The current_check and next_check flags are shared state:
 * reInitLinearLayouts resets them and addCallsInViews sets them.
 */
package com.ellavio.nemt_disptach_hospic_premium.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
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
import com.ellavio.nemt_disptach_hospic_premium.Activities.SchedualDetailActivity;
import com.ellavio.nemt_disptach_hospic_premium.DataModels.SchedualListMangerDataModel.SchedualListManger;
import com.ellavio.nemt_disptach_hospic_premium.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;
import com.ellavio.nemt_disptach_hospic_premium.R;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ScheduleScreenFragment extends Fragment
{
    /**
     * Replaced by a new client on each doGetCallList call, so this initial instance only serves
     * until the first fetch.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();
    private ProgressDialog progress;
    PullToRefreshScrollView mPullRefreshScrollView;
    ScrollView mScrollView;
    private LinearLayout currentScheduleLinearLayout,nextScheduleLinearLayout,twoManTeamScheduleLinearLayout,remainingScheduleLinearLayout,pendingScheduleLinearLayout;
    private TextView currentNoSchedualTV,nextNoSchedualTV,twoManTeamNoSchedualTV,remainingNoSchedualTV,pendingNoSchedualTV;
    /**
     * The attached activity, set in onCreateView. The timer's connectivity check reads this value.
     */
    public Context context;
    /**
     * Rebuilt on every successful response; addCallsInViews reads its schedualObjectDataModelList
     * and schedualObjectTwoManDataModelList.
     */
    private  SchedualListManger schedualListManger;
    /**
     * Each flag is 0 until its section receives a trip row in addCallsInViews, then 1;
     * reInitLinearLayouts puts both back to 0 before each fill.
     */
    int current_check=0,next_check=0;



    /**
     * Finds the five section layouts and their "no schedule" labels, starts the timer loop,
     * fetches once if online and wires pull-to-refresh to a fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_schedual_screen, container, false);
        context=getActivity();
        currentScheduleLinearLayout = rootView.findViewById(R.id.currentScheduleLinearLayout);
        nextScheduleLinearLayout = rootView.findViewById(R.id.nextScheduleLinearLayout);
        twoManTeamScheduleLinearLayout = rootView.findViewById(R.id.twoManTeamScheduleLinearLayout);
        remainingScheduleLinearLayout = rootView.findViewById(R.id.remainingScheduleLinearLayout);
        pendingScheduleLinearLayout = rootView.findViewById(R.id.pendingScheduleLinearLayout);
        currentNoSchedualTV = rootView.findViewById(R.id.currentNoSchedualTV);
        nextNoSchedualTV = rootView.findViewById(R.id.nextNoSchedualTV);
        twoManTeamNoSchedualTV = rootView.findViewById(R.id.twoManTeamNoSchedualTV);
        remainingNoSchedualTV = rootView.findViewById(R.id.remainingNoSchedualTV);
        pendingNoSchedualTV = rootView.findViewById(R.id.pendingNoSchedualTV);
        progress = new ProgressDialog(getActivity());
        // The loop is started before the first fetch, but its first tick comes only after 50 s.
        loopForUpdateCallList();
        // onResume follows onCreateView and runs the same check, so a first display with a network
        // also fetches from there.
        if(isInternetAvailable(context))
        {
            doGetCallList();
        }
        mPullRefreshScrollView = rootView.findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
            {
                // A pull fetches with no connectivity check; with no network the failure handler
                // shows the toast and onFinish still ends the refresh indicator.
                doGetCallList();
            }
        });
        mScrollView = mPullRefreshScrollView.getRefreshableView();

        return rootView;
    }
    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        if(isInternetAvailable(context))
        {
            doGetCallList();
        }
        // Lets the timer's runnable fetch again from this point.
        handelrCheck=true;
    }
    /**
     * False until the first onResume, so a timer tick before that makes no request.
     */
    private boolean handelrCheck=false;
    @Override
    public void onPause()
    {
        super.onPause();
        // Timer ticks keep firing while paused but skip the fetch.
        handelrCheck=false;
    }
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // onCreateView starts the loop again with the new view.
        handlerForCallList.removeCallbacksAndMessages(null);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        handlerForCallList=null;
    }
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

    }
    /**
     * With isCurrentTripList false, jsonObject is ignored and the manager comes from the
     * no-argument constructor, so the sections show whatever that manager holds.
     */
    private void updateCallList(JSONObject jsonObject,boolean isCurrentTripList){
        if(isCurrentTripList) {
            schedualListManger = new SchedualListManger(jsonObject, getActivity(),false);
        }else{
            schedualListManger=new SchedualListManger();
        }
        reInitLinearLayouts();
        addCallsInViews();
    }
    /**
     * Each label shares its layout with the row views, so clearing all children also removes the
     * label; it is added back as the first child and made visible, and a later row hides it. The
     * onFailure handler also calls this, leaving only the labels on screen.
     */
    private void  reInitLinearLayouts()
    {
        // Resetting the flags is needed so the first status "6" row of the new fill lands in the
        // current section again.
        current_check=0;
        next_check=0;
        currentScheduleLinearLayout.removeAllViewsInLayout();
        nextScheduleLinearLayout.removeAllViewsInLayout();
        twoManTeamScheduleLinearLayout.removeAllViewsInLayout();
        remainingScheduleLinearLayout.removeAllViewsInLayout();
        pendingScheduleLinearLayout.removeAllViewsInLayout();
        currentScheduleLinearLayout.addView(currentNoSchedualTV);
        nextScheduleLinearLayout.addView(nextNoSchedualTV);
        twoManTeamScheduleLinearLayout.addView(twoManTeamNoSchedualTV);
        remainingScheduleLinearLayout.addView(remainingNoSchedualTV);
        pendingScheduleLinearLayout.addView(pendingNoSchedualTV);
        currentNoSchedualTV.setVisibility(View.VISIBLE);
        nextNoSchedualTV.setVisibility(View.VISIBLE);
        twoManTeamNoSchedualTV.setVisibility(View.VISIBLE);
        remainingNoSchedualTV.setVisibility(View.VISIBLE);
        pendingNoSchedualTV.setVisibility(View.VISIBLE);


    }

    /**
     * Pending rows (status "9") go in first, in list order. Rows with status "5", "6", "2" or "10"
     * are sorted by pickup time and then placed by status priority, and two-man rows fill their
     * own section. Example: sorted rows 2@07:00, 5@08:00, 6@10:00, 10@11:00 give current = the 6
     * row, next = the 10 row and remaining = the 2 and 5 rows, so status outranks time.
     */
    private void  addCallsInViews()
    {
        try
        {
            String status;
            for(int i=0;i<schedualListManger.schedualObjectDataModelList.size();i++)
            {
                status=schedualListManger.schedualObjectDataModelList.get(i).status;
                Log.i("runing", "status : "+status);

                // A null status throws NullPointerException here; the catch prints it and ends the
                // fill with the sections as built so far.
                if(status.equals("9"))
                {

                    pendingScheduleLinearLayout.addView(schedualListManger.schedualObjectDataModelList.get(i).schedualObjectViewModel.schedualRowView);
                    pendingNoSchedualTV.setVisibility(View.GONE);

                }


            }
            // Rows whose status is none of "9", "5", "6", "2" or "10" appear in no section.
            List<SchedualObjectDataModel> sortList=new ArrayList<SchedualObjectDataModel>();
            for(int i=0;i<schedualListManger.schedualObjectDataModelList.size();i++)
            {
                status=schedualListManger.schedualObjectDataModelList.get(i).status;
                if(status.equals("5") || status.equals("6") || status.equals("2")||status.equals("10"))
                {

                    sortList.add(schedualListManger.schedualObjectDataModelList.get(i));

                }


            }

            if(sortList.size() > 0) {
                // Pairwise exchange sort in ascending key order: after pass i, position i holds
                // the smallest key among positions i and after. Keys are parsed again for every
                // comparison, so one bad pck_time throws at its first comparison.
                for (int i = 0; i < sortList.size(); i++) {
                    for (int j = (i+1); j < sortList.size(); j++) {
                        int firstSortKey = pickupSortKey(sortList.get(i).pck_time);
                        int secondSortKey = pickupSortKey(sortList.get(j).pck_time);
                        if (firstSortKey > secondSortKey) {
                            SchedualObjectDataModel temp = sortList.get(i);
                            sortList.set(i, sortList.get(j));
                            sortList.set(j, temp);


                        }

                    }
                }
            }
            // Status "6" rows are placed first, then "10", then "5" and "2", so earlier passes claim
            // the slots that current_check and next_check track.
            for(int i=0;i<sortList.size();i++)
            {
                if(sortList.get(i).status.equals("6"))
                {
                    // The first row goes into the current section, the second into next and the
                    // rest into remaining, each hiding that section's "no schedule" label.
                    if(current_check==0)
                    {
                        currentScheduleLinearLayout.addView(sortList.get(i).schedualObjectViewModel.schedualRowView);
                        currentNoSchedualTV.setVisibility(View.GONE);
                        current_check=1;
                    }
                    else if(next_check==0)
                    {

                        nextScheduleLinearLayout.addView(sortList.get(i).schedualObjectViewModel.schedualRowView);
                        nextNoSchedualTV.setVisibility(View.GONE);
                        next_check=1;
                    }
                    else
                    {

                        remainingScheduleLinearLayout.addView(sortList.get(i).schedualObjectViewModel.schedualRowView);
                        remainingNoSchedualTV.setVisibility(View.GONE);

                    }

                }

            }
            // Status "10" rows take whichever of current and next the status "6" pass left empty.
            for(int i=0;i<sortList.size();i++)
            {
                if(sortList.get(i).status.equals("10"))
                {
                    if(current_check==0)
                    {
                        currentScheduleLinearLayout.addView(sortList.get(i).schedualObjectViewModel.schedualRowView);
                        currentNoSchedualTV.setVisibility(View.GONE);
                        current_check=1;
                    }
                    else if(next_check==0)
                    {
                        nextScheduleLinearLayout.addView(sortList.get(i).schedualObjectViewModel.schedualRowView);
                        nextNoSchedualTV.setVisibility(View.GONE);
                        next_check=1;
                    }
                    else
                    {
                        remainingScheduleLinearLayout.addView(sortList.get(i).schedualObjectViewModel.schedualRowView);
                        remainingNoSchedualTV.setVisibility(View.GONE);

                    }



                }

            }
            // Status "5" and "2" rows share one pass, so between them only pickup time decides
            // order.
            for(int i=0;i<sortList.size();i++) {
                if (sortList.get(i).status.equals("5") || sortList.get(i).status.equals("2")) {
                    if (current_check == 0) {
                        currentScheduleLinearLayout.addView(sortList.get(i).schedualObjectViewModel.schedualRowView);
                        currentNoSchedualTV.setVisibility(View.GONE);
                        current_check = 1;
                    } else if (next_check == 0) {

                        nextScheduleLinearLayout.addView(sortList.get(i).schedualObjectViewModel.schedualRowView);
                        nextNoSchedualTV.setVisibility(View.GONE);
                        next_check = 1;
                    } else {

                        remainingScheduleLinearLayout.addView(sortList.get(i).schedualObjectViewModel.schedualRowView);
                        remainingNoSchedualTV.setVisibility(View.GONE);

                    }

                }

            }


            // Two-man rows are added in the manager's list order, unsorted and without touching
            // current_check or next_check.
            for (int j = 0; j < schedualListManger.schedualObjectTwoManDataModelList.size() ;j++)
            {
                twoManTeamScheduleLinearLayout.addView(schedualListManger.schedualObjectTwoManDataModelList.get(j).schedualObjectViewModel.schedualRowView);
                twoManTeamNoSchedualTV.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            // The rows placed before the exception stay on screen; the labels of sections that got
            // no row stay visible.
            e.printStackTrace();
        }

    }
    /**
     * The sort key of a pickup time in the form "hh:mm AM", for example "09:30 AM": the hour of the
     * half day, the minutes, and twelve hours more for PM. A shorter or non-numeric value throws and
     * ends the fill.
     */
    private static int pickupSortKey(String pck_time)
    {
        // Worked keys: "09:30 AM" gives 9*10000 + 30*100 = 93000; "12:15 PM" gives 0 + 1500 +
        // 120000 = 121500; "01:00 PM" gives 10000 + 0 + 120000 = 130000. The % 12 makes 12 PM sort
        // before 1 PM, and 12 AM before 1 AM.
        return Integer.parseInt(pck_time.substring(0, 2)) % 12 * 10000 +
                Integer.parseInt(pck_time.substring(3, 5)) * 100 +
                (pck_time.endsWith("PM") ? 120000 : 0);
    }
/////////// Get Call List ////////////////

    public void doGetCallList()
    {
        // A new client for each call replaces the field; the request uses the server domain and
        // driver code held by UserDataSingleton.
        asHclient = new AsyncHttpClient();
        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());
        RequestParams params = new RequestParams();
        // The action and driverID values appear both in the URL string and in params.
        asHclient.setURLEncodingEnabled(false);

        params.put("action", "getPendingSchedule_List");
        params.put("driverID", userDataSingleton.drv_code);
        asHclient.get("https://" + userDataSingleton.domain + "/android/driver_schedule.php?action=getPendingSchedule_List&driverID=" +userDataSingleton.drv_code, params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        // called before request is started
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        try {

                            // getString throws JSONException if "status" or "status2" is missing;
                            // the catch then skips updateCallList, so the sections keep their
                            // previous contents.
                            String response=new String(responseBody,"UTF-8");
                            Log.d("Webservices", response);
                            JSONObject obj = new JSONObject(response);
                            String isDataLoaded = obj.getString("status");
                            String inPendingReq = obj.getString("status2");
                            // Both flags are compared ignoring case. Example: status "true" sets
                            // the static flag and parses the list; status "false" with status2
                            // "TRUE" parses without setting the flag; both false fall to the
                            // no-argument manager.
                            if(isDataLoaded.equalsIgnoreCase("true")) {
                                // Sets a static field on SchedualDetailActivity; nothing in this
                                // fragment resets it.
                                SchedualDetailActivity.CheckCurrentTripstatus=true;
                                updateCallList(obj,true);
                            }else if (inPendingReq.equalsIgnoreCase("true"))
                            {
                                updateCallList(obj,true);
                            }
                            else{
                                updateCallList(obj,false);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        // getActivity() returns null once the fragment is detached, so a late
                        // failure shows no toast.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity().getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                        }
                        error.printStackTrace(System.out);
                        // A failed fetch clears every section back to its label, so stale rows are
                        // not left showing.
                        reInitLinearLayouts();
                    }
                    @Override
                    public void onFinish() {
                        // called when the request has finished
                        mPullRefreshScrollView.onRefreshComplete();
                    }


                    @Override
                    public void onRetry(int retryNo) {

                    }

                    @Override

                    public void onProgress(int bytesWritten, int totalSize) {
                        // Progress notification
                    }
                });
    }
    /**
     * Drives the periodic refresh; onDestroyView removes its callbacks and onDestroy sets it to
     * null, so the runnable in loopForUpdateCallList stops rescheduling itself.
     */
    Handler handlerForCallList = new Handler();
    /**
     * The runnable posts itself again after each run, so one call starts an endless chain.
     * onDestroyView removes the chain before onCreateView starts the next one, which keeps one
     * chain per view.
     */
    public void loopForUpdateCallList(){
        try{
            // Runs every 50000 ms (50 s). It fetches only while handelrCheck is true, between
            // onResume and onPause, but keeps rescheduling until the view is destroyed. So a
            // paused fragment keeps a timer alive without making network calls.
            final Runnable r = new Runnable() {
                public void run() {
                    if(handelrCheck) {
                        // context is the activity stored by onCreateView.
                        if (ScheduleScreenFragment.isInternetAvailable(context)) {
                            doGetCallList();
                        }
                    }
                    // Once onDestroy has nulled the handler, a tick already running ends the chain
                    // here instead of throwing.
                    if (handlerForCallList != null) {
                        handlerForCallList.postDelayed(this, 50000 );
                    }
                }
            };
            handlerForCallList.postDelayed(r, 50000 );

        }catch(Exception e){e.printStackTrace();}
    }
    /**
     * Returns false when there is no active network, and true while a network is connected or
     * still connecting.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo == null) ? false :activeNetworkInfo.isConnectedOrConnecting();
    }
}
