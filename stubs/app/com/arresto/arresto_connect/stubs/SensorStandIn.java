/*
 * Fakes the sensor on Robolectric's Bluetooth shadows. The device's connection interceptor calls
 * answer, which loads the served services onto the new client and wraps the app's callback in a
 * Link that records each write in written. Connection, reboot and advertising are all posted to
 * the main looper, so nothing arrives until a test idles it.
 */
package app.com.arresto.arresto_connect.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth LE sensor, a device that is not rebuilt here. Built on Robolectric's
 * Bluetooth shadows, it answers each GATT connection the app opens with the services its caller
 * gave (a battery level, characteristic values and properties). When the byte 0x01 is written to
 * the update characteristic it drops the link, reboots into its bootloader and, REBOOT_MILLIS
 * later, shows up to the app's LE scan under the name DFUTARG, serving the same update service.
 */
public class SensorStandIn {
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    public static final UUID DFU_CONTROL = UUID.fromString("8ec90003-f315-4f60-9fb8-838830daea50");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String BOOTLOADER_ADDRESS = "DF:00:00:00:00:01";
    public static final long REBOOT_MILLIS = 1000;

    public final BluetoothDevice device;
    /** Every value the app wrote, descriptors and characteristics, in order. */
    public final List<byte[]> written = new ArrayList<>();
    /** The app's connection to the bootloader, once it opened one, and the MTU it asked for. */
    public BluetoothGatt bootloaderGatt;
    public int bootloaderMtu;

    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final Handler radio = new Handler(Looper.getMainLooper());

    public SensorStandIn(String address, String name) {
        // The user has allowed the app's Bluetooth permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> answer(gatt, services.values()));
    }

    public SensorStandIn battery(int level) {
        return characteristic(BATTERY_SERVICE, BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {(byte) level});
    }

    /**
     * Serves a characteristic; one that notifies or indicates gets a CCCD. One given no value
     * lacks the read permission, so each read of it is answered with GATT_READ_NOT_PERMITTED.
     */
    public SensorStandIn characteristic(UUID service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                (value == null ? 0 : BluetoothGattCharacteristic.PERMISSION_READ) | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value == null ? new byte[0] : value);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        services.computeIfAbsent(service, id -> new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY))
                .addCharacteristic(characteristic);
        return this;
    }

    /** Shows a device to every LE scan the app is running. */
    public static void advertise(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The link comes up a moment after connectGatt returns, as over the air. */
    private void answer(BluetoothGatt gatt, Iterable<BluetoothGattService> served) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        served.forEach(shadow::addDiscoverableService);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), gatt));
        radio.post(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    private void reboot(BluetoothGatt gatt) {
        shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
        BluetoothDevice bootloader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOOTLOADER_ADDRESS);
        shadowOf(bootloader).setName("DFUTARG");
        shadowOf(bootloader).setGattConnectionInterceptor(dfuGatt -> {
            bootloaderGatt = dfuGatt;
            answer(dfuGatt, Collections.singletonList(services.get(DFU_SERVICE)));
        });
        radio.postDelayed(() -> advertise(bootloader), REBOOT_MILLIS);
    }

    /** The sensor's side of one connection: passes each answer on to the app's callback. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGatt gatt;

        Link(BluetoothGattCallback app, BluetoothGatt gatt) {
            this.app = app;
            this.gatt = gatt;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // A real peripheral sets the read status itself. Here any characteristic built without
            // a value reports GATT_READ_NOT_PERMITTED, whatever status the shadow passed.
            app.onCharacteristicRead(g, c, (c.getPermissions() & BluetoothGattCharacteristic.PERMISSION_READ) == 0
                    ? BluetoothGatt.GATT_READ_NOT_PERMITTED : status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            written.add(d.getValue());
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written.add(c.getValue());
            app.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(DFU_CONTROL) && Arrays.equals(c.getValue(), new byte[] {1})) {
                radio.post(() -> reboot(gatt));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (g == bootloaderGatt) {
                bootloaderMtu = mtu;
            }
            app.onMtuChanged(g, mtu, status);
        }
    }
}
