/*
 * Offers one process-wide wrapper over telephony queries that chooses between the default
 * TelephonyManager and the per-subscription DeviceManager. When AppUtils.hasDualSim() is true and
 * the API level is 21 or above, most SIM getters map a slot to a subscription ID through
 * DeviceManager, use getSubscriberId of that slot as a gate, and only then ask DeviceManager.
 * Otherwise they read the single TelephonyManager taken from NgnAppInfo's context at construction.
 * Line number, call state, cell location, phone type and cell info always use the default manager,
 * and getters fall back to null or 0 when nothing is read.
 */
package com.selnevan.ello.device;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.List;

public final class TelephonyInfo {

	private static final String TAG_TELEPHONY = "SmartChat:IxvoliaTelephonyManager";

	/**
	 * Created lazily by getInstance under the class lock and reused for the life of the process.
	 */
	protected static TelephonyInfo mInstance = null;
	protected static Context context;
	/**
	 * Set once in the constructor; the getters fall back to null or 0 if it is null.
	 */
	TelephonyManager telephonyManager = null;

	/**
	 * Private so instances come only from getInstance; the service is fetched from
	 * NgnAppInfo.getContext(), not from the context passed to getInstance.
	 */
	private TelephonyInfo() {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) NgnAppInfo.getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
		}
	}

	/**
	 * The context argument only overwrites the static field; an existing instance is returned
	 * unchanged.
	 */
	public synchronized static TelephonyInfo getInstance(Context cxt) {
		TelephonyInfo ret = null;
		TelephonyInfo.context = cxt;
		if (TelephonyInfo.mInstance != null) {
			ret = (TelephonyInfo) TelephonyInfo.mInstance;
		} else {
			TelephonyInfo.mInstance = new TelephonyInfo();
			ret = TelephonyInfo.mInstance;
		}
		return ret;
	}

	public String getLine1Number() {
		String lineNumber = null;

		if (telephonyManager != null) {
			lineNumber = telephonyManager.getLine1Number();
		}
		DebugLog.logInfo(TAG_TELEPHONY,
				"getLine1Number : lineNumber : " + lineNumber + " for slotId : "
						+ 0);
		return lineNumber;
	}

	/**
	 * Returns null unless the ID is longer than 6 characters, e.g. a 6-character value gives null
	 * and a 7-character one is returned. Other getters use a non-null result as their gate.
	 */
	public String getSubscriberId(int slotId) {
		String subscriberId = null;
		if (AppUtils.hasDualSim()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The dual-SIM path needs DeviceManager.getInstance to return a manager. A sub ID of
			// -1 means the slot has no subscription and leaves subscriberId null.
			long subId = DeviceManager.getInstance(NgnAppInfo.getContext())
					.getSubIdForSlot(slotId);
			if (subId != -1) {
				subscriberId = DeviceManager
						.getInstance(NgnAppInfo.getContext())
						.getSubscriberId(subId);
			}
		} else {
			if (telephonyManager != null) {
				subscriberId = telephonyManager.getSubscriberId();
			}
		}
		DebugLog.logInfo(TAG_TELEPHONY,
				"getSubscriberId : subscriberId : " + subscriberId
						+ " for slotId : " + slotId);
		if (subscriberId != null && subscriberId.length() > 6) {
			return subscriberId;
		} else {
			return null;
		}
	}

	/**
	 * On the dual-SIM path slot 0's subscriber ID is only a gate, since getDeviceId itself takes
	 * no slot. The result is then normalized to 15 characters ending in 0.
	 */
	public String getDeviceIdBySlotId() {
		String deviceId = null;
		if (AppUtils.hasDualSim()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String subscriberId = this.getSubscriberId(0);
			DebugLog.logInfo(TAG_TELEPHONY, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				deviceId = DeviceManager.getInstance(
						NgnAppInfo.getContext()).getDeviceId();
			}
		} else {
			if (telephonyManager != null) {
				deviceId = telephonyManager.getDeviceId();
			}
		}
		DebugLog.logInfo(TAG_TELEPHONY,
				"getDeviceIdBySlotId : deviceId : " + deviceId
						+ " for slotId : " + 0);
		// For example "12345678901234" (14 chars) becomes "123456789012340" and "123456789012347"
		// (15 chars) also becomes "123456789012340"; other lengths and null pass through
		// unchanged.
		if (deviceId != null && deviceId.length() == 14) {
			deviceId = deviceId + "0";
		} else if (deviceId != null && deviceId.length() == 15) {
			deviceId = deviceId.substring(0, 14) + "0";
		}
		return deviceId;
	}

	public String getSimOperatorName(int slotId) {
		String simOperatorName = null;
		if (AppUtils.hasDualSim()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// subId is read before the gate; because getSubscriberId returns null for sub ID -1 on
			// the same slot, the gate keeps -1 from reaching getSimOperatorName when both lookups
			// agree.
			long subId = DeviceManager.getInstance(NgnAppInfo.getContext())
					.getSubIdForSlot(slotId);
			String subscriberId = this.getSubscriberId(slotId);
			DebugLog.logInfo(TAG_TELEPHONY, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simOperatorName = DeviceManager.getInstance(
						NgnAppInfo.getContext()).getSimOperatorName(subId);

			}
		} else {
			if (telephonyManager != null) {
				simOperatorName = telephonyManager.getSimOperatorName();
			}
		}
		DebugLog.logInfo(TAG_TELEPHONY,
				"getSIMOperatorName : simOperatorName : " + simOperatorName
						+ " for slotId : " + slotId);
		return simOperatorName;
	}

	public int getSimState(int slotId) {
		// Stays 0 when the slot has no usable subscriber ID or no manager is available.
		int simState = 0;
		if (AppUtils.hasDualSim()

		&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String subscriberId = this.getSubscriberId(slotId);
			DebugLog.logInfo(TAG_TELEPHONY, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simState = DeviceManager.getInstance(NgnAppInfo.getContext())
						.getSimState(slotId);
			}
		} else {
			if (telephonyManager != null) {
				simState = telephonyManager.getSimState();
			}
		}
		DebugLog.logInfo(TAG_TELEPHONY, "getSimState : simState : " + simState
				+ " for slotId : " + slotId);
		return simState;
	}

	/**
	 * Like the getters below it, this one has no slot parameter and always queries slot 0 on the
	 * dual-SIM path.
	 */
	public String getVoiceMailNumber() {
		String voiceMailNumber = null;
		if (AppUtils.hasDualSim()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			long subId = DeviceManager.getInstance(NgnAppInfo.getContext())
					.getSubIdForSlot(0);
			String subscriberId = this.getSubscriberId(0);
			DebugLog.logInfo(TAG_TELEPHONY, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				voiceMailNumber = DeviceManager
						.getInstance(NgnAppInfo.getContext())
						.getVoiceMailNumber(subId);
			}
		} else {
			if (telephonyManager != null) {
				voiceMailNumber = telephonyManager.getVoiceMailNumber();
			}
		}
		DebugLog.logInfo(TAG_TELEPHONY,
				"getVoiceMailNumber : voiceMailNumber : " + voiceMailNumber
						+ " for slotId : " + 0);
		return voiceMailNumber;
	}

	/**
	 * No dual-SIM branch: call state always comes from the default TelephonyManager.
	 */
	public int getCallState() {
		int callState = 0;
		if (telephonyManager != null) {
			callState = telephonyManager.getCallState();
		}
		DebugLog.logInfo(TAG_TELEPHONY, "getCallState : callState : "
				+ callState + " for slotId : " + 0);
		return callState;
	}

	/**
	 * Gate and sub ID both come from slot 0; simOperator stays null if that slot has no usable
	 * subscriber ID.
	 */
	public String getSimOperator() {
		String simOperator = null;
		if (AppUtils.hasDualSim()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			long subId = DeviceManager.getInstance(NgnAppInfo.getContext())
					.getSubIdForSlot(0);
			String subscriberId = this.getSubscriberId(0);
			DebugLog.logInfo(TAG_TELEPHONY, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simOperator = DeviceManager.getInstance(
						NgnAppInfo.getContext()).getSimOperator(subId);
			}
		} else {
			if (telephonyManager != null) {
				simOperator = telephonyManager.getSimOperator();
			}
		}
		DebugLog.logInfo(TAG_TELEPHONY, "getSimOperator : simOperator : "
				+ simOperator + " for slotId : " + 0);
		return simOperator;
	}

	public String getSimCountryIso() {
		String simCountryIso = null;
		if (AppUtils.hasDualSim()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			long subId = DeviceManager.getInstance(NgnAppInfo.getContext())
					.getSubIdForSlot(0);
			String subscriberId = this.getSubscriberId(0);
			DebugLog.logInfo(TAG_TELEPHONY, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simCountryIso = DeviceManager.getInstance(
						NgnAppInfo.getContext()).getSimCountryIso(subId);
			}
		} else {
			if (telephonyManager != null) {
				simCountryIso = telephonyManager.getSimCountryIso();
			}
		}
		DebugLog.logInfo(TAG_TELEPHONY, "getSimCountryIso : simCountryIso : "
				+ simCountryIso + " for slotId : " + 0);
		return simCountryIso;
	}

	public String getNetworkCountryIso() {
		String networkCountryIso = null;
		if (AppUtils.hasDualSim()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			long subId = DeviceManager.getInstance(NgnAppInfo.getContext())
					.getSubIdForSlot(0);
			String subscriberId = this.getSubscriberId(0);
			DebugLog.logInfo(TAG_TELEPHONY, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				networkCountryIso = DeviceManager.getInstance(
						NgnAppInfo.getContext()).getNetworkCountryIso(subId);
			}
		} else {
			if (telephonyManager != null) {
				networkCountryIso = telephonyManager.getNetworkCountryIso();
			}
		}
		DebugLog.logInfo(TAG_TELEPHONY,
				"getNetworkCountryIso : networkCountryIso : "
						+ networkCountryIso + " for slotId : " + 0);
		return networkCountryIso;
	}

	public String getNetworkOperator() {
		String networkOperator = null;
		if (AppUtils.hasDualSim()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			long subId = DeviceManager.getInstance(NgnAppInfo.getContext())
					.getSubIdForSlot(0);
			String subscriberId = this.getSubscriberId(0);
			DebugLog.logInfo(TAG_TELEPHONY, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				networkOperator = DeviceManager.getInstance(
						NgnAppInfo.getContext()).getNetworkOperator(subId);
			}
		} else {
			if (telephonyManager != null) {
				networkOperator = telephonyManager.getNetworkOperator();
			}
		}
		DebugLog.logInfo(TAG_TELEPHONY,
				"getNetworkOperator : networkOperator : " + networkOperator
						+ " for slotId : " + 0);
		return networkOperator;
	}

	/**
	 * Read from the default manager only; a null location is logged and returned as is.
	 */
	public CellLocation getCellLocation() {
		CellLocation cellLocation = null;
		if (telephonyManager != null) {
			cellLocation = telephonyManager.getCellLocation();
		}
		DebugLog.logInfo(TAG_TELEPHONY, "getCellLocation : cellLocation : "
				+ cellLocation);
		return cellLocation;
	}

	/**
	 * Returns 0 when no manager was obtained; otherwise the default manager's phone type, with no
	 * per-slot lookup.
	 */
	public int getPhoneType() {
		int phoneType = 0;
		if (telephonyManager != null) {
			phoneType = telephonyManager.getPhoneType();
		}
		DebugLog.logInfo(TAG_TELEPHONY, "getPhoneType : phoneType : "
				+ phoneType);
		return phoneType;
	}

	/**
	 * Unlike the other getters, this result is not logged; null is returned when no
	 * TelephonyManager was obtained.
	 */
	public List<CellInfo> getAllCellInfo() {
		if (telephonyManager != null) {
			return telephonyManager.getAllCellInfo();
		} else {
			return null;
		}
	}

	/**
	 * Same slot-0 gate as getSimOperator: the serial number is read through DeviceManager only
	 * when slot 0 has a subscriber ID of more than 6 characters.
	 */
	public String getSimSerialNumber() {
		String simSerialNumber = null;
		if (AppUtils.hasDualSim()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			long subId = DeviceManager.getInstance(NgnAppInfo.getContext())
					.getSubIdForSlot(0);
			String subscriberId = this.getSubscriberId(0);
			DebugLog.logInfo(TAG_TELEPHONY, "subscriberId : " + subscriberId);
			if (subscriberId != null) {
				simSerialNumber = DeviceManager.getInstance(
						NgnAppInfo.getContext()).getSimSerialNumber(subId);
			}
		} else {
			if (telephonyManager != null) {
				simSerialNumber = telephonyManager.getSimSerialNumber();
			}
		}
		DebugLog.logInfo(TAG_TELEPHONY,
				"getSIMOperatorName : simOperatorName : " + simSerialNumber
						+ " for slotId : " + 0);
		return simSerialNumber;
	}
}
