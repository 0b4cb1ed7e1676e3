/*
 * Connects to a chosen Bluetooth LE device, switches its DFU characteristic into notify or
 * indicate mode, and writes a single byte to it. Once that write succeeds and the link drops, it
 * scans for a device named "DFUTARG" and opens a second client to it. Control runs through the
 * callbacks: connecting starts service discovery, discovery calls getDFU, the descriptor write
 * calls writeDFUService, and a successful characteristic write sets isWriteDone, which the
 * disconnect handler checks. bluetoothGatt, dfuGatt, timer, handler and mLeScanCallback are shared
 * fields that onDestroy releases.
 */
package app.com.arresto.arresto_connect.ui.modules.sensor.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.com.arresto.arresto_connect.R;
import app.com.arresto.arresto_connect.custom_views.BatteryView;
import app.com.arresto.arresto_connect.ui.fragments.Base_Fragment;
import app.com.arresto.arresto_connect.ui.modules.sensor.DiscoveredBluetoothDevice;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textview.MaterialTextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DfuUpdateFragment extends Base_Fragment {
    View view;


    DiscoveredBluetoothDevice device;
    BluetoothDevice btDevice;
    /**
     * Set true only by the first client's connect event and never reset here; the retry in
     * setTimeOut reads it once.
     */
    boolean connected;


    @BindView(R.id.tv_summary)
    MaterialTextView tv_summary;

    @BindView(R.id.device_tv)
    MaterialTextView device_tv;


    @BindView(R.id.battery_view)
    BatteryView battery_view;

    public static final String EXTRA_DEVICE = "EXTRA_DEVICE";
    BluetoothGatt bluetoothGatt;
    /**
     * Second client, opened only after the scan in find_DFUdevice finds its target; null until
     * then, which onDestroy checks.
     */
    BluetoothGatt dfuGatt;
    Timer timer;
    /**
     * Bound to the main looper, so the retry posted by setTimeOut runs on the UI thread; onDestroy
     * clears every pending post.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept in a field so both the scan callback itself and onDestroy can stop the same scan.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback;

    @Override
    public View FragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and the connection started only on the first call; later calls
        // return the cached view without reconnecting.
        if (view == null) {
            view = inflater.inflate(R.layout.dfu_update_fragment, container, false);
            ButterKnife.bind(this, view);
            if (getArguments() != null) {
                device = getArguments().getParcelable(EXTRA_DEVICE);
            }

            // Requires the EXTRA_DEVICE argument, since device is used here without a check.
            String deviceName = device.getName();
            String deviceNO = device.getAddress();
            device_tv.setText(deviceName + "\n" + deviceNO);
            device_tv.setVisibility(View.VISIBLE);

            btDevice = device.getDevice();
            // Bonding is only requested; connect runs right after and does not wait for the bond
            // to finish.
            btDevice.createBond();

            // connect creates bluetoothGatt first, then setTimeOut schedules the single retry that
            // checks connected.
            connect();
            setTimeOut();

        }

        return view;
    }


    public void connect() {
        // On API 26 and up the client is forced onto LE transport with the 1M PHY; older versions
        // use the plain overload. autoConnect is true in both, so the system keeps trying to
        // connect in the background.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bluetoothGatt = btDevice.connectGatt(baseActivity, true, mGattCallback,BluetoothDevice.TRANSPORT_LE,BluetoothDevice.PHY_LE_1M_MASK);
        } else {
            bluetoothGatt = btDevice.connectGatt(baseActivity, true, mGattCallback);
        }
        // Priority and MTU requests are issued right after connectGatt, before any connection is
        // reported; this client asks for MTU 200, the second for 247.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            bluetoothGatt.requestMtu(200);
        }
    }

    /**
     * Runs once, 5000 ms later, on the main looper. It tries again with a new client only if no
     * connection was reported by then.
     */
    public void setTimeOut(){
        handler.postDelayed(new Runnable() {
            public void run() {
                if(!connected){
                    // The old client is closed before connect replaces the field, so only one
                    // client to this device stays open.
                    bluetoothGatt.close();
                    connect();
                }
            }
        }, 5000);

    }

    /**
     * Drives the first client's sequence: connect, discover, enable notifications, write one byte,
     * then on disconnect go find the second device.
     */
    public BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Only a successful write sets the flag; a failed write leaves it unchanged, so a
            // later disconnect won't start the scan.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                isWriteDone = true;
                printLog("onCharacteristicWrite from GATT server.  " + characteristic.getUuid());
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts as soon as the link is up; its result arrives in
                // onServicesDiscovered.
                bluetoothGatt.discoverServices();
                connected = true;
                // Polls RSSI every 1000 ms, starting 1000 ms after connecting, until the next
                // connect event or until the screen is destroyed.
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (bluetoothGatt != null) {
                            bluetoothGatt.readRemoteRssi();
                        }
                    }
                };
                // A reconnect cancels the previous timer so only one RSSI poll runs at a time.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(timerTask, 1000,1000);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // isWriteDone is a Boolean that stays null until the first successful write, so
                // the null check avoids unboxing null. Example: write succeeded, so true and a
                // disconnect starts the scan; no write yet, so null and only the log runs.
                if (isWriteDone != null && isWriteDone) {
                    find_DFUdevice();
                }
                Log.e("TAG", "Disconnected from GATT server.");

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("TAG", "onServicesDiscovered.");
                // Every service and characteristic is logged before getDFU looks up the one it
                // needs.
                List<BluetoothGattService> listGattService = gatt.getServices();
                Log.e("onServicesDiscovered", listGattService.size() + listGattService.toString());
                for (int i = 0; i < listGattService.size(); i++) {
                    BluetoothGattService gattService = listGattService.get(i);
                    Log.e("Services UUID", gattService.getUuid() + "");
                    for (int j = 0; j < gattService.getCharacteristics().size(); j++) {
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristics().get(j);
                        Log.e("Characterstics UUId", gattCharacteristic.getUuid() + "");

                    }
                }
                // getDFU starts the notification setup; it just logs and returns if the service or
                // characteristic is missing.
                getDFU(gatt);

            }
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            printLog("onDescriptorWrite.");
            // Chains the one-byte write after the descriptor write without checking its status,
            // since the Android stack handles one GATT operation at a time.
            writeDFUService();

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }



    };

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends the pending retry, the RSSI polling, the scan and both clients.
        handler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
        }
        if (mLeScanCallback != null) {
            ((BluetoothManager) baseActivity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().stopLeScan(mLeScanCallback);
        }
        bluetoothGatt.close();
        // dfuGatt exists only if the scan found its target.
        if (dfuGatt != null) {
            dfuGatt.close();
        }
    }


    /**
     * Used by both callbacks with their own gatt: looks up the DFU service and characteristic,
     * enables local notification delivery, then writes the enable value to the CCCD descriptor so
     * the peripheral starts sending. Returns early, logging, if either lookup fails or neither
     * notify nor indicate is supported.
     */
    public void getDFU(BluetoothGatt gatt) {
        UUID serviceUUID = UUID.fromString(dfuServiceUuid);
        BluetoothGattService dfuService = gatt.getService(serviceUUID);
        if (dfuService == null) {
            printLog("B_dfaService service not found!");
            return;
        }

        BluetoothGattCharacteristic dfuCharacteristic = dfuService.getCharacteristic(UUID.fromString(dfuCharacteristicUuid));
        if (dfuCharacteristic == null) {
            printLog("B_dfaChr level not found!");
            return;
        }
        gatt.setCharacteristicNotification(dfuCharacteristic, true);

        BluetoothGattDescriptor descriptor = dfuCharacteristic.getDescriptor(CCCD);

        int properties = dfuCharacteristic.getProperties();
        byte[] value;
        // Notify is checked first, so a characteristic with both bits (0x10 | 0x20 = 0x30) gets
        // the notification value; with only 0x20 it gets the indication value.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        } else {
            printLog(String.format("ERROR: Characteristic %s does not have notify or indicate property", dfuCharacteristic.getUuid()));
            return;
        }
        descriptor.setValue(value);
        // The result comes back in the owning callback's onDescriptorWrite; for the first client
        // that triggers writeDFUService.
        gatt.writeDescriptor(descriptor);
    }


    /**
     * Descriptor UUID written by getDFU; the two strings below are parsed again on every lookup.
     */
    public UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    String dfuCharacteristicUuid = "8ec90003-f315-4f60-9fb8-838830daea50";
    String dfuServiceUuid = "0000fe59-0000-1000-8000-00805f9b34fb";

    /**
     * Always acts on the bluetoothGatt field, never on a gatt passed to a callback, so it targets
     * the first client only. Repeats the lookups of getDFU because no reference to the
     * characteristic is kept.
     */
    private void writeDFUService() {
        UUID serviceUUID = UUID.fromString(dfuServiceUuid);
        BluetoothGattService dfuService = bluetoothGatt.getService(serviceUUID);
        if (dfuService == null) {
            printLog("B_dfaService service not found!");
            return;
        }
        BluetoothGattCharacteristic dfuCharacteristic = dfuService.getCharacteristic(UUID.fromString(dfuCharacteristicUuid));
        if (dfuCharacteristic == null) {
            printLog("B_dfaChr level not found!");
            return;
        }

        int properties = dfuCharacteristic.getProperties();
        // Either write type is accepted: with PROPERTY_WRITE (0x08) or PROPERTY_WRITE_NO_RESPONSE
        // (0x04) set, masking with 0x0C gives a non-zero result.
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0) {

            byte[] value = new byte[1];
            // 1 & 0xFF is 1, so the payload is the single byte 0x01.
            value[0] = (byte) (1 & 0xFF);
            dfuCharacteristic.setValue(value);
            // Success is reported in onCharacteristicWrite, which sets isWriteDone.
            bluetoothGatt.writeCharacteristic(dfuCharacteristic);
            printLog(" writeDFUService run");
        } else {
            printLog(" writeDFUService can not run");
        }
    }


    /**
     * Callback for the second client; it repeats discovery and notification setup, but its
     * descriptor-write step only logs, so no characteristic write follows on that device.
     */
    public BluetoothGattCallback DfuGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            printLog("dfu onCharacteristicWrite from GATT server." + characteristic.getUuid());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                printLog("dfu onCharacteristicWrite from GATT server." + characteristic.getUuid());
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                printLog("dfu Connected to GATT server.");
                // Discovery leads to getDFU on this client through onServicesDiscovered below.
                dfuGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                printLog("dfu Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                printLog(" dfu onServicesDiscovered.");
                List<BluetoothGattService> listGattService = gatt.getServices();
                printLog(" dfu onServicesDiscovered" + listGattService.size() + listGattService.toString());
                for (int i = 0; i < listGattService.size(); i++) {
                    BluetoothGattService gattService = listGattService.get(i);
                    Log.e("dfu Services UUID", gattService.getUuid() + "");
                    for (int j = 0; j < gattService.getCharacteristics().size(); j++) {
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristics().get(j);
                        printLog("dfu Characterstics UUId" + gattCharacteristic.getUuid() + "");

                    }
                }
                getDFU(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            printLog("dfu onDescriptorWrite.");

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

        }
    };
    /**
     * Null until the first client's write succeeds, then true for the life of the fragment.
     */
    Boolean isWriteDone;

    /**
     * Starts an unfiltered LE scan that keeps running until a device whose name matches "DFUTARG",
     * ignoring case, is seen, or until onDestroy stops it.
     */
    private void find_DFUdevice() {
        final BluetoothManager bluetoothManager = (BluetoothManager) baseActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        this.mLeScanCallback =
                new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                        // Each scan result is moved onto the UI thread before the name check; a
                        // device with no name fails the case-insensitive comparison.
                        baseActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ("DFUTARG".equalsIgnoreCase(device.getName())) {
                                    // The second client is opened first, then the scan is stopped
                                    // with the same callback instance.
                                    connect(device);
                                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                }
                            }
                        });
                    }
                };
        mBluetoothAdapter.startLeScan(this.mLeScanCallback);


    }

    /**
     * Overload for the scanned device: same transport and PHY choices as connect(), but stores the
     * client in dfuGatt, wires DfuGattCallback and asks for MTU 247.
     */
    public void connect(BluetoothDevice btDe) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dfuGatt = btDe.connectGatt(baseActivity, true, DfuGattCallback,BluetoothDevice.TRANSPORT_LE,BluetoothDevice.PHY_LE_1M_MASK);
        } else {
            dfuGatt = btDe.connectGatt(baseActivity, true, DfuGattCallback);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dfuGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            dfuGatt.requestMtu(247);


        }
    }


}
