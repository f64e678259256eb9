/*
 * Tests MainActivity under Robolectric by faking what surrounds it. USB devices are registered
 * with the shadow UsbManager before the activity is set up. Broadcasts are sent through the
 * activity, and the main looper is idled so their receivers run at once. Bytes pass through the
 * shadow of the activity's current UsbDeviceConnection while its reader thread runs. The
 * controller field holds the last activity started, which tearDown destroys after each test.
 */
package co.com.SoldaVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String NAME = "/dev/bus/usb/001/002";

    /**
     * start overwrites this, so a test that starts twice destroys its first activity itself before
     * the second start.
     */
    ActivityController<MainActivity> controller;

    /** A device with one interface holding the given endpoints (address, type). */
    static UsbDevice device(String name, int... endpoints) {
        // Values are read two at a time, so 4 values give 2 endpoints and an odd last value is
        // dropped. An address with bit 0x80 set, such as 0x81, is an IN endpoint; 0x02 is OUT.
        Parcelable[] eps = new Parcelable[endpoints.length / 2];
        for (int i = 0; i < eps.length; i++) {
            eps[i] = new UsbEndpoint(endpoints[2 * i], endpoints[2 * i + 1], 64, 0);
        }
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 10, 0, 0);
        usbInterface.setEndpoints(eps);
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        // The device info test expects these in decimal: vendor 0x2341 shows as 9025, product 0x43
        // as 67, then class 2 and subclass 0.
        return new UsbDevice.Builder(name, 0x2341, 0x43, 2, 0, 0, "Arduino", "Uno", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /**
     * One bulk OUT endpoint at 0x02 and one bulk IN endpoint at 0x81, the pair the activity needs
     * before it connects. Each call builds a new object with the same name.
     */
    static UsbDevice arduino() {
        return device(NAME, 0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 0x81, UsbConstants.USB_ENDPOINT_XFER_BULK);
    }

    static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * The device goes into the manager before setup, since the activity looks for it while
     * starting; null starts with no device at all.
     */
    MainActivity start(UsbDevice device, boolean permission) {
        if (device != null) {
            shadowOf(manager()).addOrUpdateUsbDevice(device, permission);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every broadcast carries the permission flag, even attach and detach. Idling the main looper
     * runs the registered receivers before this returns, so callers can assert on the outcome at
     * once.
     */
    static void broadcast(MainActivity activity, String action, UsbDevice device, boolean granted) {
        activity.sendBroadcast(new Intent(action)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Follows the connection the activity holds now, so fetch it again after a reconnect.
     */
    static ShadowUsbDeviceConnection usb(MainActivity activity) {
        return shadowOf(activity.usbDeviceConnection);
    }

    /** Hands data to the reader thread, once it has queued its read. */
    static void write(ShadowUsbDeviceConnection usb, byte[] data) throws InterruptedException {
        // The shadow throws IllegalStateException until the reader has queued a read. Retrying
        // every 10 ms, the assertion fails the test once 5 seconds have passed.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                usb.writeIncomingData(data);
                return;
            } catch (IllegalStateException readerNotQueuedYet) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        }
    }

    /** Selects an item of the options menu as MainActivity makes it. */
    static boolean select(MainActivity activity, int id) {
        // A fresh menu is built on each call through the activity's own onCreateOptionsMenu, so
        // the item ids exist; the result is whatever onOptionsItemSelected returns.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return activity.onOptionsItemSelected(menu.findItem(id));
    }

    /**
     * Clicks every sibling of Send labelled Control Panel and returns the newest dialog. The tests
     * use its items by index: 0 clears the outgoing text, 1 the incoming text, 2 shows device info
     * and 3 loads a text file.
     */
    static AlertDialog controlPanel(MainActivity activity) {
        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.send).getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof Button
                    && ((Button) parent.getChildAt(i)).getText().toString().equals("Control Panel")) {
                parent.getChildAt(i).performClick();
            }
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startsWithoutDevice() {
        MainActivity activity = start(null, false);
        // With no device the name field keeps its dashes and Send stays disabled; the banner view
        // sits first in lypropaganda.
        assertEquals("Disconnected", text(activity, R.id.textstatus));
        assertEquals("--------", text(activity, R.id.textdevicename));
        assertFalse(activity.findViewById(R.id.send).isEnabled());
        assertSame(activity.adView, ((ViewGroup) activity.findViewById(R.id.lypropaganda)).getChildAt(0));
    }

    @Test
    public void connectsOnlyToDeviceWithBulkInAndOut() {
        MainActivity activity = start(arduino(), true);
        assertEquals("Connected", text(activity, R.id.textstatus));
        assertTrue(text(activity, R.id.textdevicename).contains(NAME));
        assertTrue(activity.findViewById(R.id.send).isEnabled());
        assertNotNull(activity.usbDeviceConnection);
        controller.pause().stop().destroy();

        // Same addresses, but the IN endpoint is interrupt rather than bulk, so no connection is
        // opened.
        activity = start(device(NAME, 0x02, UsbConstants.USB_ENDPOINT_XFER_BULK,
                0x81, UsbConstants.USB_ENDPOINT_XFER_INT), true);
        assertEquals("Disconnected", text(activity, R.id.textstatus));
        assertNull(activity.usbDeviceConnection);
    }

    @Test
    public void opensDeviceOnlyWithPermission() {
        UsbDevice device = arduino();
        // Found without permission, nothing is opened, and a denied permission broadcast keeps it
        // that way.
        MainActivity activity = start(device, false);
        assertNull(activity.usbDeviceConnection);

        broadcast(activity, "com.android.example.USB_PERMISSION", device, false);
        assertEquals("Disconnected", text(activity, R.id.textstatus));
        assertNull(activity.usbDeviceConnection);

        // Permission is granted in the manager first and then announced, after which the activity
        // connects.
        shadowOf(manager()).addOrUpdateUsbDevice(device, true);
        broadcast(activity, "com.android.example.USB_PERMISSION", device, true);
        assertEquals("Connected", text(activity, R.id.textstatus));
        assertNotNull(activity.usbDeviceConnection);
    }

    @Test
    public void sendsTypedText() throws Exception {
        UsbDevice device = arduino();
        MainActivity activity = start(device, false);
        ((TextView) activity.findViewById(R.id.textout)).setText("LED ON");
        // Found but not yet opened: Send is enabled and sends nothing.
        activity.findViewById(R.id.send).performClick();

        shadowOf(manager()).addOrUpdateUsbDevice(device, true);
        broadcast(activity, "com.android.example.USB_PERMISSION", device, true);
        activity.findViewById(R.id.send).performClick();
        // Six bytes is the UTF-8 length of LED ON, so the read takes just the sent text.
        byte[] sent = new byte[6];
        usb(activity).readOutgoingData(sent);
        assertEquals("LED ON", new String(sent, "UTF-8"));
    }

    @Test
    public void showsReceivedPiecesWithoutZeroBytes() throws Exception {
        MainActivity activity = start(arduino(), true);
        // Each piece is padded with zero bytes to 50. The activity drops every zero byte, so the
        // second piece, with its inner zero and its padding, adds only AB after the first.
        byte[] first = Arrays.copyOf("OK\r\n".getBytes("UTF-8"), 50);
        byte[] second = Arrays.copyOf("A\0B".getBytes("UTF-8"), 50);
        write(usb(activity), first);
        usb(activity).writeIncomingData(second);
        // The loop idles the main looper every 10 ms, for up to 5 seconds, so that work posted
        // from the reader runs and both pieces can show.
        long end = System.currentTimeMillis() + 5000;
        while (!text(activity, R.id.textIn).equals("OK\r\nAB") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("OK\r\nAB", text(activity, R.id.textIn));
    }

    @Test
    public void keepsReadSizeAcrossStarts() {
        MainActivity activity = start(null, false);
        // Index 3 is saved as the int baudios in the activity's private preferences once the
        // looper runs the selection listener. A new activity restores that index and shows item
        // 200.
        activity.spBaudios.setSelection(3);
        ShadowLooper.idleMainLooper();
        assertEquals(3, activity.getPreferences(Context.MODE_PRIVATE).getInt("baudios", -1));
        controller.pause().stop().destroy();

        assertEquals("200", start(null, false).spBaudios.getSelectedItem());
    }

    @Test
    public void attachConnectsAndDetachOfDeviceInUseDisconnects() throws Exception {
        MainActivity activity = start(null, false);
        // Permission already sits in the manager, so an attach broadcast with granted false still
        // connects.
        shadowOf(manager()).addOrUpdateUsbDevice(arduino(), true);
        broadcast(activity, UsbManager.ACTION_USB_DEVICE_ATTACHED, arduino(), false);
        assertEquals("Connected", text(activity, R.id.textstatus));
        assertNotNull(activity.usbDeviceConnection);
        ShadowUsbDeviceConnection first = usb(activity);
        Thread reader = activity.thread;
        // Writing waits until the first reader has queued a read, so it is running when the
        // detaches arrive.
        write(first, new byte[50]);

        // A detach naming another device path leaves the connection alone.
        broadcast(activity, UsbManager.ACTION_USB_DEVICE_DETACHED, device("/dev/bus/usb/001/003"), false);
        assertEquals("Connected", text(activity, R.id.textstatus));

        // Android hands each broadcast its own copy of the device.
        broadcast(activity, UsbManager.ACTION_USB_DEVICE_DETACHED, arduino(), false);
        assertEquals("Disconnected", text(activity, R.id.textstatus));
        assertNull(activity.usbDeviceConnection);
        // Data still arriving on the released connection ends its reader.
        first.writeIncomingData(new byte[50]);
        reader.join(5000);
        assertFalse(reader.isAlive());

        // Plugged in again, then attached once more while that reader waits for data.
        broadcast(activity, UsbManager.ACTION_USB_DEVICE_ATTACHED, arduino(), false);
        reader = activity.thread;
        // This write makes sure the new reader is waiting before the second attach, which ends
        // that reader while the status stays Connected.
        write(usb(activity), new byte[50]);
        broadcast(activity, UsbManager.ACTION_USB_DEVICE_ATTACHED, arduino(), false);
        assertEquals("Connected", text(activity, R.id.textstatus));
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void controlPanelAndMenuClearTexts() {
        // Control panel items 0 and 1 clear the outgoing and incoming texts. The menu's clear item
        // also makes later text start afresh, so only new shows.
        MainActivity activity = start(null, false);
        ((TextView) activity.findViewById(R.id.textout)).setText("to send");
        shadowOf(controlPanel(activity)).clickOnItem(0);
        assertEquals("", text(activity, R.id.textout));

        activity.showText("got");
        shadowOf(controlPanel(activity)).clickOnItem(1);
        assertEquals("", text(activity, R.id.textIn));

        activity.showText("old");
        assertTrue(select(activity, R.id.btnClearTextReceive));
        activity.showText("new");
        assertEquals("new", text(activity, R.id.textIn));

        ((TextView) activity.findViewById(R.id.textout)).setText("to send");
        select(activity, R.id.btnClearTextWrite);
        assertEquals("", text(activity, R.id.textout));
    }

    @Test
    public void deviceInfoShownOnlyForKnownDevice() {
        // Without a device, item 2 opens nothing, so the newest dialog is still the panel itself.
        MainActivity activity = start(null, false);
        AlertDialog panel = controlPanel(activity);
        shadowOf(panel).clickOnItem(2);
        assertSame(panel, ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().destroy();

        activity = start(arduino(), true);
        select(activity, R.id.btnDeviceInfo);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device Info", shadowOf(info).getTitle());
        // The message ends with these fields in this order, with the ids in decimal.
        assertTrue(shadowOf(info).getMessage().toString().endsWith("\nDeviceID: " + activity.deviceFound.getDeviceId()
                + "\nDeviceName: " + NAME + "\nDeviceClass: 2\nDeviceSubClass: 0\nVendorID: 9025\nProductID: 67"
                + "\nInterfaceCount: 1"));
    }

    @Test
    public void loadTxtFileStartsFileListForResult() {
        // Item 3 starts the list for result with request code 7000, and the menu item starts
        // ListFilesActivity.
        MainActivity activity = start(null, false);
        shadowOf(controlPanel(activity)).clickOnItem(3);
        assertEquals(7000, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        select(activity, R.id.btnLoadTXTFile);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ListFilesActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void backKeyAndExitItemAskBeforeFinishing() {
        // Back is consumed and only asks Exit?. The negative button keeps the activity, while the
        // exit item's positive button finishes it; the looper is idled each time so the click
        // handler runs.
        MainActivity activity = start(null, false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        select(activity, R.id.btnExit);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
