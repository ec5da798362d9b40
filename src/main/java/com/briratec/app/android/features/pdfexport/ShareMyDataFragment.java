/*
 * Shows the date range of the last PDF report and one report tile whose state (download,
 * downloading, or share and view) is chosen from shared-preference flags and from whether a
 * downloaded PDF exists in internal storage. onCreateView binds the views and labels the four
 * range radio buttons, then onActivityCreated calls initView, which fills in the dates, picks the
 * tile and wires the generate button. requestPDF clears the report flags and sends the selected
 * range and the device language to the REST service. On HTTP 200 it stores the returned PDF id and
 * dates, then moves to the processing screen. The download callbacks switch the tile, and sharing
 * or viewing first copies the PDF to external app storage and hands it out through a FileProvider
 * URI.
 */
package com.briratec.app.android.features.pdfexport;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.datastructures.ListBuilder;
import com.briratec.app.android.dialogs.BriratecAlertDialog;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.services.DownloadService;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.AppUrl;
import com.briratec.rest.BaseRestService;
import com.briratec.rest.IntentParams;
import com.briratec.rest.BriratecRestService;
import com.briratec.rest.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the user information about creating a PDF report and controls how the report is created.
 */
public class ShareMyDataFragment extends PdfExportFragment {

    /**
     * Used as the log tag for every Log.e call in this class.
     */
    public static final String FRAGMENT_TAG = "ShareMyDataFragment";

    /**
     * Sent as a screen hit each time onActivityCreated runs.
     */
    private static final String GA_SCREEN_NAME = "ShareMyDataView";

    /**
     * Made visible by each of the three tile methods and left untouched by initView when no tile
     * state matches.
     */
    private LinearLayout lastReportSection;
    private TypefaceTextView lastReportStartDateValue;
    private TypefaceTextView lastReportEndDateValue;
    /**
     * Each tile method replaces this card's click listener, so what a tap does depends on the tile
     * shown last.
     */
    private CardView shareReport;
    private RadioButton sevenDayButton;
    private RadioButton thirtyDayButton;
    private RadioButton ninetyDayButton;
    private RadioButton oneHundredEightyDayButton;
    private Button generateReportButton;

    /**
     * These four views are toggled together by the tile methods: the download image, the spinner,
     * or the share and view pair.
     */
    private View generateReportShare;
    private View pdfView;
    private ProgressBar generateReportSpinner;
    private ImageView downloadImage;

    /**
     * initView runs after super and depends on the views bound in onCreateView, which the fragment
     * lifecycle calls first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        GoogleAnalyticsUtil.createGaScreenHitLog(GA_SCREEN_NAME);
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.share_my_data_view, container, false);

        lastReportSection = view.findViewById(R.id.last_report_section);
        lastReportStartDateValue = view.findViewById(R.id.last_report_from_value);
        lastReportEndDateValue = view.findViewById(R.id.last_report_to_value);
        shareReport = view.findViewById(R.id.share_report);
        generateReportButton = view.findViewById(R.id.generate_report_button);
        generateReportShare = view.findViewById(R.id.generate_report_share);
        pdfView = view.findViewById(R.id.view_pdf);
        generateReportSpinner = view.findViewById(R.id.generate_report_spinner);
        downloadImage = view.findViewById(R.id.download_image);
        sevenDayButton = view.findViewById(R.id.last_7_days);
        thirtyDayButton = view.findViewById(R.id.last_30_days);
        ninetyDayButton = view.findViewById(R.id.last_90_days);
        oneHundredEightyDayButton = view.findViewById(R.id.last_180_days);
        // The day counts here are the same values getDaysChecked maps back from the checked
        // button.
        setRadioButtonText(sevenDayButton, 7);
        setRadioButtonText(thirtyDayButton, 30);
        setRadioButtonText(ninetyDayButton, 90);
        setRadioButtonText(oneHundredEightyDayButton, 180);

        return view;
    }

    /**
     * A finished download switches the tile so the PDF can be shared or viewed.
     */
    @Override
    protected void onPdfDownloaded() {
        showShareTile();
    }

    /**
     * The status and message are ignored, and the download tile comes back so the user can tap to
     * try again.
     */
    @Override
    protected void onPdfDownloadFailed(int status, String errorMessage) {
        showDownloadTile();
    }

    /**
     * The positive button dismisses the dialog and then calls onBackPressed, so the user leaves
     * this screen; the negative button is set to null.
     */
    private void displayNetworkError() {
        BriratecInfoDialog dialog = new BriratecInfoDialog(getContext());
        dialog.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
        dialog.setNegativeButton(null);
        dialog.setPositiveButton(view -> {
            dialog.dismiss();
            getActivity().onBackPressed();
        });
        dialog.show();
    }

    /**
     * Checked in order 7, 30, 90, 180, so a checked 90-day button returns 90. It throws when none
     * is checked, and requestPDF and both tile listeners call it for analytics, so a checked
     * button is a precondition for them.
     */
    private long getDaysChecked() {
        long range;
        if (sevenDayButton.isChecked()) {
            range = 7;
        } else if (thirtyDayButton.isChecked()) {
            range = 30;
        } else if (ninetyDayButton.isChecked()) {
            range = 90;
        } else if (oneHundredEightyDayButton.isChecked()) {
            range = 180;
        } else {
            throw new RuntimeException("no radio button checked");
        }
        return range;
    }

    /**
     * Both stored times are formatted with the shared date formatter, even when no report has been
     * requested yet.
     */
    private void initView() {
        // get last report from Shared Preferences
        long startTime = SharedPreferencesUtil.getLastReportStart(getActivity());
        long endTime = SharedPreferencesUtil.getLastReportEnd(getActivity());
        String startDate = DateUtil.getDateFormatter().format(new Date(startTime));
        String endDate = DateUtil.getDateFormatter().format(new Date(endTime));
        lastReportStartDateValue.setText(getString(R.string.last_report_start_date, startDate));
        lastReportEndDateValue.setText(getString(R.string.last_report_end_date, endDate));

        // check state, if report is downloading, service does not have file until it finishes
        if (SharedPreferencesUtil.getReportDownloading(getActivity())) {
            // display downloading image
            showDownloadingTile();
        } else if (DownloadService.getDownloadedFile(getActivity(), getFileName()).exists()) {
            // check if pdf is already saved in app internal storage, display share image
            showShareTile();
        } else if (SharedPreferencesUtil.getHasReportOnService(getActivity())) {
            // server has pdf to display, display download image
            showDownloadTile();
        }

        // The checks above give the downloading flag priority over an existing file, and the file
        // priority over the on-service flag. When none match, no tile method runs and shareReport
        // gets no listener here.
        generateReportButton.setOnClickListener(view -> requestPDF());
    }

    /**
     * Starts a report request: clears state, shows a blocking spinner, sends the request through
     * the REST service, and handles the answer in the receiver below.
     */
    private void requestPDF() {
        // reset the values
        SharedPreferencesUtil.setGeneratingReport(getActivity(), false);
        // All three report flags are cleared before the request, so a later initView shows no tile
        // from an older report until new state is stored.
        SharedPreferencesUtil.setReportDownloading(getActivity(), false);
        SharedPreferencesUtil.setHasReportOnService(getActivity(), false);
        // display spinner to user indicating that the report is being generated
        BriratecProgressDialog briratecProgressDialog = new BriratecProgressDialog(getContext());
        // The spinner cannot be cancelled, so it closes only when the receiver gets a result or
        // when the missing-programme branch dismisses it.
        briratecProgressDialog.setCancelable(false);
        briratecProgressDialog.show();

        // get programme id
        String programmeId = APIAccessUtil.getProgramme();

        // With no programme id, no request is sent and the user sees an error alert instead.
        if (programmeId != null) {
            // add programme id to param list
            List<String> paramList = new ListBuilder<String>().add(programmeId).build();

            // The Handler is created on the thread running the click listener, so results are
            // delivered there and can touch views and dialogs.
            ExtendedResultReceiver receiver =
                new ExtendedResultReceiver(new Handler(), getContext()) {

                    @Override
                    public void onReceiveValidResult(int resultCode, Bundle resultData) {
                        // close spinner
                        briratecProgressDialog.dismiss();

                        // The response body is read before the switch so that both the success and
                        // the error paths can log it.
                        String responseString =
                            BriratecRestService.getResponseStringFromBundle(resultData);
                        // Only HTTP 200 counts as success, and any other code logs the response
                        // and shows the network dialog, which leaves the screen.
                        switch (resultCode) {
                            case HttpURLConnection.HTTP_OK:
                                // report generation has been requested
                                SharedPreferencesUtil.setGeneratingReport(getActivity(), true);
                                // delete old pdf if it exists
                                if (DownloadService.getDownloadedFile(
                                    getActivity(), getFileName()).exists()) {
                                    // The old PDF is deleted so that initView will not offer the
                                    // previous report's file for sharing while the new one is
                                    // processed.
                                    DownloadService.getDownloadedFile(getActivity(), getFileName())
                                        .delete();
                                }
                                // The body must be JSON with "id", "start" and "end", and the
                                // dates must use the yyyy-MM-dd form. Each date is parsed as
                                // midnight in the device's default time zone, because Locale.US
                                // sets only the symbols.
                                try {
                                    // get pdf id from response
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    // The id is stored so that the later download can fetch this
                                    // report.
                                    String pdfId = jsonObject.getString("id");
                                    SharedPreferencesUtil.setReportPdfId(
                                        ShareMyDataFragment.this.getContext(), pdfId);
                                    // store start and end date of report
                                    SimpleDateFormat simpleDateFormat =
                                        new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                    Date startTime =
                                        simpleDateFormat.parse(jsonObject.getString("start"));
                                    SharedPreferencesUtil
                                        .setLastReportStart(getActivity(), startTime.getTime());
                                    Date endTime =
                                        simpleDateFormat.parse(jsonObject.getString("end"));
                                    SharedPreferencesUtil
                                        .setLastReportEnd(getActivity(), endTime.getTime());

                                } catch (JSONException e) {
                                    // Parse failures are only logged, and the switch to the
                                    // processing screen below still happens. Values saved before
                                    // the failure are kept, so if "end" fails, the id and start
                                    // date are already stored.
                                    Log.e(FRAGMENT_TAG,
                                        "unable to generate report, "
                                        + resultCode + ", "
                                        + responseString,
                                        e);
                                    Crashlytics.getInstance().core.logException(e);
                                } catch (ParseException e) {
                                    Log.e(FRAGMENT_TAG,
                                        "problem parsing start or end, "
                                        + resultCode + ", "
                                        + responseString,
                                        e);
                                    Crashlytics.getInstance().core.logException(e);
                                }

                                // ask the activity to clear the back stack
                                Bundle bundle = new Bundle();
                                // This key is read by the activity when switching fragments.
                                bundle.putBoolean("bundle_clear_stack", true);

                                // move to the processing report screen
                                ((BriratecMainActivity) getActivity())
                                    .switchToFragment
                                        (BriratecMainActivity.FragmentType.SHARE_MY_DATA_PROCESSING_REPORT, bundle);
                                // After this break the receiver is done; this fragment is replaced
                                // by the processing screen.
                                break;

                            default:
                                Log.e(
                                    FRAGMENT_TAG,
                                    "unable to generate report, " + resultCode + ", " + responseString);
                                displayNetworkError();
                        }
                    }
                };

            // add language to request header
            ContentValues header = new ContentValues();
            // Builds the language tag from the default locale, so en_US gives "en-US" and a locale
            // with an empty country gives just "en".
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();
            String country = locale.getCountry();
            String langHeader = (lang != null && country != null && !country.isEmpty()) ?
                lang + "-" + country :
                lang;
            header.put("Accept-Language", langHeader);

            // add range to query
            Map<String, Object> parameters = new HashMap<>();
            // The range is sent as a string such as "90", taken from the checked radio button.
            parameters.put("range", String.valueOf(getDaysChecked()));

            // The cast requires the host activity to be BriratecMainActivity, which also supplies
            // the user for the request.
            User currentUser = ((BriratecMainActivity) getActivity()).getCurrentUser();
            // create service intent
            Intent intent =
                BriratecRestService.buildGetIntent(
                    new IntentParams.Builder(
                        getContext(),
                        AppUrl.POST_REQUEST_DATA_EXPORT.key(),
                        receiver).cls(BriratecRestService.class)
                        .responseContentType(BaseRestService.ContentType.STRING)
                        .headervalues(header)
                        .urlParams(paramList, parameters)
                        .user(currentUser)
                        .build());

            // start service
            getActivity().startService(intent);

            // send GA log
            GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.PDF_EXPORT,
                GoogleAnalyticsUtil.TAP,
                GoogleAnalyticsUtil.GENERATE,
                getDaysChecked());
        } else {
            // close spinner
            briratecProgressDialog.dismiss();
            {
                // The alert has only a negative button labelled with the error string, and tapping
                // it closes the dialog.
                BriratecAlertDialog alertDialog = new BriratecAlertDialog(getContext());
                alertDialog.setNegativeButtonAndText(R.string.error, view -> alertDialog.dismiss());
                alertDialog.show();
            }

            // The exception is created only for crash reporting and is never thrown.
            Exception e = new NullPointerException("missing programme");
            Crashlytics.getInstance().core.logException(e);
            Log.e(FRAGMENT_TAG, "unable to generate report: no programme available");
        }
    }

    /**
     * The plural resource picks the wording for the count, so days=7 yields the plural form for 7,
     * which is then inserted into the last-days format.
     */
    private void setRadioButtonText(RadioButton radioButton, int days) {
        // add number of days to each radio button
        String format = getString(R.string.last_days_format);
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        String text = getContext().getResources().getQuantityString(R.plurals.days, days, days);
        radioButton.setText(String.format(format, text));
    }

    /**
     * Download state: only the download image shows, and a tap starts fetching the already
     * generated PDF.
     */
    private void showDownloadTile() {
        lastReportSection.setVisibility(View.VISIBLE);
        generateReportShare.setVisibility(View.GONE);
        pdfView.setVisibility(View.GONE);
        generateReportSpinner.setVisibility(View.GONE);
        downloadImage.setVisibility(View.VISIBLE);

        // request pdf from server
        shareReport.setOnClickListener(view -> {
            // Offline taps show the network dialog instead of switching to the downloading tile.
            boolean isConnected = NetworkUtil.isNetworkAvailable(getActivity());
            if (isConnected) {
                showDownloadingTile();
                downloadReportFile();
            } else {
                displayNetworkError();
            }
        });
    }

    /**
     * Downloading state: only the spinner shows.
     */
    private void showDownloadingTile() {
        lastReportSection.setVisibility(View.VISIBLE);
        generateReportShare.setVisibility(View.GONE);
        pdfView.setVisibility(View.GONE);
        downloadImage.setVisibility(View.GONE);
        generateReportSpinner.setVisibility(View.VISIBLE);

        // nothing happens on click while PDF is downloading
        shareReport.setOnClickListener(view -> { });
    }

    /**
     * Share state: the share and view views show, and both listeners below work from the PDF in
     * internal storage.
     */
    private void showShareTile() {
        lastReportSection.setVisibility(View.VISIBLE);
        generateReportShare.setVisibility(View.VISIBLE);
        pdfView.setVisibility(View.VISIBLE);
        generateReportSpinner.setVisibility(View.GONE);
        downloadImage.setVisibility(View.GONE);

        // click listener which triggers sharable intent
        shareReport.setOnClickListener(view -> {
            // Only ActivityNotFoundException is caught here, so a failed copy is handled by the
            // existence check and not by this catch.
            try {
                // copy PDF from internal to external storage
                writeToExternal(getActivity(), getFileName());

                // the external copy is handed out through the file provider
                File receipt = new File(getActivity().getExternalFilesDir(null), getFileName());
                // writeToExternal deletes the external copy when copying fails, so this check
                // quietly ends the tap.
                if (!receipt.exists()) {
                    return;
                }

                // build out the intent to share the file
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("application/pdf");
                // The authority string must match a FileProvider declared for this app, or
                // getUriForFile cannot map the file.
                intent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        getActivity(),
                        "com.briratec.app.android.provider", receipt));

                // allow user to share the file
                getActivity().startActivity(intent);

                // send GA log
                GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.PDF_EXPORT,
                    GoogleAnalyticsUtil.TAP,
                    GoogleAnalyticsUtil.SHARE,
                    getDaysChecked());
            } catch (ActivityNotFoundException e) {
                Crashlytics.getInstance().core.logException(e);
                Log.e(FRAGMENT_TAG,
                    "ActivityNotFoundException thrown when trying to share PDF file.",
                    e);
            }
        });

        // click listener which allows view report in external application
        pdfView.setOnClickListener(view -> {
            // copy PDF from internal to external storage
            writeToExternal(getActivity(), getFileName());

            // the external copy is handed out through the file provider
            File receipt = new File(getActivity().getExternalFilesDir(null), getFileName());
            // The same quiet stop as the share listener when the external copy is missing.
            if (!receipt.exists()) {
                return;
            }
            // The same authority is used as in the share listener.
            Uri uri =
                FileProvider.getUriForFile(
                    getActivity(),
                    "com.briratec.app.android.provider",
                    receipt);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // Adding the two distinct flag bits gives the same result as OR-ing them: read access
            // is granted on the URI, and the viewer is kept out of the activity history.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION + Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                // Uses the fragment's startActivity, while the share listener goes through the
                // activity.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Crashlytics.getInstance().core.logException(e);
                Log.e(FRAGMENT_TAG,
                    "ActivityNotFoundException thrown when trying to view PDF file.",
                    e);
                // Returning here skips the analytics log, so only successful view launches are
                // counted.
                return;
            }

            // send GA log
            GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.PDF_EXPORT,
                GoogleAnalyticsUtil.TAP,
                GoogleAnalyticsUtil.VIEW,
                getDaysChecked());
        });
    }

    /**
     * Copies the internal PDF to the app's external files directory under the same name, which
     * both tile listeners need before building a FileProvider URI.
     */
    private void writeToExternal(Context context, String fileName) {
        // copy PDF from internal to external storage
        InputStream inputStream = null;
        OutputStream outputStream = null;

        // Both paths use the same file name, so the external file mirrors the internal one.
        File internal = new File(context.getFilesDir(), fileName);
        File external = new File(context.getExternalFilesDir(null), fileName);

        // IOExceptions, including a missing internal file, are logged and never rethrown. The
        // external copy is then deleted, so the share and view listeners find no file and stop.
        try {
            // skip copying when the external copy already has the same content
            if (!FileUtils.contentEquals(internal, external)) {
                // Streams are opened only when a copy is needed, which is why the finally block
                // checks each one for null.
                inputStream = new FileInputStream(internal);
                outputStream = new FileOutputStream(external);
                // write the inputStream to the FileOutputStream
                byte[] bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
                outputStream.write(bytes);
            }
        } catch (IOException e) {
            Crashlytics.getInstance().core.logException(e);
            Log.e(FRAGMENT_TAG,
                "There was a problem writing pdf from internal to external storage",
                e);
            // Deleting the external file after an error makes the listeners' existence check stop
            // the share or view.
            external.delete();
        } finally {
            // Each stream is closed if it was opened, and close failures are logged the same way
            // as copy failures.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Crashlytics.getInstance().core.logException(e);
                Log.e(FRAGMENT_TAG,
                    "IOException thrown when trying to close input and output streams.",
                    e);
            }
        }
    }
}
