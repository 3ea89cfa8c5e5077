package com.dallatec.ecgproject.services;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.PanTompkins.PanTompkins;
import com.kc.heartlogic.PanTompkins.ResultInfo;

import java.util.ArrayList;
import java.util.List;

public class HRCalcThread {

    private final String TAG = HRCalcThread.class.getSimpleName();
    List<HRCalcAccessories> thHRCalcBuffer = new ArrayList<>();  // Shared with the worker thread; accessed under its lock
    Thread thHRCalc;
    private Context context;
    private static HRCalcThread instance = null;
    volatile boolean hasStopped = false;

    public static
    HRCalcThread getInstance(Context tcontext) {
        if (instance == null) {
            instance = new HRCalcThread();
        }
        // the service of the moment: a service created again in the same process takes over
        instance.context = tcontext;
        return instance;
    }

    // Adds an element to the buffer
    public void addToBuffer(Float[] ecgMVs) {
        synchronized (this.thHRCalcBuffer) {
            if (this.thHRCalcBuffer == null) {
                this.thHRCalcBuffer = new ArrayList<HRCalcAccessories>();
            }
            this.thHRCalcBuffer.add(new HRCalcAccessories(ecgMVs));
        }

        // If thread is alive don't create a new one to process
        if (thHRCalc == null ||
                !thHRCalc.isAlive() ||
                hasStopped)
        {
            // This is the thread that reads buffer and calculate
            // This thread runs while the datasource buffer has elements to process. Then it stops itself.
            thHRCalc = new Thread(new Runnable() {
                @Override
                public void run() {
                    hasStopped = false;
                    while (thHRCalcBuffer.size() > 0)
                        try {
                            if (thHRCalcBuffer.size() == 0) {
                                Thread.sleep(100);
                                continue;
                            } else  // Do calculation here
                            {
                                HRCalcAccessories chafterCal;
                                synchronized (thHRCalcBuffer) {
                                    chafterCal = thHRCalcBuffer.remove(0);
                                }
                                if (chafterCal == null) {
                                    Log.w(TAG, "Error obtaining cal value");
                                    return;
                                }
                                ResultInfo res = (new PanTompkins(200)).runOnMVsamples(chafterCal.ecgMVs);
                                ((MessengerService) context).HR = res.hr;
                                ((MessengerService) context).lastPantompkinsRes = res;
                                ((MessengerService) context).sendHR(res.hr);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                    // Buffer drained; the next addToBuffer call starts a new thread, and one
                    // added before it could see the stop is taken here
                    hasStopped = true;
                    if (thHRCalcBuffer.size() > 0) run();
                }
            });
            hasStopped = false;
            thHRCalc.start();
        }
    }

    private class HRCalcAccessories {
        Float[] ecgMVs;

        HRCalcAccessories(Float[] iecgMVs) {
            ecgMVs = iecgMVs;
        }

    }
}
