/*
 * Uploads unsent packet rows from the local database to a sync server over a TLS socket, using a
 * private handler thread. start posts a connect task and then a repeating sender task. Each sender
 * run walks the unsent rows and writes each row's bytes. It marks each sent row, updates the UI
 * and a progress notification, and stops at the first failure. The static ShouldStop and
 * handlerHasTask flags, together with stop, decide whether a run posts itself again or ends the
 * loop.
 */
package com.dallatec.ecgproject.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.activities.MainActivity;
import com.dallatec.ecgproject.fragments.Logger;
import com.dallatec.ecgproject.models.RowPacketModel;
import com.dallatec.ecgproject.utility.Config;
import com.dallatec.ecgproject.utility.MainDatabase;
import com.dallatec.ecgproject.utility.NetUtil;
import com.dallatec.ecgproject.utility.Notification;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kc.heartlogic.LibConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SyncManager {

    public static SyncManager instance;  // Singleton
    private static String TAG = "SyncManager";
    Context context;
    Socket socket;
    /**
     * dos wraps out, which wraps the socket stream; every write goes through dos, and renewSocket
     * rebuilds both on each reconnect.
     */
    DataOutputStream dos;
    DataOutputStream out;
    private static String ServerIP = "";
    private static int ServerPort;
    /**
     * Starts true and is cleared by start; stop sets it again, and each run checks it for every
     * row and again in its finally block.
     */
    public static boolean ShouldStop = true;
    /**
     * True while a sender run is queued or running on the handler; start posts new tasks only when
     * it is false, so repeated start calls don't stack duplicate loops.
     */
    private static boolean handlerHasTask = false;
    private static boolean handlerFirstLoop = false;
    public boolean Loading = true;

    // Runs every 20 secs in normal mode, every second on pocket devices
    private final int syncInterval = (LibConfig.DeviceIsPocket()? 1000 : 20000);
    // Delay before the first sync run
    private final int startDelay = LibConfig.DeviceIsPocket()? 2000 : 30000;

    private Handler mHandler = null;
    private HandlerThread mHandlerThread = null;
    MessengerService serviceLocalInstance;
    /**
     * Synchronized so that concurrent first calls create one instance; the context of the first
     * caller is kept for later notifications and logs.
     */
    public static synchronized SyncManager getInstance(Context context) {
        if (instance == null)
            instance = new SyncManager(context);
        return instance;
    }

    public void startHandlerThread() {
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        // Tasks posted to this handler run one at a time, in post order, on the handler thread,
        // which is why the connect task finishes before the first sender run.
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public SyncManager(Context tContext) {
        this.context = tContext;
        ServerIP = Config.SYNC_SERVER_IP;
        ServerPort = Config.SYNC_SERVER_PORT;
    }

    public void start(Context tContext, MessengerService serviceInstance){
        this.serviceLocalInstance = serviceInstance;

        // if service is getting initiated first-time, then first starts the handler thread
        if(mHandlerThread==null){
            startHandlerThread();
        }

        // After stop, the pending run clears this flag in its finally block. If start comes before
        // that, the flag is still true and nothing new is posted; the pending run keeps
        // rescheduling because ShouldStop is cleared below.
        if(!handlerHasTask) { // if not run before
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    renewSocket();
                }
            }, 0);
            // The first sender run waits startDelay: 30 s normally, 2 s on pocket devices.
            mHandler.postDelayed(syncManagerDataSender(tContext), startDelay);
            handlerHasTask = true;
            handlerFirstLoop = true;
        }

        SyncManager.ShouldStop = false;
    }

    /**
     * Builds the repeating upload task; each run handles one batch of unsent rows, then posts
     * itself again after syncInterval unless ShouldStop is set.
     */
    private Runnable syncManagerDataSender(final Context tContext){
        return new Runnable() {
            @Override
            public void run() {
                List<RowPacketModel> unsentDt = null;
                try{
                    // Data population
                    unsentDt = MainDatabase.getUnSentData(tContext, true, 100);
                    if (unsentDt.size() > 0)
                        Storage.setLastSyncTime(tContext, System.currentTimeMillis());

                    // Send One row at a time
                    for (int i=0; i<unsentDt.size(); i++)
                    {
                        // Checked for every row, so stop ends the batch between two sends instead
                        // of after the whole batch.
                        if(ShouldStop)
                            break;
                        if(!NetUtil.isNetworkConnected(tContext)){
                            Notification.showNotificationForPush(tContext,
                                    new Intent(tContext, MainActivity.class),
                                    Notification.NOTIF_ID.UploadToServer,
                                    tContext.getString(R.string.notif_unavailable_network),
                                    R.drawable.cloud_disconnect, false);
                            break;
                        }
                        boolean sendStat = false;
                        RowPacketModel p = unsentDt.get(i);
                        try{
                            // SendBySocket catches its own errors and returns false, so this catch
                            // only fires for failures outside it, such as reading the row's data.
                            sendStat = SendBySocket(p.getData());
                        }catch (Exception ex){
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            Logger.Log(tContext, TAG, ex.getMessage());
                            break;
                        }
                        // Only a successful write marks the row as sent; after any failure the
                        // loop breaks and the remaining rows stay unmarked for a later run.
                        if(sendStat){
                            MainDatabase.updateRowPacketSentState(p.getID(), sendStat, tContext);
                        }
                        else {
                            Notification.showNotificationForPush(tContext,
                                    new Intent(tContext, MainActivity.class),
                                    Notification.NOTIF_ID.UploadToServer,
                                    tContext.getString(R.string.notif_unavailable_network),
                                    R.drawable.cloud_disconnect, false);
                            break;
                        }
                        try {
                            // synchedTime
                            Bundle bundle = new Bundle();
                            bundle.putLong("lastSyncedTime", System.currentTimeMillis());
                            bundle.putLong("lastUpdatedRecordDT", p.getTime());
                            // Message code 26 carries the sync time and the row's own timestamp to
                            // the UI; a failure here is logged and does not stop the batch.
                            serviceLocalInstance.sendMsgToUI(26, bundle);

                        } catch (Exception ex){
                            Logger.Log(tContext, TAG, ex.getMessage());
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                        // Counter shows the number of rows sent so far
                        Notification.showNotificationForPush(tContext,
                                new Intent(tContext, MainActivity.class),
                                Notification.NOTIF_ID.UploadToServer,
                                tContext.getString(R.string.notif_cloud_connect_with_counter).replace("*A*",""+(i+1)).replace("*B*",""+unsentDt.size()),
                                R.drawable.cloud_connect, true);
                        handlerFirstLoop = false;
                    }
                    if (unsentDt.size() > 0)
                        Storage.setLastSyncTime(tContext, System.currentTimeMillis());

                }catch (Exception e){
                    Logger.Log(tContext, "SyncManager", e.getMessage());
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }finally {
                    // This block runs even when the batch throws, for example when the row list is
                    // null, so the loop keeps going. Once ShouldStop is seen, the flag and the
                    // service reference are cleared so that a later start posts a fresh loop.
                    if(!ShouldStop) {
                        mHandler.postDelayed(this, syncInterval); // Set repeatDelay in value
                        handlerHasTask = true;
                    }
                    else {
                        handlerHasTask = false;
                        serviceLocalInstance = null;
                    }
                }
            }
        };
    }

    /**
     * Only sets the flag and closes the socket; a run already on the handler still executes and
     * ends the loop in its finally block, and a write in progress fails and returns false.
     */
    public void stop(){
        SyncManager.ShouldStop = true;
        serviceLocalInstance = null;
CloseSocket();
        Logger.Log(context,TAG, "Force to stop SyncManager sender thread");
    }

    private boolean renewSocket()
    {
        try {
            // The previous socket is closed first, so at most one connection is held.
            CloseSocket();
            // TLS, with the server's certificate and host name checked
            SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(ServerIP, ServerPort);
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            // The handshake and its certificate checks only start on the first write, so a
            // rejected certificate surfaces as a write failure inside SendBySocket.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);
            socket = sslSocket;
            socket.setKeepAlive(true);
            // A timeout of zero means reads never time out; this class only writes.
            socket.setSoTimeout(0);
            socket.setTcpNoDelay(true);
            out = new DataOutputStream(socket.getOutputStream());
            dos = new DataOutputStream(out);
            return true;
        }
        catch (IOException e)
        {
            Logger.Log(context, TAG, e.getMessage());
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // On failure no new socket is stored, so the next send tries to reconnect.
            return false;
        }
    }

    private boolean SendBySocket(byte[] data)
    {
        // Null or empty data returns false with no notification, so the sender treats it as a
        // failed send and stops the batch.
        if (data == null || data.length == 0) return false;
        try {
            // renewSocket runs only when isSocketAlive returns false; a false result from the
            // reconnect shows the disconnect notification.
            if (!isSocketAlive() && !renewSocket())
            {
                Notification.showNotificationForPush(context,
                        new Intent(context, MainActivity.class),
                        Notification.NOTIF_ID.UploadToServer,
                        context.getString(R.string.notif_unavailable_network),
                        R.drawable.cloud_disconnect, false);
                return false;
            }
            dos.write(data, 0, data.length);
            dos.flush();
            return true;
        }
        catch (Exception ex)
        {
            Logger.Log(context, "SyncManager", ex.getMessage());
            // Closing on any write error drops the broken connection, so the next call finds no
            // socket and reconnects.
            CloseSocket();
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }
    }

    /**
     * isClosed only reflects a local close, so a connection that the server dropped still counts
     * as alive until a write fails.
     */
    private boolean isSocketAlive(){
        try{
            if(socket==null || socket.isClosed())
                return false;
            else if(Config.ENABLE_NET_PING){
                // With net ping enabled, the answer comes from reaching an outside host rather
                // than from this socket, and an unreachable host forces a reconnect.
                boolean isHostReachable = NetUtil.isReachableByPing("google.com", 0);
                return isHostReachable;
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    private void CloseSocket(){
        try {
            // socket is cleared only when close succeeds; dos and out keep their old streams until
            // renewSocket replaces them.
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception ex){
            Logger.Log(context, "SyncManager", ex.getMessage());
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

}
