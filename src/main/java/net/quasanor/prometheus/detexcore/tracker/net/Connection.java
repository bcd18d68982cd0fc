/*
 * Keeps one TCP session to a fixed host and port alive and carries line-based text both ways.
 * connect starts a supervising thread that checks its reader and writer threads about once a
 * second under the mutex. When either is missing or dead, it tears the old socket down, builds a
 * new pipe and socket, and starts both threads again. Callers' writes go into a pipe that the
 * writer thread copies onto the socket, while the reader thread hands each received line to the
 * listener. close stops the supervisor and releases the pipe and socket.
 */
package net.quasanor.prometheus.detexcore.tracker.net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connection implements Runnable {
    private final Logger logger = LoggerFactory.getLogger(Connection.class.getSimpleName());

    private final String mHost;
    private final int mPort;

    private final OnStreamListener mOnStreamListener;

    /**
     * Thread running run; non-null from connect until close, and connect stops any previous one
     * first, so each connect leaves one supervisor running.
     */
    private volatile Thread startThread;
    /**
     * Serialises connect, close and each supervising pass of run, so a reconnect never interleaves
     * with a teardown; disconnect expects it to be held.
     */
    private volatile Lock mutex;
    private volatile Socket socket;

    /**
     * Writing end, used by write and writeStringAndBytes from any caller thread; replaced with pis
     * on every reconnect, and bytes still buffered in the old pipe are dropped with it.
     */
    private volatile PipedOutputStream pos;
    /**
     * Reading end, drained only by WriteStreamThread onto the socket.
     */
    private volatile PipedInputStream pis;

    private volatile WriteStreamThread writeStreamThread;
    private volatile ReadStreamThread readStreamThread;

    public Connection(final String host, final int port, final OnStreamListener onStreamListener) {
        logger.debug("Init connection");

        this.mutex = new ReentrantLock();

        /* store config */
        this.mHost = host;
        this.mPort = port;

        /* store callbacks */
        this.mOnStreamListener = onStreamListener;
    }

    public void connect() {
        mutex.lock();

        logger.debug("CALL connect");

        // The lock is reentrant, so close can take it again from here.
        if (startThread != null) {
            logger.debug("CALL connect restart!!!");
            close();
        }

        startThread = new Thread(this, "SocketConnection");
        startThread.start();

        mutex.unlock();
    }

    private void disconnect() {
        logger.debug("CALL disconnect");
        // Interrupting does not unblock a thread waiting in a socket read, so the socket is closed
        // below too, which makes that readLine throw and the reader end.
        if (readStreamThread != null)
            readStreamThread.interrupt();
        if (writeStreamThread != null)
            writeStreamThread.interrupt();

        try {
            pos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            pis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With socket null, isConnected turns false and run's next pass skips the teardown; writes
        // fail inside write's catch until a new pipe exists.
        pos = null;
        pis = null;
        socket = null;
    }

    public void close() {
        logger.debug("CALL close");
        mutex.lock();

        if (startThread != null) {
            startThread.interrupt();
            disconnect();
            startThread = null;
        }

        mutex.unlock();
    }

    /**
     * Appends CRLF so each call is one line. The call can block while the pipe buffer is full,
     * until WriteStreamThread drains it; any failure is only printed, so the caller is not told
     * the text was lost.
     */
    public void write(String buffer) {
        try {
            pos.write((buffer + "\r\n").getBytes());
            pos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The raw bytes follow the CRLF-terminated header in the same pipe, in order, with no
     * terminator of their own.
     */
    public void writeStringAndBytes(String buffer, byte[] array) {
        try {
            pos.write((buffer + "\r\n").getBytes());
            pos.write(array);
            pos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only between a successful socket.connect and the next disconnect; a socket that is
     * still connecting, or failed to connect, reports false.
     */
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    public void run() {
        logger.debug("!!!!Run thread");
        try {
            // Thread.interrupted clears the flag; close's interrupt ends the loop here or in the
            // sleep below.
            while (!Thread.interrupted()) {
                mutex.lock();

                // Either worker ending, for example after the server closes the stream or a socket
                // write fails, triggers a full reconnect on this pass.
                if (writeStreamThread == null ||
                        readStreamThread == null ||
                        !writeStreamThread.isAlive() ||
                        !readStreamThread.isAlive()) {

                    // Also true after a failed attempt, since the unconnected socket stays set, so
                    // onDisconnected is reported before each retry.
                    if (socket != null) {
                        disconnect();
                        /* the session is lost: what it awaited will not come */
                        mOnStreamListener.onDisconnected();
                    }

                    logger.debug("#connect");
                    try {
                        // A fresh pipe per session, created before the socket so that whatever the
                        // listener writes in onConnected has somewhere to go.
                        pos = new PipedOutputStream();
                        pis = new PipedInputStream(pos);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    logger.debug("##connect");
                    socket = new Socket();

                    try {
                        /* connect socket, waiting no longer than the events API does (20 s) */
                        socket.connect(new InetSocketAddress(mHost, mPort), 20 * 1000);

                        logger.debug("###connect");

                        /* init and start read thread */
                        readStreamThread = new ReadStreamThread(socket);
                        // Both workers start before onConnected, so what the listener writes there
                        // is forwarded at once.
                        readStreamThread.start();

                        /* init and start write thread */
                        writeStreamThread = new WriteStreamThread(socket);
                        writeStreamThread.start();

                        logger.debug("####connect");

                        mOnStreamListener.onConnected();
                    } catch (final Exception e) {
                        logger.error("SocketThread err:  " + e.getMessage());

                        // On failure the workers stay null or dead, so the next pass, about a
                        // second later, retries the connect.
                        mOnStreamListener.onError(e);
                    }
                }

                mutex.unlock();

                // Paces both health checks and retries; sleeping outside the lock lets close take
                // it.
                Thread.sleep(1000);
            }
        } catch (InterruptedException ignored) {
            logger.debug("s interrupted");
        } catch (Exception e) {
            logger.debug("s interrupted: " + e.getMessage());
        } finally {
            // Runs once when the supervisor ends, whatever the cause, so a session ended by close
            // is reported too.
            mOnStreamListener.onDisconnected();
        }
    }

    private class WriteStreamThread extends Thread {

        private Socket socket;

        public WriteStreamThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            DataOutputStream dos = null;
            // Each read takes whatever the pipe holds, up to this size, and sends it as one
            // flushed write.
            byte[] raw = new byte[1048576];
            int length;

            try {
                dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                while (!isInterrupted()) {
                    logger.debug("#WST");
                    BufferedInputStream read_bis = new BufferedInputStream(pis);
                    // Blocks until piped bytes arrive; -1 comes only after the writing end is
                    // closed, and the outer loop then waits a second and wraps pis again.
                    while ((length = read_bis.read(raw, 0, raw.length)) != -1) {
                        logger.debug("Read: " + length + " data: " );
                        dos.write(raw, 0, length);
                        dos.flush();
                    }

                    TimeUnit.SECONDS.sleep(1);
                }
            } catch (IOException e) {
                logger.error(Log.getStackTraceString(e));
            } catch (InterruptedException ignore) {
                logger.error("WST Interrupted, closing");
            } catch (Exception e) {
                mOnStreamListener.onError(e);
                logger.error("WST " + Log.getStackTraceString(e));
            } finally {
                try {
                    dos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class ReadStreamThread extends Thread {

        private Socket socket;

        public ReadStreamThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            BufferedReader dis = null;
            try {

                // readLine splits on CR, LF or CRLF, so the CRLF the server sends is removed from
                // each message.
                dis = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!isInterrupted()) {
                    // Read packet: wait for a line; null when the server has closed the connection,
                    // so this thread ends and the connection is made again
                    String message = dis.readLine();
                    if (message == null)
                        break;
                    logger.debug("#READ PACKET =>" + message);
                    // Read callback
                    mOnStreamListener.onReadMessage(new String(message.getBytes("UTF8")));
                }
            } catch (IOException e) {
                // A socket closed by disconnect or reset by the server lands here; it is only
                // logged, since run notices the dead thread and reconnects.
                logger.debug("RST err: " + Log.getStackTraceString(e) + " i:" + String.valueOf(this.isInterrupted()));
            } catch (Exception e) {
                logger.error("RST err:  " + e.getMessage());

                // Other failures, including an exception thrown by the listener's onReadMessage,
                // end the thread and are passed to the listener.
                mOnStreamListener.onError(e);
            } finally {
                try {
                    dis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Interface, for callbacks of different events
     */
    public interface OnStreamListener {
        /**
         * Call when the session is opened (with server)
         */
        void onConnected();

        /**
         * Call when the session is closed (with server)
         */
        void onDisconnected();

        /**
         * Call when the server responds
         */
        void onReadMessage(String s);

        /**
         * Call when is error
         */
        void onError(Throwable t);
    }
}
