package com.jalvito.darts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.qualcomm.QCARUnityPlayer.QCARPlayerActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Bridges Unity calls to the Bluetooth chat service and reports connection events back to the
 * Unity object named by unityobjectName via UnitySendMessage.
 */
public class BlueToothActivity extends QCARPlayerActivity {

	// Debugging
	private static final String TAG = "PlayerActivity";
	private static final boolean D = true;

	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_LOST = 6;
	public static final int SHOW_ALERT_DIALOG = 0;
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_ENABLE_DISCOVERABLE = 3;
	// Key names received from the BluetoothChatService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	//discovery time
	private static final int discovertime=300;
	//check if is on BT mode now
	private boolean BTon=false;
	
	/**
	 * Target of every UnitySendMessage call; stays null until StartBlueTooth or ChangeUnityObject
	 * sets it.
	 */
	private String unityobjectName=null;
	// Name of the connected device Empty if none
	private String mConnectedDeviceName = null;

	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;

	// Member object for the chat services
	private BluetoothChatService mChatService = null;

	// String buffer for outgoing messages
	private StringBuffer mOutStringBuffer;
	
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D)
			Log.e(TAG, "+++ ON CREATE +++");

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (D)
			Log.e(TAG, "++ ON START ++");
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if (D)
			Log.e(TAG, "+ ON RESUME +");
		// Restart the chat service when Bluetooth mode is on
		if(BTon)
		if (mChatService != null) {
			// Only if the state is STATE_NONE, do we know that we haven't
			// started already
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
				// Start the Bluetooth chat services
				mChatService.start();
			}
		}
	}

	/**
	 * Replaces any existing service, so the old instance is not stopped here; it is called from
	 * StartBlueTooth only when none exists, and again after the enable request succeeds.
	 */
	private void setupChat() {
		Log.d(TAG, "setupChat()");
		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(this, mHandler);

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		if (D)
			Log.e(TAG, "- ON PAUSE -");

	}

	@Override
	public void onStop() {
		super.onStop();
		if (D)
			Log.e(TAG, "-- ON STOP --");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth chat services
		if (mChatService != null)
			mChatService.stop();
		if (D)
			Log.e(TAG, "--- ON DESTROY ---");
	}
	


	class AlertVO {
		String objectName;
		String title;
		String message;
		String[] buttons;

		private AlertVO(String objectName, String title, String message,
				String[] buttons) {
			this.objectName = objectName;
			this.title = title;
			this.message = message;
			this.buttons = buttons;
		}
	}

	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler() {
		private String returnstring;
		private String objectName;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// Up to three buttons map to positive, negative and neutral in order; extra entries
			// are ignored and a null array throws.
			case SHOW_ALERT_DIALOG:
				AlertVO vo = (AlertVO) msg.obj;
				objectName = vo.objectName;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						BlueToothActivity.this);

				// Setting Dialog Title
				alertDialog.setTitle(vo.title);

				// Setting Dialog Message
				alertDialog.setMessage(vo.message);

				if (vo.buttons.length >= 1) {
					returnstring = vo.buttons[0];
					alertDialog.setPositiveButton(vo.buttons[0],
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}

							});
				}

				if (vo.buttons.length >= 2) {
					returnstring = vo.buttons[1];
					alertDialog.setNegativeButton(vo.buttons[1],
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
				}

				if (vo.buttons.length >= 3) {

					alertDialog.setNeutralButton(vo.buttons[2],
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
				}

				// Showing Alert Message
				alertDialog.show();

				break;
			case MESSAGE_STATE_CHANGE:
				if (D)
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				// Only connecting and connected are handled; other states are only logged.
				switch (msg.arg1) {
				case BluetoothChatService.STATE_CONNECTING:
					// connecting
					if(!UnityPlayer.currentActivity.equals(this)){
						if (D)
							Log.i(TAG, "STATE_CHANGE in ohter Activity");
						finishActivity(REQUEST_CONNECT_DEVICE);
						finishActivity(REQUEST_ENABLE_DISCOVERABLE);
					}
					// Kept so that the connected state or a lost connection can dismiss it; a second
					// connecting event replaces the reference without dismissing the earlier
					// dialog.
					progressDialog = ProgressDialog.show(BlueToothActivity.this, "","Connecting...");
					break;
				case BluetoothChatService.STATE_CONNECTED:
					// connected
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					UnityPlayer.UnitySendMessage(unityobjectName,
							"BlueToothConnected", "");
					if(!UnityPlayer.currentActivity.equals(this)){
						if (D)
							Log.i(TAG, "STATE_CHANGE in ohter Activity");
						finishActivity(REQUEST_CONNECT_DEVICE);
						finishActivity(REQUEST_ENABLE_DISCOVERABLE);
					}
					break;
				}
						
				break;
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				// construct a string from the buffer
				String writeMessage = new String(writeBuf);
				break;
			// arg1 is the number of valid bytes; the rest of the buffer is ignored.
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);
				UnityPlayer.UnitySendMessage(unityobjectName,
						"BlueToothMessageReceivedString", readMessage);
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(),
						"Connected to " + mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			// Clears any pending connecting dialog before Unity hears of the disconnect.
			case MESSAGE_LOST:
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				UnityPlayer.UnitySendMessage(unityobjectName,
						"BlueToothDisconnected", "");
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * Shows an alert dialog through the handler.
	 */
	public void showAlertDialog(String objectName, String title,
			String message, String[] buttons) {

		// Posted through the handler so the dialog is built on the handler's thread, even when
		// Unity calls from another thread.
		Message msg = mHandler.obtainMessage(SHOW_ALERT_DIALOG);
		msg.obj = new AlertVO(objectName, title, message, buttons);
		mHandler.sendMessage(msg);
	}
	
	/*
	 * change the name on unityobjectName
	 * @param newname:the new name on unityobjectName
	 */
	public void ChangeUnityObject(String newname){
		unityobjectName=newname;
	}
	
	/*
	 * start the bluetooth
	 * @param newname:the name on unityobjectName
	 */
	public void StartBlueTooth(String newname) {
		BTon=true;
		unityobjectName=newname;
		// BTon and the object name are set before this check, so onResume still tests BTon on
		// devices without an adapter.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the chat session
		} else {
			if (mChatService == null)
				setupChat();
			if (mChatService != null) {
				// Only if the state is STATE_NONE, do we know that we haven't
				// started already
				if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
					// Start the Bluetooth chat services
					mChatService.start();
				}
			}
			ensureDiscoverable();
		}
	}
	
	/*
	 * stop the bluetooth
	 */
	public void StopBlueTooth(){
		BTon=false;
		if (mChatService != null)
			mChatService.stop();
	}

	/*
	 * scan other bluetooth
	 */
	public void Scan() {
		// Launch the DeviceListActivity to see devices and do scan
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);

	}

	/**
	 * make sure this device is discoverable
	 */
	public void ensureDiscoverable() {
		Log.d(TAG, "ensure discoverable");
		// Requests 300 seconds of discoverability; when already discoverable, goes straight to
		// scanning.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discovertime);
			startActivityForResult(discoverableIntent, REQUEST_ENABLE_DISCOVERABLE);
		} else {
			Scan();
		}
	}

	/**
	 * Sends a message.
	 * 
	 * @param message
	 *            A string of text to send.
	 */
	public void sendMessage(String message) {
		Log.d(TAG,"send");
		if (mChatService == null) {
			return;
		}
			// Check that we're actually connected before trying anything
			if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
				Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
				return;
			}

			// Check that there's actually something to send
			if (message.length() > 0) {
				// Get the message bytes and tell the BluetoothChatService to write
				byte[] send = message.getBytes();
			    mChatService.write(send);

				// Reset out string buffer to zero
				mOutStringBuffer.setLength(0);
			}

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				if (mChatService != null) {
					// Only when neither connected nor connecting
					if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED
							&& mChatService.getState() != BluetoothChatService.STATE_CONNECTING) {
						// Get the BLuetoothDevice object
						BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
						// Attempt to connect to the device
						mChatService.connect(device);
					}
				}
			} else {
				// No device was selected
				if (mChatService != null) {
					// Cancellation is reported only when no connection is active or pending.
					if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED
							&& mChatService.getState() != BluetoothChatService.STATE_CONNECTING) {
						// tell Unity the connection was cancelled
						UnityPlayer.UnitySendMessage(unityobjectName,
								"BlueToothCancelled", "");
					}
				} else {
					UnityPlayer.UnitySendMessage(unityobjectName,
							"BlueToothCancelled", "");
				}
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session
				setupChat();
				this.ensureDiscoverable();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				UnityPlayer.UnitySendMessage(unityobjectName,
						"BlueToothCancelled", "");
			}
			break;
		case REQUEST_ENABLE_DISCOVERABLE:
			// The discoverable request returns the granted duration as its result code, so any grant
			// leads to Scan; a refusal tells Unity the connection was cancelled.
			if (resultCode != Activity.RESULT_CANCELED) {
				this.Scan();
			} else {
				UnityPlayer.UnitySendMessage(unityobjectName,
						"BlueToothCancelled", "");
			}
			break;
		}
	}

}
