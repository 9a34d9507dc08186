/*
 * Tracks the Bluetooth headset's connection state, its audio state and the adapter's power state
 * so an in-call UI can decide whether to show a Bluetooth indicator. The constructor asks the
 * adapter for a headset profile proxy, which arrives later through HeadsetServiceListener; that
 * callback stores the proxy and calls setBluetoothStates for a first read. A registered broadcast
 * receiver then keeps the state fields current. Listeners learn of changes through
 * onIndicationChanged and onDismissSettingsScreen. tearDown only closes the proxy, so
 * unregisterReceiver must also be called to stop the broadcasts.
 */
package com.ixvolia.ello.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.common.base.Preconditions;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.ello.incallui.CallModeler;
import com.selnevan.ello.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

public final class BluetoothHeadsetProfileManager {

    private static final String TAG = "SmartChat:BluetoothHeadsetProfileManager";

    private final Context context;
    private BluetoothProfile.ServiceListener serviceListener;

    /**
     * Both states start as disconnected and are then overwritten by setBluetoothStates or by the
     * receiver's broadcasts.
     */
    int headsetConnectionState;
    int headsetAudioState;
    final BluetoothAdapter bluetoothAdapter;
    /**
     * Null until onServiceConnected runs, and again after onServiceDisconnected or tearDown, so
     * every method that queries devices checks it first.
     */
    BluetoothHeadset headset;
    int bluetoothAdapterState;
    final CallModeler callList;
    /**
     * Cached result of shouldShowBluetoothIndication; it is recomputed only in setBluetoothStates,
     * when a device is connected, and in updateBluetoothIndication.
     */
    boolean showBluetoothIndication = false;
    private final List<BluetoothIndicatorListener> listeners;

    private BroadcastReceiver receiver;

    public BluetoothHeadsetProfileManager(Context context, CallModeler callList) {
        this.headsetConnectionState = BluetoothHeadset.STATE_DISCONNECTED;
        this.headsetAudioState = BluetoothHeadset.STATE_AUDIO_DISCONNECTED;
        this.listeners = new ArrayList<>();
        this.serviceListener = new HeadsetServiceListener(this);
        this.bluetoothAdapterState = BluetoothAdapter.STATE_OFF;

        this.context = context;
        this.callList = callList;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.receiver = new HeadsetReceiver();
        Context localContext = this.context;
        // Throws NullPointerException for a null context before any proxy request or receiver
        // registration happens.
        Preconditions.checkNotNull(localContext);
        DebugLog.logDebug(TAG, "init called...");
        if (this.bluetoothAdapter != null) {
            // The proxy request is asynchronous; headset stays null until
            // HeadsetServiceListener.onServiceConnected fires.
            this.bluetoothAdapter.getProfileProxy(localContext, this. serviceListener, BluetoothProfile.HEADSET);
        } else {
            DebugLog.logDebug(TAG, "Bluetooth is not supported!");
        }
        IntentFilter localIntentFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        localIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        localIntentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        // The receiver is registered even when the device has no Bluetooth adapter, and it stays
        // registered until unregisterReceiver is called.
        localContext.registerReceiver(this.receiver, localIntentFilter);
    }

    // Reads the current headset and adapter states once the headset proxy is available.
    void setBluetoothStates() {
        // With no proxy or no connected device, the connection state and indication keep their
        // previous values, but the adapter state is still refreshed and listeners are still
        // notified.
        if (this.headset != null) {
            List<BluetoothDevice> localList = this.headset.getConnectedDevices();
            if (localList.size() > 0) {
                // Only the first connected device is considered.
                BluetoothDevice bluetoothDevice = localList.get(0);
                boolean connected = this.headset.getConnectionState(bluetoothDevice) == BluetoothHeadset.STATE_CONNECTED | false;
                DebugLog.logDebug(TAG, "setBluetoothStates  - headset state = " + this.headset.getConnectionState(bluetoothDevice));
                DebugLog.logDebug(TAG, "setBluetoothStates  - headset address: " + bluetoothDevice);
                DebugLog.logDebug(TAG, "setBluetoothStates  - isConnected: " + connected);
                this.headsetConnectionState = this.headset.getConnectionState(bluetoothDevice);
                DebugLog.logDebug(TAG, "setBluetoothStates - mBluetoothHeadsetConnectionState: " + this.headsetConnectionState + " mBluetoothHeadsetAudioState: " + this.headsetAudioState);
                this.showBluetoothIndication = shouldShowBluetoothIndication(this.headsetConnectionState, this.headsetAudioState, this.callList);
            }
        }
        this.bluetoothAdapterState = this.bluetoothAdapter.getState();
        DebugLog.logDebug(TAG, "setBluetoothStates - mBluetoothAdapterState: " + this.bluetoothAdapterState);
        // The flag passed on comes from the stored connection state, which may be a broadcast
        // value if no device was found above.
        notifyListeners(this.headsetConnectionState == BluetoothHeadset.STATE_CONNECTED);
    }

    private void notifyUIToDismissSettingsScreen() {
        DebugLog.logDebug(TAG, "notifyUIToDismissSettingsScreen");
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onDismissSettingsScreen();
        }
    }

    protected final void addListener(BluetoothIndicatorListener paramBluetoothIndicatorListener) {
        DebugLog.logDebug(TAG, "addBluetoothIndicatorListener...");
        // contains uses equals, so adding the same listener twice is ignored and it receives one
        // callback per event.
        if (!this.listeners.contains(paramBluetoothIndicatorListener)) {
            this.listeners.add(paramBluetoothIndicatorListener);
        }
    }

    /**
     * The flag is passed to listeners unchanged; only the indication itself is recomputed from the
     * stored states and the current foreground call.
     */
    protected final void updateBluetoothIndication(boolean paramBoolean) {
        DebugLog.logDebug(TAG, "updateBluetoothIndication called...");
        this.showBluetoothIndication = shouldShowBluetoothIndication(this.headsetConnectionState, this.headsetAudioState, this.callList);
        DebugLog.logDebug(TAG, "updateBluetoothIndication, mShowBluetoothIndication: " + this.showBluetoothIndication);
        notifyListeners(paramBoolean);
    }

    private void notifyListeners(boolean isConnected) {
        DebugLog.logDebug(TAG, "notifyListeners");
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onIndicationChanged(isConnected);
        }
    }

    /**
     * Queries the proxy live instead of reading headsetConnectionState. It returns false when the
     * proxy is null or no device is connected, and only the first device is checked.
     */
    public final boolean isBluetoothHeadsetConnected() {
        boolean connected = false;
        DebugLog.logDebug(TAG, "isBluetoothHeadSetConnected()...");
        if (this.headset != null) {
            List<BluetoothDevice> localList = this.headset.getConnectedDevices();
            if (localList.size() > 0) {
                BluetoothDevice bluetoothDevice = localList.get(0);
                int value = this.headset.getConnectionState(bluetoothDevice);
                boolean localBoolean2;
                if (value == BluetoothHeadset.STATE_CONNECTED) {
                    localBoolean2 = true;
                } else {
                    localBoolean2 = false;
                }
                // ORing with the initial false leaves localBoolean2 unchanged.
                connected = localBoolean2 | connected;
                DebugLog.logDebug(TAG, "headset state = " + this.headset.getConnectionState(bluetoothDevice));
                DebugLog.logDebug(TAG, "headset address: " + bluetoothDevice);
            }
        }
        DebugLog.logDebug(TAG, "isBluetoothHeadSetConnected: " + connected);
        return connected;
    }

    protected final void removeListener(BluetoothIndicatorListener paramBluetoothIndicatorListener) {
        DebugLog.logDebug(TAG, "removeBluetoothIndicatorListener...");
        if (this.listeners.contains(paramBluetoothIndicatorListener)) {
            this.listeners.remove(paramBluetoothIndicatorListener);
        }
    }

    /**
     * Asks the proxy live about the first connected device; isBluetoothHeadsetAudioOn instead
     * reads the audio state cached from broadcasts.
     */
    protected final boolean isBluetoothAudioConnected() {
        boolean audioOn = false;
        if (this.headset == null) {
            DebugLog.logDebug(TAG, "isBluetoothAudioConnected: ==> FALSE (null mBluetoothHeadset)");
        } else {
            List<BluetoothDevice> localList = this.headset.getConnectedDevices();
            if (localList.isEmpty()) {
                DebugLog.logDebug(TAG, "isBluetoothAudioConnected no connected devices.");
            } else {
                BluetoothDevice bluetoothDevice = localList.get(0);
                audioOn = this.headset.isAudioConnected(bluetoothDevice);
                DebugLog.logDebug(TAG, "isBluetoothAudioConnected: ==> isAudioOn = " + audioOn);
            }
        }
        return audioOn;
    }

    /**
     * The audio-state argument is only logged. The result is true only when a foreground call
     * exists, its state is 2 through 6, and the connection state equals 2, which is
     * BluetoothProfile.STATE_CONNECTED. For example, call state 4 with connection state 2 gives
     * true, while call state 7, or connection state 0, gives false.
     */
    static boolean shouldShowBluetoothIndication(int paramInt1, int paramInt2, CallModeler paramCallModeler) {
        DebugLog.logDebug(TAG, "shouldShowBluetoothIndication, bluetoothState: " + paramInt1 + " bluetoothAudioState: " + paramInt2);
        boolean connected = false;
        // A null result means no foreground call, which leaves the result false.
        Call call = paramCallModeler.getCurrentForegroundCall(1);
        if (call == null) {
            DebugLog.logDebug(TAG, "shouldShowBluetoothIndication no calls in foreground.");
        } else {
            switch (call.getState()) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    if (paramInt1 == 2) {
                        connected = true;
                    }
                    break;
            }
        }
        return connected;
    }

    /**
     * Returns the cached flag without recomputing it, so it can be stale until the next update.
     */
    protected final boolean getBluetoothIndication() {
        DebugLog.logDebug(TAG, "getBluetoothIndication: ==> mShowBluetoothIndication = " + this.showBluetoothIndication);
        return this.showBluetoothIndication;
    }

    /**
     * Reflects the last ACTION_AUDIO_STATE_CHANGED broadcast, or disconnected if none has arrived.
     */
    protected final boolean isBluetoothHeadsetAudioOn() {
        boolean state = false;
        DebugLog.logDebug(TAG, "isBluetoothHeadsetAudioOn: " + (this.headsetAudioState == BluetoothHeadset.STATE_AUDIO_CONNECTED));
        if (this.headsetAudioState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
            state = true;
        }
        return state;
    }

    /**
     * Clearing the field makes the live query methods return false afterwards. Broadcasts still
     * arrive until unregisterReceiver is called.
     */
    protected final void tearDown() {
        DebugLog.logDebug(TAG, "tearDown");
        if (this.headset != null) {
            this.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, this.headset);
            this.headset = null;
        }
    }

    /**
     * Reads the cached adapter state, which starts as STATE_OFF until setBluetoothStates or a
     * broadcast updates it.
     */
    protected final boolean isBluetoothTurnedOn() {
        DebugLog.logDebug(TAG, "isBluetoothTurnedOn: " + (this.bluetoothAdapterState == BluetoothAdapter.STATE_ON));
        return this.bluetoothAdapterState == BluetoothAdapter.STATE_ON;
    }

    protected interface BluetoothIndicatorListener {
        void onDismissSettingsScreen();

        void onIndicationChanged(boolean isConnected);
    }

    /**
     * Android throws IllegalArgumentException if the receiver is not registered, so this must be
     * called only once for each construction.
     */
    protected final void unregisterReceiver() {
        this.context.unregisterReceiver(this.receiver);
    }

    private final class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            DebugLog.logDebug(TAG, "mReceiver, action: " + action);
            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                headsetConnectionState = paramIntent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                DebugLog.logDebug(TAG, "ACTION_CONNECTION_STATE_CHANGED");
                DebugLog.logDebug(TAG, "new bluetoothheadset connection state: " + headsetConnectionState);
                // Connecting and disconnecting states update the field but trigger no UI change.
                // Only the settled connected and disconnected states refresh the indication and
                // dismiss the settings screen.
                if (headsetConnectionState == BluetoothProfile.STATE_CONNECTED
                        || headsetConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    updateBluetoothIndication(true);
                    notifyUIToDismissSettingsScreen();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // An adapter change only updates the field; listeners are not notified.
                bluetoothAdapterState = paramIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                DebugLog.logDebug(TAG, "ACTION_STATE_CHANGED");
                DebugLog.logDebug(TAG, "new bluetooth adapter state: " + bluetoothAdapterState);
            } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                DebugLog.logDebug(TAG, "ACTION_AUDIO_STATE_CHANGED");
                // The audio state is stored without recomputing the indication, which does not
                // depend on it anyway.
                headsetAudioState = paramIntent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                DebugLog.logDebug(TAG, "new bluetoothheadset audio state: " + headsetAudioState);
            }
        }
    }
}
