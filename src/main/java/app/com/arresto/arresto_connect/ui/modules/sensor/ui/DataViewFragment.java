/*
 * Shows one Bluetooth LE device: it takes the device from the fragment arguments, requests
 * bonding, opens a GATT connection and retries once with a new client if none is reached within
 * five seconds. Once connected, it starts service discovery and polls RSSI every second. After
 * discovery, the battery level is read first when the device offers it and is drawn on
 * battery_view. Then every characteristic of the services listed in uuids is read strictly one at
 * a time: each result goes through mHandler to the UI thread, is appended to tv_summary, and only
 * then is the next read issued. characteristicList and readCount are the shared queue and cursor
 * for that chain.
 */
package app.com.arresto.arresto_connect.ui.modules.sensor.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.com.arresto.arresto_connect.R;
import app.com.arresto.arresto_connect.custom_views.BatteryView;
import app.com.arresto.arresto_connect.ui.fragments.Base_Fragment;
import app.com.arresto.arresto_connect.ui.modules.sensor.DiscoveredBluetoothDevice;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textview.MaterialTextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DataViewFragment extends Base_Fragment {
    /**
     * Argument key whose value must be a Parcelable DiscoveredBluetoothDevice; FragmentView uses
     * it without a null check.
     */
    public static final String EXTRA_DEVICE = "EXTRA_DEVICE";
    /**
     * Parsed through UUID.fromString, so its letter case does not matter, unlike the string
     * comparisons made with Battery_Level_UUID.
     */
    private static final UUID Battery_Service_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    @BindView(R.id.tv_summary)
    MaterialTextView tv_summary;
    @BindView(R.id.device_tv)
    MaterialTextView device_tv;
    @BindView(R.id.battery_view)
    BatteryView battery_view;
    /**
     * Cached so that a recreated view reuses the same layout and does not bond and connect a
     * second time.
     */
    View view;

    DiscoveredBluetoothDevice device;
    BluetoothDevice dv;
    BluetoothGatt bluetoothGatt;
    List<String> services, characteristicsUuid, descriptorUUIDsList;
    /**
     * Set true on the first STATE_CONNECTED; the disconnect branch leaves it unchanged, so the
     * timeout retry fires only when no connection was ever reached.
     */
    boolean connected;
    Timer timer;
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
        }
    };

    /**
     * Read queue for doRecursiveRead; readCount is the index of the characteristic currently being
     * read.
     */
    List<BluetoothGattCharacteristic> characteristicList;

    @Override
    public View FragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.data_view_fragment, container, false);
            ButterKnife.bind(this, view);
            // Without arguments, device stays null and the getName call below fails, so callers
            // must always pass EXTRA_DEVICE.
            if (getArguments() != null) {
                device = getArguments().getParcelable(EXTRA_DEVICE);
            }


            String name = device.getName();
            String address = device.getAddress();
            device_tv.setText(name + "\n" + address);
            device_tv.setVisibility(View.VISIBLE);
            dv = device.getDevice();

            // Bonding is only requested; the GATT connection starts right after without waiting
            // for the bond to complete.
            dv.createBond();
            connect();
            setTimeOut();

        }

        return view;
    }

    public void connect() {

        // The overload taking a transport exists from API 23 and forces LE; older versions use the
        // default transport. autoConnect is true in both branches.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            bluetoothGatt = dv.connectGatt(baseActivity, true, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }else{
            bluetoothGatt = dv.connectGatt(baseActivity, true, mGattCallback);
        }
        // Both calls exist from API 21 and are made on the client just created, asking for high
        // connection priority and an MTU of 200 bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            bluetoothGatt.requestMtu(200);
        }
    }

    public void setTimeOut() {
        // Runs once, five seconds after setup, and tries again with a new client only if no
        // connection was reached by then.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    // The old client is closed before connect() assigns a new one to
                    // bluetoothGatt; setTimeOut is not called again, so there is at most one
                    // retry.
                    bluetoothGatt.close();
                    connect();
                }

            }
        }, 5000);
    }

    /**
     * These callbacks run on a Bluetooth binder thread, not the UI thread, which is why every view
     * update and each next step of the read chain goes through mHandler.
     */
    public BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            printLog("onCharacteristicWrite from GATT server." + characteristic.getUuid());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                printLog("onCharacteristicWrite from GATT server." + characteristic.getUuid());
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Results arrive in onServicesDiscovered, which starts the battery and
                // characteristic reads.
                bluetoothGatt.discoverServices();
                connected = true;
                // Poll the RSSI every second while connected
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Each tick checks the field, so a client replaced by the timeout retry is
                        // polled in place of the closed one.
                        if (bluetoothGatt != null) {

                            bluetoothGatt.readRemoteRssi();
                        }
                    }
                };
                // A new Timer replaces the last one on every connect event. RSSI is requested every
                // 1000 ms after a first delay of 1000 ms.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(timerTask, 1000, 1000);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.e("TAG", "Disconnected from GATT server.");
            }
        }

        // Overrides the callback although it is not annotated. It logs every service and its
        // characteristics, then starts the reads.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("TAG", "onServicesDiscovered.");

                List<BluetoothGattService> service = gatt.getServices();
                Log.e("onServicesDiscovered", service.size() + service.toString());


                for (int i = 0; i < service.size(); i++) {
                    Log.e("Services UUID", "" + service.get(i).getUuid());
                    for (int j = 0; j < service.get(i).getCharacteristics().size(); j++) {
                        Log.e("Characterstics UUId", "" + service.get(i).getCharacteristics().get(j).getUuid());
                    }
                }

                getbattery();
                // Runs after getbattery may already have started the chain. It rebuilds
                // characteristicList with the same filter and order as defineCharAndDescrUUIDs, so
                // indexes used by a running chain still point at the same characteristics.
                findServices();
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // UUID.toString() yields lowercase hex, so this exact string comparison works only
                // because Battery_Level_UUID is written in lowercase.
                if (characteristic.getUuid().toString().equals(Battery_Level_UUID)) {
                    // One unsigned byte at offset 0, range 0 to 255; for example, a value byte of
                    // 0x4B gives 75.
                    final int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    printLog("Battery level " + batteryLevel);
                    // Posted to the main looper because battery_view may only be touched on the UI
                    // thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            battery_view.setBatteryLevel(batteryLevel);
                        }
                    });
                    // The characteristic chain starts only after the battery result arrives, which
                    // keeps a single GATT read outstanding at a time.
                    defineCharAndDescrUUIDs(gatt);
                }else {
                    // Message 100 carries the characteristic as obj and the status and value in a
                    // bundle. The handler displays them and issues the next read, so the chain
                    // continues on the UI thread.
                    if (mHandler != null) {
                        Log.e("uuid is", " onCharacteristicRead ");
                        Message message = mHandler.obtainMessage();
                        message.what = 100;
                        message.obj = characteristic;
                        Bundle bundle = new Bundle();
                        bundle.putInt("read_status", status);
                        bundle.putByteArray("read_value", characteristic.getValue());
                        message.setData(bundle);
                        mHandler.sendMessage(message);
                    }
                }

            } else if (characteristic.getUuid().toString().equals(Battery_Level_UUID)) {
                // A failed battery read still starts the characteristic reads.
                defineCharAndDescrUUIDs(gatt);
            } else {
                // A failed read shows nothing; the chain goes on with the next characteristic.
                doRecursiveRead(readCount + 1);
            }
        }

        // Only logs the write; no descriptor writes are issued by the code shown.
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            printLog("onDescriptorWrite.");
        }
    };
    /**
     * Service UUIDs whose characteristics are read. Entries are lowercase to match
     * UUID.toString(), and the reading order follows gatt.getServices(), not this list.
     */
    ArrayList<String> uuids = new ArrayList<String>(Arrays.asList("82440000-1b1f-44ae-a8d4-e21124061c60", "82440001-1b1f-44ae-a8d4-e21124061c60", "82440002-1b1f-44ae-a8d4-e21124061c60", "36870000-16e1-4fc2-be6b-c7e3f7288527", "36870001-16e1-4fc2-be6b-c7e3f7288527", "36870002-16e1-4fc2-be6b-c7e3f7288527", "36870003-16e1-4fc2-be6b-c7e3f7288527"));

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
        // Leaving the screen ends the pending retry, the RSSI polling and the connection.
        mHandler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
        }
        bluetoothGatt.close();
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        return intentFilter;
    }

    List<UUID> characteristicUUIDsList = new ArrayList<>();

    /**
     * Builds the read queue from the discovered services listed in uuids and starts the chain at
     * index 0. It reads the bluetoothGatt field rather than its gatt parameter.
     */
    private void defineCharAndDescrUUIDs(BluetoothGatt gatt) {
        List<BluetoothGattService> service = bluetoothGatt.getServices();
        characteristicList = new ArrayList<>();

        for (int i = 0; i < service.size(); i++) {
            if (uuids.contains(service.get(i).getUuid().toString())) {
                characteristicList.addAll(service.get(i).getCharacteristics());
                for (BluetoothGattCharacteristic g : service.get(i).getCharacteristics()) {
                    // Used only for the log line below, and it is not cleared between calls.
                    characteristicUUIDsList.add(g.getUuid());
                }
            }
        }

        Log.e("uuid is", " chartics " + characteristicUUIDsList);
        doRecursiveRead(0);

    }

    // Reads the characteristics one after another; the next read starts when the previous result arrives
    public void doRecursiveRead(int i) {
        // Stored so that the failure branch in onCharacteristicRead and the message handler know
        // which index to continue from.
        readCount = i;
        if (characteristicList.size() > readCount) {
            final BluetoothGattCharacteristic chars = characteristicList.get(readCount);
            // Characteristics that are not readable, or whose read is refused, are skipped at
            // once. For example, with [A readable, B not readable, C readable], a call with 0
            // reads A; after A's result a call with 1 skips B and reads C; after C's result, 3 is
            // not below the size, so the chain ends.
            if ((chars.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {

                if (bluetoothGatt.readCharacteristic(chars)) {
                    Log.e("uuid is", " readCharacteristic ");
                } else {
                    doRecursiveRead(i + 1);
                }
            } else {
                doRecursiveRead(i + 1);
            }
        } else {
            // Reset when the queue is exhausted, including when the list is empty.
            readCount = 0;
        }
    }

    int readCount = 0;
    /**
     * Written in lowercase because it is compared against UUID.toString(), which yields lowercase
     * hex.
     */
    private String Battery_Level_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
    /**
     * Bound to the main looper, so summary updates, the delayed retry and each next read request
     * all run on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper() /*UI thread*/) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) msg.obj;

                Bundle bundle = msg.getData();
                int read_status = bundle.getInt("read_status");
                byte[] read_value = bundle.getByteArray("read_value");
                StringBuilder stringBuilder = new StringBuilder();

                try {
                    // UTF-8 is a charset every Java platform must support, so the catch does not
                    // run in practice; bytes that are not valid text show as replacement
                    // characters.
                    stringBuilder.append(new String(read_value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The first entry is written without a leading gap; later ones follow a blank
                // line, e.g. "UUID: …\nData: 12" then "\n\nUUID: …\nData: 34".
                if (tv_summary.getText().toString().equals("")) {
                    tv_summary.setText("UUID: " + characteristic.getUuid() + "\n" + "Data: " + stringBuilder);
                } else {
                    tv_summary.setText(tv_summary.getText() + "\n" + "\n" + "UUID: " + characteristic.getUuid() + "\n" + "Data: " + stringBuilder);
                }

                // Advances past the characteristic just shown. A refused or non-readable next one
                // is skipped inside doRecursiveRead.
                readCount = readCount + 1;
                doRecursiveRead(readCount);
            }
        }
    };

    /**
     * A successful battery read request defers the chain to onCharacteristicRead, which starts it
     * once the battery result arrives.
     */
    public void getbattery() {
        // With no battery service or level, or a refused battery read, the characteristic reads
        // start immediately.
        BluetoothGattService batteryService = bluetoothGatt.getService(Battery_Service_UUID);
        if (batteryService == null) {
            defineCharAndDescrUUIDs(bluetoothGatt);
            printLog("Battery service not found!");
        } else {
            BluetoothGattCharacteristic batteryLevel = batteryService.getCharacteristic(UUID.fromString(Battery_Level_UUID));
            if (batteryLevel == null) {
                printLog("Battery level not found!");
                defineCharAndDescrUUIDs(bluetoothGatt);
            } else if (!bluetoothGatt.readCharacteristic(batteryLevel)) {
                defineCharAndDescrUUIDs(bluetoothGatt);
            }
        }
    }

    /**
     * Collects the UUID strings of all services, and of the characteristics and descriptors of the
     * listed services, for logging only.
     */
    private void findServices() {
        List<BluetoothGattService> service = bluetoothGatt.getServices();
        services = new ArrayList<>();
        characteristicsUuid = new ArrayList<>();
        descriptorUUIDsList = new ArrayList<>();
        // Replaces the queue with an equal list, keeping any running read chain aligned with its
        // readCount index.
        characteristicList = new ArrayList<>();

        List<BluetoothGattDescriptor> bluetoothGattDescriptorsList;
        for (int i = 0; i < service.size(); i++) {
            services.add(service.get(i).getUuid().toString());
            if (uuids.contains(service.get(i).getUuid().toString())) {
                characteristicList.addAll(service.get(i).getCharacteristics());
            }
        }

        bluetoothGattDescriptorsList = new ArrayList<>();
        for (BluetoothGattCharacteristic chars : characteristicList) {

            characteristicsUuid.add(chars.getUuid().toString());
            bluetoothGattDescriptorsList.addAll(chars.getDescriptors());
        }

        for (BluetoothGattDescriptor descr : bluetoothGattDescriptorsList) {

            descriptorUUIDsList.add(descr.getUuid().toString());
        }
        printLog(" Services Found : " + services);
        printLog(" characteristic Found : " + characteristicsUuid);
        printLog(" descriptors Found : " + descriptorUUIDsList);
    }

}
