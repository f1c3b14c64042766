/*
 * Runs a small HTTP/1.0 server. begin opens a ServerSocket and calls execute; doInBackground then
 * accepts clients in a loop until end clears the work flag and closes the socket. For each client,
 * the request line is parsed into a Header and the other header lines are skipped. The subclass's
 * onServerRequest then writes the reply before the streams and socket are closed. Connect and
 * disconnect events pass through publishProgress to onProgressUpdate. That method reports a
 * connection once, and reports a disconnection only after one second with no new request.
 * Subclasses also get a response header writer and cached loaders for raw resources and assets.
 */
package org.me.http.server;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.core.MultiThreded;
import org.me.server.camera.base.ServerCallback;

public abstract class HttpServer extends MultiThreded<Object, Integer, Object> implements Constant {
    /* simlpe debug */
    private static final String TAG = "Remote Camera";

    private static final int CLIENT_CONNECTED = 1;
    private static final int CLIENT_DISCONNECTED = 2;

    /**
     * Static, so shared by every instance: end on any instance stops the accept loop of all of
     * them.
     */
    private static volatile boolean mWork = false;
    /**
     * Bound to the Looper of the constructing thread, so the delayed disconnect task runs on that
     * thread.
     */
    private final Handler mHandler = new Handler();
    private ServerSocket mServerSocket = null;

    protected ProcessorCallback mCallback = null;
    private boolean isConnected = false;

    protected Context mContext;
    /**
     * Response cache keyed by request path, filled by getData and the subclass, cleared when the
     * loop ends.
     */
    protected final Map<String, byte[]> mBuffer = new HashMap<>();

    /* server callbacks */
    protected final ServerCallback mStatusCallabck;

    protected static final String STYLE_TYPE = "text/css";
    protected static final String DOCUMENT_TYPE = "text/html; charset=utf-8";
    protected static final String IMAGE_TYPE = "image/jpeg";
    protected static final String SCRIPT_TYPE = "text/javascript";

    /** date format */
    protected final static SimpleDateFormat mDate = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    static {
        mDate.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /* timeout */
    private final ConnectTimeout mTimeout;

    public HttpServer(Context context, ProcessorCallback callback, ServerCallback statusCallabck) {
        mContext = context;
        mCallback = callback;
        mStatusCallabck = statusCallabck;

        mTimeout = new ConnectTimeout();
    }

    /**
     * Returns true only if the port opened. mServerSocket is not cleared by end, so a later call
     * on the same instance returns false.
     */
    public boolean begin(int port) {
        boolean mResult = false;
        if (mServerSocket == null) {
            try {
                mWork = true;

                mServerSocket = new ServerSocket(port);
                if (mServerSocket != null && (!mServerSocket.isClosed())) {
                    execute();
                    mResult = true;
                }
            } catch (Exception e) {
                Log.d(TAG, "Could not listen on port: ", e);
            }
        }
        return mResult;
    }

    /**
     * Clearing mWork first means the SocketException thrown by the closed accept is not logged,
     * and the loop exits.
     */
    public void end() {
        mWork = false;
        Implements.closeServer(mServerSocket);
    }

    @Override
    protected Object doInBackground(Object... params) {
        /* start server callback */
        onServerStart();

        while (mWork) {
            try {
                // Blocks until a client connects; each request is handled fully before the next
                // accept.
                Socket mSocket = mServerSocket.accept();

                /* soket settings */
                mSocket.setSoTimeout(5000);
                // The 5 s read timeout ends a silent client with an exception instead of blocking
                // the loop; false keeps Nagle's algorithm on.
                mSocket.setTcpNoDelay(false);

                /* bufer reader */
                BufferedReader mInput = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));

                /* output stream */
                OutputStream mOutput = mSocket.getOutputStream();
                /* print writer */
                PrintWriter mPrintWriter = new PrintWriter(mOutput);

                try {
                    /* notifi client connected */
                    publishProgress(CLIENT_CONNECTED);

                    /* read header */
                    String mHeaderLine = mInput.readLine();
                    // A client that closes without sending a line gets no reply. Header lines are
                    // skipped up to the blank line, and no request body is read.
                    if (mHeaderLine != null) {
                        /* skip the remaining header lines */
                        String next = mInput.readLine();
                        while (next != null && next.trim().length() > 0) {
                            next = mInput.readLine();
                        }

                        /* request processor */
                        onServerRequest(mSocket, mInput, mOutput, mPrintWriter, new Header(mHeaderLine));
                    }

                } catch (Exception e) {
                    // Errors from reading, including read timeouts, or from onServerRequest are
                    // only logged; the finally block still closes everything and reports the
                    // disconnect.
                    Log.d(TAG, "Worker Exception ", e);
                } finally {
                    Implements.closeStream(mOutput);
                    Implements.closeStream(mInput);
                    Implements.closeSocket(mSocket);
                    /* notifi client disconnected */
                    publishProgress(CLIENT_DISCONNECTED);
                }

            } catch (SocketTimeoutException e) {
                Log.d(TAG, "Server Waiting");
            } catch (SocketException e) {
                // Closing the server socket in end makes accept throw; this is logged only if the
                // server was not being stopped.
                if (mWork)
                    Log.d(TAG, "Server Socket Exception", e);
            } catch (Exception e) {
                Log.d(TAG, "Server Exception ", e);
            }
        }

        /* stop server callback */
        onServerStop();

        /* remove buffer */
        mBuffer.clear();

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... value) {
        // A connect cancels any pending disconnect report and fires onClientConnected only on the
        // first request after a disconnect. Example: a page polling the image every 200 ms gives
        // one connect event, and no disconnect until polling stops for a second.
        switch (value[0]) {
            /* client connect */
            case CLIENT_CONNECTED: {
                mHandler.removeCallbacks(mTimeout);
                if (!isConnected) {
                    isConnected = true;
                    Log.d(TAG, "Client Connected");
                    mStatusCallabck.onClientConnected();
                }
                break;
            }

            /* client disconnect */
            case CLIENT_DISCONNECTED: {
                // Each finished request schedules the disconnect report one second later; the next
                // request cancels it.
                if (isConnected)
                    /* report disconnect after 1 second unless another request arrives */
                    mHandler.postDelayed(mTimeout, 1000);
                break;
            }
        }
    }

    /**
     * @param stream    Print Writer
     * @param length    Content Length
     * @param code      HTTP Code
     * @param mime      Content Type
     * @param isNoCache disable client caching
     */
    protected void writeHeader(PrintWriter stream, int length, int code, String mime, boolean isNoCache) {
        /* status line */
        stream.print("HTTP/1.0 " + code + " \r\n");
        stream.print("Server: Remote Camera v1 \r\n");
        // Formatted in GMT through the static block above, as HTTP dates require.
        stream.print("Date: " + mDate.format(System.currentTimeMillis()) + "\r\n");

        /* disable caching */
        if (isNoCache) {
            stream.print("Cache-Control: max-age=0, no-cache, no-store, must-revalidate \r\n");
            stream.print("Pragma: no-cache \r\n");
        }

        stream.print("Content-Type: " + mime + " " + "\r\n");
        // The caller passes the exact body length, 0 for header-only replies.
        stream.print("Content-Length: " + length + " \r\n");

        /* end of header */
        stream.print("\r\n");
        // Callers write the body straight to the underlying OutputStream, so without this flush
        // the buffered header could arrive after the body.
        stream.flush();
    }

    /* raw resource bytes, cached by request path */
    protected byte[] getData(String name, int document) {
        byte[] mResult;
        // On a miss, the resource text is encoded with the platform default charset and stored,
        // even when the read failed and gave an empty string.
        if (mBuffer.containsKey(name)) {
            mResult = mBuffer.get(name);
        } else {
            mResult = getDocument(document).getBytes(Charset.defaultCharset());
            mBuffer.put(name, mResult);
        }
        return mResult;
    }

    /* raw resource text with line breaks and empty lines removed */
    protected String getDocument(int document) {
        // Lines are joined with no separator and blank lines are dropped, so "a\n\nb" becomes
        // "ab"; resources must not depend on line breaks. A read failure is logged, and whatever
        // was read so far is returned.
        final StringBuilder doc = new StringBuilder();

        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(mContext.getResources().openRawResource(document)));

            String line = null;
            do {
                line = br.readLine();
                if (line != null && (!line.isEmpty())) {
                    doc.append(line);
                }
            } while (line != null);
        } catch (Exception e) {
            Log.d(TAG, "Document Load Fail", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    Log.d(TAG, "Document Load Fail", e);
                }
            }
        }

        return doc.toString();
    }

    /* asset file bytes, or null on failure */
    protected byte[] getDocument(String fileName) {
        // Returns null if the asset cannot be opened or read; both streams are closed even when
        // copying fails.
        byte[] object = null;
        InputStream in;
        ByteArrayOutputStream out = null;

        try {
            AssetManager managerAssets = mContext.getAssets();
            in = managerAssets.open(fileName);

            out = new ByteArrayOutputStream();
            try {
                Implements.copyStream(in, out);
                object = out.toByteArray();
            } finally {
                out.close();
                in.close();
            }

        } catch (Exception e) {
            Log.d(TAG, "Object Load Fail", e);
        }
        return object;
    }

    /*
     * Override methods
     */
    protected abstract void onServerStart();

    protected abstract void onServerStop();

    protected abstract void onServerRequest(Socket s, BufferedReader r, OutputStream o, PrintWriter p, Header h) throws Exception;

    /**
     * onGetFrame returns bytes to send as image/jpeg, or null when none is ready; the other three
     * are called by the capture, flash and focus paths.
     */
    public interface ProcessorCallback {
        byte[] onGetFrame();

        void onCapture();

        void onFlash();

        void onFocus();
    }

    /**
     * Runs one second after a request ends with no newer request, and clears isConnected so that
     * the next request reports a new connection.
     */
    private final class ConnectTimeout implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "Client Disconnected");
            mStatusCallabck.onClientDisconnected();
            isConnected = false;
        }
    }
}
