/*
 * Shows a day's heart-rate log as an AChartEngine time chart and forwards user actions to the host
 * activity, which must implement HeartRateFragmentListener (enforced in onAttach). onCreateView
 * finds the views, then graphInit binds hr_time_series to a chart. The host later pushes data
 * through updateTimeSeries, which refills that same series and recomputes the axis, pan and zoom
 * limits from the stored bounds. Tapping a chart point in portrait can open a confirmation dialog,
 * and confirming reports the point's time to the host.
 */
package com.dallatec.ecgproject.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.utility.FrameScrollView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HeartRateFragment extends Fragment {
    private static final String TAG = HeartRateFragment.class.getSimpleName();
    private HeartRateFragmentListener mListener;
    GraphicalView hrView;
    FrameScrollView hrChart;
    XYMultipleSeriesRenderer hrRenderer;
    /**
     * True only when newInstance was given true; it forces landscape orientation and makes chart
     * taps do nothing.
     */
    boolean isLandscape = false;

    /**
     * The one series held by the chart's dataset; updateTimeSeries refills this object in place,
     * so the chart shows new data without being rebuilt.
     */
    TimeSeries hr_time_series = new TimeSeries("Heart Rate Log");
    ImageButton toSignal;
    /**
     * Start of the shown day in epoch milliseconds; pan and zoom are limited to this value through
     * 86,400,000 ms later.
     */
    long beginningOfDay;
    /**
     * Lower data bounds supplied by updateTimeSeries; setLimitations pads them by 300,000 ms (5
     * minutes) on X and by 10 on Y.
     */
    double minX,minY = 0;

    /**
     * Stores the flag under "LANDSCAPE", which onCreateView reads back. A fragment made with the
     * plain constructor has no arguments and stays in portrait mode.
     */
    public static HeartRateFragment newInstance(boolean isLandScape) {
        HeartRateFragment fragment = new HeartRateFragment();
        Bundle args = new Bundle();
        args.putBoolean("LANDSCAPE",isLandScape);
        fragment.setArguments(args);
        return  fragment;
    }

    public HeartRateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_heart_rate, container, false);
        if(getArguments() != null){
            isLandscape = getArguments().getBoolean("LANDSCAPE");
            if(isLandscape)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // init_view must run first because graphInit adds the chart into the hrChart container
        // that init_view looks up.
        init_view(rootView);
        graphInit();
        return rootView;
    }

    private void init_view(View view){
        hrChart = view.findViewById(R.id.hr_chart);

        toSignal = view.findViewById(R.id.to_signal);
        toSignal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                    mListener.onFragmentInteraction(false, isLandscape);
            }
        });
        // The fullscreen and expand buttons go straight to the host; expand asks the host to call
        // updateTimeSeries with fresh data.
        view.findViewById(R.id.fullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            mListener.fullScreenData(true, isLandscape);
            }
        });
        view.findViewById(R.id.expandBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.updateHRTimeSeries();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HeartRateFragmentListener) {
            mListener = (HeartRateFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference means the signal button, which checks for null, does nothing
        // after detach.
        mListener = null;
    }

    private void graphInit() {

        XYSeriesRenderer hrTimeRend = new XYSeriesRenderer();
        hrTimeRend.setLineWidth(5);
        hrTimeRend.setColor(Color.YELLOW);
        hrTimeRend.setDisplayBoundingPoints(true);
        hrTimeRend.setPointStyle(PointStyle.POINT);

        //-------------------fill multi series
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // The dataset holds hr_time_series itself, so later calls to clear and add on that series
        // change what the chart draws.
        dataset.addSeries(hr_time_series);

        hrRenderer = new XYMultipleSeriesRenderer(Locale.ENGLISH);
        hrRenderer.addSeriesRenderer(hrTimeRend);

        hrRenderer.setShowGrid(true);
        hrRenderer.setZoomButtonsVisible(false);
        hrRenderer.setLabelsTextSize(25);
        hrRenderer.setChartTitle("");
        hrRenderer.setShowLegend(false);
        hrRenderer.setXLabelsAngle(0);
        hrRenderer.setXLabelsPadding(0);
        hrRenderer.setYLabelsPadding(30);
        hrRenderer.setMargins(new int[]{0, 60, 0, 20});
        hrRenderer.setShowLabels(true);
        hrRenderer.setClickEnabled(true);
        hrRenderer.setSelectableBuffer(30);
        // Must come after hrRenderer is created, since it writes the limits into it.
        setLimitations();
        StringBuilder lines = new StringBuilder();
        lines.append("min x");
        lines.append(hrRenderer.getXAxisMin());

        hrView = ChartFactory.getTimeChartView(getContext(), dataset, hrRenderer, "HH:mm");

        // Removes any earlier chart view so the container never holds two charts.
        hrChart.removeAllViews();

        hrChart.addView(hrView);

        hrView.setGridConstant(false,1);

        hrView.setHRGraph(true);

        hrView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isLandscape)
                    return;

                // 'selection' is set when the user clicks on a point in the series
                SeriesSelection selection = hrView.getCurrentSeriesAndPoint();
                if (selection != null) {
                    double x = selection.getXValue();
                    // X values are epoch milliseconds stored as doubles. A tap on (1.7e12, 72)
                    // gives a time of 1,700,000,000,000 ms and opens the dialog, while taps on
                    // values of 5 or less are ignored.
                    long time_long = (long) x;
                    int y = (int) selection.getValue();

                    if(y > 5)
                        showSpecificSignal(time_long);
                }
            }
        });
        hrView.repaint();
    }

    private void setLimitations(){
        // Example: with minX 1,000,000, minY 55 and maxY 120, X starts at 700,000 and Y spans 45
        // to 140. Pan and zoom stay within one day on X and 0 to 250 on Y.
        hrRenderer.setXAxisMin(minX-300000);
        hrRenderer.setXAxisMax(hr_time_series.getMaxX());
        hrRenderer.setYAxisMin(minY-10);
        hrRenderer.setYAxisMax(hr_time_series.getMaxY() + 20);
        // one day in milliseconds
        hrRenderer.setPanLimits(new double[] {beginningOfDay, beginningOfDay + 86400000L, 0, 250});
        hrRenderer.setZoomLimits(new double[] {beginningOfDay, beginningOfDay + 86400000L, 0, 250});
        hrRenderer.setZoomInLimitX(20.0);
    }

    /**
     * Formats the local time for the prompt, for example "Monday 05-Jun-14:30". Yes converts it
     * with Utils.LocToUtc and passes it to the host; No only closes the dialog.
     */
    private void showSpecificSignal(long time){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mListener.onTimeSelectedInHR(Utils.LocToUtc(time));
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd-MMM-HH:mm");
        builder.setMessage(getString(R.string.dlg_showECGatTime)+"\r\n"+sdf.format(new Date(time)))
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * Copies the points one by one into the bound series, then stores the bounds before
     * setLimitations reads them. If the chart is not built yet, the NullPointerException is logged
     * and reported, but the stored data and bounds still apply once graphInit runs.
     */
    public void updateTimeSeries(TimeSeries timeSeries, long beginningOfDay, double minX, double minY){
        hr_time_series.clear();
        for(int i=0;i<timeSeries.getItemCount();i++){
            hr_time_series.add(timeSeries.getX(i),timeSeries.getY(i));
        }
        this.minX = minX;
        this.minY = minY;
        this.beginningOfDay = beginningOfDay;
        try {
            setLimitations();
            hrView.repaint();
        }catch (NullPointerException nullPointerException){
            Log.e(TAG, nullPointerException.toString());
            nullPointerException.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(nullPointerException);
        }
    }

    //send what jobs to do
    public interface HeartRateFragmentListener {
        /**
         * Called by the signal button with showHome false; fullScreenData is called with true.
         */
        void onFragmentInteraction(boolean showHome , boolean isLandscape);
        void onTimeSelectedInHR(long time);
        void fullScreenData(boolean showHome , boolean isLandscape);
        void updateHRTimeSeries();
    }
}
