/*
 * Answers each request by path. The paths are: the current camera frame as JPEG; the index page
 * and a rotation stylesheet from raw resources; a four-byte camera status body; three action paths
 * that call the processor callback; and any other path from the app's assets. HttpServer's accept
 * loop calls onServerRequest once per connection, after reading the request line. Each reply is
 * written with writeHeader, then the body goes on the raw output stream. Resource and asset bytes
 * are cached in the inherited mBuffer map, which the server clears when it stops.
 */
package org.me.http.server;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

import org.me.core.Implements;
import org.me.preview.camera.CameraImplements;
import org.me.preview.camera.CameraWindow;
import org.me.server.camera.base.ServerCallback;
import org.ixsavo.camera.R;

public class HttpDocument extends HttpServer {
    private static final byte CONFIG_INACTIVE = 0x30;
    private static final byte CONFIG_ACTIVE = 0x31;

    private static final byte AUTOFOCUS_OK = 0x31;
    private static final byte AUTOFOCUS_ER = 0x32;

    private static final byte LIGHT_ON = 0x31;

    /**
     * Reused status body: flash, auto-focus enabled, focus result and flash mode, overwritten on
     * each status request.
     */
    private final byte[] mConfig = {CONFIG_INACTIVE, CONFIG_INACTIVE, CONFIG_INACTIVE, CONFIG_INACTIVE};
    protected final CameraWindow mCamera;
    private boolean isTablet;

    /**
     * Resource id of the chosen rotation stylesheet; appended to the path as the cache key, so
     * each of the four stylesheets is cached separately.
     */
    private int mRotation;

    public HttpDocument(Context context, CameraWindow camera, ProcessorCallback callback, ServerCallback callback_interface) {
        super(context, callback, callback_interface);
        mCamera = camera;

    }

    @Override
    protected void onServerStart() {
        Log.d("Remote Camera", "Starting HTTP Server");
        isTablet = CameraImplements.isTablet(mContext);
    }

    @Override
    protected void onServerStop() {
        Log.d("Remote Camera", "Stopping HTTP Server");
    }

    @Override
    protected void onServerRequest(Socket mSocket, BufferedReader mInput, OutputStream mOutput, PrintWriter mPrintWriter, Header mHeader) throws Exception {
        String url = mHeader.getPatch();
        // Drops the query string, so "/image.jpg?t=5" becomes "/image.jpg"; a "?" at index 0 is
        // kept.
        int keyIndex = url.lastIndexOf("?");
        /* cut off all flags */
        if (keyIndex > 0) {
            url = url.substring(0, keyIndex);
        }

        byte[] buffer;

        /* get image */
        if (url.equals("/image.jpg")) {
            /* empty buffer */
            mCallback.onGetFrame();

            // The onGetFrame result above is discarded. The loop then polls up to 101 times,
            // sleeping 10 ms after each of the first 100 empty results, so it waits about one
            // second before answering 503.
            int tries = 0;

            /* wait for buffer */
            do {
                buffer = mCallback.onGetFrame();
                tries++;

                if (buffer != null || tries > 100)
                    break;

                SystemClock.sleep(10);
            } while (true);

            // Frames are sent with caching disabled so each poll receives a new image.
            if (buffer != null) {
                /* write http header */
                writeHeader(mPrintWriter, buffer.length, 200, IMAGE_TYPE, true);

                /* write content to client */
                mOutput.write(buffer);
                mOutput.flush();
            } else {
                /* no frame from the camera in time */
                writeHeader(mPrintWriter, 0, 503, DOCUMENT_TYPE, true);
            }

            /* index page */
        } else if (url.equals("/") || //
                url.equals("/index.html")) {
            // Cached under the request path, so "/" and "/index.html" each keep their own copy of
            // the same resource.
            buffer = getData(url, R.raw.index);

            /* write http header */
            writeHeader(mPrintWriter, buffer.length, 200, DOCUMENT_TYPE, false);

            /* write content to client */
            mOutput.write(buffer);
            mOutput.flush();

            /* congig page */
        } else if (url.equals("/config.html")) {
            /* [0] flash, [1] auto-focus, [2] focus status, [3] flash mode */
            mConfig[0] = mCamera.isFlash() ? LIGHT_ON : CONFIG_INACTIVE;
            mConfig[1] = mCamera.isAutoFocus() ? CONFIG_ACTIVE : CONFIG_INACTIVE;

            // A focus state other than these four leaves the previous request's byte in place.
            switch (mCamera.getAutoFocus()) {
                case CameraWindow.FOCUS_RUNNING:
                case CameraWindow.FOCUS_INDETERMIN:
                    mConfig[2] = CONFIG_INACTIVE;
                    break;

                case CameraWindow.FOCUS_TRUE:
                    mConfig[2] = AUTOFOCUS_OK;
                    break;

                case CameraWindow.FOCUS_FALSE:
                    mConfig[2] = AUTOFOCUS_ER;
                    break;
            }

            if (mCamera.getFlashMode()) {
                mConfig[3] = CONFIG_ACTIVE;
            } else {
                mConfig[3] = CONFIG_INACTIVE;
            }

            /* write http header */
            writeHeader(mPrintWriter, mConfig.length, 200, DOCUMENT_TYPE, false);

            /* write content to client */
            mOutput.write(mConfig);
            mOutput.flush();

            /* capture image */
        } else if (url.equals("/capture.html")) {
            /* write http header */
            writeHeader(mPrintWriter, 0, 200, DOCUMENT_TYPE, true);
            // The empty 200 reply is sent before the action runs, whatever the action then does.
            mCallback.onCapture();

            /* flash light */
        } else if (url.equals("/flash.html")) {
            /* write http header */
            writeHeader(mPrintWriter, 0, 200, DOCUMENT_TYPE, true);
            mCallback.onFlash();

            /* set auto-focus */
        } else if (url.equals("/focus.html")) {
            /* write http header */
            writeHeader(mPrintWriter, 0, 200, DOCUMENT_TYPE, true);
            mCallback.onFocus();

            /* html rotation */
        } else if (url.equals("/rotation.css")) {
            /* camera rotation */
            switch (mCamera.getOrientation()) {
                // Orientation in degrees picks one of four stylesheets; any other value uses the 0
                // degree one.
                case 90: {
                    mRotation = R.raw.ratoation_90;
                    break;
                }
                case 180: {
                    mRotation = R.raw.ratoation_180;
                    break;
                }
                case 270: {
                    mRotation = R.raw.ratoation_270;
                    break;
                }
                default: {
                    mRotation = R.raw.ratoation_0;
                    break;
                }
            }

            /* get buffer, cached per rotation */
            buffer = getData(url + mRotation, mRotation);

            /* write http header */
            writeHeader(mPrintWriter, buffer.length, 200, STYLE_TYPE, true);

            /* write content to client */
            mOutput.write(buffer);
            mOutput.flush();

            /* other requests */
        } else {
            int objIndex;

            try {
                // Example: "/js/app.js" gives file name "app.js" and folder "js"; "/favicon.ico"
                // gives an empty folder, so the file is read from the asset root. A trailing slash
                // gives an empty file name, which matches no listed asset and ends in 404.
                objIndex = url.lastIndexOf("/");

                if (objIndex != -1) {
                    String objURL = url.substring(objIndex + 1); /* file name */

                    String rootURL = "";
                    if (objIndex < url.length() && objIndex > 0)
                        rootURL = url.substring(1, objIndex); /* all exist path */

                    /* get all assets files */
                    ArrayList<String> assetsList = Implements.assetsList(mContext, rootURL);
                    // The folder is listed on every request, even when the file is already cached.
                    boolean mResult = false;

                    /* find path */
                    for (String str : assetsList) {
                        if (objURL.equals(str)) {

                            /* buffer file */
                            if (this.mBuffer.containsKey(url)) {
                                // Cached by full path, so two paths naming the same asset are read
                                // and stored separately.
                                buffer = this.mBuffer.get(url);
                            } else {
                                /* read file */
                                if (rootURL.isEmpty()) {
                                    buffer = getDocument(str);
                                } else {
                                    buffer = getDocument(rootURL + "/" + str);
                                }

                                /* a failed read is not cached, so the next request reads again */
                                if (buffer != null)
                                    this.mBuffer.put(url, buffer);
                            }

                            // Set before sending, so a found but unreadable or empty file gets
                            // only a 500, not also a 404.
                            mResult = true;

                            /* send file to browser */
                            if (mResult && buffer != null && buffer.length > 0) {
                                /* write http header */
                                writeHeader(mPrintWriter, buffer.length, 200, Implements.getMimeType(str), false);

                                /* write content to client */
                                mOutput.write(buffer);
                                mOutput.flush();
                                break;

                            } else {
                                writeHeader(mPrintWriter, 0, 500, DOCUMENT_TYPE, false);
                                break;
                            }
                        }
                    }

                    /* file not found */
                    if (!mResult) {
                        writeHeader(mPrintWriter, 0, 404, DOCUMENT_TYPE, false);
                    }

                    /* path not defined */
                } else {
                    // A path with no slash, such as "*", gets 404.
                    writeHeader(mPrintWriter, 0, 404, DOCUMENT_TYPE, false);
                }

            } catch (Exception e) {
                // Errors while listing, reading or writing are logged and answered with 500; bytes
                // already written stay sent.
                Log.d("Remote Camera", "Exception", e);
                writeHeader(mPrintWriter, 0, 500, DOCUMENT_TYPE, false);
            }
        }
    }
}
