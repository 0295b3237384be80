package com.cyvetix.imagetotext.pdfCreation;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The job PdfConverter.scheduleJob schedules (job id 4): delivers the staged PDFs by running
 * PdfConverter's queue. It runs on the main thread, where PdfConverter's toast may be shown; the
 * work is file copies, so it is done before onStartJob returns.
 */
public class PDFDeliveryJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // Runs the whole queue synchronously before returning.
        new PdfConverter(this).processQueue();
        // false: the work is finished, so no jobFinished call is owed
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: the job is not rescheduled when it is stopped.
        return false;
    }
}
