/*
 * Base fragment that downloads the already generated report PDF through DownloadService and
 * reports the outcome to subclasses through two abstract callbacks. onActivityCreated resolves the
 * target file name, which downloadReportFile needs, so a subclass must call downloadReportFile
 * only after that point. Progress is tracked in two shared preference flags, report downloading
 * and generating report, and the result handler clears both on success and in its default failure
 * branch.
 */
package com.briratec.app.android.features.pdfexport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.services.DownloadService;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.AppUrl;
import com.briratec.rest.AppUrlResolver;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.IntentParams;
import com.briratec.rest.User;

import java.util.ArrayList;
import java.util.List;

public abstract class PdfExportFragment extends Fragment {

    private static final String TAG = "PdfExportFragment";

    /**
     * Local file name taken from a string resource; it is null before onActivityCreated.
     */
    private String fileName;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fileName = getString(R.string.share_my_data_file_name);
    }

    /**
     * Reads the report id from preferences. Without an id, it clears both flags and navigates
     * back. Otherwise it marks the download as running and starts DownloadService against the
     * GET_GCS_FILE endpoint, with the id as its URL parameter; the result comes back on a
     * ResultReceiver.
     */
    protected void downloadReportFile() {
        final Context context = getActivity();

        String reportPdfId = SharedPreferencesUtil.getReportPdfId(getContext());
        if (reportPdfId == null) {
            SharedPreferencesUtil.setReportDownloading(context, false);
            SharedPreferencesUtil.setGeneratingReport(context, false);
            Log.e(getClass().getName(), "no pdfid available");
            ((BriratecMainActivity) context).goBack();
            return;
        }
        SharedPreferencesUtil.setReportDownloading(context, true);
        User currentUser = ((BriratecMainActivity) context).getCurrentUser();

        // Handler() binds to the Looper of the calling thread, so results are delivered on that
        // thread, which is the main thread when the call comes from the UI.
        ResultReceiver downloadDataReceiver = new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 200:
                        Log.d(TAG, "FILE DOWNLOADED PROPERLY and file exists: "
                                + DownloadService.getDownloadedFile(context, fileName).exists()
                                + " file size: "
                                + DownloadService.getDownloadedFile(context, fileName).length());

                        SharedPreferencesUtil.setReportDownloading(context, false);
                        SharedPreferencesUtil.setGeneratingReport(context, false);
                        onPdfDownloaded();
                        break;
                    // Codes 400 and 0 go straight to the failure callback without clearing the
                    // downloading and generating flags, unlike code 200 and the default branch.
                    case 400:
                        onPdfDownloadFailed(resultCode, BaseRestService.getResponseStringFromBundle(resultData));
                        break;
                    case 0:
                        onPdfDownloadFailed(resultCode, BaseRestService.getResponseStringFromBundle(resultData));
                        break;
                    // Any other code, for example 500, clears both flags, logs the id and the
                    // code, and then reports failure.
                    default:
                        SharedPreferencesUtil.setReportDownloading(context, false);
                        SharedPreferencesUtil.setGeneratingReport(context, false);
                        Log.e(getClass().getName(), "unable to download file: "+ reportPdfId + ", code:" + resultCode);
                        onPdfDownloadFailed(resultCode, BaseRestService.getResponseStringFromBundle(resultData));
                }
            }
        };

        List<String> urlParams = new ArrayList<>();
        // The pdf id is the only URL parameter for GET_GCS_FILE.
        urlParams.add(reportPdfId);
        AppUrlResolver appUrlResolver = new AppUrlResolver();
        String url = appUrlResolver.getUrl(AppUrl.GET_GCS_FILE);

        final IntentParams intentParams = new IntentParams.Builder(context, "INNAPROPRIATE USE OF INTENTPARAMS", downloadDataReceiver)
                .cls(DownloadService.class)
                .urlParams(urlParams, null)
                .user(currentUser)
                .build();

        // fileName is the name DownloadService saves under; the 200 branch uses the same name with
        // getDownloadedFile.
        Intent intent = DownloadService.buildGetIntent(intentParams, url, "", fileName, "", -1);
        context.startService(intent);
    }

    /**
     * Returns the name set in onActivityCreated, or null before that point.
     */
    String getFileName() {
        return fileName;
    }

    protected abstract void onPdfDownloaded();

    protected abstract void onPdfDownloadFailed(int statusCode, String responseString);
}
