/*
 * Sends a text message as one UDP datagram to a given IP on port 6668, then waits for replies on
 * that same local port and shows each reply as a notification. The worker thread keeps receiving,
 * with a fresh receive socket for each datagram, until a bind or receive throws.
 */
package com.calralor.utility;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.calralor.service.NotificationService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDP_Client_ {
    static final String TAG = "UDP_Client_";
    private final int port = 6668;
    Context context;
    String serverIP = "";


    public UDP_Client_(Context context,String serverIP) {
        this.context = context;
        this.serverIP = serverIP;
    }

    public void sendMessage(String message) {
        // The no-argument Handler binds to the calling thread's Looper, so sendMessage must be
        // called from a thread that has one. Otherwise the constructor throws.
        Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            // never assigned, so it is logged as null
            String logTag;

            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    int SERVERPORT = port;
                    String SERVER_IP = serverIP;
                    // create the socket which is used to send the UDP packet
                    socket = new DatagramSocket();

                    // retrieve the ServerName
                    InetAddress serverAddr = InetAddress.getByName(SERVER_IP);

                    // construct the message
                    DatagramPacket dp;
                    // The length is the encoded byte count rather than the character count, so
                    // multi-byte text is sized correctly.
                    dp = new DatagramPacket(message.getBytes(), message.getBytes().length, serverAddr, SERVERPORT);


                    // send the message over the socket
                    socket.send(dp);

                    // listen for replies until a receive fails
                    boolean lis = true;
                    while (lis) {
                        // Try-with-resources closes the receive socket on every pass, which lets
                        // port 6668 be bound again on the next iteration.
                        try (DatagramSocket receiveSocket = new DatagramSocket(port)) {
                            byte[] inputBuffer = new byte[8000];
                            DatagramPacket inputPacket = new DatagramPacket(inputBuffer, inputBuffer.length);
                            Log.e("UDP client: ", "about to wait to receive");

                            receiveSocket.receive(inputPacket);
                            // Only getLength bytes are decoded. A datagram larger than the
                            // 8000-byte buffer is truncated.
                            String data = new String(inputBuffer, 0, inputPacket.getLength());
                            Log.e("Received data", data);

                            // The notification is posted back to the Handler's thread instead of
                            // being shown from the worker.
                            handler.post(() -> {
                                NotificationService.showNotificationForTestingOnly(context, "UDP Local Notification Testing", data);
                                Log.e(TAG, "run: " + logTag);
                            });

                        } catch (IOException e) {
                            Log.e("================", "error: " + e);
                            // No timeout is set, so receive blocks until data arrives. Any
                            // IOException, including a failed bind, ends the loop.
                            lis = false;
                        }//end catch
                    }//end while

                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    // The send socket stays open for the whole receive loop and is closed only
                    // after the loop ends.
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        });

        thread.start();
    }
}
