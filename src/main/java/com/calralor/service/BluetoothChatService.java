/*
 * start opens an RFCOMM server socket, reports STATE_LISTEN and runs run on a new thread. run
 * accepts one connection, reports STATE_CONNECTED, forwards each read, then clears the shared
 * fields and reports STATE_NONE. stop closes the sockets, which ends the blocked accept or read,
 * so the thread finishes and does the cleanup itself. mThread, mServerSocket, mSocket and mState
 * are shared between the caller and that thread, and are touched under the lock on this.
 */
package com.calralor.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calralor.utility.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Listens for one incoming Bluetooth RFCOMM connection and reads from it. Progress goes to the
 * handler: MESSAGE_STATE_CHANGE with the new state in arg1, MESSAGE_READ with the bytes and their
 * count, MESSAGE_TOAST with a "toast" text when the connection fails or is lost.
 */
public class BluetoothChatService {
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTED = 3;

    private static final String NAME = "BluetoothChat";
    /**
     * A client must connect with this same service UUID to reach the record made in start.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private Thread mThread;
    private BluetoothServerSocket mServerSocket;
    private BluetoothSocket mSocket;
    private int mState = STATE_NONE;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    /**
     * Synchronized because the reader thread changes mState through setState.
     */
    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        // The new state goes in arg1; arg2 is unused and set to -1.
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Starts listening; does nothing without a Bluetooth adapter that is on.
     */
    public synchronized void start() {
        // A non-null mThread means an earlier start's thread is still running, so a second call
        // does nothing until that thread clears it.
        if (mAdapter == null || !mAdapter.isEnabled() || mThread != null)
            return;
        final BluetoothServerSocket serverSocket;
        try {
            serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SERVICE_UUID);
        } catch (IOException | SecurityException e) {
            toast("Unable to listen for Bluetooth connections");
            return;
        }
        mServerSocket = serverSocket;
        setState(STATE_LISTEN);
        // The server socket is passed in so that run can compare it with mServerSocket and see
        // whether stop ran while accept was waiting.
        mThread = new Thread(() -> run(serverSocket), NAME);
        mThread.start();
    }

    /**
     * Stops listening and closes any open connection.
     */
    public synchronized void stop() {
        try {
            if (mServerSocket != null)
                mServerSocket.close();
        } catch (IOException ignored) {
        }
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException ignored) {
        }
        // mThread and mState are left alone here. The reader thread clears mThread and reports
        // STATE_NONE when it exits.
        mServerSocket = null;
        mSocket = null;
    }

    /**
     * Accepts one connection, then reads until it breaks, and goes back to STATE_NONE.
     */
    private void run(BluetoothServerSocket serverSocket) {
        // try-with-resources closes both sockets however the block ends. accept blocks until a
        // client connects or the server socket is closed.
        try (BluetoothServerSocket server = serverSocket; BluetoothSocket socket = server.accept()) {
            synchronized (this) {
                // This covers a connection accepted just as stop cleared mServerSocket. Throwing
                // here closes that socket instead of keeping it.
                if (mServerSocket != serverSocket)
                    throw new IOException("stopped");
                mSocket = socket;
            }
            setState(STATE_CONNECTED);
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            int bytes;
            while ((bytes = in.read(buffer)) != -1) {
                // The buffer is cloned because the next read refills it before the handler may
                // have processed this message. Only the first arg1 bytes are valid: after a
                // 1024-byte read followed by a 10-byte read, bytes 10 to 1023 of the second
                // message are left over from the first read.
                mHandler.obtainMessage(Constants.MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
            }
        } catch (IOException e) {
            // Also reached when stop closes the sockets, so a stop during accept or read also
            // sends this toast.
            toast("Bluetooth connection lost");
        }
        // Clearing mThread lets a later start open a new listener.
        synchronized (this) {
            mThread = null;
            mServerSocket = null;
            mSocket = null;
        }
        setState(STATE_NONE);
    }

    private void toast(String text) {
        // The text travels in the message's data Bundle under Constants.TOAST.
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
