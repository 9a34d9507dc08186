/*
 * Tracks which data network the device is on and reacts when it changes. Connectivity and
 * PS-connection requests are posted as messages to a handler that runs on its own looper thread,
 * which startService creates and stopService ends. Requests posted while no handler exists are
 * logged and dropped. handleNetworkStateChanged collects the CONNECTED networks, picks one, and
 * compares it with the last accepted type, subtype, detailed state and SSID held in static fields.
 * It returns early for repeats; otherwise it drives registration rules, broadcasts and SMS
 * flushing. The instance side holds a Wi-Fi lock, and a cellular wake lock used around a HIPRI/MMS
 * connection, and resolves the local IP address.
 */
package com.selnevan.ello.ngn.cache;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.selnevan.ello.Engine;
import com.selnevan.ello.SmsSender;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.IpVersionResolver;
import com.selnevan.ello.ngn.model.WifiNetwork;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.ContactObservable;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.NetworkUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Lint's NewApi check is suppressed for the whole class; newer calls are guarded at run time by
 * SDK checks such as isLollipopOrLater, VERSION_CODES.N and SDK 17.
 */
@SuppressLint("NewApi")
public final class NetworkService implements IpVersionResolver {

	/**
	 * Last accepted connectivity state, shared by every instance. -1 (and DISCONNECTED) mean no
	 * network. ignoreConnectivityChange both compares against these values and overwrites them.
	 */
	private static int netType = -1;
	private static int netSubType = -1;
	private static String ssid = null;
	private static DetailedState detailedState = DetailedState.DISCONNECTED; 
		
	/**
	 * A new timer is built on each beginMmsConnectivity. mmsConnecting is true only while the
	 * default branch waits for a connectivity broadcast, and endMmsConnectivity unregisters
	 * mmsReceiver only in that state.
	 */
	MmsTimer mmsTimer;
	boolean mmsConnecting = false;	

	/**
	 * wifiLock is non-null only between a successful Wi-Fi acquire in acquireNetworkLock2 and
	 * releaseNetworkLock2. networkLocked makes repeated acquire calls return true without taking a
	 * second lock.
	 */
	private WifiLock wifiLock;
	private boolean serviceStarted;
	private boolean networkLocked;
	private String wifiSsid;
	
	/**
	 * Stays -1 unless the static block reads TYPE_WIMAX. If netType is also -1 the WiMAX
	 * comparisons match, but the EDGE subtype check in acquireNetworkLock2 still fails for subtype
	 * -1.
	 */
	private static int wimaxNetType = -1;
	public static boolean started = false;
	public static boolean changePending = false;
	/**
	 * A single handler shared across instances. It is set by NetworkHandlerThread and cleared by
	 * stopService. While it is null, handleConnectivityChange and startPsConnection only log.
	 */
	private static Handler networkHandler = null;
	/*
	 * The remembered AP list is written to the DB only once, on the first network state change.
	 */
	public static boolean dbInitialized = false;
	/**
	 * The network chosen on the last notification that was not a duplicate, or null after a loss.
	 * getNetworkCallType and updateNetworkType read it.
	 */
	private static NetworkInfo currentNetworkInfo = null;
	/**
	 * connectedNetworks is the exact-size array of CONNECTED networks from the latest lookup.
	 * previousNetworks is the snapshot the next multi-network notification is compared against.
	 */
	private static NetworkInfo[] connectedNetworks = null;
	private static NetworkInfo[] previousNetworks = null;
	/**
	 * Null when reflection fails, in which case getLocalIp treats every interface as up.
	 */
	private static Method isUpMethod = null;
	
	/**
	 * Unregistered and cleared in stopService when set.
	 */
	private BroadcastReceiver connectivityReceiver;	
	
	/**
	 * Created lazily by createWakeLock; acquireWakeLock needs it to exist already.
	 */
	private PowerManager.WakeLock cellularWakeLock;
	private BroadcastReceiver mmsReceiver = null;
	private ConnectivityManager connectivityManager;
	
	private final ContactObservable<WifiNetwork> listeners = new ContactObservable<WifiNetwork>(true);
	
	public static final int[] typeIndices = new int[]{0,1,2,3,4};
	
	static {
		// The constant is read by reflection from SDK 8 on; any failure leaves wimaxNetType at -1
		// so no real network type matches the WiMAX checks.
		if (NgnAppInfo.getSdkVersion() >= 8) {
			try {
				wimaxNetType = ConnectivityManager.class
						.getDeclaredField("TYPE_WIMAX").getInt(null);
			} catch (Exception e) {
				DebugLog.logError("SmartChat:NgnNetworkService",
						"Exception : " + e.toString());
			}
		}

		// Get reference to "NetworkInterface.isUp()" through reflection
		try {
			// A lookup failure is ignored on purpose, leaving isUpMethod null.
			isUpMethod = NetworkInterface.class.getDeclaredMethod("isUp");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Copies the element references into a fresh array, so reassigning connectedNetworks later
	 * leaves the snapshot intact. The snapshot length equals the current connected count, which
	 * isCellularSubtypeUnchanged tests for 2.
	 */
	private static void snapshotConnectedNetworks() {
		previousNetworks = null;
		previousNetworks = new NetworkInfo[connectedNetworks.length];
		int index = 0;
		for (NetworkInfo connectedNetworkInfo : connectedNetworks) {
			previousNetworks[index++] = connectedNetworkInfo;
		}
	}
	
	/**
	 * A plain action broadcast with no extras; it is sent on both loss paths of
	 * handleNetworkStateChanged.
	 */
	private static void broadcastIpConnectivityLoss() {
		DebugLog.logInfo("SmartChat:NgnNetworkService", "broadcastIPConnectivityLossEvent()");
		Intent mIntent = new Intent("ACTION_IP_DISCONNECT_EVENT");
		NgnAppInfo.getContext().sendBroadcast(mIntent);
	}
	
	/**
	 * Looper.prepare must run before the handler is created on this thread. startService waits
	 * until run() has made networkHandler, so the change that the monitors started after it report
	 * at once is not dropped by the null checks. Code 1 is a connectivity change, 2 a PS connection.
	 */
	public final class NetworkHandlerThread extends Thread {
		/**
		 * The handler is built and notifyAll is called while holding the outer instance's monitor,
		 * the same monitor startService waits on, so the wake-up cannot slip in between its null
		 * check and its wait().
		 */
		@Override
		public final void run() {
			Looper.prepare();
			synchronized (NetworkService.this) {
				networkHandler = new StackMessageHandler(NetworkService.this);
				NetworkService.this.notifyAll();
			}
			// Blocks here, dispatching messages, until stopService quits this looper.
			Looper.loop();
		}	
	}
	
	/**
	 * Synchronized and idempotent, so repeated MMS attempts reuse one lock. With reference
	 * counting off, a single release() frees it however many times acquire() ran.
	 */
	private synchronized void createWakeLock() {
	    if (cellularWakeLock == null) {
	        Context context = NgnAppInfo.getContext();
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        cellularWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
	            "CellularActivationHelper");
	        cellularWakeLock.setReferenceCounted(false);
	        DebugLog.logDebug("SmartChat:NgnNetworkService","CellularActivationHelper createWakeLock created with reference count false");
	    }
	}
	
	/**
	 * Precondition: createWakeLock has run; beginMmsConnectivity does this before it reaches the
	 * case that calls here.
	 */
	final void acquireWakeLock() {
	    DebugLog.logDebug("SmartChat:NgnNetworkService","BENCHMARKING Wakelock mWakeLock CellularActivationHelper acquireWakeLock");
	    cellularWakeLock.acquire();
	}
	
	/**
	 * Tolerates a lock that was never created or is not held, so endMmsConnectivity can call it
	 * from finally on every path.
	 */
	private void releaseWakeLock() {
	    if (cellularWakeLock != null) {
	        if (cellularWakeLock.isHeld()) {
	            DebugLog.logDebug("SmartChat:NgnNetworkService","BENCHMARKING Wakelock mWakeLock CellularActivationHelper releaseWakeLock");
	            cellularWakeLock.release();
	        }
	    }
	}
		
	/**
	 * Returns true at once while networkLocked is set. Otherwise it decides from the static
	 * netType/netSubType of the last accepted change, not from a fresh query. Wi-Fi needs an
	 * enabled radio and a supplicant state in one of three states. Mobile or WiMAX needs a subtype
	 * numerically at or above EDGE (2), so GPRS (1) fails while UMTS (3) or LTE (13) pass.
	 * Ethernet always counts.
	 */
	private boolean acquireNetworkLock2(final int wifiLockType) {		
		if (!networkLocked) {
			DebugLog.logInfo("SmartChat:NgnNetworkService", "acquireNetworkLock()");
			boolean connected = false;
			// If a lock object already exists, this branch is skipped and none of the later
			// branches match Wi-Fi, so the method reports no active network.
			if (netType == ConnectivityManager.TYPE_WIFI && wifiLock == null) {
				final WifiManager wm = (WifiManager) NgnAppInfo
						.getContext().getSystemService(Context.WIFI_SERVICE);
				if (wm == null || !wm.isWifiEnabled()) {
					DebugLog.logInfo("SmartChat:NgnNetworkService", "WiFi not enabled");
				} else {
					this.wifiLock = wm.createWifiLock(wifiLockType,
							"SmartChat:NgnNetworkService");
					final WifiInfo wi = wm.getConnectionInfo();
					if (wi != null && wifiLock != null) {
						// CONNECTING and OBTAINING_IPADDR are accepted as well as CONNECTED, so
						// the lock can be taken while association or DHCP is still in progress.
						if((WifiInfo.getDetailedStateOf(wi.getSupplicantState()) == NetworkInfo.DetailedState.CONNECTED) ||
								(WifiInfo.getDetailedStateOf(wi.getSupplicantState()) == NetworkInfo.DetailedState.CONNECTING) ||
								(WifiInfo.getDetailedStateOf(wi.getSupplicantState()) == NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
							wifiLock.acquire();
							DebugLog.logInfo("SmartChat:NgnNetworkService",
									"BENCHMARKING: wifiLock Acquired. Locktype = " + wifiLockType);
							this.wifiSsid = wi.getSSID();
							connected = true;
						}
					}
				}
			} else if (netType == ConnectivityManager.TYPE_MOBILE
					|| netType == wimaxNetType) {
				if (netSubType >= TelephonyManager.NETWORK_TYPE_EDGE) {
					connected = true;
				}
			} else if (netType == ConnectivityManager.TYPE_ETHERNET) {
				connected = true;
			}
			if (!connected) {
				DebugLog.logInfo("SmartChat:NgnNetworkService", "No active network");
				return false;
			} else {
				// The flag is set only on success, so a failed attempt is retried on the next
				// call.
				this.networkLocked = true;
			}
		}
		return true;
	}
		
	/**
	 * Acts as both test and update. When all four values equal the stored ones it returns true and
	 * leaves them; otherwise it stores the new values and returns false, so an identical second
	 * call returns true. For example, stored (1, 0, CONNECTED, "home") and new (1, 0, CONNECTED,
	 * "office") return false and ssid becomes "office". TextUtils.equals makes null equal null.
	 */
	private static boolean ignoreConnectivityChange(final int newNetType,
			final int newNetSubType, DetailedState newdetailedState, String newSsid) {
		DebugLog.logInfo("SmartChat:NgnNetworkService",
			"ignoreConnectivityChange : current mNetType : " + netType
					+ " current mNetSubType : " + netSubType 
					+ " mSSID : " + ssid);
		DebugLog.logInfo("SmartChat:NgnNetworkService",
			"ignoreConnectivityChange : new netType : " + newNetType 
				+ " current netSubType : " + newNetSubType 
				+ " ssid : " + newSsid);
		if (netType == newNetType && netSubType == newNetSubType 
				&& detailedState == newdetailedState && TextUtils.equals(ssid, newSsid)) {
			DebugLog.logInfo("SmartChat:NgnNetworkService",
				"ignoreConnectivityChange : ignoring connectivity change");
			return true;
		}
		netType = newNetType;
		netSubType = newNetSubType;
		detailedState = newdetailedState;
		ssid = newSsid;
		return false;
	}
	
	/**
	 * OFFHOOK or RINGING count as a call; IDLE gives false.
	 */
	public static boolean isCellularCallExists(Context context) {
		TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
		boolean isCall = false;		
		if (telephonyInfo.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK || telephonyInfo.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
			isCall = true;
		}
		DebugLog.logInfo("SmartChat:NgnNetworkService", "isCellularCallExists"+ isCall);
		return isCall;
	}
		
	public static void handleNetworkStateChanged(final Context context) {

		// These locals shadow the static fields of the same names. The statics change only through
		// ignoreConnectivityChange, the class-qualified resets on the null path, and
		// updateNetworkType (through getNetworkCallType).
		int netType = 0;
		int netSubType = 0;
		DetailedState detailedState;
		DebugLog.logInfo("SmartChat:NgnNetworkService", "handleNetworkStateChanged");
		boolean isConnected = false;
		String wifiName = null;				
		// These early returns come before any state is read, so a notification dropped here is not
		// replayed and the stored state keeps its old values.
		if (RegistrationRulesUtil.socTimerRunning) {
			DebugLog.logInfo("SmartChat:NgnNetworkService", "Possibly wrong Cellular APN started, going to ignore this notification");
			return;
		}
		if (NgnShimLayerService.isPsHandoverOngoing()) {
			DebugLog.logInfo("SmartChat:NgnNetworkService", "Ignore the notification while PStoPS HO ");
			return;
		}
		// Stays null when ConnectivityManager is missing, there is no active network, or
		// getAllNetworks returns null; each of these leads to the loss path below.
		NetworkInfo networkInfo = null;
		ConnectivityManager cm = (ConnectivityManager) NgnAppInfo
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);		
		
		// The label lets break lookup skip the whole block with networkInfo still null.
		lookup:
		if ((cm != null) && (cm.getActiveNetworkInfo() != null)) {
			if (previousNetworks != null) {
				DebugLog.logInfo("SmartChat:NgnNetworkService"," getConnectedNetworkInfo currentNwInfo size = " + previousNetworks.length);
			}
			
			int index = 0;
			// The CONNECTED entries are packed at the front of a full-size array, then copied into
			// an exact-size connectedNetworks. For example, three networks with Wi-Fi and mobile
			// connected give [wifi, mobile, null] and then a length-2 array; index ends as the
			// number copied.
			if (AppUtils.isLollipopOrLater()) {
				Network[] networks = cm.getAllNetworks();
				if (networks == null) {
					// Treated like having no active network
					break lookup;
				}
				NetworkInfo[] networkInfos = new NetworkInfo[networks.length];
				int i = 0;
				for(Network network : networks) {
					NetworkInfo netInfo = cm.getNetworkInfo(network);
					if(netInfo != null && netInfo.getState().equals(State.CONNECTED)) {
						DebugLog.logInfo("SmartChat:NgnNetworkService","connectedNwInfo type = " + netInfo.getTypeName());
						networkInfos[i++] = netInfo;
					}
				}		
				
				connectedNetworks = new NetworkInfo[i];
				for(NetworkInfo n : networkInfos) {
					if(n != null && n.getState().equals(State.CONNECTED)) {
						connectedNetworks[index++] = n;
					}
				}
			}
			else {
			// Same compaction as above, using the older getAllNetworkInfo list.
			NetworkInfo[] networkInfos = cm.getAllNetworkInfo();

			NetworkInfo[] connectedNwInfo = new NetworkInfo[networkInfos.length];				
			int i = 0;
			for (NetworkInfo n : networkInfos) {
				if (n != null && n.getState().equals(State.CONNECTED)) {
					DebugLog.logInfo("SmartChat:NgnNetworkService","connectedNwInfo type = " + n.getTypeName());
					connectedNwInfo[i++] = n;
				}
			}
			
			connectedNetworks = new NetworkInfo[i];
			for(NetworkInfo n : connectedNwInfo) {
				if(n != null && n.getState().equals(State.CONNECTED)) {
					connectedNetworks[index++] = n;
				}
			}
			}
			DebugLog.logInfo("SmartChat:NgnNetworkService", "Available networks size = " + index);
			// Check how many networks are UP
			if (index == 0) {
				previousNetworks = null;
			} else if (index == 1) {
				previousNetworks = new NetworkInfo[index];
				previousNetworks[0] = connectedNetworks[0];
			} 
			
			// One connected network is taken as is. With several, the choice depends on the
			// auto-switch setting and on whether the cellular subtype changed since the snapshot.
			if (index == 1) {//One type connected
				networkInfo = connectedNetworks[0];
			}
			else if (index > 1) {
				boolean subtypeUnchanged = isCellularSubtypeUnchanged();
				// Keeps the previous choice. Because networkInfo is then the same object as
				// currentNetworkInfo, the duplicate check below returns unless it is Wi-Fi; a null
				// currentNetworkInfo sends this to the loss path.
				if(subtypeUnchanged && isAutoSwitchEnabled()) {
					snapshotConnectedNetworks();
					networkInfo = currentNetworkInfo;
				}
				else if(!subtypeUnchanged && isAutoSwitchEnabled()) {
					// Wi-Fi that was absent from the snapshot wins; the loop takes the first Wi-Fi
					// entry.
					if(isWifiNewlyConnected()) {//Wi-Fi newly connected
						snapshotConnectedNetworks();
						for(int nwIndex = 0; nwIndex < index; nwIndex++) {
							if(connectedNetworks[nwIndex] != null) {
								if(connectedNetworks[nwIndex].getType() == ConnectivityManager.TYPE_WIFI) {//if wifi connected use wifi connectivity info
									networkInfo = connectedNetworks[nwIndex];
									break;
								}
							}
						}
					}
					else {
						// Otherwise the first mobile entry is used. Entries below index were
						// filled by the compaction above, so they are non-null.
						snapshotConnectedNetworks();
						for(int nwIndex = 0; nwIndex < index; nwIndex++) {
							if(connectedNetworks[nwIndex].getType() == ConnectivityManager.TYPE_MOBILE) {//if cellular connected use cellular connectivity info
								DebugLog.logInfo("SmartChat:NgnNetworkService","connectedNwInfo type = " + connectedNetworks[nwIndex].getTypeName());
								networkInfo = connectedNetworks[nwIndex];
								break;
							}
						}
					}
					// Falls back to the system's active network when no entry of the wanted type
					// exists.
					if(networkInfo == null) {
						networkInfo = cm.getActiveNetworkInfo();
					}
				}
				else{
					// With auto switch off, or IP calling disabled, the system's choice of active
					// network is used.
					networkInfo = cm.getActiveNetworkInfo();
				}
			}
		} // end of getActiveNetworkInfo() != null
		
		// Only type and subtype are compared, not state or SSID. Wi-Fi is not filtered here, so a
		// move between two Wi-Fi access points reaches the SSID check in
		// ignoreConnectivityChange.
		if (networkInfo != null && currentNetworkInfo != null
				&& networkInfo.getType() == currentNetworkInfo.getType()
				&& networkInfo.getSubtype() == currentNetworkInfo.getSubtype()
				&& networkInfo.getType() != ConnectivityManager.TYPE_WIFI
				) {
			DebugLog.logInfo("SmartChat:NgnNetworkService", "Ignore the duplicate notification of network type = "
					+ networkInfo.getSubtype());
			return;
		}
		
		// Save the network info for future checks
		currentNetworkInfo = networkInfo;
		
		// Besides the broadcast, restart and registration reset, the statics go back to their
		// -1/DISCONNECTED sentinels, so the next real network never matches the stored type in
		// ignoreConnectivityChange.
		if (networkInfo == null) {
			DebugLog.logInfo("SmartChat:NgnNetworkService",
					"handleNetworkStateChanged : Not able to create Connectivity manager object or no Active Network");
			broadcastIpConnectivityLoss();
			restartNetwork();
			FeatureFlags.clearRegistrationState();
			NetworkService.detailedState = DetailedState.DISCONNECTED;
			NetworkService.netType = -1;
			NetworkService.netSubType = -1;
		} else {
			netType = networkInfo.getType();
			netSubType = networkInfo.getSubtype();
			detailedState = networkInfo.getDetailedState();				
			DebugLog.logDebug("SmartChat:NgnNetworkService",
					"handleNetworkStateChanged : detailedState : " + detailedState);
			
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Quotes are stripped before comparing, so a quoted SSID matches the stored unquoted
			// one. With an empty SSID the comparison and the state update are both skipped.
			if (netType == ConnectivityManager.TYPE_WIFI 
					&& wifiManager != null
					&& wifiManager.getConnectionInfo() != null) {
				wifiName = wifiManager.getConnectionInfo().getSSID();							
				if (!TextUtils.isEmpty(wifiName)) {
					wifiName = FeaturesUtil.removeDoubleQuotes(wifiName);
					if (ignoreConnectivityChange(netType, netSubType, detailedState, wifiName)) {
						DebugLog.logInfo("SmartChat:NgnNetworkService",
								"handleNetworkStateChanged :ignoring fake connectivity change");
						return;
					}
				}					
			} else {
				// Non-Wi-Fi changes are compared with a null SSID, so leaving Wi-Fi also differs
				// in the SSID.
				if (ignoreConnectivityChange(netType, netSubType, detailedState, null)) {
					DebugLog.logInfo("SmartChat:NgnNetworkService",
							"handleNetworkStateChanged :ignoring fake connectivity change for netType = "+netType);
							return;						
				}
			}

			DebugLog.logInfo("SmartChat:NgnNetworkService",
					"handleNetworkStateChanged : connectivity changed"
							+ "netType= " + netType + " networkInfo.isConnected() = " + networkInfo.isConnected() 
							+ " networkInfo.isAvailable()" + networkInfo.isAvailable());
			// Only a Wi-Fi network that is both connected and available gets here. Other Wi-Fi
			// states leave isConnected false and reach the loss branch at the end.
			if (netType == ConnectivityManager.TYPE_WIFI
					&& networkInfo.isConnected()
					&& networkInfo.isAvailable()) {
				DebugLog.logInfo("SmartChat:NgnNetworkService",
						"handleNetworkStateChanged : ConnectivityManager.TYPE_WIFI");

				if (wifiManager != null && wifiManager.getConnectionInfo() != null) {

					wifiName = wifiManager.getConnectionInfo().getSSID();
					if (!TextUtils.isEmpty(wifiName)) {
						wifiName = FeaturesUtil.removeDoubleQuotes(wifiName);
						boolean isAlreadyExistingInDB = ProviderUtil
								.isSsidSaved(context, wifiName);
						DebugLog.logInfo("SmartChat:NgnNetworkService",
								"WIFI_SERVICE isAlreadyExistingInDB : "
										+ isAlreadyExistingInDB);
						if (!isAlreadyExistingInDB) {
							// The config value defaults to true; it decides whether a newly seen
							// SSID is stored with flag 1 or 0.
							boolean isAutoJoinEnable = Engine.getInstance().getConfigurationService().getBoolean("ask_to_enable", true);
							DebugLog.logInfo("SmartChat:NgnNetworkService",
									"WIFI_SERVICE ASK_TO_ENABLE : "
											+ isAutoJoinEnable);
							if (isAutoJoinEnable) {
								ProviderUtil.addNewApToDatabase(context,
										wifiName, 1);
							} else {
								ProviderUtil.addNewApToDatabase(context,
										wifiName, 0);
							}
						}
					}
				}

				// The analytics call receives the previous event type. The Wi-Fi-established latch
				// is reset only when coming from a non-Wi-Fi type: from LTE (3) it is reset and
				// then set to 1, while a Wi-Fi-to-Wi-Fi SSID change keeps it.
				if (detailedState == DetailedState.CONNECTED) {
					DebugLog.logInfo("SmartChat:NgnNetworkService",
							"handleNetworkStateChanged : Wi-Fi : DetailedState.CONNECTED");
					AnalyticsUtil.onWiFiEstablished(RegistrationRulesUtil.registrationEventType); 
					
					if (RegistrationRulesUtil.registrationEventType != 1) {
						RegistrationRulesUtil.resetWifiEstablished();
					}
					RegistrationRulesUtil.registrationEventType = 1;
					
					RegistrationRulesUtil.onWifiEstablished(context);
					isConnected = true;						
				} else if (detailedState == DetailedState.DISCONNECTED) {
					DebugLog.logInfo("SmartChat:NgnNetworkService",
							"handleNetworkStateChanged : Wi-Fi : DetailedState.DISCONNECTED");
					DebugLog.logInfo("SmartChat:NgnNetworkService", "Wi-Fi is disconnected stoping the RSSI Polling");
				}
			} else if (netType == ConnectivityManager.TYPE_MOBILE
					|| netType == wimaxNetType) {
				if (detailedState == DetailedState.CONNECTED) {								
					DebugLog.logInfo("SmartChat:NgnNetworkService",
							"handleNetworkStateChanged : Cellular : DetailedState.CONNECTED");
					// Reads currentNetworkInfo, which was just set, and through updateNetworkType
					// it rewrites the static netType/netSubType.
					int connNetType = getNetworkCallType();
					DebugLog.logInfo("SmartChat:NgnNetworkService",
							"connNetType " + connNetType);
					AnalyticsUtil.onWiFiEstablished(connNetType);
					RegistrationRulesUtil.registrationEventType = connNetType;
					// Returns before the DATA_CONNECTION_STATUS broadcast, the AP-list sync and
					// the SMS flush.
					if (FeatureFlags.wifiDisabledByCall) {
						DebugLog.logInfo("SmartChat:NgnNetworkService",
								"handleNetworkStateChanged : Cellular : Received while we are on PS call");
						return;
					}
					
					// When Wi-Fi calling over this radio is not allowed, the refresh runs on its
					// own thread and the method returns without setting isConnected or sending the
					// status broadcast.
					if(!FeaturesUtil.isWiFiCallingEnabledOverCellular()){
						DebugLog.logInfo("SmartChat:NgnNetworkService",
								"handleNetworkStateChanged : camped on disabled RAT. Roving out");
						// The rove-out leaves Wi-Fi: the latch is cleared as onWifiLost clears it, so
						// the next allowed data network registers.
						RegistrationRulesUtil.resetWifiEstablished();
						Thread t =new Thread(new ConnectivityRefreshTask());
						t.start();
						return;
					}
					
					//here it should do the same things as if Wifi is connected
					RegistrationRulesUtil.registrationEventType = connNetType;
					// Registration proceeds on cellular data the same way as for Wi-Fi, using the
					// type stored just above.
					RegistrationRulesUtil.roveInOnCellularData();
									
					
					isConnected = true;								
				} else if (detailedState == DetailedState.DISCONNECTED) {
					DebugLog.logInfo("SmartChat:NgnNetworkService",
							"handleNetworkStateChanged : Cellular : DetailedState.DISCONNECTED");
					// Any cellular state other than CONNECTED, including this one, leaves
					// isConnected false.
					isConnected = false;
				}
				// Sent for every mobile or WiMAX notification that reaches this point, connected
				// or not, carrying the raw type and subtype.
				DebugLog.logDebug("SmartChat:NgnNetworkService", " Broadcast DATA_CONNECTION_STATUS : " + isConnected);
			    final Intent i = new Intent("DATA_CONNECTION_STATUS");
			    i.putExtra("connected", isConnected);
			    i.putExtra("nettype", netType);
			    i.putExtra("netsubtype", netSubType);
			    NgnAppInfo.getContext().sendBroadcast(i);				
			}
			
			// updateRememberedApList clears the flag again, so every change that gets this far
			// syncs the list with the phone's saved networks.
			if (!dbInitialized) {
				dbInitialized = true;
				ProviderUtil.updateRememberedApList(context);
			}
			
			// SMS flushing needs the engine to be started, and it is skipped while a send is
			// already in progress.
			if (isConnected) {	
				DebugLog.logInfo("SmartChat:NgnNetworkService",
						"handleNetworkStateChanged : network is connected");
				
				if (!Engine.getInstance().isStarted()) {
					DebugLog.logInfo("SmartChat:NgnNetworkService",
							"handleNetworkStateChanged : Engine is not started, return from here");
						return;
				}
				AppLibRegistry.getAppHost();
				if (!SmsSender.sendingInProgress) {
					SmsSender.sendPendingSms();
				}
				
			} else {
				// Same loss steps as the null path, but the statics are not reset here because
				// ignoreConnectivityChange has already stored the new values.
				DebugLog.logInfo("SmartChat:NgnNetworkService",
						"handleNetworkStateChanged : network is not connected");
					broadcastIpConnectivityLoss();
					restartNetwork();
					FeatureFlags.clearRegistrationState();
			}
		}

	}
			
	
	/**
	 * True only when Wi-Fi is enabled and the connection info has a non-empty SSID; it does not
	 * look at ConnectivityManager state.
	 */
	public static boolean isWifiConnected() {
		DebugLog.logInfo("SmartChat:NgnNetworkService", "IsWiFiConnected()");
		boolean connected = false;
		WifiManager wifiManager = (WifiManager) NgnAppInfo
				.getContext().getSystemService(Context.WIFI_SERVICE);
		if ((wifiManager != null) && (wifiManager.isWifiEnabled())) {

			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if ((wifiInfo != null) 
					&& (!TextUtils.isEmpty(wifiInfo.getSSID()))) {
				connected = true;
			}                  
		}
		return connected;
	}   
	
	/**
	 * Posts message code 2 to the handler thread; the message is dropped before startService or
	 * after stopService.
	 */
	public static void startPsConnection() {
		DebugLog.logInfo("SmartChat:NgnNetworkService", "startPSConnection");
		if (networkHandler == null) {
			DebugLog.logInfo("SmartChat:NgnNetworkService", "mNetworkHandler is null");
		} else {
			networkHandler.sendMessage(networkHandler
					.obtainMessage(2));
		}
	}

	/**
	 * RSSI polling is stopped only when this call actually turns Wi-Fi off.
	 */
	public static void disableWifi() {
		WifiManager wifiManager = (WifiManager) NgnAppInfo
				.getContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
			DebugLog.logDebug("SmartChat:NgnNetworkService","Wifi was enabled, now Off.");
			RegistrationRulesUtil.stopRssiPolling();
		} else {
			DebugLog.logDebug("SmartChat:NgnNetworkService", "Wifi was already Off.");
		}
	}

	/**
	 * The active network must be Wi-Fi and both connected and available.
	 */
	public static boolean isActiveNetworkWifi() {
		ConnectivityManager connManager = (ConnectivityManager) NgnAppInfo
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connManager.getActiveNetworkInfo();
		if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI
				&& network.isConnected() && network.isAvailable()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Both config keys default to false, and IP calling must also be enabled. For example, IP
	 * calling on with AUTO_CHANGE false and AUTO_SWITCH true gives true.
	 */
	public static boolean isAutoSwitchEnabled(){
		boolean autoChange = Engine.getInstance().getConfigurationService().getBoolean(ConfigKeys.AUTO_CHANGE_INTERFACE, false);
		boolean autoSwitch = Engine.getInstance().getConfigurationService().getBoolean(ConfigKeys.AUTO_SWITCH_INTERFACE, false);
        return FeaturesUtil.isIPCallingEnabled() && (autoChange || autoSwitch);
	}
	
	/*
	 * Whether mobile data is preferred over Wi-Fi after roving out
	 */
	public static boolean isMobileDataPreferred(){
		return (isAutoSwitchEnabled() 
				&& (RegistrationRulesUtil.getIntfType() == RegistrationRulesUtil.IntfType.TYPE_MOBILE)
				&& (RegistrationRulesUtil.getAvgRssi() <= RegistrationRulesUtil.getRoveOutThreshold()));
		
	}
	
	 /**
	  * Unlike handleNetworkStateChanged, it does not compact and does not touch static state. The
	  * result is full-size with connected entries first and nulls after: three networks with only
	  * Wi-Fi connected give [wifi, null, null]. It returns null with no active network or when
	  * getAllNetworks is null; the count is only logged.
	  */
	 public static NetworkInfo[] getConnectedNetworkInfos() {
	    	ConnectivityManager cm = (ConnectivityManager) NgnAppInfo.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo activeNetworkInfo = null;
	    	NetworkInfo[] connectedNwInfo = null;
	    	if ((cm != null) && (cm.getActiveNetworkInfo() != null)) {
				if (AppUtils.isLollipopOrLater()) {
					Network[] networks = cm.getAllNetworks();
					if(networks == null) 
						return null;

					NetworkInfo[] networkInfo = new NetworkInfo[networks.length];
					int i = 0;
					for(Network network : networks) {
						activeNetworkInfo = cm.getNetworkInfo(network);
						if(activeNetworkInfo != null && activeNetworkInfo.getState().equals(State.CONNECTED)) {
							DebugLog.logInfo("SmartChat:NgnNetworkService","connectedNwInfo type = " + activeNetworkInfo.getTypeName());
							networkInfo[i++] = activeNetworkInfo;
						}
					}		
					connectedNwInfo = networkInfo;
				}
				else {
		    		NetworkInfo[] networkInfos = cm.getAllNetworkInfo();

		    		connectedNwInfo = new NetworkInfo[networkInfos.length];
		    		
		    		int i = 0;
		    		for (NetworkInfo n : networkInfos) {
		    			if (n != null && n.getState().equals(State.CONNECTED)) {
		    				DebugLog.logInfo("SmartChat:NgnNetworkService","connectedNwInfo type = " + n.getTypeName());
		    				connectedNwInfo[i++] = n;
		    			}
		    		}

				}

	        	//Check how many networks are UP
	        	int index = 0;
	        	for (NetworkInfo n : connectedNwInfo) {
		        	if (n != null && n.getState().equals(State.CONNECTED))
		        		index++;
	        	}
	        	DebugLog.logInfo("SmartChat:NgnNetworkService", "Available networks size = " + index);
	        	
	    	}
	    	
	    	return connectedNwInfo;
	 }
	 
	 /**
	  * Only the snapshot is cleared. The next multi-network notification then treats Wi-Fi as
	  * newly connected, and isCellularSubtypeUnchanged returns false.
	  */
	 public static void clearConnectedNetworks() {
		 if (previousNetworks != null) {
			 previousNetworks = null;
		 }
	 }
	
	/** Whether Data Saver keeps the app off mobile data while it is in the background. */
	public static boolean isDataRestricted() {
		ConnectivityManager cm = (ConnectivityManager) NgnAppInfo.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && cm != null
				&& cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}

	 /**
	  * Null before the first accepted notification and after a loss.
	  */
	 public static NetworkInfo getCurrentNetworkInfo() {
		 return currentNetworkInfo;
	 }
	 
	/*
	 * Call interface type: 0 unavailable, 1 Wi-Fi, 2 3G, 3 LTE, 4 HSPA, 5 Ethernet, -1 other cellular
	 */
	public static int getNetworkCallType() {
		// Before mapping, it refreshes the static netType/netSubType from currentNetworkInfo,
		// which also changes what ignoreConnectivityChange compares against next time.
		int type = 0;
		if (currentNetworkInfo == null) {
			DebugLog.logInfo("SmartChat:NgnNetworkService", "Failed to get Network information");
		} else if (!currentNetworkInfo.isConnectedOrConnecting()) {
			DebugLog.logInfo("SmartChat:NgnNetworkService", "Network is not connected");
		} else {
			updateNetworkType();
			// -1 is the sentinel written on loss.
			if (netType == -1 || netSubType == -1) {
				type = 0;
				DebugLog.logWarn("SmartChat:NgnNetworkService", "Failed to get Active Network information");
			} else {
				DebugLog.logDebug("SmartChat:NgnNetworkService",
						String.format("mNetType : %d and mNetSubType : %d",
								netType, netSubType));
				if (netType == ConnectivityManager.TYPE_MOBILE) {
					// eHRPD is grouped with the HSPA family as 4. LTE is 3. EVDO, UMTS and EDGE
					// are 2. Any other mobile subtype, such as GPRS, gives -1.
					if (netSubType == TelephonyManager.NETWORK_TYPE_HSDPA
							|| netSubType == TelephonyManager.NETWORK_TYPE_HSUPA
							|| netSubType == TelephonyManager.NETWORK_TYPE_HSPA
							|| netSubType == TelephonyManager.NETWORK_TYPE_HSPAP
							|| netSubType == TelephonyManager.NETWORK_TYPE_EHRPD) 
					{
						DebugLog.logInfo("SmartChat:NgnNetworkService", "connected == NETWORK_TYPE_HSPA");
						type = 4;
					} 
					else if(netSubType == TelephonyManager.NETWORK_TYPE_LTE) {
						DebugLog.logInfo("SmartChat:NgnNetworkService", "connected == NETWORK_TYPE_LTE");
						type = 3;
					}
					else 
						if (netSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
							|| netSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
							|| netSubType == TelephonyManager.NETWORK_TYPE_EVDO_B
							|| netSubType == TelephonyManager.NETWORK_TYPE_UMTS
							|| netSubType == TelephonyManager.NETWORK_TYPE_EDGE) {
						DebugLog.logInfo("SmartChat:NgnNetworkService", "connected == DATA_CONNECTION_3G");
						type = 2;
					}
					else {
						type = -1;
					}
				} else if (netType == ConnectivityManager.TYPE_WIFI) {
					DebugLog.logInfo("SmartChat:NgnNetworkService", "connected == TYPE_WIFI");
					type = 1;
				} 
				else if (netType == ConnectivityManager.TYPE_ETHERNET) {
					DebugLog.logInfo("SmartChat:NgnNetworkService", "connected == TYPE_ETHERNET");
					type = 5;
				}
				else {
					type = 0;
					DebugLog.logInfo("SmartChat:NgnNetworkService", "Network service available not for call");
				}
			}
		}
		return type;
	}
	
	/**
	 * Returns 1 after copying type and subtype from currentNetworkInfo. It returns 0, leaving the
	 * statics untouched, when there is no info or the network is neither connected nor connecting.
	 */
	public static int updateNetworkType() {
		int retval = 0;
		if (currentNetworkInfo == null) {
			DebugLog.logInfo("SmartChat:NgnNetworkService", "Failed to get Network information");
		} else if (!currentNetworkInfo.isConnectedOrConnecting()) {
			DebugLog.logInfo("SmartChat:NgnNetworkService", "Network is not connected");
		} else {
			netType = currentNetworkInfo.getType();
			netSubType = currentNetworkInfo.getSubtype();
			DebugLog.logDebug("SmartChat:NgnNetworkService", 
					String.format("mNetType : %d and mNetSubType : %d", netType, netSubType));
			retval = 1;
		}
		return retval;
	}
	
	/**
	 * Returns the BSSID reported for the current Wi-Fi connection, or null when NetworkUtils
	 * reports no Wi-Fi or there is no connection info.
	 */
	public static String getWifiMacAddress() {
		String wifiMac = null;
		boolean isConnected = NetworkUtils.isWifiConnected();
		if(isConnected) {
			DebugLog.logDebug("SmartChat:NgnNetworkService", "Device is connected to wifi");
			WifiManager wifiManager = (WifiManager)NgnAppInfo.getContext().getSystemService(Context.WIFI_SERVICE);
			if(wifiManager.getConnectionInfo() != null) {
				wifiMac = wifiManager.getConnectionInfo().getBSSID();
				DebugLog.logDebug("SmartChat:NgnNetworkService", "getWifiMacAddress returned wifiMac : "+ wifiMac);
			}
		} else {
			DebugLog.logDebug("SmartChat:NgnNetworkService", "Device is NOT connected to wifi");
		}    	
		return wifiMac;
	}
		
	/**
	 * The airplane-mode setting is read from Settings.Global from API 17 on, and from
	 * Settings.System before that. A missing value defaults to 0, meaning off.
	 */
	public static boolean isAirplaneModeOn() {
		boolean isAirplaneModeOn = false;
		if (Build.VERSION.SDK_INT < 17) {
			isAirplaneModeOn = Settings.System.getInt(
					NgnAppInfo.getContext().getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		} else {
			isAirplaneModeOn = Settings.Global.getInt(
					NgnAppInfo.getContext().getContentResolver(), 
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
		DebugLog.logInfo("SmartChat:NgnNetworkService", "isAirplaneModeOn is "+isAirplaneModeOn);
		return isAirplaneModeOn;
	} 
	
	/**
	 * Only works when the active network is connected, available Wi-Fi. It looks only at the
	 * interface named wlan0 and keeps its non-loopback IPv4 addresses; it returns null in every
	 * other case. getByName may throw SocketException to the caller.
	 */
	private static String getLocalIpFromWlan() throws SocketException {	
		InetAddress inetAddress=null;
		NetworkInfo networkInfo = null;		
		HashMap<String, InetAddress> addressMap = new HashMap<String, InetAddress>();
		ConnectivityManager cm = (ConnectivityManager) NgnAppInfo.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInterface intf=null;
		DebugLog.logInfo("SmartChat:NgnNetworkService", "getLocalIPFromWLANInterface");
		if ((cm != null) && (cm.getActiveNetworkInfo() != null)) {
			networkInfo = cm.getActiveNetworkInfo();
			
			if(networkInfo != null) {
				DebugLog.logInfo("SmartChat:NgnNetworkService", "getlocalip : networkInfo not null ");
				
				if (networkInfo != null
						&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI
						&& networkInfo.isConnected()
						&& networkInfo.isAvailable()) {															
						intf = NetworkInterface.getByName("wlan0");
						if (intf== null) {
							return null;
						}
						 if(intf.getInetAddresses() == null) {
								return null;
						 } 
						Enumeration<InetAddress> enumIpAddr =intf.getInetAddresses();
						while (enumIpAddr.hasMoreElements()) {
				            InetAddress inetAddress1 = enumIpAddr.nextElement();
				            DebugLog.logVerbose("SmartChat:NgnNetworkService",inetAddress1.getHostAddress());
				            if (!inetAddress1.isLoopbackAddress() && !(inetAddress1 instanceof Inet6Address && ((Inet6Address) inetAddress1).isLinkLocalAddress())) {
				            	
				                if (inetAddress1 instanceof Inet4Address) {
				                	addressMap.put(intf.getName(), inetAddress1);
				                	DebugLog.logInfo("SmartChat:NgnNetworkService","wlan addressMap add "+ intf.getName() + " " + inetAddress1);
				                }
				            }
				        }
										
				        // Every key in this map is the wlan0 interface name, so the value returned
				        // is the last IPv4 address seen on it.
				        if (addressMap.size() > 0) {
				        	DebugLog.logInfo("SmartChat:NgnNetworkService","wlan finding local ip from open vpn address");
				        	
				        	InetAddress tmp = addressMap.get("tun0");
				        	if (tmp != null) {
				        		inetAddress = tmp;

				        		String ip = inetAddress.getHostAddress();	
				        		if (!StringUtils.isNullOrEmpty(ip)) {
					        		return ip;
				        		}
				        	}
				        	Iterator<Map.Entry<String, InetAddress>> iter = addressMap.entrySet().iterator();
	
				        	while (iter.hasNext()) {
				        		Map.Entry<String, InetAddress> val = iter.next();
	
				        		// Skip the USB interface
				        		if (val.getKey().equals("usb0")) {
				        			continue;
				        		}
	
				        		return val.getValue().getHostAddress();
				        	}							
				        	return addressMap.values().iterator().next().getHostAddress();
				        }					
				}
			}
		}							
		return null;
	}

	/**
	 * Resolution runs in three stages. When registration uses WLAN, the wlan0 address is tried
	 * first. Otherwise, or on failure, all up interfaces are scanned for the requested family,
	 * excluding loopback and IPv6 link-local. As a last resort a TCP connection reports the local
	 * address the OS chose. Null is returned when all three fail.
	 */
	@Override
	public final String getLocalIp(final boolean IPv6) {

		DebugLog.logInfo("SmartChat:NgnNetworkService", "getLocalIP");
		InetAddress inetAddress=null;
		NetworkInterface intf=null;
		HashMap<String, InetAddress> addressMap = new HashMap<String, InetAddress>();
		
		if (RegistrationRulesUtil.getIntfType() == RegistrationRulesUtil.IntfType.TYPE_WLAN) {
			try {
				String ip = getLocalIpFromWlan();
				if (ip != null) {
					DebugLog.logInfo("SmartChat:NgnNetworkService", "localip = " + ip);
					return ip;
				}
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
		}
		try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            	if(en !=null)
            	{
	                intf = en.nextElement();
					try {
						// Interfaces reported down are skipped. A reflection failure is swallowed,
						// so the interface is treated as up.
						if (isUpMethod != null && !((Boolean)isUpMethod.invoke(intf)).booleanValue()) {
							DebugLog.logInfo("SmartChat:NgnNetworkService", "interface : " + intf.getName() + " is not up");
							continue;
						}
					} catch (Exception e) {
					}
			        Enumeration<InetAddress> enumIpAddr =intf.getInetAddresses();
			        while (enumIpAddr.hasMoreElements()) {
			            InetAddress inetAddress1 = enumIpAddr.nextElement();
			            DebugLog.logVerbose("SmartChat:NgnNetworkService",inetAddress1.getHostAddress());
			            if (!inetAddress1.isLoopbackAddress() && !(inetAddress1 instanceof Inet6Address && ((Inet6Address) inetAddress1).isLinkLocalAddress())) {
			                // The IPv6 flag picks exactly one address family; an address of the
			                // other family is never stored.
			                if (inetAddress1 instanceof Inet4Address && !IPv6) {
			                	addressMap.put(intf.getName(), inetAddress1);
			                	DebugLog.logInfo("SmartChat:NgnNetworkService","addressMap add "+ intf.getName() + " " + inetAddress1);
			                } else if (inetAddress1 instanceof Inet6Address && IPv6) {
			                	addressMap.put(intf.getName(), inetAddress1);
			                	DebugLog.logInfo("SmartChat:NgnNetworkService","addressMap add "+ intf.getName() + " " + inetAddress1);
			                }
			            }
			        }
            	}
            
            }
            	// This check runs after the interface loop, so tun0 is preferred over every other
            	// interface and usb0 is used only when nothing else was found. The map is keyed by
            	// interface name, so a later address of the same interface replaces an earlier
            	// one.
            	if (addressMap.size() > 0) {
                    DebugLog.logInfo("SmartChat:NgnNetworkService","finding local ip from open vpn address");
                    
                    InetAddress tmp = addressMap.get("tun0");
                    if (tmp != null) {
                    	inetAddress = tmp;
                    
                    	String ip = inetAddress.getHostAddress();
                    	if (!StringUtils.isNullOrEmpty(ip)) {
                    		return ip;
                    	}
                    }
                    // HashMap iteration order is unspecified, so when wlan0 and a cellular
                    // interface both have addresses, either may be returned.
                    Iterator<Map.Entry<String, InetAddress>> iter = addressMap.entrySet().iterator();
                    	
                    while (iter.hasNext()) {
                    	Map.Entry<String, InetAddress> val = iter.next();
                    		
                    	// Skip the USB interface
                    	if (val.getKey().equals("usb0")) {
                    		continue;
                    	}
                    		
                    	return val.getValue().getHostAddress();
                    }
                    	
                    return addressMap.values().iterator().next().getHostAddress();
                }
					
        } catch (SocketException ex) {
        	DebugLog.logError("SmartChat:NgnNetworkService", ex.toString());
        }
		
		DebugLog.logInfo("SmartChat:NgnNetworkService", "finding local ip from socket getlocaladdress");

		// Connecting to a public host on port 80 makes the OS pick a route and source address. No
		// data is sent, and the socket is closed in finally on every path.
		String ipAddress="google.com";
		if (IPv6) {
			ipAddress="ipv6.google.com";
		}
	    Socket sock = null;
		try {
			sock = new Socket(ipAddress, 80);
            DebugLog.logDebug("SmartChat:NgnNetworkService", sock.getLocalAddress().getHostAddress());
			
            return sock.getLocalAddress().getHostAddress();
	    } catch (UnknownHostException e) {
	    	DebugLog.logError("SmartChat:NgnNetworkService", e.toString());
	    } catch (IOException e) {
	    	DebugLog.logError("SmartChat:NgnNetworkService", e.toString());
	    } finally {
	    	if (sock != null) {
	    		try {
	    			sock.close();
	    		} catch (IOException e) {
	    		}
	    	}
	    }
	    
		return null;
	}
	
	/**
	 * Runs WifiDisconnectTask on a new thread on each call, so the caller does not block.
	 */
	private static void restartNetwork() {		
		Thread t = new Thread(new WifiDisconnectTask());
		t.start();
	}

	/**
	 * True when there is no snapshot or the snapshot has no Wi-Fi entry: previous [mobile] and now
	 * [mobile, wifi] give true. The second loop only logs.
	 */
	private static boolean isWifiNewlyConnected() {		
		boolean isNewConnection = true;
		if(previousNetworks != null) {
			for(NetworkInfo n : previousNetworks) {
				if(n != null && n.getType() == ConnectivityManager.TYPE_WIFI) {
					isNewConnection = false;
					DebugLog.logInfo("SmartChat:NgnNetworkService","wifi was already connected");
					break;
				}
			}
		}
		if(!isNewConnection) {
			for(NetworkInfo currentNwInfo : connectedNetworks) {
				if(currentNwInfo != null && currentNwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					DebugLog.logInfo("SmartChat:NgnNetworkService","new connection is wifi "+currentNwInfo.getSubtype());
					break;
				}
			}
		}
		return isNewConnection;
	}
	
	/**
	 * Only a two-entry snapshot can give true. It compares the subtype of the first mobile entry
	 * in the snapshot with the current one. For example, [wifi, LTE 13] against [wifi, HSPA+ 15]
	 * gives false. If neither side has a mobile entry, both stay -1 and the result is true.
	 */
	private static boolean isCellularSubtypeUnchanged() {
		 int previousSubtype = -1;
		 int currentSubtype = -1;
		 boolean isUnchanged = false;
		 if (previousNetworks != null){
	     DebugLog.logVerbose("SmartChat:NgnNetworkService","ignoreNetworkStateChange currentNwInfo length = " + previousNetworks.length);
	     }
	     if (previousNetworks != null && previousNetworks.length == 2) {//2 networks are up    	 
		
	    	 for (NetworkInfo n : previousNetworks) {
	    		 if (n != null && n.getType() == ConnectivityManager.TYPE_MOBILE) {
	    			 previousSubtype = n.getSubtype();
	    			 DebugLog.logInfo("SmartChat:NgnNetworkService","saved connectedNwInfo subtype = " + previousSubtype);
	    			 break;
	    		 }
	    	 }

	    	 for (NetworkInfo n : connectedNetworks) {
	    		 if (n != null && n.getType() == ConnectivityManager.TYPE_MOBILE) {
	    			 currentSubtype = n.getSubtype();
	    			 DebugLog.logInfo("SmartChat:NgnNetworkService","current connectedNwInfo subtype = " + n.getSubtype());
	    			 break;
	    		 }
	    	 }
	

	    	 if(previousSubtype == currentSubtype) {
	    		 isUnchanged = true;
	    	 }
	     }
	     return isUnchanged;
	}
		
	@Override
	public final boolean startService() {
		// Fails only when the WifiManager service is unavailable. serviceStarted is what
		// stopService checks before doing any teardown.
		DebugLog.logInfo("SmartChat:NgnNetworkService", "Starting...");
		final WifiManager wm = (WifiManager) NgnAppInfo.getContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wm == null) {
			DebugLog.logInfo("SmartChat:NgnNetworkService", "WiFi manager is Null");
			return false;
		}
		serviceStarted = true;
		
		 // At most one handler thread per handler reference. It returns once the new thread has
		 // made the handler.
		 if (networkHandler == null) {
	         new NetworkHandlerThread().start();
	         synchronized (this) {
	        	 while (networkHandler == null) {
	        		 try {
	        			 wait();
	        		 } catch (InterruptedException e) {
	        			 // An interrupt ends the wait early, so the method can return true while
	        			 // networkHandler is still null; messages posted before the thread sets it
	        			 // are dropped.
	        			 break;
	        		 }
	        	 }
	         }
		 }
        return true;
	}

	/**
	 * The handler thread's looper is quit and the handler reference is cleared. Messages posted
	 * afterwards are dropped, and a later
	 * startService starts a new handler thread.
	 */
	@Override
	public final boolean stopService() {
		DebugLog.logInfo("SmartChat:NgnNetworkService", "Stopping...");
		if (!this.serviceStarted) {
			DebugLog.logWarn("SmartChat:NgnNetworkService", "Not started...");
			return false;
		}

		// Unregistering only when set avoids the exception Android throws for a receiver that was
		// never registered.
		if (connectivityReceiver != null) {
			NgnAppInfo.getContext().unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
		if (networkHandler != null) {
			networkHandler.getLooper().quit();
			networkHandler = null;
		}
		// During a PS handover this release is a no-op, so a held Wi-Fi lock survives stopService.
		releaseNetworkLock2();
		this.serviceStarted = false;
		return true;
	}

	@Override
	public final boolean connectWifi() {
		if (!NgnShimLayerService.isPsHandoverOngoing()) {//Skip while a PS handover is ongoing
			releaseNetworkLock2();
			return acquireNetworkLock2(WifiManager.WIFI_MODE_FULL);
		}
		return true;
	}

	@Override
	public final boolean releaseNetworkLock2() {
		if (!NgnShimLayerService.isPsHandoverOngoing()) {
			if (this.wifiLock != null) {
				if (this.wifiLock.isHeld() && this.networkLocked) {
					DebugLog.logInfo("SmartChat:NgnNetworkService", "releaseNetworkLock()");
					try {
						this.wifiLock.release();
						DebugLog.logInfo("SmartChat:NgnNetworkService","BENCHMARKING: wifiLock released");
					} catch (final Throwable e) {
					}
				}
				this.wifiLock = null;
			}
			this.networkLocked = false;	
		}
		return true;
		
	}

	@Override
	public final boolean connectCellular() {
		releaseNetworkLock2();
		return acquireNetworkLock2(WifiManager.WIFI_MODE_FULL_HIGH_PERF);
	}

	@Override
	public final boolean reconnectWifi() {
		releaseNetworkLock2();
		return connectWifi();
	}

	@Override
	public final void handleConnectivityChange() {
		DebugLog.logInfo("SmartChat:NgnNetworkService", "handleConnectivityChange");
		if (networkHandler == null) {
			DebugLog.logInfo("SmartChat:NgnNetworkService", "mNetworkHandler is null");
		} else {
			networkHandler.sendMessage(networkHandler
					.obtainMessage(1));
		}
	}

	/**
	 * A single-shot timeout for the MMS connection attempt. onFinish ends the connectivity and
	 * reports the PS data timeout.
	 */
	final class MmsTimer extends CountDownTimer { 
		// 20 second timeout, ticking every second
		public MmsTimer() {
			// 20000 ms total with 1000 ms ticks. onTick is empty, so only onFinish has an effect.
			super(20000L, 1000L);
		}

		@Override
		public final void onFinish() {
			DebugLog.logDebug("SmartChat:NgnNetworkService", "Timer Finished");
			endMmsConnectivity();
			NgnShimLayerService.onPsDataConnectionTimeout();
		}

		@Override
		public final void onTick(long millisUntilFinished) {
		}		
	}

    @Override
	public final void endMmsConnectivity() {
    	try {
            DebugLog.logDebug("SmartChat:NgnNetworkService", "endMmsConnectivity");

            if (mmsConnecting) {
                if (mmsReceiver != null) {
                    NgnAppInfo.getContext().unregisterReceiver(mmsReceiver);
                    mmsReceiver = null;
                }
            }
            if(!AppUtils.targetsMarshmallowOrLater()){
                if (connectivityManager != null)
                    connectivityManager.stopUsingNetworkFeature(
                        ConnectivityManager.TYPE_MOBILE,
                        "enableHIPRI");
            }else{
                FeatureFlags.clearRegistrationState();
            }            
            final WifiManager wm = (WifiManager) NgnAppInfo.getContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (!wm.isWifiEnabled()) {
                // Re-enable Wi-Fi
                wm.setWifiEnabled(true);
            }
            mmsConnecting = false;
        } finally {
            releaseWakeLock();
        } 
    }

    /**
     * Pre-Marshmallow targets ask for the HIPRI feature: -1 is returned as is, and 0 (already
     * active) reports the connection and takes the wake lock. Any other value starts the 20-second
     * timer, registers a CONNECTIVITY_ACTION receiver and sets mmsConnecting. On Marshmallow
     * targets result stays 1, so the waiting path always runs after the registration timer is
     * cancelled. Any exception is rethrown as IOException.
     */
    public final int beginMmsConnectivity() throws IOException {
        DebugLog.logDebug("SmartChat:NgnNetworkService", "beginMmsConnectivity");
        this.mmsTimer = new MmsTimer();
        // Starting mms conn
        try {
            // The wake lock is created before the switch so the already-active case can acquire
            // it.
            createWakeLock();
            connectivityManager = (ConnectivityManager)
                    NgnAppInfo.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            int result = 1;
            if (!AppUtils.targetsMarshmallowOrLater()) {
                result = connectivityManager.startUsingNetworkFeature(
                        ConnectivityManager.TYPE_MOBILE, "enableHIPRI");

                if (-1 == result) {
                    DebugLog.logError("SmartChat:NgnNetworkService",
                            "Wrong result of startUsingNetworkFeature, maybe problems");
                } else {
                    DebugLog.logInfo("SmartChat:NgnNetworkService",
                            "startUsingNetworkFeature returned success");
                }
            } else {
                FeatureFlags.cancelRegistrationTimer();
            }

            switch (result) {
                case -1:
                    return result;
                case 0:
                    DebugLog.logDebug("SmartChat:NgnNetworkService", "MMS Connection Already Active ");
                    NgnShimLayerService.onPsDataConnected();
                    acquireWakeLock();
                    return result;
                default:
                    DebugLog.logDebug("SmartChat:NgnNetworkService",
                            "Extending MMS connectivity returned " + result
                            + " instead of APN_ALREADY_ACTIVE");
                    // The timer is started before the receiver is registered, so the 20-second
                    // timeout covers the wait for the broadcast.
                    mmsTimer.start();

                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    mmsReceiver = new NetworkChangeReceiver(this);
                    NgnAppInfo.getContext().registerReceiver(mmsReceiver, filter);
                    mmsConnecting = true;
                    break;
            }
            DebugLog.logDebug("SmartChat:NgnNetworkService", "Exit Begin MMS Connectivity ");
            return result;
        } catch (Exception e) {
            throw new IOException("Cannot establish MMS connectivity");
        }
    }

}
