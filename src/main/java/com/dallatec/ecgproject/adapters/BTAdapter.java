/*
 * Shows Bluetooth devices in a RecyclerView, one row per device with its name and address, read
 * straight from the list handed to the constructor. Tapping a row sends that device's name and
 * address to the chosen-device callback, then calls the button listener.
 */
package com.dallatec.ecgproject.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallatec.ecgproject.R;
import com.dallatec.ecgproject.fragments.DashboardFragment;

import java.util.ArrayList;

public class BTAdapter extends RecyclerView.Adapter<BTAdapter.MainViewHolder> {
    private final String TAG = BTAdapter.class.getSimpleName();
    private ArrayList<BluetoothDevice> mDevices;
    private Context thisCntx;
    private View.OnClickListener listener;
    private DashboardFragment.onDeviceChosen mCallback;
    private Handler mHandler;

    /**
     * The device list is kept by reference, so the rows follow whatever the caller later puts in
     * it once the adapter is notified.
     */
    public BTAdapter(ArrayList<BluetoothDevice> devices, Context cx, DashboardFragment.onDeviceChosen callback, View.OnClickListener btnListener) {
        mDevices = devices;
        thisCntx = cx;
        listener = btnListener;
        mCallback = callback;
    }

    @NonNull
    @Override
    public MainViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(thisCntx)
                .inflate(R.layout.item_bluetooth, parent, false);
        mHandler = new Handler();
        return new MainViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BTAdapter.MainViewHolder holder, final int position) {
        // The bound position indexes mDevices directly, so the list must hold at least
        // getItemCount() entries when binding runs.
        final BluetoothDevice device = mDevices.get(position);
        holder.bluetoothName.setText(device.getName());
        holder.bluetoothId.setText(device.getAddress());
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

     public class MainViewHolder extends RecyclerView.ViewHolder {
         protected TextView bluetoothName;
         protected TextView bluetoothId;
         protected LinearLayout bluetoothLayout;

         public MainViewHolder(View v) {
             super(v);

             bluetoothName = (TextView) v.findViewById(R.id.bluetoothName);
             bluetoothId = (TextView) v.findViewById(R.id.bluetoothAddress);

             bluetoothLayout = v.findViewById(R.id.bluetoothLayout);

             // One listener is attached per holder and reads getAdapterPosition() at click time,
             // so a recycled row reports the device it currently shows, not the one it was created
             // for.
             bluetoothLayout.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     Log.i(TAG, "Starting the BLE Service " );
                     mCallback.connectBLE(
                             mDevices.get(getAdapterPosition()).getName(),
                             mDevices.get(getAdapterPosition()).getAddress()
                     );
                     // The listener gets null instead of the tapped view, so its onClick must not
                     // use its View argument.
                     listener.onClick(null);
                 }
             });
         }
     }
}
