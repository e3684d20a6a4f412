/*
 * Drives BlueToothActivity through Robolectric with the real BluetoothChatService and
 * DeviceListActivity on the shadow Bluetooth adapter, checking what reaches Unity through
 * UnityPlayer.sent as {object, method, text} entries. startBlueTooth walks the enable,
 * discoverable and device-list requests in that order, and connectOtherPhone builds on it by
 * connecting to the captured server socket as the other phone. Service threads post to the main
 * looper, so await pumps that looper and polls until the expected Unity method appears. The static
 * server socket and UnityPlayer.sent outlive a test, so setUp resets both before each one.
 */
package com.jalvito.darts;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs ListeningAdapter for every BluetoothAdapter in these tests, so each listen call by the
 * service is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlueToothActivityTest.ListeningAdapter.class)
public class BlueToothActivityTest {

	/**
	 * Keeps the server socket that the service listens on, so that a test can connect to it as
	 * the other phone.
	 */
	@Implements(BluetoothAdapter.class)
	public static class ListeningAdapter extends ShadowBluetoothAdapter {
		/**
		 * Static because the test reaches it without the shadow instance; a later listen
		 * overwrites it.
		 */
		static BluetoothServerSocket serverSocket;

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			// Delegates to Robolectric's own server socket so accept and deviceConnected keep
			// working; the assignment makes a restart after a lost connection visible as a
			// different socket.
			return serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}

	private ActivityController<BlueToothActivity> controller;
	private BlueToothActivity player;
	private BluetoothAdapter adapter;
	private BluetoothDevice otherPhone;

	@Before
	public void setUp() {
		// Without these resets, await could match a message or a socket left by an earlier test.
		UnityPlayer.sent.clear();
		ListeningAdapter.serverSocket = null;
		// setup() runs the activity through create, start and resume.
		controller = Robolectric.buildActivity(BlueToothActivity.class).setup();
		player = controller.get();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts off, so StartBlueTooth must first ask to enable it, as startBlueTooth
		// asserts.
		shadowOf(adapter).setEnabled(false);
		otherPhone = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(otherPhone).setName("Other phone");
	}

	/**
	 * Bluetooth is off: the user turns it on and grants discoverability; returns the request for
	 * the device list.
	 */
	private Intent startBlueTooth() {
		player.StartBlueTooth("Board");
		Intent enable = shadowOf(player).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// The adapter is turned on before the result arrives, and the activity is paused and
		// resumed around it as with the real enable screen.
		controller.pause();
		shadowOf(adapter).setEnabled(true);
		shadowOf(player).receiveResult(enable, Activity.RESULT_OK, null);
		controller.resume();

		Intent discoverable = shadowOf(player).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		// A discoverable request answers with the granted duration in seconds instead of
		// RESULT_OK, so 300 means granted.
		shadowOf(player).receiveResult(discoverable, 300, null);

		Intent list = shadowOf(player).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
		return list;
	}

	/**
	 * The other phone connects to the listening service.
	 */
	private BluetoothSocket connectOtherPhone() throws InterruptedException {
		startBlueTooth();
		// deviceConnected makes the pending accept return this socket; the test writes to its
		// input feeder and reads its output sink.
		BluetoothSocket socket = shadowOf(ListeningAdapter.serverSocket).deviceConnected(otherPhone);
		// accept returns on AcceptThread and the connection is reported through the handler, so
		// the test must wait for it.
		await("BlueToothConnected");
		return socket;
	}

	/**
	 * Runs the main looper until Unity hears the method, and returns {object, method, text}.
	 */
	private String[] await(String method) throws InterruptedException {
		// At most 500 rounds of 10 ms each, about five seconds, before the test fails.
		for (int i = 0; i < 500; i++) {
			// Runs the handler messages that the service threads posted, which is what produces
			// the Unity calls.
			shadowOf(Looper.getMainLooper()).idle();
			for (String[] message : UnityPlayer.sent) {
				if (message[1].equals(method)) {
					return message;
				}
			}
			Thread.sleep(10);
		}
		fail("Unity heard no " + method);
		// Never reached after fail, but the method must still return a value.
		return null;
	}

	@Test
	public void startBlueToothListensAndOpensTheDeviceList() {
		startBlueTooth();
		assertTrue(ListeningAdapter.serverSocket != null);
	}

	@Test
	public void bluetoothLeftOffIsCancelled() throws InterruptedException {
		player.StartBlueTooth("Board");
		// Refusing the enable request must report a cancellation to the object named in
		// StartBlueTooth.
		shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("Board", await("BlueToothCancelled")[0]);
	}

	@Test
	public void discoverabilityRefusedIsCancelledAndAnyGrantScans() throws InterruptedException {
		// With Bluetooth already on, the first request is for discoverability; refusing it must
		// not open the device list.
		shadowOf(adapter).setEnabled(true);
		player.StartBlueTooth("Board");
		shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("Board", await("BlueToothCancelled")[0]);
		assertNull(shadowOf(player).getNextStartedActivity());

		player.ensureDiscoverable();
		// Any positive duration counts as a grant: 120 rather than 300 still opens the device
		// list.
		shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivity(), 120, null);
		assertEquals(DeviceListActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deviceListScansAndReturnsTheDeviceTapped() {
		// A bonded device fills the paired list in the form name, newline, address.
		shadowOf(adapter).setBondedDevices(Collections.singleton(otherPhone));
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, startBlueTooth()).setup().get();
		ListView paired = devices.findViewById(R.id.paired_devices);
		assertEquals("Other phone\n00:11:22:33:44:55", paired.getItemAtPosition(0));

		devices.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals("scanning for devices...", devices.getTitle());
		assertEquals(View.VISIBLE, devices.findViewById(R.id.title_new_devices).getVisibility());
		assertEquals(View.GONE, devices.findViewById(R.id.button_scan).getVisibility());

		BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(found).setName("Found");
		// The found device is not bonded, so it goes to the new-devices list; the broadcasts reach
		// the receiver once the looper runs.
		devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		devices.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("select a device to connect", devices.getTitle());

		ListView others = devices.findViewById(R.id.new_devices);
		// Row 0 is "Found\n66:77:88:99:AA:BB"; its last 17 characters, "66:77:88:99:AA:BB", become
		// the returned address.
		others.performItemClick(null, 0, 0);
		assertFalse(adapter.isDiscovering());
		assertTrue(devices.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		assertEquals("66:77:88:99:AA:BB",
				shadowOf(devices).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void pairedDevicePickedConnects() throws InterruptedException {
		shadowOf(adapter).setBondedDevices(Collections.singleton(otherPhone));
		Intent list = startBlueTooth();
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
		((ListView) devices.findViewById(R.id.paired_devices)).performItemClick(null, 0, 0);
		// Hands the device list's result back to the player as the system would; the player then
		// connects to the chosen address.
		shadowOf(player).receiveResult(list, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		assertEquals("Board", await("BlueToothConnected")[0]);
	}

	@Test
	public void deviceListLeftAnswersTheCurrentObject() throws InterruptedException {
		Intent list = startBlueTooth();
		// The target object changes before the list returns, so the cancellation goes to "Menu",
		// not "Board".
		player.ChangeUnityObject("Menu");
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
		// Finishing without a tap leaves the RESULT_CANCELED set in onCreate and no result intent.
		devices.finish();
		shadowOf(player).receiveResult(list, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		assertEquals("Menu", await("BlueToothCancelled")[0]);
	}

	@Test
	public void messagesCrossTheConnection() throws Exception {
		BluetoothSocket socket = connectOtherPhone();
		player.sendMessage("treble 20");
		// Nine bytes is the length of "treble 20".
		byte[] sent = new byte[9];
		assertEquals(9, shadowOf(socket).getOutputStreamSink().read(sent));
		assertArrayEquals("treble 20".getBytes(), sent);

		// ConnectedThread reads the fed bytes and posts them; the received text is the third
		// entry.
		shadowOf(socket).getInputStreamFeeder().write("bull".getBytes());
		shadowOf(socket).getInputStreamFeeder().flush();
		assertEquals("bull", await("BlueToothMessageReceivedString")[2]);
	}

	@Test
	public void otherPhoneLeavingDisconnectsAndListensAgain() throws Exception {
		BluetoothSocket socket = connectOtherPhone();
		BluetoothServerSocket first = ListeningAdapter.serverSocket;
		// Closing the feeder ends the stream, so read returns -1 and the service reports the loss
		// and listens on a new server socket.
		shadowOf(socket).getInputStreamFeeder().close();
		assertEquals("Board", await("BlueToothDisconnected")[0]);
		assertNotSame(first, ListeningAdapter.serverSocket);
	}

	@Test
	public void stopBlueToothClosesTheConnection() throws Exception {
		BluetoothSocket socket = connectOtherPhone();
		player.StopBlueTooth();
		// Read by reflection, since the activity offers no accessor for its service.
		BluetoothChatService service = ReflectionHelpers.getField(player, "mChatService");
		assertEquals(BluetoothChatService.STATE_NONE, service.getState());
		assertFalse(socket.isConnected());
		player.sendMessage("bull");
		// With the service in STATE_NONE nothing is written, and the test expects this toast
		// instead.
		assertEquals("You are not connected to a device", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alertDialogShowsItsButtons() {
		// The three labels map in order to the positive, negative and neutral buttons.
		player.showAlertDialog("Board", "Game over", "Play again?", new String[] { "Yes", "No", "Later" });
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Play again?", shadowOf(dialog).getMessage());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
	}
}
