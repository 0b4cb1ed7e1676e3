/*
 * Wraps a BluetoothDevice so it can travel in an intent or in fragment arguments. writeToParcel
 * stores only the device, and CREATOR reads it back in the same single step. Name and address are
 * read live from the device on each call.
 */
package app.com.arresto.arresto_connect.ui.modules.sensor;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Bluetooth device found by a scan, handed to the sensor screens under EXTRA_DEVICE.
 */
public class DiscoveredBluetoothDevice implements Parcelable {
    private final BluetoothDevice device;

    public DiscoveredBluetoothDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        // This may return null when the name is unknown, and on Android 12 and later it needs
        // BLUETOOTH_CONNECT or throws SecurityException.
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds just this one value, so writeToParcel and createFromParcel must keep
        // writing and reading the same fields in the same order.
        dest.writeParcelable(device, flags);
    }

    public static final Creator<DiscoveredBluetoothDevice> CREATOR = new Creator<DiscoveredBluetoothDevice>() {
        @Override
        public DiscoveredBluetoothDevice createFromParcel(Parcel in) {
            return new DiscoveredBluetoothDevice(in.<BluetoothDevice>readParcelable(BluetoothDevice.class.getClassLoader()));
        }

        @Override
        public DiscoveredBluetoothDevice[] newArray(int size) {
            return new DiscoveredBluetoothDevice[size];
        }
    };
}
