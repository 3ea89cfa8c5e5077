/*
 * Draws one or more ECG traces as paper-style charts on A4-sized bitmaps in the background, writes
 * the bitmaps into a PDF and can open it in a viewer. doInBackground calls export, which converts
 * the millimetre layout to pixels and asks exportPage for page after page. A shared MutableInt
 * reports the last sample drawn, so each page resumes right after it. Traces after the first are
 * drawn over the pages of earlier traces, and page numbers are stamped once every trace is laid
 * out. convertToPDF then turns each bitmap into a JPEG page of an iText document and returns a Uri
 * through a one-element array, and onPostExecute turns the MsgEnum value into a toast.
 */
package com.kc.heartlogic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Size;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableInt;

/**
 * The AsyncTask result is a MsgEnum value passed as its int, and progress values are not
 * published.
 */
public class ExportECG extends AsyncTask<ExportECGParams, Integer, Integer> {
    private static final String TAG = ExportECG.class.getSimpleName();
    private final boolean saveAsJPG = false;
    /**
     * saveAsPDF gates the per-bitmap work and the close/Uri step in convertToPDF.
     */
    private final boolean saveAsPDF = true;

    /**
     * Result codes are carried through AsyncTask as plain ints, and Val gives the int that
     * onPostExecute compares against.
     */
    enum MsgEnum {
        Saved(0), Failed(1), ErrorOnExport(2), NONE(3);
        int value;
        private MsgEnum(int value) {
            this.value = value;
        }
        public int Val(){
            return value;
        }
    }
    public ExportECG(Context context, String dirFile, String fileName, String pname, String pdate, long rawDT,
                     int heartRate, String noteVal, String activityStr, String symptomsStr,
                     List<Integer> tagIndexes, String deviceMacAddress, String deviceFirmwareVersion, String appVersion,
                     LibConfig.PCB_VERSION_TYPES pcbVersion,
                     float scaleLevel, int speedVal, boolean doSave, boolean doShow, int []RPeaks, int[] locs)
    {
        this.context = context;
        this.fileName = fileName;
        this.pname = pname;
        this.pdate = pdate;
        this.rawDT = rawDT;
        // Date(long) reads rawDT as milliseconds since the epoch.
        this.reportDate = new Date(rawDT);
        this.dirFile = dirFile;
        this.heartRate = heartRate;
        this.noteVal = noteVal;
        this.activityStr = activityStr;
        this.symptomsStr = symptomsStr;
        this.tagIndexes = tagIndexes;
        this.deviceMacAddress = deviceMacAddress;
        this.deviceFirmwareVersion = deviceFirmwareVersion;
        this.appVersion = appVersion;
        this.pcbVersion = pcbVersion;
        this.scaleLevel = scaleLevel;
        this.speedVal = speedVal;
        this.doSave = doSave;
        this.doShow = doShow;
        this.RPeaks = RPeaks;
        this.locs = locs;
        // Integer division, so 25 mm/s gives 1 and 50 mm/s gives 2. This multiplier widens each
        // sample on paper and divides the number of samples per row.
        this.speedCoeff = speedVal / 25;
    }

    Context context;
    String fileName;
    Date reportDate;
    long rawDT;
    String pdate;
    String pname;
    String dirFile;
    int heartRate;
    String noteVal;
    String activityStr;
    String symptomsStr;
    /**
     * Sample indexes within a trace that get a dashed circle. The same list is checked for every
     * trace.
     */
    List<Integer> tagIndexes;
    String deviceMacAddress;
    String deviceFirmwareVersion;
    String appVersion;
    LibConfig.PCB_VERSION_TYPES pcbVersion;
    float scaleLevel;
    int speedVal;
    boolean doSave;
    boolean doShow;
    /**
     * Per-sample flags aligned to the end of each trace, where a value of 1 adds a blue dot when
     * critical points are colourised.
     */
    int[] RPeaks;
    int[] locs;
    /**
     * Grid placement in millimetres on the 210 x 297 mm page: the grid starts 5 mm from the left
     * and 35 mm from the top and measures 200 x 240 mm.
     */
    private final float gridTopXmm = 5f;
    private final float gridTopYmm = 35f;
    private final float gridWmm = 200f;
    private final float gridHmm = 240f;
    private final float offsetmm = 5f;
    private final int ecgLineSecondLen = 8;
    private final int ecgLineSampleCount = 1600;
    private final int ScaleSymbolLenInSampleOrder = 200;
    private final int ecgLineCountInPage = 8;
    private final int ecgPageSampleCount = 12600;
    /**
     * These pixel values are filled in by export, and exportPage reads them, so export must run
     * before any page is drawn.
     */
    float unitpx;
    /**
     * Ten millimetres per millivolt before scaleLevel is applied, matching the mm/mV figure
     * printed in the header.
     */
    float unitMVpx;
    float gridTopXpx;
    float gridTopYpx;
    float gridWpx;
    float gridHpx;
    /**
     * lineSpace is the 4 mm pitch of header and footer text. spaceBetweenEcgTraces is the 15 mm
     * gap kept above each ECG row.
     */
    float lineSpace;
    float spaceBetweenEcgTraces;

    @Override
    protected Integer doInBackground(ExportECGParams... params) {
        try
        {
            // The pages must be rendered before the PDF is written, because convertToPDF only
            // receives the finished bitmaps.
            Bitmap[] bitmaps = export(params[0]);
            // One-element array used as an out parameter. It stays null inside when convertToPDF
            // fails before creating the Uri.
            Uri []outputUri = new Uri[1];
            Integer msg = convertToPDF(bitmaps, outputUri).Val();
            if(doShow)
            {
                if(outputUri != null && outputUri[0] != null && outputUri[0] != Uri.EMPTY) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK lets a non-activity context start the viewer, and the read grant
                    // lets the viewer open the content Uri.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.setDataAndType(outputUri[0], "application/pdf");
                    if(context != null) {
                        context.startActivity(i);
                    }
                }
            }
            return msg;
        }
        catch (Exception ee)
        {
            // Any exception, including one from starting the viewer, is recorded and the task
            // reports Failed.
            LibExHandler.addExData(TAG, ee, ee.getMessage());
        }
        return MsgEnum.Failed.Val();
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected void onPostExecute(Integer result) {
        // Recorded exception data is drained here on the UI thread before the result is shown.
        LibExHandler.drainExData(context);
        // A successful save shows no toast.
        if(result == MsgEnum.Saved.Val())
        {

        }
        else if(result == MsgEnum.Failed.Val())
        {
            Toast.makeText(context, context.getString(R.string.ecgNotSaved), Toast.LENGTH_SHORT).show();
        }
        else if(result == MsgEnum.ErrorOnExport.Val())
        {
            Toast.makeText(context, context.getString(R.string.errorOnExporting), Toast.LENGTH_SHORT).show();
        }
    }
    static Size A4Sizemm()
    {
        final Size size = new Size(210, 297);
        return size;
    }
    /**
     * Converts the A4 millimetre size with Utils.mm2px and truncates each side to whole pixels.
     */
    static Size A4Sizepx(Context context)
    {
        final Size size = new Size((int)Utils.mm2px(context, A4Sizemm().getWidth()), (int)Utils.mm2px(context, A4Sizemm().getHeight()));
        return size;
    }
    /**
     * Each paint setter resets style, colour and width, so a single Paint can switch between roles
     * without leftovers from the previous role.
     */
    private static void setPaintDefault(Paint p)
    {
        p.setAntiAlias(false);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.GRAY);
        p.setStrokeWidth(1f);
    }
    private static void setPaintDot(Paint p)
    {
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.RED);
        p.setStrokeWidth(2f);
    }
    private static void setPaintGridMain(Paint p)
    {
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.BLACK);
        p.setStrokeWidth(2f);
    }
    private static void setPaintScaleUnit(Paint p)
    {
        p.setAntiAlias(false);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.BLACK);
        p.setStrokeWidth(4f);
    }
    private static void setPaintForText(Paint p)
    {
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.BLACK);

        p.setTextSize(25f);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
    }
    private static void setPaintForTextBold(Paint p)
    {
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.BLACK);

        p.setTextSize(25f);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    /**
     * Draws a bold label followed directly by a regular value, placed after the measured label
     * width. The paint is left in the regular text state.
     */
    void writeText(Canvas c, String text1, String text2, float posx, float posy, Paint paint) {
        setPaintForTextBold(paint);
        float w = paint.measureText(text1);
        c.drawText(text1, posx, posy, paint);
        setPaintForText(paint);
        c.drawText(text2, posx + w, posy, paint);
    }

    int speedCoeff = 1;
    /**
     * Lays out every trace into pages and returns them in page order, with page numbers drawn on
     * each page.
     */
    Bitmap []export(ExportECGParams params) {
        unitpx = Utils.mm2px(context, 1);
        unitMVpx = unitpx * 10;
        gridTopXpx =  gridTopXmm * unitpx;
        gridTopYpx = gridTopYmm * unitpx;
        gridWpx = gridWmm * unitpx;
        gridHpx = gridHmm * unitpx;
        lineSpace = 4 * unitpx;
        spaceBetweenEcgTraces = 1.5f * unitMVpx;
        List <Bitmap> outputBitmapList = new ArrayList<>();
        // Null or empty traces are skipped.
        for (int k = 0; k < params.ecgList.size(); k++) {
            Float []listFloatObj = params.ecgList.get(k);
            if(listFloatObj != null && listFloatObj.length != 0) {
                // toPrimitive builds a new array, so the 40 markers exportPage writes into it do
                // not touch params.ecgList. The same array is shared across all pages of this
                // trace.
                float[] outputECG = ArrayUtils.toPrimitive(listFloatObj);
                List<Bitmap> tempBitmapList = new ArrayList<>();
                MutableInt pageEnd = new MutableInt(0);
                int start = 0;
                int pageNum = 0;
                // Continues until the last sample has been drawn. A one-sample trace never enters
                // the loop and adds no page.
                while (pageEnd.getValue() < (outputECG.length - 1)) {
                    Bitmap b = null;
                    // For the second and later traces, an existing page is reused so the trace is
                    // drawn on top of the earlier ones.
                    if(outputBitmapList.size() > 0  && pageNum < outputBitmapList.size()) {
                        b = outputBitmapList.get(pageNum);
                    }
                    // The first trace is red only when several traces are exported. Otherwise
                    // every trace is black.
                    Bitmap resultBitmap = exportPage(b, k == 0 && params.ecgList.size() > 1 ? Color.RED
                            : Color.BLACK, outputECG, start, outputECG.length, pageNum, pageEnd);
                    // New pages are held apart and appended after this trace, so the lookup above
                    // only finds pages from earlier traces.
                    if (b == null && resultBitmap != null) {
                        tempBitmapList.add(resultBitmap);
                    }
                    // The next page starts on the sample after the last one drawn, or restarts the
                    // same row after the oversized-row marking.
                    start = pageEnd.getValue()  + 1;
                    // a page that drew nothing is laid out again
                    if (resultBitmap != null) pageNum++;
                }
                outputBitmapList.addAll(tempBitmapList);
            }
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);

        setPaintForText(paint);
        for (int pageNum = 0; pageNum < outputBitmapList.size(); pageNum++) {
            // Page numbers use the final total, e.g. "2 of 3", so they can only be drawn after all
            // traces are laid out.
            String num = (pageNum + 1) + " of " + outputBitmapList.size();
            Bitmap b = outputBitmapList.get(pageNum);
            float w = paint.measureText(num);
            Canvas c = new Canvas(b);
            // The label is centred horizontally one text line below the grid.
            c.drawText(num, gridTopXpx + gridWpx / 2 - w / 2, gridTopYpx + gridHpx + lineSpace, paint);
        }
        return outputBitmapList.toArray(new Bitmap[0]);
    }
    /**
     * Draws the header, footer, grid, calibration pulse and as many ECG rows as fit, starting at
     * sample start. It returns the bitmap, or null on an exception or when an oversized row is hit
     * before any sample is drawn on this page.
     */
    Bitmap exportPage(Bitmap b, int color, float []ecg, int start, int end, int pageNum, MutableInt pageEnd)
    {
        boolean isNewPage = false;
        if(b == null) {
            isNewPage = true;
        }
        // start - 1 means no sample has been drawn yet. lastValueOfEnd keeps that value, so the
        // early return can detect a page that drew nothing.
        pageEnd.setValue(start - 1);
        final int lastValueOfEnd = pageEnd.getValue();
        int ecgLen = end - start;
        if(b == null) {
            // RGB_565 has no alpha. Only a new page is filled white, so an overlaid page keeps the
            // earlier trace.
            b = Bitmap.createBitmap((A4Sizepx(context).getWidth()), (A4Sizepx(context).getHeight()), Bitmap.Config.RGB_565);
        }
        try {
            Canvas c = new Canvas(b);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAntiAlias(true);
            if(isNewPage)
                c.drawColor(Color.WHITE);

            final Paint paintDot = new Paint();
            paintDot.setStyle(Paint.Style.STROKE);
            paintDot.setStrokeJoin(Paint.Join.ROUND);
            paintDot.setStrokeCap(Paint.Cap.ROUND);
            paintDot.setAntiAlias(false);
            paintDot.setColor(Color.RED);
            paintDot.setStrokeWidth(20);
            float posx = 0, posy = 0;

            // The logo is 20 mm wide, keeps its aspect ratio and has its bottom edge 5 mm above
            // the grid.
            Bitmap heartLogoBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.zivatec_bb);
            float w = unitpx * 20;
            float h = ((float)heartLogoBmp.getHeight() / (float)heartLogoBmp.getWidth()) * w;
            posy = gridTopYpx - h - (unitpx * 5);
            posx = gridTopXpx + gridWpx - w;
            c.drawBitmap(heartLogoBmp, new Rect(0, 0, heartLogoBmp.getWidth(), heartLogoBmp.getHeight()), new RectF(posx, posy, posx + w, posy + h),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
            // Header text starts at the logo's vertical middle. With a patient name, it moves up
            // by one logo height to fit the extra line.
            posy = posy + h / 2;

            if(pname != null && pname.length() > 0){
                posy = posy - h;
                writeText(c, "Patient:     ", pname, gridTopXpx, posy, paint);
                posy += lineSpace;
            }
            // Falls back to formatting rawDT when pdate is empty.
            writeText(c, "Recorded:     ", pdate.length() > 0 ? pdate : Utils.UtcInstantToDateString(rawDT, "EEEE MMMM dd, yyyy hh:mm:ss a"), gridTopXpx, posy, paint);
            // Uses the whole trace length at 200 samples per second, rounded up: 1650 samples give
            // 9 seconds on every page.
            String ecgDuration = ((int)Math.ceil(ecg.length / (float)200)) +" " + "seconds";
            posy += lineSpace;
            writeText(c, "Duration:      ", ecgDuration, gridTopXpx, posy, paint);

            // Values outside the normal range print as "--".
            String heartRateTxt = Utils.hrIsInNormalRange(heartRate)?heartRate+"bpm":"--";
            posy += lineSpace;
            writeText(c, context.getString(R.string.rpt_heart_rate)+":   ", heartRateTxt, gridTopXpx, posy, paint);

            // scaleLevel 1 prints as 10mm/mV.
            final String ecgFeatureStr = "Sampling Frequency: 200Hz,  Scale:"+speedVal+"mm/s, "+(int)(scaleLevel*10)+"mm/mV";
            setPaintForText(paint);
            float w2 = paint.measureText(ecgFeatureStr);
            // Right-aligned, with its baseline 2.5 mm above the grid.
            c.drawText(ecgFeatureStr, gridTopXpx + gridWpx - w2, gridTopYpx - (unitpx * 5) + (unitpx * 5) / 2, paint);
            if(!TextUtils.isEmpty(deviceMacAddress)) {
                // Colons are stripped from the MAC address, e.g. AA:BB becomes AABB.
                String deviceText = "BID: " + deviceMacAddress.replace(":", "");
                if (!TextUtils.isEmpty(deviceFirmwareVersion)) {
                    deviceText += ", " + deviceFirmwareVersion;
                }
                if(pcbVersion != null)
                {
                    deviceText += " - " + LibConfig.PCBtoShortString(pcbVersion);
                }
                setPaintForText(paint);
                c.drawText(context.getString(LibConfig.DeviceIsPocket() ? R.string.rpt_DevicePocket : R.string.rpt_DevicePatch) + " " + deviceText, gridTopXpx, gridTopYpx + gridHpx + lineSpace, paint);
                c.drawText(LibConfig.getAppName(context) + " " + context.getString(R.string.rpt_AppVersion) + ": " + appVersion, gridTopXpx, gridTopYpx + gridHpx + lineSpace * 2, paint);
            }

            // The field itself is replaced, so later pages and traces reuse "---".
            if(noteVal == null || noteVal.length() == 0) {
                noteVal = "---";
            }
            final String noteText = LibConfig.getBuildForLab() ? "Patient Name:     " : "Patient Note:     ";
            writeText(c, noteText, noteVal, gridTopXpx, gridTopYpx + gridHpx + lineSpace * 3, paint);

            String patientActivity = activityStr;
            if(patientActivity != null && patientActivity.length() > 0){
                writeText(c, "Patient Activity:     ", patientActivity, gridTopXpx, gridTopYpx + gridHpx + lineSpace * 4, paint);
            }
            String patientSymptoms = symptomsStr;
            if(patientSymptoms != null && patientSymptoms.length() > 0) {
                writeText(c, "Patient Symptoms:     ", patientSymptoms, gridTopXpx, gridTopYpx + gridHpx + lineSpace * 5, paint);
            }
            String msg = context.getString(R.string.Copyright);
            w = paint.measureText(msg);
            c.drawText(msg, gridTopXpx + gridWpx - w, gridTopYpx + gridHpx + lineSpace, paint);
            msg = context.getString(R.string.CompanyWebAddress);
            w = paint.measureText(msg);
            c.drawText(msg, gridTopXpx + gridWpx - w, gridTopYpx + gridHpx + lineSpace * 2, paint);
            // Grid size in millimetres, the same as gridWmm and gridHmm.
            int ww = 200;
            int hh = 240;

            
            if(!LibConfig.getPdfReduceFileSize()) {

                // Dots at every 1mm position that is not on a 5mm grid line
                List<Float> listDots = new ArrayList<>();
                // Columns 0..200 have 160 positions off the 5 mm lines, and rows 0..240 have 192,
                // giving 30720 dots (61440 floats) drawn in a single drawPoints call.
                for (float i = 0; i <= hh; i++) {
                    for (float j = 0; j <= ww; j++) {
                        if (j % 5 == 0 || i % 5 == 0) {
                            continue;
                        }
                        listDots.add(gridTopXpx + unitpx * j);
                        listDots.add(gridTopYpx + unitpx * i);
                    }
                }
                float[] tmpDots = new float[listDots.size()];
                // Removing from the end means the ArrayList never shifts its remaining elements.
                for (int i = tmpDots.length - 1; i >= 0; i--) {
                    tmpDots[i] = listDots.remove(i);
                }
                listDots.clear();
                setPaintDot(paint);
                c.drawPoints(tmpDots, paint);
            }

            float gridY = gridTopYpx;
            float gridY2 = gridTopYpx + gridHpx;
            // Vertical lines every 5 mm, with heavy lines every 25 mm.
            for (int i = 0; i <= ww; i += 5) {
                float gridX = gridTopXpx + (i * unitpx);
                if((i % 25) == 0) {
                    setPaintGridMain(paint);
                }
                else {
                    setPaintDefault(paint);
                }
                c.drawLine(gridX, gridY, gridX, gridY2, paint);
            }
            float gridX = gridTopXpx;
            float gridX2 = gridTopXpx + gridWpx;
            // Horizontal lines every 5 mm, with heavy lines every 30 mm.
            for (int i = 0; i <= hh; i += 5) {
                double gridY1 = gridTopYpx + (i * unitpx);
                if((i % 30) == 0) {
                    setPaintGridMain(paint);
                }
                else {
                    setPaintDefault(paint);
                }
                c.drawLine(gridX, (float)gridY1, gridX2, (float)gridY1, paint);
            }
            // At 200 samples per second and 25 mm/s, each sample is 0.125 mm wide, and speedCoeff
            // multiplies that width.
            final float EcgSampleWIdthPx = (5/40.0f)*unitpx*speedCoeff;
            // A full row fills the 200 mm grid: 1600 samples x 0.125 mm at speedCoeff 1, or 800 x
            // 0.25 mm at 2.
            final int ecgSampleCount = 200 * 8 / speedCoeff;
            // Calibration pulse drawn at the top left of the grid
            float calibLine = (gridTopYpx + unitMVpx * (Math.max(2, scaleLevel) + .5f));
            // At speedCoeff 1 and scaleLevel 1, the pulse runs flat from 2.5 to 5 mm, rises 10 mm
            // (1 mV), runs 5 mm across, drops back and runs flat to 15 mm. This stays inside the
            // 25 mm the first row leaves free.
            float scaleStep = EcgSampleWIdthPx * 20;
            float scale2MM = gridTopXpx + scaleStep;
            Path path = new Path();
            path.reset();
            path.moveTo(scale2MM, calibLine);
            path.lineTo(scale2MM, calibLine);
            scale2MM = scale2MM + scaleStep;
            path.lineTo(scale2MM, calibLine);
            float lenMV = 10 * unitpx * scaleLevel;
            path.lineTo(scale2MM, calibLine - lenMV);
            path.lineTo(scale2MM + 5 * unitpx * speedCoeff, calibLine - lenMV);
            path.lineTo(scale2MM + 5 * unitpx * speedCoeff, calibLine);
            scale2MM = scale2MM + 5 * unitpx * speedCoeff;
            path.lineTo(scale2MM + scaleStep, calibLine);

            setPaintScaleUnit(paint);
            c.drawPath(path, paint);

            String msgStr = " ecg.length:"+ecg.length+" - ecgLen:"+ecgLen;
            int i = start;
            int segmentLineNumber = 1;
            setPaintGridMain(paint);
            float lineStartPosY = gridTopYpx;
            boolean rewindEcgLine = false;
            // Each pass lays out one row of at most ecgSampleCount samples until the samples run
            // out or the page is full.
            for(; i < end; ) {
                rewindEcgLine = (segmentLineNumber == 1) ? true : false;
                float lineStartPosX = rewindEcgLine ? gridTopXpx + (25 * unitpx) : gridTopXpx;
                // The first row on a page loses the 25 mm pulse margin. At speedCoeff 1 that is
                // 200 samples, so 1400 samples span 25 to 200 mm.
                int seg = rewindEcgLine ? ecgSampleCount - ((2 / speedCoeff) * 100) : ecgSampleCount;
                int segEnd = i + seg;
                // The last row may be shorter than a full row.
                int e = Math.min(ecg.length, segEnd);
                String sss1 = "pageNum: "+(pageNum+1)+" - segmentLineNumber: "+segmentLineNumber+" - i:"+i;
                sss1 += "\necgSegmentIndex: ["+i+" ~ "+e+"] Len:"+(e - i);
                sss1 += "\nlineStartPosX:"+lineStartPosX+" - lineStartPosY:"+lineStartPosY;
                sss1 += "";
                float [] segmentArray = ArrayUtils.subarray(ecg, i, e);

                // A value of 40 marks samples excluded from drawing
                float []tmp = ArrayUtils.removeAllOccurences(segmentArray, 40);
                // A row with no drawable samples counts as consumed through e but takes no
                // vertical space, so the next row is drawn at the same height.
                if(segmentArray == null || segmentArray.length == 0 || tmp == null || tmp.length == 0){
                    pageEnd.setValue(e);
                    segmentLineNumber++;
                    i = segEnd;
                    continue;
                }
                // Minimum and maximum come from drawable samples only, so the marker value never
                // sets the row height.
                float[] minMax = ArrayListHelper.getMinMax(tmp, new int[2]);
                float minval = minMax[0];
                float maxval = minMax[1];

                // A 2 mV range at scaleLevel 1 gives a 20 mm tall row.
                float hei = (maxval - minval) * unitMVpx * scaleLevel;
                // A row taller than the whole grid, with the gap above it, can never fit, so its
                // lowest and highest samples are overwritten with the 40 marker in the caller's
                // array and the page returns early. The caller resumes from pageEnd + 1, so the
                // same samples are laid out again without those extremes, repeating until the row
                // fits. Null is returned only when nothing was drawn on this page since entry.
                if(hei + spaceBetweenEcgTraces > gridHpx){
                    // indexOf finds the first occurrence within the segment, and adding i converts
                    // that to an index into the whole trace.
                    int minIdx = ArrayUtils.indexOf(segmentArray, minval);
                    int maxIdx = ArrayUtils.indexOf(segmentArray, maxval);
                    ecg[minIdx+i] = 40;
                    ecg[maxIdx+i] = 40;
                    return pageEnd.getValue() == lastValueOfEnd ? null : b;
                }
                // Rows stack by their own height plus the 15 mm gap. lineStartPosY becomes the row
                // baseline, which the row minimum maps to.
                lineStartPosY += hei;
                lineStartPosY += spaceBetweenEcgTraces;
                // pageEnd still points at the last sample drawn, so the caller restarts this row
                // on the next page. The first non-empty row on a page always passes this test
                // because of the height check above.
                if(lineStartPosY > (gridTopYpx + gridHpx)){
                    return b;
                }
                while ((i < ecgLen) && (ecg[i] == 40))
                    i++;
                if (i < e) {
                    Path ecgPath = new Path();
                    ecgPath.reset();
                    // The row baseline corresponds to the row minimum, and larger values go
                    // upward. With a minimum of -0.5 and a sample of 1.0, the point sits 1.5 mV ×
                    // 10 mm × scaleLevel above the baseline, as the calibration pulse.
                    ecgPath.moveTo(lineStartPosX, lineStartPosY - ((ecg[i] - minval) * unitMVpx * scaleLevel));
                    boolean moveToNextPosition = false;
                    // pageEnd advances with each sample, so a page that fills up mid-trace reports
                    // exactly where it stopped.
                    for (int k = i; k < e; k++) {
                        pageEnd.setValue(k);
                        final float pixelValueY = lineStartPosY - ((ecg[k] - minval) * unitMVpx * scaleLevel);
                        final float pixelValueX = lineStartPosX + (EcgSampleWIdthPx * (k - i));
                        final PointF lastPointedPoint = new PointF(pixelValueX, pixelValueY);
                        // A marked sample strokes the path drawn so far and breaks the line, so
                        // the next drawable sample starts a new subpath instead of being joined
                        // across the gap.
                        if (ecg[k] == 40) {
                            paint.setColor(color);
                            c.drawPath(ecgPath, paint);
                            moveToNextPosition = true;
                        }
                        else {
                            if (moveToNextPosition) {
                                ecgPath.moveTo(lastPointedPoint.x, lastPointedPoint.y);
                                moveToNextPosition = false;
                            }
                            ecgPath.lineTo(lastPointedPoint.x, lastPointedPoint.y);
                            if(LibConfig.getPdfColorizeCriticalPoints()) {
                                // RPeaks covers the end of the trace: with 2000 samples and 1800
                                // flags, sample 200 maps to RPeaks[0], and earlier samples give a
                                // negative index and are skipped.
                                int idx = RPeaks == null ? -1 : k - (ecg.length - RPeaks.length);
                                if (idx >= 0 && idx < RPeaks.length) {
                                    if (RPeaks[idx] == 1) {
                                        paintDot.setColor(Color.BLUE);
                                        paintDot.setPathEffect(null); // a tag circle may have changed it
                                        paintDot.setStrokeWidth(20);
                                        c.drawPoint(lastPointedPoint.x, lastPointedPoint.y, paintDot);
                                    }
                                }
                            }
                            final boolean containsInLocation = tagIndexes != null && tagIndexes.contains(k);
                            if(containsInLocation){
                                paintDot.setColor(context.getResources().getColor(R.color.colorTertiary));
                                // The dashed effect stays on paintDot, which is why the R-peak
                                // branch clears it.
                                paintDot.setPathEffect(new DashPathEffect(new float[]{5, 5}, 3));
                                paintDot.setStyle(Paint.Style.STROKE);
                                paintDot.setStrokeWidth(2);
                                c.drawCircle(lastPointedPoint.x, lastPointedPoint.y, 30, paintDot);
                            }
                        }
                    }
                    // Strokes the whole row path in the trace colour. Parts already stroked at
                    // markers are drawn again in the same place.
                    paint.setColor(color);
                    c.drawPath(ecgPath, paint);
                }
                // The next row starts at segEnd, so skipped leading markers do not shift the row
                // boundaries.
                i = segEnd;
                segmentLineNumber++;
            }
            return b;
        }
        catch(Exception ee) {
            LibExHandler.addExData(TAG, ee, ee.getMessage());
            return null;
        }
    }

    /**
     * Writes every bitmap as one page of dirFile/fileName.pdf and puts a viewer Uri in
     * outputUri[0]. It returns Saved, or ErrorOnExport when an exception escapes.
     */
    MsgEnum convertToPDF(Bitmap[] bitmapList, Uri[] outputUri) {
        try {
            File sdCardDir = null;
            String filepath = null;
            File dir = null;
            // When external storage is not mounted, sdCardDir stays null and the FileOutputStream
            // constructor throws, which ends in ErrorOnExport.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                dir = new File(dirFile);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                filepath = dir.getAbsolutePath() + File.separator + fileName + ".pdf";
                sdCardDir = new File(filepath);
            }

            FileOutputStream fos = null;
            fos = new FileOutputStream(sdCardDir);
            Document document = new Document();
            PdfWriter.getInstance(document, fos);
            document.open();
            document.setMargins(0, 0, 0, 0);

            for (Bitmap bitmap : bitmapList) {
                if(saveAsPDF) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Each bitmap is encoded as a quality-100 JPEG in memory, which is the form
                    // iText's Image takes here.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    try {
                        Image img = Image.getInstance(stream.toByteArray());
                        // Percentage that fits the image to the page width minus the margins: a
                        // 595-point usable width and a 1190-pixel image give 50.
                        float scaler = (((document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin() - 0) / img.getWidth())) * 100;
                        String s1 = "scaler: "+scaler+" - documentPageSize(w,h):("+document.getPageSize().getWidth()+","+document.getPageSize().getHeight()+
                                        ") - document.leftMargin:"+document.leftMargin()+" - document.rightMargin:"+document.rightMargin();
                        s1 += "\nImage(w,h):("+img.getWidth()+","+img.getHeight()+")";
                        img.scalePercent(scaler);
                        img.setAlignment(Image.ALIGN_MIDDLE);
                        // Each image is placed on its own page.
                        document.newPage();
                        document.add(img);
                    }
                    catch (Exception e) {
                        // A page that fails is logged and left out, and the remaining pages are
                        // still written.
                        LibExHandler.addExData(TAG, e, e.getMessage());
                    }
                }
            }
            if(saveAsPDF) {
                document.close();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // getUriForFile needs a FileProvider declared with this authority. If it is
                    // missing, the call throws and the result is ErrorOnExport.
                    outputUri[0] = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", sdCardDir);
                } else {
                    outputUri[0] = Uri.fromFile(sdCardDir);
                }

            }
            // Saved is returned even if some pages were dropped above.
            return MsgEnum.Saved;
        }
        catch(Exception e){
            LibExHandler.addExData(TAG, e, e.getMessage());
            return MsgEnum.ErrorOnExport;
        }
    }
}
