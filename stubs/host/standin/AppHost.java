/*
 * The app in its host, Robolectric: the upload and account stand-ins on loopback ports with the
 * app's server settings pointed at them, Bluetooth on, the permissions granted as a user would,
 * the stand-in pocket device advertising, then G, MessengerService (handed to MainActivity's
 * bindService) and MainActivity created as Android would.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.Storage;
import com.dallatec.ecgproject.activities.MainActivity;
import com.dallatec.ecgproject.services.MessengerService;
import com.dallatec.ecgproject.services.SyncManager;
import com.dallatec.ecgproject.utility.Config;
import com.dallatec.ecgproject.utility.HRDatabase;
import com.dallatec.ecgproject.utility.MainDatabase;
import com.dallatec.ecgproject.utility.PacketDeviceInfoDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

public class AppHost implements AutoCloseable {
    public static final String DEVICE_ADDRESS = "C0:FF:EE:00:00:01";

    public final UploadServer upload;
    public final AccountServer account;
    public final PocketEcgDevice device;
    public final Application app;
    public ServiceController<MessengerService> serviceController;
    public ActivityController<MainActivity> activityController;

    public AppHost(float[] trace) throws IOException {
        upload = new UploadServer();
        account = new AccountServer();
        Config.SYNC_SERVER_IP = "127.0.0.1";
        Config.SYNC_SERVER_PORT = upload.port();
        Config.ACCOUNT_SERVER_URL = account.url();
        // a fresh process: no sync manager or open database of an earlier run
        if (SyncManager.instance != null) {
            android.os.HandlerThread sender = ReflectionHelpers.getField(SyncManager.instance, "mHandlerThread");
            if (sender != null) sender.quit();
        }
        SyncManager.instance = null;
        ReflectionHelpers.setStaticField(SyncManager.class, "handlerHasTask", false);
        for (Class<?> db : new Class<?>[]{MainDatabase.class, HRDatabase.class, PacketDeviceInfoDatabase.class})
            ReflectionHelpers.setStaticField(db, "instance", null);

        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a browser, as a phone has
        ComponentName browser = new ComponentName("standin.browser", "standin.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // FileProvider keeps each authority's roots from the first context it saw
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // on Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        device = new PocketEcgDevice(DEVICE_ADDRESS, trace);
    }

    /** Starts the device, the service and the activity. */
    public MainActivity start() {
        device.start();
        Intent intent = new Intent(app, MessengerService.class);
        serviceController = Robolectric.buildService(MessengerService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class),
                serviceController.get().onBind(intent));
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        return activityController.get();
    }

    /** Starts as a returning user: the device chosen before and the packet id set. */
    public MainActivity startPaired() {
        Storage.setMacAddress(app, DEVICE_ADDRESS);
        Storage.setUserId(app, "ABCDEF123456");
        return start();
    }

    public MainActivity activity() {
        return activityController.get();
    }

    public MessengerService service() {
        return serviceController.get();
    }

    /**
     * The first-time device picker, as a user would use it: waits for it to list the device and
     * taps it. False when no picker lists it within the limit.
     */
    public boolean pickDevice(Duration limit) {
        boolean listed = runUntil(limit, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            RecyclerView list = d == null || !d.isShowing() ? null : d.findViewById(R.id.devicesRV);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        if (!listed) return false;
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.devicesRV);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bluetoothLayout).performClick();
        return true;
    }

    /** Runs the main looper for the given time, a packet interval at a time. */
    public void run(Duration duration) {
        long steps = duration.toMillis() / PocketEcgDevice.PACKET_INTERVAL_MS;
        for (long i = 0; i < steps; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PocketEcgDevice.PACKET_INTERVAL_MS));
    }

    /** Runs the main looper until the condition holds, at most the given time. */
    public boolean runUntil(Duration limit, java.util.function.BooleanSupplier condition) {
        for (long waited = 0; waited < limit.toMillis(); waited += PocketEcgDevice.PACKET_INTERVAL_MS) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PocketEcgDevice.PACKET_INTERVAL_MS));
        }
        return condition.getAsBoolean();
    }

    /**
     * Like runUntil, but gives the app's background threads (upload, heart rate) real time too:
     * at most the given real time.
     */
    public boolean waitFor(Duration realLimit, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + realLimit.toMillis();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PocketEcgDevice.PACKET_INTERVAL_MS));
        }
        return condition.getAsBoolean();
    }

    @Override
    public void close() throws IOException {
        device.stop();
        if (activityController != null) activityController.pause().stop().destroy();
        if (serviceController != null) serviceController.destroy();
        upload.close();
        account.close();
    }
}
