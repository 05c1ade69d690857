/*
 * Handles USB camera authorization and exposes native liveness and face-detection methods from the
 * MiriZo library. getLiscence creates a native handle, registers a receiver for a per-instance
 * permission action, lists devices of misc class with subclass 2, and requests permission for
 * supported product IDs. Once permission is held, getCameraInfo opens the device and passes its
 * vendor, product, file descriptor, bus, device number and usbfs path to native code. It then
 * reports onResult(true) and tears down the receiver, the control blocks and the native handle.
 * UsbCtrlBlock wraps an open UsbDeviceConnection together with the bus and device numbers parsed
 * from the device path.
 */
package com.peltanex;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.serenegiant.cdpids.CMIdsFace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AliveDInterFace {
    private static final String TAG = AliveDInterFace.class.getSimpleName();
    /**
     * for accessing USB
     */
    private final UsbManager mUsbManager;
    /**
     * datastore for all USB devices as USBControlBlock
     */
    private final ConcurrentHashMap<UsbDevice, UsbCtrlBlock> mCtrlBlocks = new ConcurrentHashMap<UsbDevice, UsbCtrlBlock>();
    /**
     * Permission cache keyed by getDeviceKey hashes; weak references let detached devices be
     * collected.
     */
    private final SparseArray<WeakReference<UsbDevice>> mHasPermissions = new SparseArray<WeakReference<UsbDevice>>();
    private final WeakReference<Context> mWeakContext;
    /**
     * Once true, register and hasPermission throw and isRegistered returns false. destroy sets it,
     * and nothing resets it.
     */
    private volatile boolean destroyed;
    private UsbAuthResultListener mUsbAuthResult;

    private static boolean isLoaded;

    static {
        // Loads the native library when the class is first initialized, before any native method
        // can be called.
        if (!isLoaded) {
            System.loadLibrary("MiriZo");
            isLoaded = true;
        }
    }

    /**
     * Native handle from nativeCreate; it is set in getLiscence and released by nativeDestroy at
     * the end of getCameraInfo.
     */
    protected long mNativePtr;


    /**
     * Base prefix plus this instance's hashCode, so each instance's receiver only matches its own
     * permission replies.
     */
    private final String ACTION_USB_PERMISSION;
    private static final String ACTION_USB_PERMISSION_BASE = "com.serenegiant.USB_PERMISSION.";
    private static final String DEFAULT_USBFS = "/dev/bus/usb";
    /**
     * Non-null exactly while the receiver is registered: register sets it together with
     * registerReceiver, and unregister clears it.
     */
    private PendingIntent mPermissionIntent = null;


    /**
     * Duplicated control block whose connection supplies the file descriptor passed to native
     * code.
     */
    private UsbCtrlBlock mCtrlBlock;

    private final native long nativeCreate();

    private static final native String nativeCameraFlashOperate(final long id_camera, final int venderId, final int productId, final int fileDescriptor,
                                                        final int busNum, final int devAddr, final String usbfs);

    private final native void nativeDestroy(final long id_camera);


    public native boolean init(String mFaceModelDir);

    /**
     * Status read by MiriZo and mapped by ErrorMessages, where 0 is success and -1 is an
     * unauthorized device.
     */
    public native int init_In( String mFaceModelDir);

    public native boolean AliveDetects(Bitmap rgb, Bitmap nir);

    public native int AliveDetects_In(Bitmap rgb, Bitmap nir);

    public native int AliveDetects_InFloat(Bitmap rgb, Bitmap nir, float[] result);

    public native int AliveDetects_InFloatWithPosition(Bitmap rgb, Bitmap nir, CMIdsFace[] faces, float[] result);

    public native CMIdsFace[] FaceDetect(Bitmap rgb, Bitmap nir);
	public native int SoftAuthorization(final Object context);
	
    public native boolean setDetectLevel(int level);

	/**
	 * Keeps only a weak reference to the context, so register and unregister do nothing once the
	 * context has been collected.
	 */
	public AliveDInterFace(Context context) {
		mWeakContext = new WeakReference<Context>(context);
		mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		ACTION_USB_PERMISSION = ACTION_USB_PERMISSION_BASE + hashCode();
		destroyed = false;
	}

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void getLiscence() {
        // The handle is created before registration because getCameraInfo may run inside the loop
        // below, on this thread, when permission is already granted.
        mNativePtr = nativeCreate();
	    register();
        List<UsbDevice> list = getUSBCameraDeviceList();
        Log.d(TAG, "Camera num :" + list.size());

        for (UsbDevice device: list) {
            int productId = device.getProductId();
            // Devices outside the supported product list are skipped and produce no callback.
            if (ImageClassifier.isSupportedProduct(productId)) {
                requestPermission(device);
            }
        }
	}

    /**
     * request permission to access to USB device
     * @param device
     */
    public synchronized void requestPermission(final UsbDevice device) {
        // Does nothing unless register succeeded and destroy has not run. With permission already
        // held, the device is handled at once on the calling thread; otherwise the answer arrives
        // later through mUsbReceiver.
        if (isRegistered()) {
            if ((device != null)) {
                if (mUsbManager.hasPermission(device)) {
                    getCameraInfo(device);
                } else {
                    try {
                        mUsbManager.requestPermission(device, mPermissionIntent);
                    } catch (final Exception e) {
                        // An exception from the system request is printed and swallowed, so no
                        // callback follows for that device.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The first block opens one connection, and duplicate opens a second one on the same device.
     * duplicate throws CloneNotSupportedException when the device is gone or the connection cannot
     * open, and the catch below only logs it.
     */
    private synchronized void getCameraInfo(UsbDevice device) {
        final UsbCtrlBlock ctrlBlock = new UsbCtrlBlock(this, device);
        try {
            mCtrlBlock = ctrlBlock.duplicate();

            Log.d(TAG, "NativePtr:" + mNativePtr);
            nativeCameraFlashOperate(mNativePtr, mCtrlBlock.getVendorId(), mCtrlBlock.getProductId(),
                    mCtrlBlock.getFileDescriptor(), mCtrlBlock.getBusNum(), mCtrlBlock.getDevNum(), getUSBFSName(mCtrlBlock));
        } catch (final Exception e) {
            Log.w(TAG, e.getMessage());
        }
        // Reached after success or after a logged exception alike, so the listener receives true
        // in both cases.
        if (mUsbAuthResult != null) {
            mUsbAuthResult.onResult(true);
        }
        // Teardown runs after the listener returns. destroy marks the instance destroyed, so a
        // later getLiscence on it fails in register with IllegalStateException.
        destroy();
        nativeDestroy(mNativePtr);
    }

    public void setUsbAuthResultListener(UsbAuthResultListener result) {
        this.mUsbAuthResult = result;
    }

    /**
     * USB authorization result callback interface
     */
    public interface UsbAuthResultListener {
        /**
         * called when the USB authorization has finished
         */
        public void onResult(boolean isSuccess);
    }

    /**
     * release all related resources
     * never reuse again
     */
    public void destroy() {
        // unregister runs on every call, while closing the control blocks happens only the first
        // time.
        unregister();
        if (!destroyed) {
            destroyed = true;
            Set<UsbDevice> keys = mCtrlBlocks.keySet();
            if (keys != null) {
                try {
                    UsbCtrlBlock ctrlBlock;
                    for (final UsbDevice key: keys) {
                        // Removing keys while iterating is allowed because ConcurrentHashMap key
                        // sets are weakly consistent; close also removes its own entry, which is
                        // harmless here.
                        ctrlBlock = mCtrlBlocks.remove(key);
                        if (ctrlBlock != null) {
                            ctrlBlock.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mCtrlBlocks.clear();
        }
    }

    /**
     * register(set) USB event broadcast intent
     * @throws IllegalStateException
     */
    public synchronized void register() throws IllegalStateException {
        // Throws once destroyed; a repeated call while registered does nothing because
        // mPermissionIntent is already set.
        if (destroyed)
            throw new IllegalStateException("already destroyed");
        if (mPermissionIntent == null) {
            final Context context = mWeakContext.get();
            if (context != null) {
                // create the PendingIntent broadcast for the USB permission response
                mPermissionIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent(ACTION_USB_PERMISSION), 0);
                // register BroadcastReceiver to catch USB permission response
                final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                // Detach broadcasts are delivered too, but onReceive acts only on the permission
                // action.
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                context.registerReceiver(mUsbReceiver, filter);
            }
        }
    }

    /**
     * unregister(remove) USB event broadcast intent
     * @throws IllegalStateException
     */
    public synchronized void unregister() throws IllegalStateException {
        // Errors from unregisterReceiver are ignored, and the intent is cleared either way, so
        // register can run again if the instance is not destroyed.
        if (mPermissionIntent != null) {
            final Context context = mWeakContext.get();
            try {
                if (context != null) {
                    context.unregisterReceiver(mUsbReceiver);
                }
            } catch (final Exception e) {
                // ignore
            }
            mPermissionIntent = null;
        }
    }



    /**
     * get USB device list
     * @throws IllegalStateException
     */
    public List<UsbDevice> getUSBCameraDeviceList() throws IllegalStateException {
        final List<UsbDevice> result = new ArrayList<UsbDevice>();
        HashMap<String,UsbDevice> mapDevices=  mUsbManager.getDeviceList();
        if (mapDevices!=null) {
            Iterator<UsbDevice> iter = mapDevices.values().iterator();
            while (iter.hasNext()) {
                UsbDevice device = iter.next();
                // Only device-level class and subclass are tested: USB_CLASS_MISC with subclass 2.
                if (device.getDeviceClass() == UsbConstants.USB_CLASS_MISC && device.getDeviceSubclass() == 2) {//USB possible camera
                    result.add(device);
                }
            }
        }
        return result;
    }

    /**
     * BroadcastReceiver for USB permission
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Denial reports onResult(false) here, while a grant goes through getCameraInfo, which
            // reports true.
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    getCameraInfo(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
                } else if (mUsbAuthResult != null) {
                    mUsbAuthResult.onResult(false);
                }
            }
        };
    };

    /**
     * check if register(set) USB event broadcast intent
     * @return
     */
    public synchronized boolean isRegistered() {
        return !destroyed && (mPermissionIntent != null);
    }

    /**
     * check permission of access to usb device
     * @param device
     * @return return whether the permission
     * @throws IllegalStateException
     */
    public final boolean hasPermission(final UsbDevice device) throws IllegalStateException {
        // Besides answering, it records the result in mHasPermissions: a weak entry on grant,
        // removal otherwise.
        if (destroyed) throw new IllegalStateException("already destroyed");
        return updatePermission(device, (device != null) && mUsbManager.hasPermission(device));
    }

    /**
     * internal method to change permission state for the device
     * @param device
     * @param hasPermission
     * @return
     */
    private boolean updatePermission(final UsbDevice device, final boolean hasPermission) {
        // A null device maps to key 0.
        final int deviceKey = getDeviceKey(device, true);
        synchronized (mHasPermissions) {
            if (hasPermission) {
                // An existing entry is kept rather than replaced.
                if (mHasPermissions.get(deviceKey) == null) {
                    mHasPermissions.put(deviceKey, new WeakReference<UsbDevice>(device));
                }
            } else {
                mHasPermissions.remove(deviceKey);
            }
        }
        return hasPermission;
    }

    /**
     * return product/vendor name as unique key for each USB device
     * @param device
     * @param keyDeviceName
     * @param useNewAPI unused
     * @return
     */
    @SuppressLint("NewApi")
    public static final String getDeviceKeyName(final UsbDevice device, final String keyDeviceName, final boolean useNewAPI) {
        // Fields are joined with '#', and each is followed by one. The serial number appears only
        // when keyDeviceName is empty, and a getter that returns null appends the text null.
        // Example: vendor 1234 and product 5678 give a key beginning 1234#5678#.
        if (device == null)
            return "";

        final StringBuilder sb = new StringBuilder();
        sb.append(device.getVendorId()); sb.append("#");
        sb.append(device.getProductId()); sb.append("#");
        sb.append(device.getDeviceClass()); sb.append("#");
        sb.append(device.getDeviceSubclass()); sb.append("#");
        sb.append(device.getDeviceProtocol()); sb.append("#");
        if (!TextUtils.isEmpty(keyDeviceName)) {
            sb.append(keyDeviceName); sb.append("#");
        }
        if (TextUtils.isEmpty(keyDeviceName)) {
            sb.append(device.getSerialNumber()); sb.append("#");
        }
        sb.append(device.getManufacturerName()); sb.append("#");
        sb.append(device.getConfigurationCount()); sb.append("#");
        sb.append(device.getVersion()); sb.append("#");
        return sb.toString();
    }

    /**
     * return product/vendor name as unique key for the usb device
     * @param device
     * @param useNewAPI unused
     * @return
     */
    public static final int getDeviceKey(final UsbDevice device, final boolean useNewAPI) {
        // Passes null as keyDeviceName, so the serial number is part of the hashed name.
        return device != null ? getDeviceKeyName(device, null, useNewAPI).hashCode() : 0;
    }


    /**
     * get USBFS path from USB device basen on Linux
     * @param ctrlBlock
     * @return
     */
    private final String getUSBFSName(final UsbCtrlBlock ctrlBlock) {
        // Removes the last two path segments, the bus and device numbers, from the device name.
        // Example: /dev/bus/usb/001/002 splits into an empty first element, dev, bus, usb, 001 and
        // 002, which gives /dev/bus/usb. A name with too few segments, or an empty result, falls
        // back to DEFAULT_USBFS.
        String result = null;
        final String name = ctrlBlock.getDeviceName();
        final String[] v = !TextUtils.isEmpty(name) ? name.split("/") : null;
        if ((v != null) && (v.length > 2)) {
            final StringBuilder sb = new StringBuilder(v[0]);
            for (int i = 1; i < v.length - 2; i++) {
                sb.append("/").append(v[i]);
            }
            result = sb.toString();
        }
        if (TextUtils.isEmpty(result)) {
            result = DEFAULT_USBFS;
        }
        return result;
    }


    /**
     * Control block for USB device
     */
    public static final class UsbCtrlBlock implements Cloneable {
        /**
         * Weak references, so a block does not keep its owner or device reachable.
         */
        private final WeakReference<AliveDInterFace> mInterFace;
        private final WeakReference<UsbDevice> mDevice;

        protected UsbDeviceConnection mConnection;
        private final SparseArray<SparseArray<UsbInterface>> mInterfaces = new SparseArray<SparseArray<UsbInterface>>();
        private final int mBusNum;
        private final int mDevNum;

        /**
         * Opens a connection at once; it is null when permission is missing. Bus and device
         * numbers are the last two path segments, so 001 and 002 become 1 and 2, and a non-numeric
         * segment throws NumberFormatException.
         */
        private UsbCtrlBlock(final AliveDInterFace interFace, final UsbDevice device) {
            mInterFace = new WeakReference<AliveDInterFace>(interFace);
            mDevice = new WeakReference<UsbDevice>(device);
            mConnection = interFace.mUsbManager.openDevice(device);
            final String name = device.getDeviceName();
            final String[] v = !TextUtils.isEmpty(name) ? name.split("/") : null;
            int busnum = 0;
            int devnum = 0;
            if (v != null) {
                busnum = Integer.parseInt(v[v.length - 2]);
                devnum = Integer.parseInt(v[v.length - 1]);
            }
            mBusNum = busnum;
            mDevNum = devnum;

            if (mConnection != null) {
                mConnection.getFileDescriptor();
                mConnection.getRawDescriptors();
            }
        }

        /**
         * Copy constructor: opens a new connection to the same device, copies the bus and device
         * numbers, and starts with an empty mInterfaces. It throws IllegalStateException when the
         * device reference is cleared or openDevice returns null.
         */
        private UsbCtrlBlock(final UsbCtrlBlock src) throws IllegalStateException {
            final AliveDInterFace interFace = src.getInterFace();
            final UsbDevice device = src.getDevice();
            if (device == null) {
                throw new IllegalStateException("device may already be removed");
            }
            mConnection = interFace.mUsbManager.openDevice(device);
            if (mConnection == null) {
                throw new IllegalStateException("device may already be removed or have no permission");
            }
            mInterFace = new WeakReference<AliveDInterFace>(interFace);
            mDevice = new WeakReference<UsbDevice>(device);
            mBusNum = src.mBusNum;
            mDevNum = src.mDevNum;

        }

        /**
         * create duplicate UsbControlBlock from this UsbControlBlock reusing the same USB device
         * @return
         * @throws CloneNotSupportedException
         */
        public UsbCtrlBlock duplicate() throws CloneNotSupportedException {
            try {
                return new UsbCtrlBlock(this);
            } catch (final IllegalStateException e) {
                // Converts the constructor's IllegalStateException into the checked exception that
                // getCameraInfo catches.
                throw new CloneNotSupportedException(e.getMessage());
            }
        }

        public AliveDInterFace getInterFace() {
            return mInterFace.get();
        }

        public final UsbDevice getDevice() {
            return mDevice.get();
        }

        public String getDeviceName() {
            final UsbDevice device = mDevice.get();
            return device != null ? device.getDeviceName() : "";
        }

        /**
         * Needs an open connection: after close sets mConnection to null, this call throws
         * NullPointerException.
         */
        public synchronized int getFileDescriptor() throws IllegalStateException {
          return mConnection.getFileDescriptor();
        }

        /**
         * Returns 0 once the device reference has been cleared; getProductId behaves the same way.
         */
        public int getVendorId() {
            final UsbDevice device = mDevice.get();
            return device != null ? device.getVendorId() : 0;
        }

        public int getProductId() {
            final UsbDevice device = mDevice.get();
            return device != null ? device.getProductId() : 0;
        }

        public int getBusNum() {
            return mBusNum;
        }

        public int getDevNum() {
            return mDevNum;
        }



        /**
         * Releases the interfaces recorded in mInterfaces, closes the connection and removes this
         * device's entry from the owner's map. A second call does nothing because mConnection is
         * then null.
         */
        public synchronized void close() {
            if (mConnection != null) {
                int n = mInterfaces.size();
                for (int i = 0; i < n; i++) {
                    SparseArray<UsbInterface> intfs = mInterfaces.valueAt(i);
                    if (intfs != null) {
                        int m = intfs.size();
                        for (int j = 0; j < m; j++) {
                            UsbInterface intf = intfs.valueAt(j);
                            mConnection.releaseInterface(intf);
                        }
                        intfs.clear();
                    }
                }
                mInterfaces.clear();
                mConnection.close();
                mConnection = null;
                final AliveDInterFace interFace = mInterFace.get();
                if (interFace != null) {
                    interFace.mCtrlBlocks.remove(getDevice());
                }
            }
        }


    }

}
