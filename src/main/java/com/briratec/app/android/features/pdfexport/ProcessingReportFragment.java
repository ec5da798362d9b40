/*
 * Shows a message that the report is still being generated, naming the date range of the last
 * requested report as stored in shared preferences. onCreateView inflates the layout, keeps its
 * two views and fills them at once through initView, and onActivityCreated logs the screen view to
 * Google Analytics.
 */
package com.briratec.app.android.features.pdfexport;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.Date;

public class ProcessingReportFragment extends Fragment {
    public final static String FRAGMENT_TAG = "ProcessingReportFragment";

    private final static String GA_SCREEN_NAME = "ProcessingReportView";

    private TypefaceTextView reportIsProcessing;
    private View loading;

    /**
     * Requires reportIsProcessing and loading to be set first. Each stored start and end time is a
     * millisecond timestamp; it is formatted as a date, wrapped in a coloured font tag, inserted
     * into the report_is_processing string and rendered with Html.fromHtml, after which the
     * loading view is hidden.
     */
    private void initView() {
        long reportStart = SharedPreferencesUtil.getLastReportStart(getActivity());
        long reportEnd = SharedPreferencesUtil.getLastReportEnd(getActivity());
        String formattedStart = "<font color='#355166'>" + DateUtil.getDateFormatter().format(new Date(reportStart)) + "</font>";
        String formattedEnd = "<font color='#355166'>" + DateUtil.getDateFormatter().format(new Date(reportEnd)) + "</font>";

        reportIsProcessing.setText(Html.fromHtml(getString(R.string.report_is_processing, formattedStart, formattedEnd)));
        loading.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        GoogleAnalyticsUtil.createGaScreenHitLog(GA_SCREEN_NAME);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.generate_report_layout, container, false);

        reportIsProcessing = (TypefaceTextView) root.findViewById(R.id.report_is_processing);

        loading = root.findViewById(R.id.loading);

        // Called only after both views are found, since initView writes to them.
        initView();

        return root;
    }

}
