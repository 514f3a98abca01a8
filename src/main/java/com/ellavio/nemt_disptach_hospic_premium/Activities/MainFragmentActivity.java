/*
 * Hosts the driver app's main screen: a ViewPager of feature fragments driven by a row of image
 * buttons, plus the background work that runs while a driver is logged in. onCreate reads two
 * session settings, wires the buttons, builds the page list from those settings, and then holds a
 * partial wake lock, schedules a periodic job and starts TestServices. The logout button calls the
 * server. On a "true" status it undoes that setup in reverse: it clears the login flags, releases
 * the lock, cancels jobs, stops the service and returns to LoginActivity.
 */
package com.ellavio.nemt_disptach_hospic_premium.Activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ellavio.nemt_disptach_hospic_premium.Adapters.InitPagerAdapter;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.HomeScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.LocationMapFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.NextScheduleScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.PaySummaryScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.PaymentScreenSecondFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.RecieptScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.ScheduleScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium.R;
import com.ellavio.nemt_disptach_hospic_premium.Services.SchedulerJjob;
import com.ellavio.nemt_disptach_hospic_premium.Services.TestServices;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.RequestParams;
import com.ellavio.nemt_disptach_hospic_premium.fcm.UserSessionManager;

import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainFragmentActivity extends FragmentActivity {



	Context context;
	UserSessionManager um;
	/**
	 * Session setting read in onCreate; the value "1" (any case) drops the pay page and hides its
	 * button.
	 */
	String hidepaysummary;
	/**
	 * Session setting that picks the pay page: "v1" gives the summary fragment, "v2" the second
	 * payment fragment, and any other value gives no pay page.
	 */
	String pay_template = "";

	/**
	 * Required because SetJobSchduler uses JobScheduler, which exists only from Lollipop on.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_fragment);
		um = new UserSessionManager();
		context = this;
		// Both settings must be read before initButtonActions and initFragments, because both
		// branch on them.
		hidepaysummary= um.getmsg(MainFragmentActivity.this,"hidepaysummary");
		pay_template = um.getmsg(this,"pay_template");



		// The button listeners read pager only when clicked, so wiring them before initFragments
		// creates the pager is fine.
		initButtonActions();
		initFragments();

		// Placeholder dialog that keeps progress non-null; the logout onStart replaces it with the
		// dialog that is actually shown.
		progress = new ProgressDialog(MainFragmentActivity.this);


		UserDataSingleton.getInstance(MainFragmentActivity.this).updateObjectOnLogin();
		// Keep the CPU running while the app works in the background
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		// Not reference counted, so one release frees the lock however many times acquire ran;
		// onDestroy and a successful logout each call release.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();

		/* Start the background service on start up and schedule the periodic job */
		Intent intent = new Intent(this, TestServices.class);
		intent.setAction("Start");
		// From Oreo on, a plain startService from the background can throw, so the foreground
		// start comes first. Below Oreo the plain start comes first. In each case the other start
		// method is the fallback.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				SetJobSchduler();
				ContextCompat.startForegroundService(this, intent);
			} catch (Exception ex) {
				// Repeated in the catch because the exception may have come from the first call.
				// Scheduling the same job id again replaces the existing job and does not add a
				// second one.
				SetJobSchduler();
				startService(intent);
			}

		} else {
			try {
				SetJobSchduler();
				startService(intent);
			} catch (Exception ex) {
				SetJobSchduler();
				ContextCompat.startForegroundService(this, intent);
			}


		}

	}   @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is forwarded to the receipt fragment, because a fragment created with
		// Fragment.instantiate does not receive the activity's results on its own.
		if(requestCode == 0)
		{
			recieptScreenFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wakeLock != null) wakeLock.release();

	}

	private ViewPager pager;
	private PagerAdapter mPagerAdapter;
	private List fragmentsList;
	private HomeScreenFragment homeScreenFragment;
	private ScheduleScreenFragment scheduleScreenFragment;
	private NextScheduleScreenFragment nextScheduleScreenFragment;
	private PaySummaryScreenFragment paySummaryScreenFragment;
	private PaymentScreenSecondFragment paymentScreenSecondFragment;
	private LocationMapFragment locationMapFragment;
	private RecieptScreenFragment recieptScreenFragment;

	/**
	 * Builds the pages in a fixed order, so the button indices line up: home 0, schedule 1, next
	 * schedule 2, map 3. After those comes the optional pay page, then the receipt page last. With
	 * hidepaysummary "1", or a template other than v1/v2, the list holds five fragments and the
	 * receipt is at index 4. Otherwise it holds six, with the pay page at 4 and the receipt at 5.
	 */
	private void initFragments() {
		homeScreenFragment = (HomeScreenFragment) Fragment.instantiate(this,
				HomeScreenFragment.class.getName());
		scheduleScreenFragment = (ScheduleScreenFragment) Fragment.instantiate(this,
				ScheduleScreenFragment.class.getName());
		nextScheduleScreenFragment = (NextScheduleScreenFragment) Fragment.instantiate(this,
				NextScheduleScreenFragment.class.getName());
		paymentScreenSecondFragment = (PaymentScreenSecondFragment) Fragment.instantiate(this,
				PaymentScreenSecondFragment.class.getName());
		paySummaryScreenFragment = (PaySummaryScreenFragment) Fragment.instantiate(this,
				PaySummaryScreenFragment.class.getName());
		locationMapFragment = (LocationMapFragment) Fragment.instantiate(this,
				LocationMapFragment.class.getName());
		recieptScreenFragment = (RecieptScreenFragment) Fragment.instantiate(this,
				RecieptScreenFragment.class.getName());

		fragmentsList = new Vector();
		if(hidepaysummary.equalsIgnoreCase("1")){
			fragmentsList.add(homeScreenFragment);
			fragmentsList.add(scheduleScreenFragment);
			fragmentsList.add(nextScheduleScreenFragment);
			fragmentsList.add(locationMapFragment);
			fragmentsList.add(recieptScreenFragment);
			mPagerAdapter = new InitPagerAdapter(super.getSupportFragmentManager(),fragmentsList);
			pager = super.findViewById(R.id.viewpager);
			pager.setAdapter(mPagerAdapter);
			// Keeps every page alive (the limit is above the page count) so a fragment's state and
			// the direct references held here stay valid while the user swipes.
			pager.setOffscreenPageLimit(6);

		}else {
			fragmentsList.add(homeScreenFragment);
			fragmentsList.add(scheduleScreenFragment);
			fragmentsList.add(nextScheduleScreenFragment);
			fragmentsList.add(locationMapFragment);
			if(pay_template.equalsIgnoreCase("v1")){
				fragmentsList.add(paySummaryScreenFragment);
			}else if(pay_template.equalsIgnoreCase("v2")){
				fragmentsList.add(paymentScreenSecondFragment);
			}
			fragmentsList.add(recieptScreenFragment);
			mPagerAdapter = new InitPagerAdapter(super.getSupportFragmentManager(),fragmentsList);
			pager = super.findViewById(R.id.viewpager);
			pager.setAdapter(mPagerAdapter);
			pager.setOffscreenPageLimit(7);
		}
	}
	/*********************************************************************************************/
	private ImageButton homeScreenIB;
	private ImageButton schedualScreenIB;
	private ImageButton nextSchedualScreenIB;
	private ImageButton mapScreenIB;
	private ImageButton payDetaliesScreenIB;
	private ImageButton recipetScreenIB;
	private ImageButton logoutIB;


	final static int PAY_DETALIES_SCREEN_VALUE = 4;
	final static int RECIPET_SCREEN_VALUE = 5;
	/*********************************************************************************************/
	private void initButtonActions() {

		homeScreenIB = findViewById(R.id.homeScreenIB);
		schedualScreenIB = findViewById(R.id.schedualScreenIB);
		nextSchedualScreenIB = findViewById(R.id.nextSchedualScreenIB);
		mapScreenIB = findViewById(R.id.mapScreenIB);
		payDetaliesScreenIB = findViewById(R.id.payDetaliesScreenIB);
		recipetScreenIB = findViewById(R.id.recipetScreenIB);
		logoutIB = findViewById(R.id.logoutIB);

		// Mirrors the conditions in initFragments. The pay button shows only when a pay fragment
		// was added to the pager.
		if(hidepaysummary.equalsIgnoreCase("1") || !(pay_template.equalsIgnoreCase("v1") || pay_template.equalsIgnoreCase("v2")))
		{
			payDetaliesScreenIB.setVisibility(View.GONE);
		}else {
			payDetaliesScreenIB.setVisibility(View.VISIBLE);
		}


		homeScreenIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each button jumps to a fixed pager index with smooth scrolling. The indices
				// assume the page order set in initFragments.
				pager.setCurrentItem(0, true);
			}
		});
		schedualScreenIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pager.setCurrentItem(1, true);
			}
		});
		nextSchedualScreenIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pager.setCurrentItem(2, true);
			}
		});
		mapScreenIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pager.setCurrentItem(3, true);
			}
		});
		payDetaliesScreenIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Uses the constant 4, the pay page's index when that page is present.
				pager.setCurrentItem(PAY_DETALIES_SCREEN_VALUE, true);
			}
		});
		recipetScreenIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pager.setCurrentItem(RECIPET_SCREEN_VALUE, true);
			}
		});
		logoutIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doGetLogOut();
			}
		});
	}

	/*********************************************************************************************/
	public void showLocationOnMapFragment(String clientAddressPickUp, String clientAddressDrop){
		locationMapFragment.ClientAddress = clientAddressPickUp;
		locationMapFragment.ClientAddressDrop = clientAddressDrop;
		pager.setCurrentItem(3, true);
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the app to the background instead of closing it
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Returning true consumes the key, so the activity is not finished and its wake lock,
			// job and service keep running.
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//WebServiceCall...............................................................

	PowerManager.WakeLock wakeLock;
	/**
	 * Static, so one client is shared by all instances of this activity. doGetLogOut replaces it
	 * with a fresh client on each call.
	 */
	private static AsyncHttpClient asHclient = new AsyncHttpClient();
	private ProgressDialog progress;


	/**
	 * Sends the logout request for the current driver code to the domain held in
	 * UserDataSingleton. Local logged-in state is cleared only if the JSON response has status
	 * "true" (any case).
	 */
	public void doGetLogOut() {

		asHclient = new AsyncHttpClient();

		final UserDataSingleton userData = UserDataSingleton.getInstance(MainFragmentActivity.this);



		asHclient.setURLEncodingEnabled(false);

		RequestParams params = new RequestParams();
		String action = "logout";

		// The same action and driverID are also written into the URL query string, so the request
		// carries them in both places.
		params.put("action", action);

		params.put("driverID", userData.drv_code);


		asHclient.get("https://" + userData.domain + "/android/driver_login.php?action="+action+"&driverID="+userData.drv_code, params, new AsyncHttpResponseHandler() {


			@Override
			public void onStart() {
				// Only shows a new dialog if the current one is not already showing, so repeated
				// taps do not stack dialogs.
				if (progress != null && !progress.isShowing()) {

					progress = ProgressDialog.show(
							MainFragmentActivity.this, "Logout",
							"Please wait...", true, false);
				}
			}
			@SuppressLint("WrongConstant")
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {

					String responseBody = new String(response, "UTF-8");
					Log.d("WebservicesLogOUT", responseBody);
					JSONObject jobj = new JSONObject(responseBody);
					// A missing "status" key, a non-JSON body or a decoding error throws here. The
					// catch below only prints the stack trace, so the user sees no message and
					// stays logged in.
					String status_string = jobj.getString("status");

					if (status_string.equalsIgnoreCase("true")) {
						um.setmsg(MainFragmentActivity.this.getApplicationContext(),"noshow", "");


						getSharedPreferences(
								"com.ellavio.nemt_disptach_hospic.user",
								Context.MODE_PRIVATE).edit()
								.putBoolean("QST_DRIVER_LOGGEDIN_STATUS", false).commit();
						UserDataSingleton.getInstance(MainFragmentActivity.this).isLoggedIn = false;


						if (wakeLock != null) wakeLock.release();

						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

							JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
							// Cancels every job this app scheduled, including the periodic job
							// from SetJobSchduler.
							jobScheduler.cancelAll();
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								Intent intent = new Intent(MainFragmentActivity.this, TestServices.class);
								intent.setAction("Stop");
								// From Oreo on, the stop request is delivered as a "Stop" action
								// through a foreground start, so the service stops itself rather
								// than being stopped from outside.
								ContextCompat.startForegroundService(MainFragmentActivity.this, intent);
							} else {
								stopService(new Intent(MainFragmentActivity.this, TestServices.class));
							}
						}

						else {
							Intent intent = new Intent(context, TestServices.class);
							intent.setAction("Stop");
							context.stopService(intent);
						}

						Intent intent = new Intent(MainFragmentActivity.this, LoginActivity.class);
						startActivity(intent);
						// Finishing here runs onDestroy, which calls release on the wake lock a
						// second time.
						MainFragmentActivity.this.finish();

					}
					else {
						// A reachable server that refuses the logout leaves every local state
						// unchanged, so the user can press logout again.
						Toast.makeText(MainFragmentActivity.this, "Retry...", Toast.LENGTH_LONG).show();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onProgress(int length, int totalSize) {

			}

			@Override
			public void onFinish() {
				// Runs after success or failure and closes the dialog that onStart showed.
				if (progress.isShowing())
					progress.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] errorResponse, Throwable e) {
				// Covers network errors and non-success HTTP responses; nothing local is changed,
				// so the user stays logged in.
				Toast.makeText(getApplicationContext(),
						"Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
				e.printStackTrace(System.out);

			}
		});


	}

	/**
	 * Fixed id, so each call to SetJobSchduler replaces the same periodic job.
	 */
	private int mJobId = 1;
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void SetJobSchduler() {
		JobScheduler mJobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		ComponentName mServiceComponent = new ComponentName(this, SchedulerJjob.class);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			JobInfo.Builder builder = new JobInfo.Builder(mJobId, mServiceComponent);
			// 15 × 60 × 1000 = 900000 ms, a 15-minute period. This is also the shortest period
			// JobScheduler allows from Nougat on.
			builder.setPeriodic(15 * 60 * 1000);
			mJobScheduler.schedule(builder.build());
		}
	}
}
