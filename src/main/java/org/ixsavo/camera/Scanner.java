/*
 * Runs a service that announces this device by UDP broadcast on a configured port and collects
 * announcements from other devices. Monitor prepares a socket along with this device's address,
 * MAC and type. On each interval call it then either sends its announcement or reads one,
 * depending on Engine.getState(). Each peer is added to the Global application's list once and
 * reported with a server-found broadcast. WifiTurn reports wifi changes into the monitor's
 * connected flag, and onDestroy unregisters it and ends the monitor.
 */
package org.ixsavo.camera;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.me.bluetooth.WifiTurn;
import org.me.constant.Constant;
import org.me.core.Broadcast;
import org.me.core.Implements;
import org.me.core.NetworkMonitor;
import org.me.dataset.BroadcastType;
import org.me.dataset.FoundServer;
import org.me.preview.camera.CameraImplements;

public class Scanner extends Service implements Constant, WifiTurn.WifiTurnIterface {

    private boolean isTablet = false;

    private WifiTurn mWifi;
    private Monitor mMonitor;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isTablet = CameraImplements.isTablet(this);
        // The "broadcast_port" preference, defaulting to "3000", serves for both sending and
        // receiving. The monitor begins before the wifi receiver is registered, and its
        // constructor seeds the connected state.
        mMonitor = new Monitor(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("broadcast_port", "3000")));
        mMonitor.begin();
        mWifi = new WifiTurn(this, this);
        mWifi.registerReciver();
        Log.d("Remote Camera", "Scanner Service Start");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWifi.unregisterReceiver();
        mMonitor.end();
        Log.d("Remote Camera", "Scanner Service Stop");
    }

    @Override
    public void onWifiChange(boolean is_connected) {
        mMonitor.setConnected(is_connected);
    }

    private final class Monitor extends NetworkMonitor<Object> {

        private final int mPort;
        private DatagramSocket mSocket;

        private String mMac;
        private String mAdress;
        private BroadcastType mSendData;
        private InetAddress mBroadcastAdress;

        public Monitor(int port) {
            mPort = port;
            // Seeds the inherited connected flag from the current wifi state; onWifiChange keeps
            // it updated afterwards.
            isConnected = Implements.isWifiConnected(Scanner.this);
        }

        @Override
        protected boolean prepare() throws Exception {
            mMac = Implements.getMAC(Scanner.this);
            mAdress = Implements.getCurentAdress(Scanner.this);
            if (mAdress == null || mAdress.isEmpty())
                return false;
            mBroadcastAdress = Implements.getBroadcastAddress(Scanner.this);
            if (mBroadcastAdress == null)
                return false;
            // device type: 1 for tablets, 0 otherwise
            mSendData = new BroadcastType(mAdress, mMac, isTablet ? 1 : 0);
            mSocket = Broadcast.createSocker(mPort);
            return mSocket != null;
        }

        @Override
        protected boolean finish() throws Exception {
            if (mSocket != null)
                mSocket.close();
            return true;
        }

        @Override
        protected void interval(Object... params) throws Exception {
            // Each call does one step chosen by the engine state; any state other than 1 or 2 does
            // nothing on that call.
            switch (Engine.getState()) {
                case 1: {
                    // announce this device on the local network
                    if (!Global.isDisabled()) {
                        // Sending is suppressed while Global reports itself disabled.
                        Broadcast.sendData(mSocket, mSendData, mBroadcastAdress, mPort);
                    }
                    break;
                }
                case 2: {
                    // listen for announcements from other devices
                    if (!Remote.isWorking()) {
                        // Listening is skipped while the Remote service is working. Otherwise the
                        // disabled flag is cleared first, which lets sending resume once the state
                        // returns to 1.
                        Global.setDisabled(false);
                        BroadcastType data = Broadcast.reciveData(mSocket);
                        // This device's own echoed announcement is dropped by comparing addresses
                        // without regard to case, and invalid addresses are dropped too.
                        if (Implements.validateIpAdress(data.adress) && data.adress.equalsIgnoreCase(mAdress) == false) {
                            Global mGlobal = (Global) getApplication();
                            FoundServer mFount = new FoundServer(data.adress, data.mac, data.type);
                            // validateFound runs on every valid packet, before the duplicate
                            // check.
                            mGlobal.validateFound();
                            // Only a server not already in the list is added and broadcast, so
                            // repeated announcements send nothing further.
                            if (!mGlobal.containsFound(mFount)) {
                                mGlobal.addFound(mFount);
                                sendBroadcast(Active.getServerFound(data.adress));
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

    }

}
