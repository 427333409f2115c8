/*
 * Runs SearchBluetoothDevice under Robolectric. searchDevice(context, name) reports devices with
 * the target name to a listener: first matching bonded devices, then devices announced through
 * ACTION_FOUND broadcasts. Because the listener is called from a worker, the tests collect
 * addresses in a blocking queue and poll it with a time limit. Broadcasts reach the search's
 * receiver only when the main looper is idled. A shadow adapter stands in for hardware that powers
 * on later. stopSearch is called at the end so that discovery and the receiver do not outlast a
 * test.
 */
package com.midalio.commonutils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class SearchBluetoothDeviceTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final SearchBluetoothDevice search = new SearchBluetoothDevice();
	/** Addresses handed to the listener, in order; polled with a bound of a few seconds. */
	private final BlockingQueue<String> reached = new LinkedBlockingQueue<>();

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// The name is set on the shadow because the search matches devices by name; a null name is
		// allowed and is used below.
		shadowOf(device).setName(name);
		return device;
	}

	private void announce(BluetoothDevice... devices) {
		for (BluetoothDevice device : devices) {
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		// Runs the queued broadcasts on the main looper so the search's receiver sees them before
		// the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String next() throws InterruptedException {
		// Returns null after five seconds, so a missing report fails the assertEquals rather than
		// hanging the test.
		return reached.poll(5, TimeUnit.SECONDS);
	}

	private BluetoothDevice startWithBonded() throws InterruptedException {
		BluetoothDevice bonded = device("00:11:22:33:44:01", "HC-05");
		// The adapter starts disabled, and only one of the two bonded devices has the target name;
		// the search is expected to enable the adapter and report that bonded match first.
		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setBondedDevices(Set.of(bonded, device("00:11:22:33:44:02", "HC-06")));
		search.setOnNewDeviceListener((address, device) -> reached.add(address));
		search.searchDevice(context, "HC-05");
		assertEquals(bonded.getAddress(), next());
		return bonded;
	}

	@Test
	public void searchHandsEachNewTargetToTheListenerOnce() throws InterruptedException {
		BluetoothDevice bonded = startWithBonded();
		BluetoothDevice found = device("00:11:22:33:44:03", "HC-05");
		BluetoothDevice last = device("00:11:22:33:44:05", "HC-05");
		// last follows the repeats in the worker's queue, so it arrives after they are handled.
		announce(device("00:11:22:33:44:04", null), device("00:11:22:33:44:06", "Phone"), found, bonded, found, last);
		// The unnamed device and the differently named device are ignored, and the already
		// reported bonded device and the repeated found device are not reported again.
		assertEquals(found.getAddress(), next());
		assertEquals(last.getAddress(), next());
		assertTrue(reached.isEmpty());
		assertTrue(adapter.isEnabled());
		assertTrue(adapter.isDiscovering());
		assertTrue(search.isDeviceConnected());
		// Three addresses are held: bonded, found and last.
		assertEquals(3, search.getDeviceAddress().size());
		search.stopSearch();
	}

	/** As on a device: enable() only asks to turn on, and an adapter that is off neither discovers nor lists paired devices. */
	@Implements(BluetoothAdapter.class)
	public static class ShadowAdapterTurningOnLater extends ShadowBluetoothAdapter {
		/**
		 * Reports success without changing the state, so discovery can begin only after the
		 * state-change broadcast.
		 */
		@Implementation protected boolean enable() { return true; }
		@Implementation protected boolean startDiscovery() { return isEnabled() && super.startDiscovery(); }
		@Implementation protected Set<BluetoothDevice> getBondedDevices() { return isEnabled() ? super.getBondedDevices() : Set.of(); }
	}

	@Test
	@Config(shadows = ShadowAdapterTurningOnLater.class)
	public void searchStartedWhileOffDiscoversOnceTheAdapterIsOn() throws InterruptedException {
		BluetoothDevice bonded = device("00:11:22:33:44:01", "HC-05");
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		shadowOf(adapter).setBondedDevices(Set.of(bonded));
		search.setOnNewDeviceListener((address, device) -> reached.add(address));
		search.searchDevice(context, "HC-05");
		// No discovery while the adapter is off.
		assertFalse(adapter.isDiscovering());
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		// Simulates the adapter turning on; after the looper runs, the search must start discovery
		// and report the bonded device, which is now listed.
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adapter.isDiscovering());
		assertEquals(bonded.getAddress(), next());
		search.stopSearch();
	}

	@Test
	public void stopSearchCancelsDiscoveryAndForgetsAddresses() throws InterruptedException {
		startWithBonded();
		search.stopSearch();
		assertFalse(adapter.isDiscovering());
		// The ACTION_FOUND receiver must have been unregistered.
		assertTrue(shadowOf(context).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
		// Addresses may be cleared after stopSearch returns, so the test waits up to five seconds.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		while (!search.getDeviceAddress().isEmpty() && System.nanoTime() < deadline) Thread.sleep(50);
		assertTrue(search.getDeviceAddress().isEmpty());
	}

	@Test
	public void getSocketFromDeviceConnectsWithThePinOrThrows() throws IOException {
		BluetoothDevice device = device("00:11:22:33:44:07", "HC-05");
		BluetoothSocket socket = SearchBluetoothDevice.getSocketFromDevice(device);
		assertTrue(socket.isConnected());
		// The device must have been given the expected PIN during the connect.
		assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
		socket.close();
		IOException refused = new IOException("refused");
		shadowOf(socket).setConnectException(refused);
		// The connect failure must reach the caller as the very same exception object, not
		// wrapped.
		assertSame(refused, assertThrows(IOException.class, () -> SearchBluetoothDevice.getSocketFromDevice(device)));
	}
}
