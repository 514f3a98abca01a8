package com.ellavio.nemt_disptach_hospic_premium.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;

/**
 * The periodic job that MainFragmentActivity schedules: it starts the location service again while
 * the driver is signed in.
 */
public class SchedulerJjob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // A signed-out driver gets no service start.
        if (UserDataSingleton.getInstance(this).isLoggedIn) {
            Intent intent = new Intent(this, TestServices.class);
            intent.setAction("Start");
            // Allowed from the background because the service calls startForeground as the first
            // step of every start.
            ContextCompat.startForegroundService(this, intent);
        }
        // false means the work is finished on return and nothing runs afterwards.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a stopped run is not rescheduled.
        return false;
    }
}
