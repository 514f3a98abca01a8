/*
 * Lists a driver's per-day earnings for a week chosen from a spinner whose entries are "Select
 * Week", "Current Week" and "Previous Week". onCreateView calls initActions, which stores the
 * activity context, fills the spinner and registers this fragment as its selection listener.
 * onItemSelected turns spinner positions 1 and 2 into doGetPayment("1") and doGetPayment("2"); the
 * "Select Week" text or position 0 instead empties the list. doGetPayment rebuilds the shared
 * PaymentList from the response's "userdata" array and attaches a new PaymentAdapter to the
 * ListView.
 */
package com.ellavio.nemt_disptach_hospic_premium.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ellavio.nemt_disptach_hospic_premium.Adapters.MyCustomAdapter;
import com.ellavio.nemt_disptach_hospic_premium.Adapters.PaymentAdapter;
import com.ellavio.nemt_disptach_hospic_premium.Adapters.Payment_Helper;
import com.ellavio.nemt_disptach_hospic_premium.Adapters.SpinCAdapter;
import com.ellavio.nemt_disptach_hospic_premium.R;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.RequestParams;
import com.ellavio.nemt_disptach_hospic_premium.fcm.UserSessionManager;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentScreenSecondFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    private String TypeValue;
    MyCustomAdapter customAdapter;
    /**
     * The attached activity, set when the view is made.
     */
    Context mCurrentActivity;
    ListView payment_list;
    private ProgressDialog progress;
    PaymentAdapter Adapter;
    /**
     * One list instance is reused and cleared by both the selection handler and the response
     * handler; each new adapter wraps this same list.
     */
    ArrayList<Payment_Helper> PaymentList = new ArrayList<Payment_Helper>();
    String access_token;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_screen, container, false);
        initActions(rootView);
        return rootView;
    }

    private void initActions(View rootView) {
        mCurrentActivity = getActivity();
        us = new UserSessionManager();
        // The array order fixes the spinner positions 0, 1 and 2, and a position's number is what
        // onItemSelected sends as the type.
        type = new String[]{"Select Week", "Current Week",
                "Previous Week"};
        mySpinner = rootView.findViewById(R.id.sp_county);
        payment_list = rootView.findViewById(R.id.list_payment);
        sca = new SpinCAdapter(
                getActivity(),
                R.layout.spinner_textview,
                type);
        sca.setDropDownViewResource(R.layout.spinner_textview);
        mySpinner.setAdapter(sca);
        mySpinner.setOnItemSelectedListener(this);

    }
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    SpinCAdapter sca;
    Spinner mySpinner;
    String[] type;

    UserSessionManager us;
    String getAccess_token = null;

    /**
     * period is sent both as the "type" param and in the query string; with period "2" the URL
     * ends in "&type=2". A fresh client is made on each call.
     */
    public void doGetPayment(final String period) {
        asHclient = new AsyncHttpClient();
        final UserDataSingleton userData = UserDataSingleton.getInstance(getActivity());
        RequestParams params = new RequestParams();
        asHclient.setURLEncodingEnabled(false);
        params.put("action", "getpay_detail");
        params.put("driverID", userData.drv_code);
        params.put("type", period);

        String url = "https://" + userData.domain + "/android/driver_schedule.php?"
                + "action=getpay_detail&"
                + "driverID=" + userData.drv_code  +"&type="+ period;

        asHclient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Initiated the request
                progress = new ProgressDialog(getActivity());
                if (progress != null) {
                    if (!progress.isShowing()) {
                        progress = ProgressDialog.show(getActivity(), "Payment List", "Please wait...", true, false);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Cleared before parsing; the adapter is set after the if/else, so a
                    // non-true response shows the emptied list too.
                    PaymentList.clear();
                    String result = new String(responseBody, "UTF-8");
                    Log.d("Webservices", result);
                    JSONObject responseObj = new JSONObject(result);
                    String success = responseObj.getString("status");
                    if (success.equalsIgnoreCase("true")) {
                        // The body is parsed a second time to read "userdata"; a missing array
                        // throws into the catch below.
                        JSONArray userdata = new JSONObject(result).getJSONArray("userdata");
                        for (int object_no = 0; object_no < userdata.length(); object_no++) {
                            JSONObject obj = (JSONObject) userdata.get(object_no);
                            // optString gives an empty string for a missing key, so an entry
                            // without miles or earning still becomes a row.
                            String date = obj.optString("date");
                            String miles = obj.optString("miles");
                            String earning = obj.optString("earning");

                            Payment_Helper payment = new Payment_Helper(date,miles,earning);
                            PaymentList.add(payment);
                        }
                    } else {
                        Toast.makeText(getActivity(), "No Data!", Toast.LENGTH_LONG).show();
                    }
                    // The adapter is rebuilt on each response instead of being notified, so the
                    // ListView always points at an adapter over the current PaymentList.
                    Adapter = new PaymentAdapter(PaymentList, mCurrentActivity);
                    payment_list.setAdapter(Adapter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The list shown may be the one cleared above.
                    if (Adapter != null) Adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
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
            }
        });
    }

    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {
        Spinner mspin = (Spinner) parent;
        // The first child is the spinner's displayed item, cast to TextView; its text, not the
        // position, decides the first branch.
        TextView mSpinvalue = (TextView) parent.getChildAt(0);


        if(mspin.getId() == R.id.sp_county)
        {
            if(!mSpinvalue.getText().toString().equalsIgnoreCase("Select Week"))
            {
                mSpinvalue.setTextColor(getResources().getColor(R.color.stroke));
                // The selected position becomes a string: "1" requests the current week, "2" the
                // previous week, and "0" empties the list without a request.
                TypeValue = (String.valueOf(mySpinner.getSelectedItemPosition()));
                if(TypeValue.equalsIgnoreCase("0"))
                {
                    PaymentList.clear();
                    Adapter = new PaymentAdapter(PaymentList, mCurrentActivity);
                    payment_list.setAdapter(Adapter);
                    Adapter.notifyDataSetChanged();
                }
                if(TypeValue.equalsIgnoreCase("1"))
                {
                    doGetPayment("1");
                }
                else if(TypeValue.equalsIgnoreCase("2"))
                {
                    doGetPayment("2");
                }

            }
            else
            {
                // Choosing the "Select Week" entry shows an empty list and sends no request.
                PaymentList.clear();
                Adapter = new PaymentAdapter(PaymentList, mCurrentActivity);
                payment_list.setAdapter(Adapter);
                Adapter.notifyDataSetChanged();
                mSpinvalue.setTextColor(getResources().getColor(R.color.stroke));
            }

        }
    }

    /**
     * Required by OnItemSelectedListener; when nothing is selected, the list is left as it is.
     */
    public void onNothingSelected(AdapterView<?> parent) {

    }



}
