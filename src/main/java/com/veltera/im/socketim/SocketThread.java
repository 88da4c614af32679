/*
 * Keeps one process-wide TCP connection to the IM server, together with data streams that are
 * created lazily. Every instance method is synchronized, so connecting, handing out streams and
 * closing never interleave. SocketStart installs a new socket only after it connects, then clears
 * the cached streams so the next getDIS or getDOS wraps the new socket. Callers must connect
 * first, because the stream getters throw IOException when there is no live socket. AllClose drops
 * all three fields.
 */
package com.veltera.im.socketim;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 与 IM 服务器的 TCP 连接（全局一个实例）。
 */
public class SocketThread {

    private static final String TAG = "SocketThread";
    /**
     * Limit on the connect handshake, in milliseconds (5000).
     */
    private static final int CONNECT_TIMEOUT = 5 * 1000;

    private static SocketThread instance;

    private Socket socket;
    private DataInputStream dis;
    private DataOutputStream dos;

    private SocketThread() {
    }

    /**
     * Lazy creation under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized SocketThread getInstance() {
        if (instance == null) {
            instance = new SocketThread();
        }
        return instance;
    }

    /**
     * 连接 host:port，返回是否连上。旧连接不在这里关闭：关闭会让它的读线程再排一次重连。
     */
    public synchronized boolean SocketStart(String host, String port, String master) {
        try {
            // Connecting to a fresh Socket first means a failed attempt leaves the current socket
            // and streams untouched.
            Socket s = new Socket();
            // A non-numeric port throws NumberFormatException and an unreachable host throws
            // IOException; both are caught below and give false.
            s.connect(new InetSocketAddress(host, Integer.parseInt(port.trim())), CONNECT_TIMEOUT);
            socket = s;
            // Cleared so that streams wrapping the previous socket are never handed out for the
            // new one.
            dis = null;
            dos = null;
            Log.d(TAG, "SocketStart: " + host + ":" + port + " " + master);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "SocketStart: e " + e.getMessage());
            return false;
        }
    }

    public synchronized boolean isConnected() {
        // Socket.isConnected stays true after a socket is closed, so isClosed is checked as well.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public synchronized DataInputStream getDIS() throws IOException {
        if (!isConnected()) {
            throw new IOException("socket not connected");
        }
        // Created once per socket and shared by every caller until SocketStart or AllClose resets
        // it.
        if (dis == null) {
            dis = new DataInputStream(socket.getInputStream());
        }
        return dis;
    }

    public synchronized DataOutputStream getDOS() throws IOException {
        if (!isConnected()) {
            throw new IOException("socket not connected");
        }
        if (dos == null) {
            dos = new DataOutputStream(socket.getOutputStream());
        }
        return dos;
    }

    public synchronized void AllClose() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The fields are cleared even when close threw.
        socket = null;
        dis = null;
        dos = null;
    }
}
