/*
 * Checks MiriZo's initialisation against fake USB cameras added to Robolectric's shadow
 * UsbManager, collecting every init callback as "code message" in inits. A camera that already has
 * permission is expected to end in -1 "Device is not authorized". Without permission no callback
 * comes until the permission broadcast is answered. A device with product id 0x1234, or one with
 * class 0x0E, draws no callback, and deleting the face model after construction gives code 2.
 * answer imitates the system's reply by broadcasting to the receiver registered under the USB
 * permission action, then running the main looper.
 */
package com.MiriZo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.peltanex.AliveDInterFace;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MiriZoInitTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> inits = new ArrayList<String>();

    /**
     * Registers a device with vendor 0x0BDA, the given product id and class, no configurations and
     * serial "1"; hasPermission is what the shadow UsbManager reports as this app's permission for
     * the device.
     */
    private UsbDevice camera(String name, int productId, int deviceClass, boolean hasPermission) {
        UsbDevice device = new UsbDevice.Builder(name, 0x0BDA, productId, deviceClass, 2, 1, "maker", "camera", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    private MiriZo init(MiriZo miriZo) {
        // The listener is set before init_In so that callbacks made during init_In are recorded
        // too.
        miriZo.setMiriZoInitListener((code, message) -> inits.add(code + " " + message));
        miriZo.init_In();
        return miriZo;
    }

    /** answers the permission request as the system would, to the receiver that AliveDInterFace registered */
    private void answer(UsbDevice device, boolean granted) {
        String action = null;
        // If several receivers match the prefix, the last one wins; if none does, action stays
        // null and the broadcast reaches no permission receiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers()) {
            for (Iterator<String> actions = wrapper.getIntentFilter().actionsIterator(); actions.hasNext(); ) {
                String candidate = actions.next();
                if (candidate.startsWith("com.serenegiant.USB_PERMISSION.")) {
                    action = candidate;
                }
            }
        }
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Robolectric delivers the broadcast on the main looper, so the looper must idle before
        // the listener's result can be asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraWithPermissionEndsInDeviceNotAuthorized() {
        camera("/dev/bus/usb/001/002", 0xBCD5, 0xEF, true);
        init(new MiriZo(context));
        assertEquals(Arrays.asList("-1 Device is not authorized"), inits);
    }

    @Test
    public void permissionAnswerReachesListener() {
        UsbDevice device = camera("/dev/bus/usb/001/002", 0xBCD6, 0xEF, false);
        init(new MiriZo(context));
        // Without permission, nothing is reported until the request is answered.
        assertEquals(0, inits.size());
        answer(device, true);
        assertEquals(Arrays.asList("-1 Device is not authorized"), inits);

        List<Boolean> results = new ArrayList<Boolean>();
        AliveDInterFace face = new AliveDInterFace(context);
        face.setUsbAuthResultListener(results::add);
        face.getLiscence();
        answer(device, false);
        assertEquals(Arrays.asList(false), results);
    }

    @Test
    public void unsupportedOrOtherClassDeviceIsNotAsked() {
        camera("/dev/bus/usb/001/002", 0x1234, 0xEF, true);
        camera("/dev/bus/usb/001/003", 0xBCD2, 0x0E, true);
        init(new MiriZo(context));
        assertEquals(0, inits.size());
    }

    @Test
    public void missingFaceModelIsReported() {
        camera("/dev/bus/usb/001/002", 0xBCD9, 0xEF, true);
        MiriZo miriZo = new MiriZo(context);
        // The file is deleted after the constructor, which MiriZoTest shows copies the model
        // files, so init_In finds it missing.
        new File(context.getFilesDir(), "fd_2_00.dat").delete();
        init(miriZo);
        assertEquals(Arrays.asList("2 fd_2_00.dat file does not exist"), inits);
    }
}
