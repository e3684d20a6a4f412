package com.jalvito.darts;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Runs the Bluetooth link between the two phones: it listens for the other phone's connection,
 * connects to a chosen device, and reads the connected socket on a thread of its own. Every
 * event goes to the handler with the message types of BlueToothActivity.
 */
public class BluetoothChatService {

	// Debugging
	private static final String TAG = "BluetoothChatService";

	// Name and UUID of the service record that both phones use
	private static final String NAME = "BluetoothDarts";
	/**
	 * The listener's service record and the connector's socket are matched on this UUID, so both
	 * phones must use the same one.
	 */
	private static final UUID MY_UUID = UUID.fromString("6a1c7f4e-2b3d-4e5f-8a9b-0c1d2e3f4a5b");

	// Connection states
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	/**
	 * Every change of state is also sent to the activity, with the new state as arg1.
	 */
	private synchronized void setState(int state) {
		mState = state;
		// Give the new state to the Handler so the activity can update
		mHandler.obtainMessage(BlueToothActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Listens for the other phone's connection; any connection in progress is dropped.
	 */
	public synchronized void start() {
		// Only one accept thread may run: a restart from connectionLost also closes the old server
		// socket first.
		cancelThreads();
		try {
			// When listening fails, no accept thread is left and the state goes to STATE_NONE.
			mAcceptThread = new AcceptThread(mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID));
		} catch (IOException e) {
			Log.e(TAG, "listen() failed", e);
			setState(STATE_NONE);
			return;
		}
		mAcceptThread.start();
		setState(STATE_LISTEN);
	}

	/**
	 * Opens a connection to the chosen device; listening goes on until one is made.
	 */
	public synchronized void connect(BluetoothDevice device) {
		// Listening is left running, so the other phone may still connect first; whichever thread
		// finishes first calls connected(), which cancels the rest.
		if (mConnectThread != null) {
			mConnectThread.cancel();
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		try {
			mConnectThread = new ConnectThread(device);
		} catch (IOException e) {
			Log.e(TAG, "create() failed", e);
			mConnectThread = null;
			// connectionLost calls start(), so a failed create also ends in STATE_LISTEN.
			connectionLost("Unable to connect device");
			return;
		}
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Called under the service lock by the accept or connect thread that won.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Only one connection at a time: stop connecting and listening
		cancelThreads();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// Send the name of the connected device back to the activity
		Message msg = mHandler.obtainMessage(BlueToothActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(BlueToothActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		// The state is set only after mConnectedThread is running, so write() always finds a
		// thread while the state is STATE_CONNECTED.
		setState(STATE_CONNECTED);
	}

	/**
	 * Closes every socket and returns to STATE_NONE.
	 */
	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * Writes to the connected socket; nothing is written when not connected.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		// The thread is taken under the lock, but written to outside it, so a slow write does not
		// hold up the other threads.
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * Callers hold the lock. Closing a socket makes a blocked accept, connect or read throw, and
	 * that thread ends.
	 */
	private void cancelThreads() {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Tells the activity that the connection failed or was lost, then listens again.
	 */
	private synchronized void connectionLost(String text) {
		Message msg = mHandler.obtainMessage(BlueToothActivity.MESSAGE_LOST);
		Bundle bundle = new Bundle();
		bundle.putString(BlueToothActivity.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// start() leaves the state at STATE_LISTEN, or at STATE_NONE if listening fails.
		start();
	}

	/**
	 * A failed close is only logged.
	 */
	private static void close(Closeable socket) {
		try {
			socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close() failed", e);
		}
	}

	/**
	 * Waits for the other phone's connection.
	 */
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		AcceptThread(BluetoothServerSocket serverSocket) {
			mmServerSocket = serverSocket;
		}

		public void run() {
			BluetoothSocket socket;
			try {
				socket = mmServerSocket.accept();
			} catch (IOException e) {
				Log.e(TAG, "accept() failed", e);
				return;
			}
			synchronized (BluetoothChatService.this) {
				// A thread replaced or cancelled meanwhile is no longer mAcceptThread; its socket
				// is closed rather than used.
				if (mAcceptThread == this) {
					connected(socket, socket.getRemoteDevice());
					return;
				}
			}
			// An accept thread takes one connection only and then ends.
			close(socket);
		}

		void cancel() {
			close(mmServerSocket);
		}
	}

	/**
	 * Opens the connection to a device.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		ConnectThread(BluetoothDevice device) throws IOException {
			mmDevice = device;
			mmSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
		}

		public void run() {
			// Discovery slows a connection down
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (IOException e) {
				close(mmSocket);
				synchronized (BluetoothChatService.this) {
					// Only the current connect thread reports a failure; a cancelled one ends
					// silently.
					if (mConnectThread == this) {
						mConnectThread = null;
						connectionLost("Unable to connect device");
					}
				}
				return;
			}
			synchronized (BluetoothChatService.this) {
				if (mConnectThread == this) {
					// Cleared before connected(), or its cancelThreads() would close this very
					// socket.
					mConnectThread = null;
					connected(mmSocket, mmDevice);
					return;
				}
			}
			close(mmSocket);
		}

		void cancel() {
			close(mmSocket);
		}
	}

	/**
	 * Reads the connected socket and writes to it.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "socket streams not available", e);
			}
		}

		public void run() {
			// A new buffer follows each read, because the handler message keeps the array until
			// the main thread reads it; only the first arg1 bytes are valid.
			byte[] buffer = new byte[1024];
			int bytes;
			try {
				// Read until the stream fails or ends
				while ((bytes = mmInStream.read(buffer)) != -1) {
					mHandler.obtainMessage(BlueToothActivity.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
					buffer = new byte[1024];
				}
			} catch (IOException e) {
				Log.e(TAG, "disconnected", e);
			}
			synchronized (BluetoothChatService.this) {
				// A thread cancelled by stop() or connected() is no longer current and ends
				// without reporting a loss.
				if (mConnectedThread == this) {
					mConnectedThread = null;
					close(mmSocket);
					connectionLost("Device connection was lost");
				}
			}
		}

		void write(byte[] buffer) {
			try {
				// The MESSAGE_WRITE that follows carries the same array, with no length in arg1.
				mmOutStream.write(buffer);
				mmOutStream.flush();
				// Share the sent message back to the activity
				mHandler.obtainMessage(BlueToothActivity.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		void cancel() {
			close(mmSocket);
		}
	}
}
