package com.valvira.mf900;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.valvira.mf900.constants.Commands;
import com.valvira.mf900.stubs.BedStandIn;
import com.valvira.mf900.views.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings screen scanning for, connecting and disconnecting beds through UartService. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity settings;
    private ListView list;
    private Button refresh;

    @Before
    public void open() {
        Host.install();
        Host.allowLocation();
        Host.bindUart();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the work setup has already posted, so the first scan is running before any test
        // checks it.
        Host.idle(0);
        list = settings.findViewById(R.id.device_list);
        refresh = settings.findViewById(R.id.refresh_button);
    }

    /**
     * Counts the scan callbacks registered on the shadowed LE scanner: 1 means a scan is running,
     * 0 means none is.
     */
    private static int runningScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    /** Beds in range during a whole scan; returns them in the order given. */
    private BedStandIn[] scan(BedStandIn... beds) {
        for (BedStandIn bed : beds) {
            bed.advertise();
        }
        // 5000 ms covers the whole scan window, as the first test shows with 4900 ms plus 100 ms,
        // so the scan has ended when this returns.
        Host.idle(5000);
        return beds;
    }

    private static BedStandIn bed(int n, boolean hasUart) {
        // The address gets n as a single digit, so n must be 0 to 9: bed(1) gives
        // 00:11:22:33:44:01.
        return new BedStandIn("iFlex 900 #" + n, "00:11:22:33:44:0" + n, hasUart);
    }

    private void tap(int position) {
        shadowOf(list).performItemClick(position);
        Host.idle(0);
    }

    private boolean rowMarked(int position) {
        // Builds a fresh row from the adapter instead of reading a laid-out child, so the marker
        // shows the adapter's current state.
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(R.id.device_status).getVisibility() == View.VISIBLE;
    }

    @Test
    public void scanListsNamesThatPassTheFilterAndEndsAfterFiveSeconds() {
        assertEquals(1, runningScans());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.progressBar).getVisibility());
        // This name fails the filter, and the bed advertising twice must still yield one row.
        new BedStandIn("Kitchen speaker", "00:11:22:33:44:AA", true).advertise();
        BedStandIn bed = bed(1, true);
        bed.advertise();
        bed.advertise();
        // At 4900 ms the scan is still running; the next 100 ms reach 5000 and end it.
        Host.idle(4900);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(bed.device, list.getAdapter().getItem(0));
        assertEquals("Scanning for Devices...", refresh.getText().toString());

        Host.idle(100);
        assertEquals(0, runningScans());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Scan For Devices Again", refresh.getText().toString());
    }

    @Test
    public void refreshScansAgainButNotWhileAScanRuns() {
        // The initial scan is still running here, so the count stays at 1 rather than rising to 2.
        refresh.performClick();
        assertEquals(1, runningScans());
        Host.idle(5000);
        assertEquals(0, runningScans());

        refresh.performClick();
        assertEquals(1, runningScans());
        assertEquals("Scanning for Devices...", refresh.getText().toString());
        settings.findViewById(R.id.close_button).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void refreshWithBluetoothOffStartsNoScanUntilItIsOn() {
        Host.idle(5000);
        // With both Bluetooth and always-available scanning off, the click leaves the button on
        // its idle label.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        refresh.performClick();
        assertEquals("Scan For Devices Again", refresh.getText().toString());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        refresh.performClick();
        assertEquals(1, runningScans());
    }

    @Test
    public void aBedFoundBeforeAndroidHandsTheServiceOverIsListed() {
        // Only onCreate runs here, so the advertisement arrives before the activity is started or
        // resumed.
        SettingsActivity opening = Robolectric.buildActivity(SettingsActivity.class).create().get();
        BedStandIn bed = bed(1, true);
        bed.advertise();
        Host.idle(0);
        assertEquals(bed.device, ((ListView) opening.findViewById(R.id.device_list)).getAdapter().getItem(0));
    }

    @Test
    public void tappingABedConnectsAndAuthenticatesItAndTappingAgainDisconnects() {
        BedStandIn bed = scan(bed(1, true))[0];
        tap(0);
        assertTrue(bed.isConnected());
        // Connecting sends exactly one frame, the authentication command.
        assertArrayEquals(new byte[][]{Commands.CBOX_AUTHENTICATION}, bed.frames.toArray());
        assertTrue(rowMarked(0));

        tap(0);
        // The disconnect is only checked after a further 1000 ms.
        Host.idle(1000);
        assertFalse(bed.isConnected());
        assertFalse(rowMarked(0));
        assertEquals("The Bed has Disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aThirdBedIsRefusedInTandemMode() {
        BedStandIn[] beds = scan(bed(1, true), bed(2, true), bed(3, true));
        tap(0);
        tap(1);
        assertTrue(beds[0].isConnected() && beds[1].isConnected());
        // Two connected beds form a tandem, so the third tap is turned down with a toast.
        tap(2);
        assertEquals("You are already controlling a tandem unit.", ShadowToast.getTextOfLatestToast());
        assertFalse(beds[2].isConnected());
    }

    @Test
    public void anUnexpectedDropReconnects() {
        BedStandIn bed = scan(bed(1, true))[0];
        tap(0);
        bed.drop();
        Host.idle(0);
        assertEquals("The Bed has Disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(bed.isConnected());
        // The reconnect authenticates again, so the bed has recorded two authentication frames.
        assertArrayEquals(new byte[][]{Commands.CBOX_AUTHENTICATION, Commands.CBOX_AUTHENTICATION}, bed.frames.toArray());
        assertTrue(rowMarked(0));
    }

    @Test
    public void aDeviceWithoutUartIsReported() {
        BedStandIn device = scan(bed(1, false))[0];
        tap(0);
        assertEquals("Device doesn't support UART.", ShadowToast.getTextOfLatestToast());
        // Without an RX characteristic nothing is written, so no frames are recorded.
        assertTrue(device.frames.isEmpty());
        assertFalse(rowMarked(0));
    }
}
