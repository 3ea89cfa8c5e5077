/*
 * Shows a live ECG trace. dataReceived writes sample packets into per-channel circular buffers.
 * While live, one background thread wakes every 30 ms, takes a paced batch from those buffers,
 * appends it to AChartEngine series and posts axis updates and a repaint to the UI thread. Pacing
 * assumes one sample per 5 ms and compares elapsed time with the samples already drawn. The x axis
 * is a sample index that follows the newest data unless the user pans or zooms, which a view-mode
 * state machine tracks. Play, pause and lifecycle callbacks start and stop the thread and clear
 * the shared series and buffers.
 */
package com.dallatec.ecgproject.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import com.dallatec.ecgproject.DeviceAlpha.AlphaChannelBuffer;
import com.dallatec.ecgproject.DeviceAlpha.GraphCircularBuffer;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.activities.MainActivity;
import com.dallatec.ecgproject.utility.Config;
import com.dallatec.ecgproject.utility.DataLogger;
import com.dallatec.ecgproject.utility.GraphConfig;
import com.dallatec.ecgproject.utility.HeartRateSensor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.ArrayListHelper;
import com.kc.heartlogic.LibConfig;
import com.kc.heartlogic.Utils;
import com.kc.heartlogic.device.PCB83ed;
import com.kc.heartlogic.device.PCB91;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

public class LiveFragment extends Fragment{
    private static final String TAG = LiveFragment.class.getSimpleName();
    ImageButton playBtn,fitBtn,pauseBtn,baselineBtn,normalScreen;
    FrameLayout chart;
    GraphicalView chartView;
    XYMultipleSeriesRenderer mRenderer;
    /**
     * Two series per channel (0/1 for CH1, 2/3 for CH2) carry the same samples and are cleared
     * alternately, so one still holds the last window of data when the other restarts.
     */
    XYSeries series0,series1, series2, series3;

    /**
     * Wall-clock start in ms, and the value of cnt at that moment; getSizePlot compares the
     * samples drawn since then with the elapsed time. Zero means the clock has not started yet.
     */
    long t0 = 0;
    int cnt0 = 0;

    int previousId = -1;
    TextView heartRateText;
    int previousHR = 0;
    /**
     * Index of the series in each pair that was last left intact at a window boundary; CH1 uses
     * 0/1 and CH2 uses 2/3.
     */
    int currentSeriesCh1 = 0;
    int currentSeriesCh2 = 0;

    ScheduledExecutorService executorService;
    XYMultipleSeriesDataset dataSet;
    private DashboardFragment.FirmwareWriter writeCallback;
    DataLogger drawRTLogger;
    /**
     * xAxisMax seen on the previous REAL_TIME check, used to detect that the user panned back.
     */
    double previousMax = 0;
    /**
     * X index of the next sample to draw, which is also the number of samples drawn since the
     * graph was last cleared.
     */
    private int cnt = 0;
    /**
     * Width of the visible x window in samples, refreshed from the renderer on each axis check;
     * the UI runnables use it to detect when cnt crosses a window boundary, and do nothing while
     * it is 0.
     */
    private double window_size = 2000L;
    Handler mHandler;
    float gainScaleCoeff;
    float yAxisMin;
    float yAxisMax;
    /**
     * REAL_TIME follows new samples, ZOOM and ZOOM_OUT are user-moved windows that can rejoin live
     * data, PAUSE stops plotting, and INITIAL is the idle state before play.
     */
    private enum viewModes {
        INITIAL, ZOOM, PAUSE, REAL_TIME, ZOOM_OUT, NONE
    }

    /**
     * Circular buffers of 2000 samples, as the modulo-2000 arithmetic in drawRT and getSizePlot
     * assumes; dataReceived fills them and the draw thread advances readPtr.
     */
    GraphCircularBuffer gBufferCh1 = new GraphCircularBuffer("CH1");
    GraphCircularBuffer gBufferCh2 = new GraphCircularBuffer("CH2");
    /**
     * Selects the fixed-fraction batch sizing in drawRT instead of getSizePlot.
     */
    boolean isNUS = false;
    boolean baselineMode = false;
    private boolean isLive = false;
    private boolean isLandscape = false;
    private viewModes currentViewMode = viewModes.INITIAL;
    TextView tvDuration;
    Runnable durationUpdaterRunnable;
    /**
     * Keeps a second duration loop from being posted while one is already pending on mHandler.
     */
    boolean durationUpdaterIsScheduled = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement DashboardFragment.FirmwareWriter; otherwise this cast
        // throws ClassCastException when the fragment attaches.
        writeCallback = ((DashboardFragment.FirmwareWriter) context);
    }

    public static LiveFragment newInstance(boolean args) {

        // The landscape flag travels in the arguments bundle, so it survives recreation and is
        // read back in onCreateView.
        LiveFragment fragment = new LiveFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("landscape", args);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live, container, false);
        if (getArguments() != null) {
            isLandscape = getArguments().getBoolean("landscape");
        }
        // Forcing landscape on the activity goes with showing the normalScreen button, which
        // leaves through back navigation.
        if(isLandscape) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Views are bound before graphInit; the chart view itself is created only in onResume,
        // from the dataset and renderer built here.
        init_view(view);
        graphInit();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start returns to the idle INITIAL state; on Pocket devices checkAutoPlay may start
        // drawing again at once.
        isLive = false;
        changeViewMode(viewModes.INITIAL);
        checkAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The executor exists only after playShow, so it is shut down only when live.
        if(isLive) {
            if (executorService != null) executorService.shutdown();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseShow clears all series and buffer state, so a resumed fragment starts from an empty
        // graph.
        pauseShow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh GraphicalView is built on each resume so it binds to the current dataSet and
        // mRenderer, which resetChartConfig may have replaced.
        init_chart();
        checkAutoPlay();
    }

    private void init_chart(){
        chartView = ChartFactory.getLineChartView(getContext(), dataSet, mRenderer);
        // Removing old children keeps exactly one chart view in the frame across repeated resumes.
        chart.removeAllViews();
        chart.addView(chartView);
        chartView.setGridConstant(true, 5);
    }

    public void resetChartConfig(){
        // The existing chart view does not see new series and renderer objects, so it is rebuilt
        // right after.
        graphInit();
        init_chart();
    }
    private void init_view(View view){
        chart = (FrameLayout) view.findViewById(R.id.chart);
        mHandler = new Handler();
        playBtn = (ImageButton) view.findViewById(R.id.playBtn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playShow();
            }
        });
        // The fit button does the same as play: it clears the graph and restarts live drawing,
        // which also puts the x window back into real time.
        fitBtn = view.findViewById(R.id.fitBtn);
        fitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playShow();
            }
        });
        pauseBtn = (ImageButton) view.findViewById(R.id.pauseBtn);
        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeViewMode(viewModes.PAUSE);
            }
        });
        baselineBtn = view.findViewById(R.id.baselineBtn);
        baselineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Baseline mode toggles only while the BLE service is connected; the flag is
                // passed to getDataToDraw on each alpha draw tick.
                if (((MainActivity) getActivity()).isServiceConnected_bleConnected()) {
                    baselineMode = !baselineMode;
                    Toast.makeText(
                            view.getContext(),
                            getString(R.string.baseLineModeVal) + " " +
                            getString(baselineMode ? R.string.on : R.string.off)
                            , Toast.LENGTH_LONG
                    ).show();
                }
            }
        });
        heartRateText = view.findViewById(R.id.heartRate);
        tvDuration = view.findViewById(R.id.tvDuration);

        ((View) tvDuration.getParent()).setVisibility(View.GONE);

        normalScreen = view.findViewById(R.id.normalScreen);
        normalScreen.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
        normalScreen.setOnClickListener(view12 -> getActivity().onBackPressed());

        // Baseline is always hidden here; on Pocket devices the playback buttons are hidden too,
        // and drawing starts through checkAutoPlay.
        baselineBtn.setVisibility(View.GONE);
        if(LibConfig.DeviceIsPocket()){
            playBtn.setVisibility(View.GONE);
            fitBtn.setVisibility(View.GONE);
            pauseBtn.setVisibility(View.GONE);
        }
    }

    public void graphInit(){
        // The CH2 pair is added to the dataset only in alpha builds, but it always exists, so the
        // clear calls elsewhere act on real objects.
        series0 = new XYSeries("CH1");
        series1 = new XYSeries("CH1");
        series2 = new XYSeries("CH2");
        series3 = new XYSeries("CH2");
        dataSet = new XYMultipleSeriesDataset();
        dataSet.addSeries(series0);
        dataSet.addSeries(series1);
        if (Config.BUILD_FOR_ALPHA_DEVICE) {
            dataSet.addSeries(series2);
            dataSet.addSeries(series3);
        }
        currentSeriesCh1 = 0;
        // series0 and series2 start as the current members of their pairs.
        currentSeriesCh2 = 2;


        XYSeriesRenderer renderer0 = new XYSeriesRenderer();
        renderer0.setLineWidth(2);
        renderer0.setColor(getResources().getColor(R.color.series_color));
        renderer0.setDisplayBoundingPoints(true);
        renderer0.setPointStyle(PointStyle.POINT);

        XYSeriesRenderer renderer1 = new XYSeriesRenderer();
        renderer1.setLineWidth(2);
        renderer1.setColor(getResources().getColor(R.color.series_color));
        renderer1.setDisplayBoundingPoints(true);
        renderer1.setPointStyle(PointStyle.POINT);

        XYSeriesRenderer renderer2 = new XYSeriesRenderer();
        renderer2.setLineWidth(2);
        renderer2.setColor(getResources().getColor(R.color.series_color));
        renderer2.setDisplayBoundingPoints(true);
        renderer2.setPointStyle(PointStyle.POINT);


        XYSeriesRenderer renderer3 = new XYSeriesRenderer();
        renderer3.setLineWidth(2);
        renderer3.setColor(getResources().getColor(R.color.series_color));
        renderer3.setDisplayBoundingPoints(true);
        renderer3.setPointStyle(PointStyle.POINT);


        mRenderer = new XYMultipleSeriesRenderer();
        // Series renderers are added under the same build flag as the series, so each series index
        // has a matching renderer.
        mRenderer.addSeriesRenderer(renderer0);
        mRenderer.addSeriesRenderer(renderer1);
        if (Config.BUILD_FOR_ALPHA_DEVICE) {
            mRenderer.addSeriesRenderer(renderer2);
            mRenderer.addSeriesRenderer(renderer3);
        }
        setYAxisDefaultRange();
        mRenderer.setShowGrid(true);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setPanEnabled(true, false);
        mRenderer.setGridLineWidth(2);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setLabelsTextSize(25);
        mRenderer.setChartTitle("");
        mRenderer.setShowLegend(false);
        mRenderer.setXLabelsPadding(5);
        mRenderer.setYLabelsPadding(30);
        mRenderer.setMargins(new int[] { 10, 60, 25, 20 });

        // set minXAxisRange
        if(!GraphConfig.isEnabledZoomPan())
            mRenderer.setZoomInLimitX(GraphConfig.ZOOM_LIMIT_IN_XAXIS);
        // The first window spans samples 0 to 600, which is 3 seconds at the 200 samples per
        // second used by the x label format.
        mRenderer.setXAxisMin(0);
        mRenderer.setXAxisMax(600);

        // axis
        if(GraphConfig.isEnabledZoomPan()) {
            // With zoom and pan enabled the limits are effectively unbounded; otherwise the y axis
            // stays within the GraphConfig bounds.
            mRenderer.setPanLimits(new double[]{-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE});
            mRenderer.setZoomLimits(new double[]{-Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE});
        } else {
            mRenderer.setPanLimits(new double[]{-Double.MAX_VALUE, Double.MAX_VALUE, GraphConfig.YAXIS_MIN_VALUE(), GraphConfig.YAXIS_PAN_MAX_VALUE });
            mRenderer.setZoomLimits(new double[]{-Double.MAX_VALUE, Double.MAX_VALUE, GraphConfig.YAXIS_MIN_VALUE(), GraphConfig.YAXIS_ZOOM_MAX_VALUE });
        }

        mRenderer.setShowTickMarks(false); // hide tick marks
        mRenderer.setShowLabels(false); // hide axis labels on graph
        mRenderer.setXTitle("Seconds");
        mRenderer.setYTitle("Milli Volt");

        // X labels turn a sample index into seconds by dividing by 200, so 600 gives 3.0; the long
        // overload uses integer division, so 650 gives 3.
        NumberFormat xn = new NumberFormat() {
            @Override
            public StringBuffer format(double v, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                return new StringBuffer("" + v / 200.0);
            }

            @Override
            public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                return new StringBuffer("" + l / 200L);
            }

            @Override
            public Number parse(String s, ParsePosition parsePosition) {
                return Float.parseFloat(s) / 200.0F;
            }
        };
        mRenderer.setXLabelFormat(xn);

        if(!Config.BUILD_FOR_ALPHA_DEVICE) {
            // Y labels are rounded to two decimals and get leading spaces when zoom and pan are
            // enabled; both PCB branches use precision 2.
            NumberFormat yn = new NumberFormat() {
                @Override
                public StringBuffer format(double v, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                    int precision = 2;
                    if (LibConfig.PCBisVer8())
                        precision = 2;
                    float newV = precision(precision, (float) v);
                    return new StringBuffer((GraphConfig.isEnabledZoomPan() ? "       " : "") +  newV);
                }

                @Override
                public StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                    int precision = 2;
                    if (LibConfig.PCBisVer8())
                        precision = 2;
                    float newV = precision(precision, (float) l);
                    return new StringBuffer((GraphConfig.isEnabledZoomPan() ? "       " : "") + newV);
                }

                @Override
                public Number parse(String s, ParsePosition parsePosition) {
                    int precision = 2;
                    if (LibConfig.PCBisVer8())
                        precision = 2;
                    return precision(precision, Float.parseFloat(s));
                }
            };
            mRenderer.setYLabelFormat(yn, 0);
        }
    }

    private void setYAxisDefaultRange(){
        // Picks the default y range by board. Versions 9 and 8ed convert raw values 1500 and 2500
        // through their board classes, alpha uses fixed bounds, and version 8 derives the range
        // from the stored scale. When no branch matches, the previous values (at first 0) stay.
        if(LibConfig.PCBisVer9()){
            yAxisMin = PCB91.convertADC2MV(1500);
            yAxisMax = PCB91.convertADC2MV(2500);
        } else if(LibConfig.PCBisVer8ed()){
            yAxisMin = PCB83ed.convertADC2MV(1500);
            yAxisMax = PCB83ed.convertADC2MV(2500);
        } else if(LibConfig.PCBisVerAlpha()){
            yAxisMin = 130800.0F;
            yAxisMax = 131250.0F;
        } else if(LibConfig.PCBisVer8()) {
            // The version 8 maximum is rounded up to a whole multiple of the scale: a scale of 3
            // and a maximum of 10 give ceil(3.33) = 4, so 12.
            gainScaleCoeff = Storage.getScaleOnView(getContext());
            yAxisMin = GraphConfig.YAXIS_MIN_VALUE();
            yAxisMax = (float) Math.ceil((GraphConfig.MAX_POSSIBLE_Y_VALUE / gainScaleCoeff)) * gainScaleCoeff;
        }
        // The range is applied only once the renderer exists; graphInit assigns it before calling
        // here.
        if(mRenderer!=null) {
            mRenderer.setYAxisMin(yAxisMin);
            mRenderer.setYAxisMax(yAxisMax);
        }
    }


    /**
     * Rounds half-up through the decimal text of the float, so 2.345f becomes "2.345" and then
     * 2.35, instead of being skewed by its binary value.
     */
    public static Float precision(int decimalPlace, Float data) {
        BigDecimal bigDecimal = new BigDecimal(Float.toString(data));
        bigDecimal = bigDecimal.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    public void expand(){
        // Restores the default y range and a 600-sample x window that ends at the current right
        // edge, then follows live data again.
        setYAxisDefaultRange();
        double xAxisMax = mRenderer.getXAxisMax();

        mRenderer.setXAxisMin(xAxisMax-600);
        chartView.repaint();

        changeViewMode(viewModes.REAL_TIME);
    }

    private void threadInit(){
        // one draw thread: a restart while live replaces the running one
        if (executorService != null) executorService.shutdown();
        // A single thread runs the ticks in order, 30 ms apart, starting 30 ms after scheduling;
        // alpha builds draw two channels and others draw one.
        executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (Config.BUILD_FOR_ALPHA_DEVICE) {
                    // Starts the pacing clock on the first alpha tick; drawRT does the same for
                    // itself.
                    if (t0 == 0) {
                        t0 = System.currentTimeMillis();
                        cnt0 = cnt;
                    }
                    drawRTFromAlpha();
                } else {
                    drawRT();
                }
            }
        }, 30L, 30L, TimeUnit.MILLISECONDS);
    }

    private void drawRT() {
        if (t0 == 0) {
            t0 = System.currentTimeMillis();
            cnt0 = cnt;
        }

        // Scratch window sized to the whole 2000-sample circular buffer, so any pending span fits.
        float plotWindow[] = new float[2000];

        GraphCircularBuffer gBuffer = gBufferCh1;
        int writePtr = gBuffer.writePtr;
        int readPtr = gBuffer.readPtr;

        int sizePlot;
        // In NUS mode a third of the pending samples is drawn per tick, less a 200-sample
        // allowance when more than 500 are pending: 700 pending gives (700 - 200) / 3 = 166, and
        // 300 pending gives 100.
        if (isNUS) {
            int deviation = 200;
            sizePlot = (writePtr - readPtr);
            if (sizePlot > 500) {
                sizePlot = (sizePlot - deviation) / 3;
                System.arraycopy(gBuffer.getBufferPlot(), gBufferCh1.readPtr, plotWindow, 0, sizePlot);
            } else if (sizePlot > 5) {
                sizePlot = sizePlot / 3;
                System.arraycopy(gBuffer.getBufferPlot(), gBufferCh1.readPtr, plotWindow, 0, sizePlot);
            } else {
                // A wrapped buffer (writePtr behind readPtr) is measured across the end: read 1900
                // and write 100 give (100 + 2000 - 1900) / 3 = 66, which fits before index 2000
                // and is copied in one piece. Equal pointers leave nothing to draw.
                if (readPtr > writePtr) {
                    sizePlot = (writePtr + 2000 - readPtr) / 3;
                    int sizePlot1 = 2000 - readPtr;
                    int sizePlot2 = sizePlot - sizePlot1;
                    if (readPtr + sizePlot <= 2000) {
                        System.arraycopy(gBuffer.getBufferPlot(), gBufferCh1.readPtr, plotWindow, 0, sizePlot);
                    } else {
                        System.arraycopy(gBuffer.getBufferPlot(), gBufferCh1.readPtr, plotWindow, 0, sizePlot1);
                        System.arraycopy(gBufferCh1.getBufferPlot(), 0, plotWindow, sizePlot1, sizePlot2);
                    }
                } else {
                    return;
                }
            }
        } else {
            sizePlot = getSizePlot(readPtr, writePtr, gBuffer.lastPlottingSize, gBuffer.bufferName);
            // A batch that runs past the end of the buffer is copied in two parts: readPtr 1990
            // with size 30 copies 10 tail samples, then 20 from index 0.
            if (gBufferCh1.readPtr + sizePlot < 2000) {
                System.arraycopy(gBuffer.getBufferPlot(), gBufferCh1.readPtr, plotWindow, 0, sizePlot);
            } else {
                int sizePlot1 = 2000 - gBufferCh1.readPtr;
                int sizePlot2 = sizePlot - sizePlot1;
                System.arraycopy(gBuffer.getBufferPlot(), gBufferCh1.readPtr, plotWindow, 0, sizePlot1);
                System.arraycopy(gBufferCh1.getBufferPlot(), 0, plotWindow, sizePlot1, sizePlot2);
            }
        }

        // readPtr advances even while paused, so samples that arrive during a pause are skipped,
        // not queued.
        gBufferCh1.readPtr = (gBufferCh1.readPtr + sizePlot) % 2000;

        if (currentViewMode != viewModes.PAUSE) {
            int plotSizeFinal = sizePlot;

            String ecg_value = "";
            double minY = Double.MAX_VALUE, maxY = Double.MIN_VALUE;
            // Each sample goes to both CH1 series at the same x index, so cnt - cnt0 grows by
            // exactly the number of samples drawn, which getSizePlot relies on.
            for (int i = 0; i < plotSizeFinal; i++) {
                // samples inside fake packets are plotted as gaps
                double yVal = Double.MAX_VALUE;
                if(!HeartRateSensor.checkSampleIsInFakePacket(plotWindow, i, 1)) {
                    yVal = plotWindow[i];
                }
                series0.add(cnt, yVal);
                series1.add(cnt, yVal);
                // Gap samples hold Double.MAX_VALUE and are kept out of the min and max passed to
                // the y-axis check.
                if(yVal!=Double.MAX_VALUE) {
                    minY = Math.min(minY, yVal);
                    maxY = Math.max(maxY, yVal);
                }
                cnt++;
                ecg_value = ecg_value + yVal + ",";
            }
            // durationUpdater starts its loop only when none is pending, so calling it on every
            // tick posts nothing extra.
            if(cnt>0)
                durationUpdater();

            double minYFinal = minY;
            double maxYFinal = maxY;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A pair member is cleared when cnt % window_size < plotSizeFinal, which holds
                    // on the tick whose batch crossed a multiple of the window: with window 600
                    // and batch 8, cnt going from 598 to 606 gives 606 % 600 = 6 < 8. The series
                    // left alone keeps the previous window of data. Here the CH2 series are
                    // cleared together with CH1.
                    if (window_size == 0) return;
                    if (cnt % (int) window_size < plotSizeFinal) {
                        if (currentSeriesCh1 == 0 && series1.getItemCount() > 100) {
                            series0.clear();
                            series2.clear();
                            currentSeriesCh1 = 1;
                        } else if (currentSeriesCh1 == 1 && series0.getItemCount() > 100) {
                            series1.clear();
                            series3.clear();
                            currentSeriesCh1 = 0;
                        }
                    }

                    // Axis updates and the repaint run on the UI thread, after the draw thread has
                    // filled the series.
                    checkWindowPos(mRenderer, cnt, minYFinal, maxYFinal);
                    chartView.repaint();
                }
            });
        }
    }

    private void drawRTFromAlpha() {

        // Both channels must yield the same batch size so their samples share x indices; on a
        // mismatch the tick draws nothing.
        int sizePlot = getSizePlot(gBufferCh1.readPtr, gBufferCh1.writePtr, gBufferCh1.lastPlottingSize, gBufferCh1.bufferName);
        int sizePlotCh2 = getSizePlot(gBufferCh2.readPtr, gBufferCh2.writePtr, gBufferCh2.lastPlottingSize, gBufferCh2.bufferName);
        if (sizePlot != sizePlotCh2) {
            return;
        }
        // getDataToDraw receives the baseline flag; a null result from either channel skips the
        // tick.
        double[] plotWindow = gBufferCh1.getDataToDraw(sizePlot, baselineMode);
        double[] plotWindowCh2 = gBufferCh2.getDataToDraw(sizePlotCh2, baselineMode);
        if (plotWindow==null || plotWindowCh2==null) return;

        double minY = Double.MAX_VALUE;
        double maxY = Double.MIN_VALUE;
        // While paused nothing is plotted and cnt does not advance.
        if (currentViewMode != viewModes.PAUSE) {
            // Both loops start from the same cnt, so sample i of CH1 and of CH2 land on the same x
            // position; cnt then moves forward once by the batch size.
            int _cnt = cnt;
            for (int i = 0; i < sizePlot; i++) {
                double yVal = plotWindow[i];
                series0.add(_cnt, yVal);
                series1.add(_cnt, yVal);
                minY = Math.min(minY, yVal);
                maxY = Math.max(maxY, yVal);
                _cnt++;
            }
            _cnt = cnt;
            for (int i = 0; i < sizePlotCh2; i++) {
                double yVal = plotWindowCh2[i];
                series2.add(_cnt, yVal);
                series3.add(_cnt, yVal);
                minY = Math.min(minY, yVal);
                maxY = Math.max(maxY, yVal);
                _cnt++;
            }

            int plotSizeFinal = Math.max(sizePlot, sizePlotCh2);
            cnt += plotSizeFinal;
            if (cnt > 0)
                durationUpdater();
            double finalMinY = minY;
            double finalMaxY = maxY;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (window_size == 0) return;
                    // Each channel pair rotates on its own at a window boundary, using the same
                    // rule as drawRT.
                    if (cnt % (int) window_size < plotSizeFinal) {
                        if (currentSeriesCh1 == 0 && series1.getItemCount() > 100) {
                            series0.clear();
                            currentSeriesCh1 = 1;
                        } else if (currentSeriesCh1 == 1 && series0.getItemCount() > 100) {
                            series1.clear();
                            currentSeriesCh1 = 0;
                        }
                        if (currentSeriesCh2 == 2 && series3.getItemCount() > 100) {
                            series2.clear();
                            currentSeriesCh2 = 3;
                        } else if (currentSeriesCh2 == 3 && series2.getItemCount() > 100) {
                            series3.clear();
                            currentSeriesCh2 = 2;
                        }
                    }
                    checkWindowPos(mRenderer, cnt, finalMinY, finalMaxY);
                    chartView.repaint();
                }
            });
        }
    }

    private int getSizePlot(int readPtr, int writePtr, List<Integer> lastPlotSize, String bufferName) {
        // Elapsed time since t0 divided by 5 ms gives the samples produced; subtracting the
        // samples drawn since then (cnt - cnt0) gives the backlog sp. The result blends the mean
        // of the recent sp values with the current one and is capped by what is actually buffered.
        int _cnt = cnt;
        int delta = (writePtr - readPtr + 2000) % 2000; // data size readPtr to writePtr
        double PFactor = 0.5;
        int sp = (int)((System.currentTimeMillis() - t0) / 5L) - (_cnt - cnt0); // produced data
        sp = Math.max(sp, 0);
        lastPlotSize.add(sp);
        // Only the four most recent estimates are kept; each buffer passes its own list, so the
        // two channels keep separate histories.
        if (lastPlotSize.size() > 4) {
            lastPlotSize.remove(0);
        }
        int tmp_total_sum = 0;
        for (Integer val : lastPlotSize) {
            tmp_total_sum += val;
        }
        double average_lastPlotSize = tmp_total_sum / lastPlotSize.size();
        // Example: t0 set 100 ms ago with 12 samples drawn since gives sp = 20 - 12 = 8. A history
        // of 6, 8, 10, 8 averages 8 (integer division), so pid = ceil(0.5 * 8 + 0.5 * 8) = 8. With
        // readPtr 1990 and writePtr 50, delta = 60, so 8 is returned.
        int pid = (int)Math.ceil((PFactor) * average_lastPlotSize + (1-PFactor) * sp);
        // More than 120 buffered samples means drawing lags behind: ten extra samples are taken
        // and the clock restarts from now.
        if (delta > 120) {
            pid = pid + 10;
            resetTime(false);
        }
        // When the estimate reaches the buffered amount, all of it is drawn and the clock
        // restarts, so the next estimate counts only the time from here.
        if (pid < delta) {
            return pid;
        } else {
            resetTime(false);
            return delta;
        }
    }

    /**
     * Restarts the pacing clock at the current cnt; with doResetBuffer both channel buffers are
     * reset too, as playShow does.
     */
    private void resetTime(boolean doResetBuffer) {
        t0 = System.currentTimeMillis();
        cnt0 = cnt;
        if (!doResetBuffer) return;
        gBufferCh1.resetBuffer();
        gBufferCh2.resetBuffer();
    }

    private void checkWindowPos(XYMultipleSeriesRenderer mRenderer, int cnt, double minY, double maxY) {
        // sync graph axis
        double xMinVal = mRenderer.getXAxisMin(); // current windows x min
        double xMaxVal = mRenderer.getXAxisMax(); // current windows x max
        double _window_size = xMaxVal - xMinVal;

        // Moves the x window according to the view mode and, for boards 9, 8ed and 8, rescales y;
        // the resulting window width is kept in window_size for the boundary check in the draw
        // runnables.
        switch (currentViewMode) {
            case REAL_TIME:
                double newXMaxVal = xMaxVal;
                // REAL_TIME follows cnt: with width 600 and cnt 1000 the window becomes 400..1000.
                // Until cnt exceeds the width, only the left edge is pinned at 0. A right edge
                // more than 5% of the width beyond cnt is taken as a user zoom and switches to
                // ZOOM_OUT; an edge that fell more than 2% below the previous one is taken as a
                // pan back and switches to ZOOM.
                if (_window_size > cnt) {
                    xMinVal = 0;
                } else if (xMaxVal - cnt > _window_size * 0.05) {
                    // Zoom xAxis
                    changeViewMode(viewModes.ZOOM_OUT);
                } else if (xMaxVal < previousMax - _window_size * 0.02) {
                    // Pan xAxis
                    changeViewMode(viewModes.ZOOM);
                } else {
                    xMinVal = cnt - _window_size;
                    newXMaxVal = cnt;
                }
                previousMax = xMaxVal;
                xMaxVal = newXMaxVal;
                break;

            case ZOOM:
                // ZOOM snaps back to following once the right edge comes within 2% of the width of
                // cnt, that is within 12 samples at width 600; an edge ahead of cnt switches to
                // ZOOM_OUT.
                if (Math.abs(xMaxVal - cnt) < _window_size * 0.02) {
                    xMinVal = cnt - _window_size;
                    xMaxVal = cnt;
                    changeViewMode(viewModes.REAL_TIME);
                } else if (xMaxVal > cnt) {
                    changeViewMode(viewModes.ZOOM_OUT);
                }
                break;

            case ZOOM_OUT:
                // ZOOM_OUT follows again once the edge is within 2% of the width of cnt or cnt has
                // passed it; PAUSE and INITIAL leave the window as the user set it.
                if (xMaxVal - cnt < _window_size * 0.02 || cnt > xMaxVal) {
                    xMinVal = cnt - _window_size;
                    xMaxVal = cnt;
                    changeViewMode(viewModes.REAL_TIME);
                }
                break;
        }
        mRenderer.setXAxisMin(xMinVal);
        mRenderer.setXAxisMax(xMaxVal);

        // Y rescaling needs a real min and max from the latest batch; the initial sentinels mean
        // the batch held only gap samples or none.
        if ((LibConfig.PCBisVer9() || LibConfig.PCBisVer8ed() || LibConfig.PCBisVer8()) && (minY != Double.MAX_VALUE && maxY != Double.MIN_VALUE)) {
            double lastPacketPeakToValley = Math.abs(maxY - minY);
            double seriesMax = Math.max(series0.getMaxY(), series1.getMaxY());
            double seriesMin = Math.min(series0.getMinY(), series1.getMinY());
            try {
                // Gap samples stored as Double.MAX_VALUE make the series extremes unusable, so min
                // and max are recomputed over each series' full x range with
                // getMinMax_ignoreFakes; an empty series contributes {MAX_VALUE, -MAX_VALUE},
                // which never wins.
                if (Math.abs(seriesMin) == Double.MAX_VALUE || Math.abs(seriesMax) == Double.MAX_VALUE) {
                    Log.e(TAG, "has NULL_VALUE");
                    double[] series0minmax = series0.getItemCount() == 0 ? new double[]{Double.MAX_VALUE, -Double.MAX_VALUE} : ArrayListHelper.getMinMax_ignoreFakes(series0.getRange(series0.getX(0), series0.getX(series0.getItemCount() - 1), true).values());
                    double[] series1minmax = series1.getItemCount() == 0 ? new double[]{Double.MAX_VALUE, -Double.MAX_VALUE} : ArrayListHelper.getMinMax_ignoreFakes(series1.getRange(series1.getX(0), series1.getX(series1.getItemCount() - 1), true).values());
                    seriesMax = Math.max(series0minmax[1], series1minmax[1]);
                    seriesMin = Math.min(series0minmax[0], series1minmax[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, e.toString());
                Log.e(TAG, "has NULL_VALUE catch");
            }

            double seriesPeakToValley = Math.abs(seriesMax - seriesMin);
            double _defaultYAxisRange = 1000.0;
            double curYAxisMax = mRenderer.getYAxisMax();
            double curYAxisMin = mRenderer.getYAxisMin();
            double curYAxisRange = Math.abs(curYAxisMax - curYAxisMin);

            // rescale when the view is too wide for the data or the data leaves the view window
            if (seriesPeakToValley * 2 < curYAxisRange || !(curYAxisMin <= minY && minY < curYAxisMax && curYAxisMin <= maxY && maxY < curYAxisMax)) {
                // The axis is rescaled when it is more than twice the span of the plotted series,
                // or when the latest batch has left it.
                double yMargin;
                // Spans up to 1000 get a margin of half the span: series 2000..2400 gives margin
                // 200 and axis 1800..2600. Wider spans get half of what is left of 5000: series
                // 1000..2500 gives margin 1750 and axis -750..4250, clamped to 0..4250.
                if (_defaultYAxisRange < seriesPeakToValley) {
                    yMargin = Utils.roundToPrecision(Math.max(0.0, (5000.0 - seriesPeakToValley) / 2), 2);
                } else {
                    yMargin = Utils.roundToPrecision(seriesPeakToValley / 2, 2);
                }

                double _ymin = seriesMin - yMargin;
                double _ymax = seriesMax + yMargin;
                mRenderer.setYAxisMin(Math.max(0.0, _ymin));
                mRenderer.setYAxisMax(Math.min(5000.0, _ymax));
            }
        }

        // Stored as a whole number of samples so the boundary check can use it as an int modulus.
        window_size = (int) _window_size;
    }

    private void changeViewMode(viewModes viewMode) {
        // Re-entering the same mode is ignored, except INITIAL, which always reapplies its button
        // state.
        if (currentViewMode == viewMode && viewMode!=viewModes.INITIAL) return;
        currentViewMode = viewMode;
        switch (viewMode) {
            case REAL_TIME:
                playBtn.setVisibility(View.GONE);
                fitBtn.setVisibility(View.GONE);
                int vis = View.VISIBLE;
                if(LibConfig.DeviceIsPocket()){
                    vis = View.GONE;
                }
                pauseBtn.setVisibility(vis);
                break;
            case ZOOM:
                // Zoom, zoom-out and pause take a snapshot of the current window width for the
                // draw runnables' boundary check.
                window_size = mRenderer.getXAxisMax() - mRenderer.getXAxisMin(); // duration of window
                playBtn.setVisibility(View.GONE);
                fitBtn.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.GONE);
                break;
            case ZOOM_OUT:
                window_size = mRenderer.getXAxisMax() - mRenderer.getXAxisMin(); // duration of window
                playBtn.setVisibility(View.GONE);
                fitBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.VISIBLE);
                break;
            case INITIAL:
                vis = View.VISIBLE;
                if(LibConfig.DeviceIsPocket()){
                    vis = View.GONE;
                }
                playBtn.setVisibility(vis);
                fitBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.GONE);
                break;
            case PAUSE:
                playBtn.setVisibility(View.GONE);
                fitBtn.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.GONE);
                window_size = mRenderer.getXAxisMax() - mRenderer.getXAxisMin(); // duration of window
                break;
        }
    }

    public void checkAutoPlay(){
        // Only Pocket devices auto-start, and only when the activity reports a signal to draw;
        // isLive keeps onStart followed by onResume from starting twice.
        if(!isLive && LibConfig.DeviceIsPocket()){
            if(getActivity()!=null && ((MainActivity)getActivity()).hasSignalForDraw()){
                playShow();
            }
        }
    }

    public void playShow() {
        // isLive is set first so dataReceived starts buffering samples. The graph is cleared
        // before the draw thread starts, and resetTime(true) resets the buffers and the clock just
        // after the thread is scheduled. On non-Pocket devices cnt is 0 here, so the duration loop
        // shows "--" and stops until a draw tick restarts it.
        isLive = true;
        clearGraph();
        threadInit();
        changeViewMode(viewModes.REAL_TIME);
        resetTime(true);
        durationUpdater();
    }

    private void clearGraph() {
        // Pocket devices keep their series, counter and x window across restarts; others start
        // again from index 0 with a 600-sample window.
        if(!LibConfig.DeviceIsPocket()){
            cnt = 0;
            series0.clear();
            series1.clear();
            series2.clear();
            series3.clear();
            gBufferCh1.initialParams();
            gBufferCh2.initialParams();
            mRenderer.setXAxisMin(0);
            mRenderer.setXAxisMax(600);
        }
    }

    public void pauseShow() {
        // Series and buffer parameters are cleared before the thread is shut down, and the logger
        // is released and dropped.
        series0.clear();
        series1.clear();
        series2.clear();
        series3.clear();
        gBufferCh1.initialParams();
        gBufferCh2.initialParams();
        changeViewMode(viewModes.INITIAL);
        if(isLive) {
            if (executorService != null) executorService.shutdown();
        }
        isLive = false;
        if(drawRTLogger!=null){
            drawRTLogger.release();
            drawRTLogger = null;
        }

    }

    public void doResetGraphForRedrawing() {
        // Besides what pauseShow does, this also rewinds the x index and window and blanks both
        // labels.
        pauseShow();
        cnt = 0;
        mRenderer.setXAxisMin(0);
        mRenderer.setXAxisMax(600);
        heartRateText.setText("");
        tvDuration.setText("");
    }
    
    void durationUpdater(){
        // The loop posts itself on mHandler every 1000 ms; mHandler was created in init_view on
        // the main thread, so the runnable runs there. It stops and clears the flag when the
        // fragment has no activity or cnt is 0, so a later call can start it again.
        if (durationUpdaterIsScheduled)
            return;
        if (durationUpdaterRunnable == null) {
            durationUpdaterRunnable = new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        durationUpdaterIsScheduled = false;
                        return;
                    }

                    if (cnt == 0) {
                        getActivity().runOnUiThread(() -> tvDuration.setText("--"));
                        durationUpdaterIsScheduled = false;
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        String duration = "--";
                        try {
                            // The label shows the plotted point count times 5 ms, formatted by the
                            // project Utils.getDuration; a blank or failing result shows "--".
                            duration = com.dallatec.ecgproject.utility.Utils.getDuration(chartView.getChart().getLastPlotPointsCount() * 5);
                            if(duration==null || duration.trim().length()==0){
                                duration = "--";
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        tvDuration.setText(duration);
                    });
                    mHandler.postDelayed(durationUpdaterRunnable, 1000);
                }
            };
        }
        durationUpdaterIsScheduled = true;
        mHandler.postDelayed( durationUpdaterRunnable, 1000 );
    }

    public void heartRateReceived(int heartRate) {
        try {
            // The label changes only when the value differs from the last one, and rates outside
            // the normal range show "--". A null text view, before the view exists, throws a
            // NullPointerException that is caught and logged.
            if (previousHR != heartRate) {
                previousHR = heartRate;
                if(Utils.hrIsInNormalRange(heartRate)){
                    heartRateText.setText(String.valueOf(heartRate) + "bpm");
                } else {
                    heartRateText.setText("--");
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, e.toString());
        }
    }

    public void dataReceived(float[] samples, int hr, int[] lastLeadsReport) {
        heartRateReceived(hr);

        // The heart rate is always shown, but samples are buffered only while live.
        if (!isLive) return;

        // The first two values are a header; in alpha builds samples[1] holds a CH1/CH2 ordinal,
        // and other builds always use CH1.
        float[] ecgSamples = ArrayUtils.subarray(samples, 2, samples.length);
        if (ecgSamples != null) {
            AlphaChannelBuffer.CHANNEL_TYPE channel = (Config.BUILD_FOR_ALPHA_DEVICE) ? AlphaChannelBuffer.CHANNEL_TYPE.values()[(int) samples[1]] : AlphaChannelBuffer.CHANNEL_TYPE.CH1;
            switch (channel) {
                case CH1:
                    gBufferCh1.addToBuffer(ecgSamples);
                    break;
                case CH2:
                    gBufferCh2.addToBuffer(ecgSamples);
                    break;
            }
        } else {
            Log.i(TAG, "ecgSamples unavailable");
        }
    }
}
