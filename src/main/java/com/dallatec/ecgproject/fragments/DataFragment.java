/*
 * Shows a recorded ECG signal as an AChartEngine time chart inside a FrameScrollView. The host
 * activity must implement OnFragmentInteractionListener, which onAttach checks. The host feeds
 * data through updateTimeSeries. That method copies the samples into time_series and sets samples
 * flagged by HeartRateSensor to Double.MAX_VALUE. For pocket devices it can also fill those gaps
 * and median-filter the samples. Samples near tag indexes are gathered into taggedXYSeriesList.
 * graphInit then rebuilds the dataset, renderers and chart view from those two shared collections.
 * setYAxisDefaultRange picks the y range by PCB version, and setLimitations picks the visible x
 * window and the pan limits.
 */
package com.dallatec.ecgproject.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import com.dallatec.ecgproject.G;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.utility.Config;
import com.dallatec.ecgproject.utility.DataLogger;
import com.dallatec.ecgproject.utility.FrameScrollView;
import com.dallatec.ecgproject.utility.GraphConfig;
import com.dallatec.ecgproject.utility.HeartRateSensor;
import com.dallatec.ecgproject.utility.Preprocess;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.Utils;
import com.kc.heartlogic.device.PCB83ed;
import com.kc.heartlogic.device.PCB91;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DataFragment extends Fragment {
    DataLogger dataLogger;
    ImageButton expand;
    XYMultipleSeriesDataset dataSet;
    FrameScrollView chart;
    ImageButton toHR;
    GraphicalView chartView;
    XYMultipleSeriesRenderer mRenderer;
    /**
     * Divisor for y-axis labels, re-read from Storage each time setYAxisDefaultRange runs; it also
     * scales the version-8 y maximum.
     */
    float gainScaleCoeff;
    float yAxisMin;
    float yAxisMax;
    TimeSeries time_series = new TimeSeries("Time Base Signal");
    int seriesColor;
    int tagPressedSeriesColor;
    private OnFragmentInteractionListener mListener;
    ArrayList<XYSeries> taggedXYSeriesList = new ArrayList<>();
    private final String TAG = DataFragment.class.getSimpleName();
    private boolean isLandscape = false;

    /**
     * The fake-sample fill and median filter in updateTimeSeries run only on pocket devices when
     * this is true.
     */
    boolean baseLneX = false;
    LibConfig.PCB_VERSION_TYPES pcbVersion;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DataFragment.
     */
    public static DataFragment newInstance(boolean isLandscape) {
        // The landscape flag travels in the arguments Bundle and is read back in onCreateView.
        DataFragment fragment = new DataFragment();
        Bundle args = new Bundle();
        args.putBoolean("landscape", isLandscape);
        fragment.setArguments(args);
        return fragment;
    }

    public DataFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_data, container, false);
        if (getArguments() != null) {
            isLandscape = getArguments().getBoolean("landscape");
        }
        // A true flag forces landscape; a false one leaves the activity's orientation unchanged.
        if (isLandscape) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        seriesColor = getResources().getColor(R.color.series_color);
        tagPressedSeriesColor = getResources().getColor(R.color.colorTertiary);

        initView(v);

        // At this point the chart is built before any data exists, so setLimitations shows a
        // one-minute window starting at the current time.
        graphInit(false);

        return v;
    }

    private void initView(View v) {
        toHR = v.findViewById(R.id.to_hr);
        toHR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onFragmentInteraction(true, isLandscape);
                }
            }
        });

        chart = v.findViewById(R.id.hr_chart);

        expand = v.findViewById(R.id.expandBtn);
        expand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Does nothing until data is loaded; otherwise it recomputes the y range and
                // narrows the view to 5000 ms from the current left edge, since x values are epoch
                // milliseconds.
                if (time_series.getItemCount() == 0) return;
                setYAxisDefaultRange();
                double oldXAxisMin = mRenderer.getXAxisMin();
                mRenderer.setXAxisMax(oldXAxisMin + 5000.0);
                chartView.repaint();
            }
        });

        v.findViewById(R.id.fullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.fullScreenData(false, isLandscape);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the interface the
        // buttons call.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (dataLogger != null) {
            dataLogger.release();
            dataLogger = null;
        }
    }


    private void graphInit(boolean useYAxisDefMax) {
        // Everything is rebuilt on each call. time_series is added first so it takes the first
        // renderer, and the tagged series follow in list order. The renderer loop below must keep
        // that same order and count, or the colours land on the wrong series.
        dataSet = new XYMultipleSeriesDataset();
        dataSet.addSeries(time_series);
        for (XYSeries series: taggedXYSeriesList) {
            dataSet.addSeries(series);
        }

        mRenderer = new XYMultipleSeriesRenderer();
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setLineWidth(5);
        renderer.setColor(seriesColor);
        renderer.setDisplayBoundingPoints(true);
        renderer.setPointStyle(PointStyle.POINT);
        renderer.setAnnotationsColor(tagPressedSeriesColor);
        renderer.setAnnotationsTextSize(25);
        mRenderer.addSeriesRenderer(renderer);

        // Runs after mRenderer is assigned, so the computed y range is applied to the new
        // renderer.
        setYAxisDefaultRange();

        mRenderer.setShowGrid(true);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setPanEnabled(true, false);
        mRenderer.setGridLineWidth(2);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setLabelsTextSize(20);
        mRenderer.setChartTitle("");
        mRenderer.setShowLegend(false);
        mRenderer.setXLabelsAngle(0);
        mRenderer.setXLabelsPadding((float) 5);
        mRenderer.setYLabelsPadding((float) 30);
        mRenderer.setMargins(new int[]{0, 60, 0,20});
        // Zoom-in limits are only set when free zoom and pan are off.
        if (!GraphConfig.isEnabledZoomPan()) {
            mRenderer.setZoomInLimitX(GraphConfig.ZOOM_LIMIT_IN_XAXIS);
            mRenderer.setZoomInLimitY(GraphConfig.ZOOM_LIMIT_IN_YAXIS);
        }
        setLimitations(false);
        // The y labels divide the raw value by gainScaleCoeff unless LibConfig.PCBVerIsInUsed(),
        // then round it to two places. For example, 250 with a coefficient of 100 shows as 2.5.
        // When zoom and pan are enabled, seven spaces are put in front of the label.
        mRenderer.setYLabelFormat(new NumberFormat() {
            @Override
            public StringBuffer format(double v, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                boolean isOldDevices =
                        LibConfig.PCBVerIsInUsed();
                float value = (float) v;
                if (!isOldDevices) {
                    value = value / gainScaleCoeff;
                }
                return new StringBuffer(
                        (GraphConfig.isEnabledZoomPan() ? "       " : "")
                                + precision(2, value)
                );
            }

            @Override
            public StringBuffer format(long v, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                boolean isOldDevices =
                        LibConfig.PCBVerIsInUsed();
                float value = v;
                if (!isOldDevices) {
                    value = value / gainScaleCoeff;
                }
                return new StringBuffer(
                        (GraphConfig.isEnabledZoomPan() ? "       " : "")
                                + precision(2, value)
                );
            }

            @Override
            public Number parse(String s, ParsePosition parsePosition) {
                boolean isOldDevices =
                        LibConfig.PCBVerIsInUsed();
                // Float.parseFloat throws NumberFormatException on text that is not a number; the
                // ParsePosition is not used.
                float value = Float.parseFloat(s);
                if (!isOldDevices) {
                    value = value / gainScaleCoeff;
                }
                return precision(2, value);
            }
        }, 0);

        for (XYSeries series : taggedXYSeriesList) {
            XYSeriesRenderer tagRenderer = new XYSeriesRenderer();
            tagRenderer.setLineWidth(5);
            tagRenderer.setColor(tagPressedSeriesColor);
            tagRenderer.setDisplayBoundingPoints(true);
            tagRenderer.setPointStyle(PointStyle.POINT);
            tagRenderer.setPointStrokeWidth(5);
            mRenderer.addSeriesRenderer(tagRenderer);
        }

        // G.context is used when the fragment has no context yet; x labels are formatted as hours,
        // minutes and seconds.
        chartView = ChartFactory.getTimeChartView(
                (getContext() != null ? getContext() : G.context),
                dataSet, mRenderer, "HH:mm:ss");

        // chart is null until initView has run, so the chart view is built but not attached in
        // that case.
        if (chart != null) {
            chart.removeAllViews();
            chart.addView(chartView);
        }
        chartView.setGridConstant(true, 5);
        chartView.repaint();
    }

    private void setYAxisDefaultRange() {
        // Two paths follow. With data, the range comes from the samples or from fixed values, and
        // the method returns early. Without data, per-version defaults are used.
        gainScaleCoeff = Storage.getScaleOnView(getContext() != null ? getContext() : G.context);

        if (time_series != null && time_series.getItemCount() != 0) {
            // Other boards: alpha uses a fixed window. Version 8 uses GraphConfig's minimum and a
            // maximum rounded up to a multiple of gainScaleCoeff; for example, a max of 1000 with
            // coefficient 300 gives ceil(3.33) = 4, so 1200. Any other version keeps the previous
            // bounds.
            if (!LibConfig.PCBisVer9() && !LibConfig.PCBisVer8ed()) {
                if (LibConfig.PCBisVerAlpha()) {
                    yAxisMin = 130800.0F;
                    yAxisMax = 131250.0F;
                } else if (LibConfig.PCBisVer8()) {
                    yAxisMin = GraphConfig.YAXIS_MIN_VALUE();
                    yAxisMax = (float) Math.ceil(GraphConfig.MAX_POSSIBLE_Y_VALUE / gainScaleCoeff) * gainScaleCoeff;
                    if (time_series != null && time_series.getItemCount() > 0) {
                        // shift the range so that the first real sample lies in its middle
                        float centerY = (yAxisMin + yAxisMax) / 2;
                        Double firstY = null;
                        for (int i = 0; i < time_series.getItemCount(); i++) {
                            if (time_series.getY(i) != Double.MAX_VALUE) {
                                firstY = time_series.getY(i);
                                break;
                            }
                        }
                        if (firstY != null && centerY != firstY) {
                            float offset = Utils.roundToPrecision(firstY - centerY, 2);
                            yAxisMin += offset;
                            yAxisMax += offset;
                        }
                    }
                }
            } else {
                // Versions 9 and 8ed span the real samples and skip Double.MAX_VALUE markers.
                double maxYValue = Double.MIN_VALUE;
                double minYValue = Double.MAX_VALUE;
                for (int i = 0; i < time_series.getItemCount(); i++) {
                    if (time_series.getY(i) != Double.MAX_VALUE) {
                        maxYValue = Math.max(maxYValue, time_series.getY(i));
                        minYValue = Math.min(minYValue, time_series.getY(i));
                    }
                }
                double gap = 1000;

                double minDif = 0;
                double maxDif = 0;
                double difBetweenMaxAndMin = Math.abs(maxYValue - minYValue);
                // If the spread is over 1000, each side is padded by (5000 − spread)/2, floored at
                // 0. For example, 1800..3200 gets a pad of 1800, giving 0..5000. Otherwise each
                // side is padded by half the spread, so 2000..2400 becomes 1800..2600. The result
                // is always clamped to 0..5000.
                if (gap < difBetweenMaxAndMin) {
                    double item = Math.max(0, (5000.0 - difBetweenMaxAndMin) / 2.0);
                    minDif = Utils.roundToPrecision(item, 2);
                    maxDif = Utils.roundToPrecision(item, 2);
                } else {
                    minDif = Utils.roundToPrecision(difBetweenMaxAndMin / 2.0, 2);
                    maxDif = Utils.roundToPrecision(difBetweenMaxAndMin / 2.0, 2);
                }

                yAxisMin = (float) Math.max(0.0, minYValue - minDif);
                yAxisMax = (float) Math.min(5000.0, maxYValue + maxDif);
            }

            if (mRenderer != null) {
                mRenderer.setYAxisMax(yAxisMax);
                mRenderer.setYAxisMin(yAxisMin);
            }
            // Returning here keeps the no-data defaults below from overwriting the range just
            // computed.
            return;
        }

        if (LibConfig.PCBisVer9()) {
            // Without data, boards 9 and 8ed show ADC counts 1500..2500 converted to millivolts by
            // each board's own converter.
            yAxisMin = PCB91.convertADC2MV(1500);
            yAxisMax = PCB91.convertADC2MV(2500);
        } else if (LibConfig.PCBisVer8ed()) {
            yAxisMin = PCB83ed.convertADC2MV(1500);
            yAxisMax = PCB83ed.convertADC2MV(2500);
        } else if (LibConfig.PCBisVerAlpha()) {
            yAxisMin = 130800.0F;
            yAxisMax = 131250.0F;
        } else if (LibConfig.PCBisVer8()) {
            yAxisMin = GraphConfig.YAXIS_MIN_VALUE();
            yAxisMax = (float) Math.ceil(GraphConfig.MAX_POSSIBLE_Y_VALUE / gainScaleCoeff) * gainScaleCoeff;
        }

        if (mRenderer != null) {
            mRenderer.setYAxisMin(yAxisMin);
            mRenderer.setYAxisMax(yAxisMax);
        }
    }

    public static Float precision(int decimalPlace, Float d) {
        // Going through Float.toString rounds the shortest decimal form, not the binary value, so
        // 2.345f becomes 2.35 under HALF_UP.
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    private void setLimitations(boolean useYAxisDefMax) {
        // X window: with no data it runs from now to now plus 60 s. Otherwise it runs from the
        // first x value to the x at index min(count − 1, 1200), so at most 1201 samples show. With
        // 500 samples the end is index 499; with 3000 it is index 1200.
        mRenderer.setXAxisMin(time_series.getItemCount() == 0 ?
                // without data the x axis starts at the current time
                Calendar.getInstance().getTime().getTime() : time_series.getMinX());

        mRenderer.setXAxisMax(time_series.getItemCount() == 0 ?
                new Date(Calendar.getInstance().getTime().getTime() + 60 * 1000).getTime() :
                time_series.getX(time_series.getItemCount() <= 1200 ?
                        time_series.getItemCount() - 1 : 1200));

        // Free zoom and pan removes all limits. Otherwise panning and zooming stay within the
        // data's x range and between 0 and the configured y maxima.
        if (GraphConfig.isEnabledZoomPan()) {
            mRenderer.setPanLimits(
                    new double[]{-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE}
            );
            mRenderer.setZoomLimits(new double[]{-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE});
        } else {
            mRenderer.setPanLimits(new double[]{
                    time_series.getMinX(), time_series.getMaxX(),
                    0, GraphConfig.YAXIS_PAN_MAX_VALUE
            });
            mRenderer.setZoomLimits(new double[]{
                    time_series.getMinX(), time_series.getMaxX(),
                    0, GraphConfig.YAXIS_ZOOM_MAX_VALUE
            });
        }
    }

    public void updateTimeSeries(TimeSeries _timeSeries, boolean useYAxisDefMax, ArrayList<Integer> tagIndexes, LibConfig.PCB_VERSION_TYPES pcb_version) {
        pcbVersion = pcb_version;
        // Both collections are cleared first, so each call replaces the displayed recording rather
        // than appending to it.
        time_series.clear();
        taggedXYSeriesList.clear();

        final int BLOCK_SIZE = _timeSeries.getItemCount();
        int samples[] = new int[BLOCK_SIZE];

        try {
            for (int j = 0; j < _timeSeries.getItemCount(); j++) {
                // Y values are truncated to int. If copying throws, the exception is recorded and
                // the remaining entries stay 0.
                samples[j] = (int) _timeSeries.getY(j);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        int samples_median_filtered[];
        if (LibConfig.DeviceIsPocket() && baseLneX) {
            int samples_linear_filtered[] = new int[BLOCK_SIZE];
            // Flagged samples take the nearest earlier real value; for example, [a, F, F, b]
            // becomes [a, a, a, b]. If the first sample is flagged, the gaps are filled backwards
            // from the last sample instead. The filled array is then median-filtered.
            if (!HeartRateSensor.checkSampleIsInFakePacket(samples, 0, 1)) {
                samples_linear_filtered[0] = samples[0];
                for (int i = 1; i < BLOCK_SIZE; i++) {
                    if (HeartRateSensor.checkSampleIsInFakePacket(samples, i, 1)) {
                        samples_linear_filtered[i] = samples_linear_filtered[i - 1];
                    } else {
                        samples_linear_filtered[i] = samples[i];
                    }
                }
            } else {
                // first sample is fake: fill gaps backwards from the last sample
                samples_linear_filtered[BLOCK_SIZE - 1] = samples[BLOCK_SIZE - 1];
                for (int i = BLOCK_SIZE - 2; i >= 0; i--) {
                    if (HeartRateSensor.checkSampleIsInFakePacket(samples, i, 1)) {
                        samples_linear_filtered[i] = samples_linear_filtered[i + 1];
                    } else {
                        samples_linear_filtered[i] = samples[i];
                    }
                }
            }

            Preprocess preprocess = new Preprocess();
            samples_median_filtered = preprocess.median(samples_linear_filtered, BLOCK_SIZE);
        } else {
            samples_median_filtered = samples;
        }

        Integer lastTagIndex = null;

        for (int i = 0; i < _timeSeries.getItemCount(); i++) {
            double data = 0;

            // The check window is 1 sample when interleaving and the whole block otherwise.
            // Flagged samples are stored as Double.MAX_VALUE, which the y-range scan skips.
            if (HeartRateSensor.checkSampleIsInFakePacket(samples, i,
                    Config.WITH_INTERLEAVE ? 1 : _timeSeries.getItemCount())) {
                data = Double.MAX_VALUE;
            } else {
                // Pocket devices plot the int samples, filtered when baseLneX is set; other
                // devices keep the original double y value.
                if (LibConfig.DeviceIsPocket()) {
                    data = samples_median_filtered[i];
                } else {
                    data = _timeSeries.getY(i);
                }
            }

            time_series.add(
                    _timeSeries.getX(i),
                    data
            );
            HeartRateSensor.BLE_PACKET_SIZE_ON_SOFTWARE();
            // A tag highlights samples until this many samples have passed since the latest tag
            // index.
            int tagOffsetBuffer = HeartRateSensor.BLE_PACKET_ECG_SAMPLE_COUNT * 18;

            // A tag index starts a new highlighted series unless it falls within the window of the
            // previous tag. Samples inside the window join the last series, and each tag inside it
            // moves the window forward. For example, with a window of 90 and tags at 10 and 50,
            // samples 10 through 139 form one series.
            if (tagIndexes.contains(i) || (lastTagIndex != null && i - lastTagIndex < tagOffsetBuffer)) {
                boolean isAddTag = true;
                if (taggedXYSeriesList.size() != 0 &&
                        (i - lastTagIndex < tagOffsetBuffer)) {
                    //add next point to last tag.
                    isAddTag = false;
                } else {
                    isAddTag = true;
                }
                if (tagIndexes.contains(i)) {
                    lastTagIndex = i;
                }
                if (isAddTag) {
                    XYSeries xySeries = new XYSeries("tag series");
                    xySeries.add(_timeSeries.getX(i), data);
                    taggedXYSeriesList.add(xySeries);
                } else {
                    taggedXYSeriesList.get(taggedXYSeriesList.size() - 1).add(_timeSeries.getX(i), data);
                }
            }
        }

        try {
            // A NullPointerException during the chart rebuild is logged and recorded instead of
            // crashing.
            graphInit(useYAxisDefMax);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void clearTimeSeries() {
        // Empties the data and the dataset; the renderers stay until the next graphInit.
        time_series.clear();
        taggedXYSeriesList.clear();
        if (dataSet != null) {
            dataSet.clear();
        }

        try {
            if (chartView != null) {
                chartView.repaint();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    /**
     * The toHR button sends toHr = true and the fullscreen button sends false; both pass the
     * current landscape flag.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(boolean toHr, boolean landscape);

        void fullScreenData(boolean toHr, boolean landscape);
    }
}
