/*
 * Job service that runs a reminder for jobs whose id, or an "_id" extra that overrides it, is 2.
 * The reminder is for the "idPublisher" extra, which defaults to -1. Returning false from
 * onStartJob marks the work finished at once, and false from onStopJob asks for no reschedule.
 */
package com.service.secretary;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        int defaultId = jobParameters.getJobId();
        if (jobParameters.getExtras() != null) {
            defaultId = jobParameters.getExtras().getInt("_id", defaultId);
        }
        if (defaultId == 2) {
            AlarmReceiver.showReminderNotification(this, jobParameters.getExtras().getLong("idPublisher", -1));
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
