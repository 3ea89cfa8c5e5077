/*
 * Renders an ECG recording onto an A4-sized RGB_565 bitmap as a paper-style report, saves it as a
 * JPEG and can open it in a viewer. As an AsyncTask, doInBackground unboxes the Float samples and
 * calls export, which draws the header text, the millimetre grid, a calibration pulse, the trace
 * rows and the coloured marker dots. The bitmap then goes to saveGraph, which writes the file and
 * returns its Uri through a one-element array. The MsgEnum code returned by the background step
 * reaches onPostExecute on the main thread, which picks the toast. All canvas geometry is planned
 * in millimetres and converted to pixels with Utils.mm2px.
 */
package com.dallatec.ecgproject.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.models.HRModel;
import com.dallatec.ecgproject.models.PacketDeviceInfoModel;
import com.dallatec.ecgproject.services.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

public class ExportECG extends AsyncTask<Float, Integer, Integer> {
    private static final String TAG = ExportECG.class.getSimpleName();

    Context context;
    String fileName;
    Date reportDate;
    String dirFile;
    int heartRate;
    float scaleLevel;
    boolean doSave, doShow;
    /**
     * Per-sample flag arrays taken from the constructor's qrs, t and p arguments. An entry of 1
     * draws a red, green or blue dot on the matching trace sample. Indexes line up with the end of
     * the ecg array, as worked out in export.
     */
    int[] RPeaks;
    int[] tfPoints;
    int[] iRs;

    /**
     * Stroke widths in pixels for ordinary grid lines, main grid lines and the calibration pulse;
     * the marker dots use five times the last one.
     */
    static float strokeDefaultW = 1.0f;
    static float strokeGridW = 2.0f;
    static float strokeScaleUnitW = 4.0f;

    /**
     * Holds only settings, since the samples arrive later as execute arguments. reportDate is also
     * the key for the device-info and note lookups in export, and dirFile is read from
     * Config.getAppFolderPath here at construction.
     */
    public ExportECG(Context context, String fileName, long timeMiliSecond, int heartRate, float scaleLevel,
                     boolean doSave, boolean doShow,
                     int[] qrs, int[] t, int[] p) {
        this.context = context;
        this.fileName = fileName;
        reportDate = new Date(timeMiliSecond);

        dirFile = Config.getAppFolderPath(this.context);
        this.heartRate = heartRate;
        this.scaleLevel = scaleLevel;
        this.doSave = doSave;
        this.doShow = doShow;

        this.RPeaks = qrs;
        this.tfPoints = t;
        this.iRs = p;
    }

    /**
     * Result codes carried as the AsyncTask's Integer result from doInBackground to onPostExecute,
     * which compares them through Val.
     */
    enum MsgEnum {
        Saved(0),
        Failed(1),
        ErrorOnExport(2);
        int value;

        MsgEnum(int value) {
            this.value = value;
        }

        public int Val() {
            return value;
        }
    }

    /**
     * Runs off the main thread. Returns ErrorOnExport when export yields null and otherwise the
     * saveGraph code; any exception is logged to Crashlytics and reported as Failed. The file is
     * written whether or not doSave is set.
     */
    @Override
    protected Integer doInBackground(Float... floats) {
        try {
            Bitmap export = export(ArrayUtils.toPrimitive(floats));
            if (export == null)
                return MsgEnum.ErrorOnExport.Val();

            // One-element array used as an output parameter; saveGraph fills it only on success.
            Uri[] uri = new Uri[1];
            Integer result = saveGraph(export, uri).Val();

            // The viewer starts only when a Uri was produced. The read-grant flag lets it open a
            // FileProvider content Uri, and NEW_TASK allows starting it from a non-Activity
            // context.
            if (doShow && uri[0] != null && uri[0] != Uri.EMPTY) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.setDataAndType(uri[0], "image/*");
                if (context != null)
                    context.startActivity(intent);

            }

            return result;

        } catch (Exception exp) {
            exp.printStackTrace();
            Crashlytics.logException(exp);
        }

        return MsgEnum.Failed.Val();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the main thread with the code from doInBackground. A Saved result shows the full
     * file path only when doSave is set; each failure code shows its own message.
     */
    @Override
    protected void onPostExecute(Integer integer) {
        if (integer == MsgEnum.Saved.Val()) {
            if (doSave)
                Toast.makeText(context, context.getString(R.string.ecgSaved) + "\r\n" + dirFile + fileName + ".jpg",
                        Toast.LENGTH_SHORT).show();

        } else if (integer == MsgEnum.Failed.Val()) {
            Toast.makeText(context, context.getString(R.string.ecgNotSaved), Toast.LENGTH_SHORT).show();

        } else if (integer == MsgEnum.ErrorOnExport.Val()) {
            Toast.makeText(context, context.getString(R.string.errorOnExporting), Toast.LENGTH_SHORT).show();
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static Size A4Sizemm() {
        return new Size(210, 297);
    }

    /**
     * Converts the 210 by 297 mm page to pixels through Utils.mm2px, truncating each side to an
     * int.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static Size A4Sizepx(Context context) {
        return new Size((int) Utils.mm2px(context, A4Sizemm().getWidth()), (int) Utils.mm2px(context, A4Sizemm().getHeight()));
    }

    /**
     * These helpers reconfigure the one shared Paint in place. Each drawing step calls one first,
     * because the previous step may have left a different style, colour or width.
     */
    private static void setPaintDefault(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(strokeDefaultW);
    }

    private static void setPaintGridMain(Paint paint) {
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokeGridW);
    }

    private static void setPaintScaleUnit(Paint paint) {
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokeScaleUnitW);
    }

    private static void setPaintForText(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(25);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
    }

    private static void setPaintForTextBold(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(25);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    /**
     * Draws a bold label, then the normal value right after it by shifting x by the bold text's
     * measured width. Leaves paint in the normal text style, which later measureText calls rely
     * on.
     */
    void writeText(Canvas canvas, String strBold, String strNormal, float x, float y, Paint paint) {
        setPaintForTextBold(paint);
        float textWidth = paint.measureText(strBold);
        canvas.drawText(strBold, x, y, paint);
        setPaintForText(paint);
        canvas.drawText(strNormal, x + textWidth, y, paint);
    }

    /**
     * Builds the whole report on a fresh A4 bitmap and returns null if any drawing step throws.
     * Each sample unit is drawn 10 mm above its row baseline, samples sit 0.125 mm apart, and a
     * value of 40 marks a gap in the trace.
     */
    Bitmap export(float[] ecg) {
        Bitmap result = Bitmap.createBitmap(A4Sizepx(context).getWidth(), A4Sizepx(context).getHeight(), Bitmap.Config.RGB_565);

        try {
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAntiAlias(true);

            //set canvas full backgroundColor
            canvas.drawColor(Color.WHITE);

            // Paint for the marker dots. The round cap makes each 20 px point a disc, and the
            // colour is set again before every dot.
            Paint paint_dot = new Paint();
            paint_dot.setStyle(Paint.Style.STROKE);
            paint_dot.setStrokeJoin(Paint.Join.ROUND);
            paint_dot.setStrokeCap(Paint.Cap.ROUND);
            paint_dot.setAntiAlias(false);
            paint_dot.setColor(Color.RED);
            paint_dot.setStrokeWidth(strokeScaleUnitW * 5);


            // Layout is in millimetres, with gridXChar being 1 mm in pixels. The grid starts 35 mm
            // from the top and is 240 mm tall and 200 mm wide, so with the 5 mm left margin its
            // right edge is at 205 mm of the 210 mm page.
            float gridXChar = Utils.mm2px(context, 1);
            float gridYChar = gridXChar * 10;  // 1 grid = 1mm --> 10-grid 10mm
            float gridYCharHalf = gridXChar * 5;  // 1grid = 1mm --> 5-grid 5mm
            float gridYLetterTop = gridXChar * 35;
            float gridYMainH = gridXChar * 240;

            //logo
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_plus);
            float imgHeight = gridXChar * 20;
            // imgHeight serves as the drawn width and imgWidth as the drawn height, scaled by the
            // logo's aspect ratio. The logo is right-aligned on the grid's right edge, with its
            // bottom 5 mm above the grid.
            float imgWidth = (float) bmp.getHeight() / bmp.getWidth() * imgHeight;
            float paddingLeft = gridYCharHalf;
            float gridXMainW = paddingLeft + gridXChar * 200;  // right edge of the grid
            canvas.drawBitmap(bmp,
                    new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                    new RectF(gridXMainW - imgHeight, gridYLetterTop - gridYCharHalf - imgWidth,
                            gridXMainW, gridYLetterTop - gridYCharHalf),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

            float lineSpace = gridXChar * 4;
            // Puts the first header line at the vertical middle of the logo; each later line is 4
            // mm lower.
            float startTextY = gridYLetterTop - gridYCharHalf  //top-padding
                    - imgWidth + imgWidth / 2;

            SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMMM dd, yyyy hh:mm:ss a");

            String reportTime = sdf.format(reportDate);
            writeText(canvas, "Recorded:     ", reportTime, paddingLeft, startTextY, paint);


            startTextY += lineSpace;
            // Assumes 200 samples per second and rounds up. For example, 1601 samples give 8.005,
            // shown as 9 seconds.
            int duration = (int) Math.ceil((float) ecg.length / 200);

            writeText(canvas, "Duration:      ", duration + " seconds",
                    paddingLeft, startTextY, paint);

            // show Heart-rate
            startTextY += lineSpace;
            // Heart rates outside the normal range are shown as dashes rather than a number.
            String strHr = HeartRateSensor.hrIsInNormalRange(heartRate) ? String.valueOf(heartRate) + "bpm" : "--";
            writeText(canvas, context.getString(R.string.heart_rate) + ":   ", strHr,
                    paddingLeft, startTextY, paint);


            // Right-aligned to the grid edge, 2.5 mm above the grid. A scaleLevel of 1 prints
            // 10.0mm/mV, which matches the calibration pulse height of 10 mm per level.
            String strTempInfo = "Frequency: 200Hz,  Scale:25mm/s, " + scaleLevel * 10 + "mm/mV";

            setPaintForText(paint);
            canvas.drawText(strTempInfo,
                    gridXMainW - paint.measureText(strTempInfo),
                    gridYLetterTop - gridYCharHalf + paddingLeft / 2, paint);


            /******  DeviceInfo ********/
            PacketDeviceInfoModel pi = PacketDeviceInfoDatabase.getByTime(context, reportDate.getTime());
            // The device footer appears only when a device-info packet is found for the report
            // time. The MAC address is printed without colons, and the firmware version is
            // appended only when it is non-blank.
            if (pi != null) {
                String sn = "BID: " + pi.getDeviceMacAddress().replace(":", "");
                if (pi.getDeviceFirmwareVersion().trim().length() > 0)
                    sn += ", " + pi.getDeviceFirmwareVersion();

                setPaintForText(paint);
                startTextY = gridYLetterTop + gridYMainH;
                canvas.drawText(context.getString(R.string.rpt_Device) + " " + sn, paddingLeft,
                        startTextY + lineSpace, paint);
                canvas.drawText(context.getString(R.string.app_name) + " " + context.getString(R.string.rpt_AppVersion) + ": " + pi.getAppVersion(), paddingLeft,
                        startTextY + lineSpace * 2, paint);
            }
            /******  DeviceInfo ********/

            /****** show Note *******/
            HRModel record = HRDatabase.getByTime(reportDate.getTime(), context);
            // Falls back to dashes when no record exists for the report time or its note is null
            // or empty.
            String strPatientNote = "---";
            if (record != null && record.getNote() != null && record.getNote().length() > 0)
                strPatientNote = record.getNote();

            // Footer lines sit 4, 8 and 12 mm below the grid bottom, which is 275 mm from the top,
            // so they stay inside the 297 mm page. The note takes the third line, and the device
            // info takes the first two on the left.
            startTextY = gridYLetterTop + gridYMainH;
            writeText(canvas, "Patient note:     ", strPatientNote, paddingLeft,
                    startTextY + 3 * lineSpace, paint);


            String strTemp = context.getString(R.string.Copyright);
            canvas.drawText(strTemp, gridXMainW - paint.measureText(strTemp),
                    startTextY + lineSpace, paint);

            strTemp = context.getString(R.string.CompanyWebAddress);
            canvas.drawText(strTemp, gridXMainW - paint.measureText(strTemp),
                    startTextY + 2 * lineSpace, paint);
            /****** show Note *******/


            /**************************************************************
             * draw background grid
             *************************************************************/
            //Draw a 1mm dot for each grid cell
            float[] pts = new float[2 * 241 * 201];
            // pts holds x,y pairs for one dot per millimetre: 201 columns by 241 rows, both edges
            // included, drawn in one drawPoints call.
            int index = 0;
            for (int j = 0; j <= 240; j++) {    //row
                for (int i = 0; i <= 200; i++) {    //col
                    pts[index++] = paddingLeft + i * gridXChar;
                    pts[index++] = gridYLetterTop + gridXChar * j;
                }
            }
            setPaintDefault(paint);
            canvas.drawPoints(pts, paint);


            // Vertical lines run every 5 mm. Every 25 mm, which is one second at 25 mm/s, the
            // thicker main style is used.
            for (int i = 0; i <= 200; i = i + 5) {
                float posX1 = paddingLeft + gridXChar * i;
                float posY1 = gridYLetterTop;   //top

                float posX2 = posX1;
                float posY2 = gridYLetterTop + gridYMainH;  //bottom

                if (i % 25 == 0)    //set main grid
                    setPaintGridMain(paint);
                else setPaintDefault(paint);

                canvas.drawLine(posX1, posY1, posX2, posY2, paint);
            }

            // Horizontal lines run every 5 mm. Every 30 mm, the spacing of the trace rows, the
            // main style is used.
            for (int j = 0; j <= 240; j = j + 5) {
                float posX1 = paddingLeft;  //left
                float posY1 = gridYLetterTop + gridXChar * j;

                float posX2 = gridXMainW; //right
                float posY2 = posY1;

                if (j % 30 == 0)    //set main grid
                    setPaintGridMain(paint);
                else setPaintDefault(paint);

                canvas.drawLine(posX1, posY1, posX2, posY2, paint);
            }


            // minDisY is 5 mm / 40 = 0.125 mm, the horizontal step per sample. At 200 samples per
            // second a second spans 25 mm, matching the printed 25mm/s.
            float minDisY = paddingLeft / 40;
            // The calibration pulse baseline is 30 mm below the grid top, the first trace row.
            // When 2^(scaleLevel-1) equals Constants.GAIN_MAX, the baseline is instead GAIN_MAX
            // times that distance below the grid top.
            float startYPos = gridYLetterTop + gridXChar * 30 * ((Math.pow(2, scaleLevel - 1) == Constants.GAIN_MAX) ? Constants.GAIN_MAX : 1);
            // Pulse shape: 2.5 mm flat starting 2.5 mm into the grid, up scaleLevel × 10 mm, 5 mm
            // across the top, back down, then 2.5 mm flat again.
            float startXPos = paddingLeft + (20 * minDisY);
            Path path = new Path();
            path.reset();
            path.moveTo(startXPos, startYPos);
            path.lineTo(startXPos, startYPos);
            startXPos = startXPos + (20 * minDisY);
            path.lineTo(startXPos, startYPos);
            path.lineTo(startXPos, startYPos - scaleLevel * gridYChar);

            startXPos = startXPos + paddingLeft;
            path.lineTo(startXPos, startYPos - scaleLevel * gridYChar);
            path.lineTo(startXPos, startYPos);

            path.lineTo(startXPos + (20 * minDisY), startYPos);

            setPaintScaleUnit(paint);
            canvas.drawPath(path, paint);
            /***************************************************************
             * !draw background grid
             **************************************************************/

            Log.d(TAG, " ecg.length:" + ecg.length);

            // The trace uses the main grid paint, black at 2 px.
            setPaintGridMain(paint);
            int i = 0, segmentLineNumber = 1;
            // Each pass draws one row, with baselines every 30 mm below the grid top. Rows
            // continue until every sample is used.
            while (i < ecg.length) {
                float lineStartPosX = paddingLeft;

                //each 30 Grid mm is 1 space on the paper
                float lineStartPosY = gridYLetterTop + segmentLineNumber * 30.0f * gridXChar;

                /** First line starts after the scale unit **/
                if (i == 0)
                    lineStartPosX = lineStartPosX + 12.5f * gridXChar;

                // 1600 samples × 0.125 mm = 200 mm, the full grid width. The first row starts 12.5
                // mm in, after the calibration pulse, so 1500 samples bring it to the same right
                // edge.
                int mod = i == 0 ? 1500 : 1600;
                //get ecg array
                int start = i;
                int end = Math.min(ecg.length, i + mod);

                Log.d(TAG, "***************");
                Log.d(TAG, "i:" + i + " - segmentLineNumber:" + segmentLineNumber);
                Log.d(TAG, "ecgSegmentIndex: [" + start + " ~ " + end + "] Len:" + (end - start));
                Log.d(TAG, "lineStartPosX:" + lineStartPosX + " - lineStartPosY:" + lineStartPosY);

                // skip leading gap samples
                while (i < end && ecg[i] == 40) {
                    i++;
                }
                // Leading gap samples are skipped before the path starts. A row made only of gaps
                // draws nothing but still uses up its baseline.
                start = i;

                if (start < end) {
                    path = new Path();
                    path.reset();
                    path.moveTo(lineStartPosX, lineStartPosY - (ecg[start] * gridYChar));

                    boolean needMoveTo = false;
                    for (i = start; i < end; i++) {
                        float y = ecg[i];
                        // A gap sample strokes the path built so far and flags that the next real
                        // sample must start a new subpath with moveTo, so the line is not joined
                        // across the gap.
                        if (y == 40) {
                            canvas.drawPath(path, paint);

                            needMoveTo = true;
                            continue;
                        }

                        if (needMoveTo) {
                            path.moveTo((i - start) * minDisY + lineStartPosX, lineStartPosY - (ecg[i] * gridYChar));
                            needMoveTo = false;
                        }

                        // x comes from the sample's offset within the row, so gaps keep their
                        // horizontal space.
                        float posX = (i - start) * minDisY + lineStartPosX;
                        float posY = lineStartPosY - (ecg[i] * gridYChar);

                        path.lineTo(posX, posY);

                        // Marker arrays are matched to the end of ecg. With 2000 samples and 1500
                        // markers, sample 500 maps to marker 0. The same offset, based on RPeaks'
                        // length, indexes tfPoints and iRs, and without RPeaks no markers are
                        // drawn.
                        int iQRS = (RPeaks == null) ? -1 : (i - (ecg.length - RPeaks.length));
                        if (iQRS >= 0 && iQRS < RPeaks.length && RPeaks[iQRS] == 1) {
                            paint_dot.setColor(Color.RED);
                            canvas.drawPoint(posX, posY, paint_dot);

                        }

                        if (iQRS >= 0 && iQRS < tfPoints.length && tfPoints[iQRS] == 1) {

                            paint_dot.setColor(Color.GREEN);
                            canvas.drawPoint(posX, posY, paint_dot);

                        }

                        if (iQRS >= 0 && iQRS < iRs.length && iRs[iQRS] == 1) {

                            paint_dot.setColor(Color.BLUE);
                            canvas.drawPoint(posX, posY, paint_dot);

                        }
                    }
                    canvas.drawPath(path, paint);
                }
                // Resumes at the row's end even if the inner loop stopped earlier, and the next
                // row gets the next baseline.
                i = end;

                segmentLineNumber++;
            }


            return result;


        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            return null;
        }
    }

    /**
     * Writes bmp as a JPEG at quality 100 to fileName.jpg in dirFile, creating the folder when
     * missing; the target file is chosen only when external storage is mounted. On success it
     * stores a shareable Uri in outputUri[0] and returns Saved. A false compress result or any
     * exception gives Failed.
     */
    MsgEnum saveGraph(Bitmap bmp, Uri[] outputUri) {
        File f = null;

        try {
            // Create the folder if not available
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File dir = new File(dirFile);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Creating the jpg file
                f = new File(dir.getAbsolutePath() + File.separator + fileName + ".jpg");
            }
            FileOutputStream fos = new FileOutputStream(f);
            boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            if (!written)
                return MsgEnum.Failed;


            // From API 24, sharing the file with another app needs a content Uri from the app's
            // FileProvider; older versions take a plain file Uri.
            if (Build.VERSION.SDK_INT >= 24)
                outputUri[0] = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", f);
            else outputUri[0] = Uri.fromFile(f);

            return MsgEnum.Saved;

        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            return MsgEnum.Failed;
        }

    }
}
