/*
 * Turns the device's current GSM or CDMA cell location into a cell-identity string, and matches
 * SMS text against the configured config-push text; the rest is an abstract contract that carrier
 * subclasses fill in. currentCellId reads the phone type from TelephonyInfo, takes the IDs from
 * the location object that fits that type, and hands them to buildGsmCellId or buildCdmaCellId,
 * which only format numbers. Missing IDs, an unknown phone type, or a short or unparsable operator
 * code make currentCellId return null.
 */
package com.selnevan.ello;

import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.analytics.CallRecord;
import com.selnevan.ello.analytics.RecordException;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.LocationService;
import com.selnevan.ello.ngn.config.ConfigKeys;

public abstract class CarrierRules {

    /**
     * Access-network type names used to build the identity prefixes; they are visible to
     * subclasses so those can build the same prefixes.
     */
    protected static final String GERAN = "GERAN";
    protected static final String THREE_GPP = "3GPP";
    protected static final String THREE_GPP_2 = "3GPP2";
    protected static final String THREE_GPP2_1X = THREE_GPP_2 + "-1X";

    private static final String TAG_CELL_IDENTIFIER = "cgi-3gpp";
    private static final int MNC_LENGTH_3 = 3;
    private static final String TAG = "ICarrierRules";
    private static final String THREE_GPP_UTRAN_FDD ="3GPP-UTRAN-FDD";
    private static final String CI_3GPP = "ci-3gpp2";

    /**
     * Returns null when the three IDs sum to zero, as with all-zero input. Otherwise it writes the
     * system ID, network ID, zone ID (fixed at 0) and base station ID as 4, 4, 2 and 4 upper-case
     * hex digits. For example, sid 1, nid 2 and bid 26 give 3GPP2-1X;ci-3gpp2=0001000200001A.
     */
    public static String buildCdmaCellId(final int systemId,
            final int networkId, final int baseStationId) {

        final int pzid = 0;
        if (systemId + networkId + pzid + baseStationId == 0) {
            return null;
        }

        return String.format(THREE_GPP2_1X + ";" + CI_3GPP + "="
                + "%04X%04X%02X%04X", systemId, networkId, pzid, baseStationId);
    }

    /**
     * Picks the layout by cell ID size. Below 65536 it writes a 3GPP-GERAN cgi-3gpp value with the
     * cell ID as 4 hex digits; otherwise it writes a 3GPP-UTRAN-FDD utran-cell-id-3gpp value with
     * 7 hex digits. The MCC is written in decimal and the LAC as 4 hex digits. For example, cellId
     * 100, lac 4660, mcc 310, mnc 26 and mnclength 2 give 3GPP-GERAN;cgi-3gpp=3102612340064, while
     * cellId 70000 would end in 0011170 instead.
     */
    public static String buildGsmCellId(final int cellId, final int lac,
            final int mcc, final int mnc, final int mnclength) {

        String cellId1 = String.valueOf(cellId);
        DebugLog.logInfo(TAG, "cellID: string: " + cellId1 + " Length: " + cellId1.length());
        // The MNC is written with three digits when mnclength is 3, else two: 410 as "410", 30 of
        // the network code "030" as "030", 5 as "05".
        String paniHeader = null;

        if (Integer.parseInt(cellId1) < 65536) {
            String cellIdString = null;

            if (mnclength == MNC_LENGTH_3) {
                DebugLog.logInfo(TAG, "mnclen is 3");
                cellIdString = String.format("%d%03d" + "%04X%04X", mcc, mnc,
                        lac, cellId);
            } else {
                cellIdString = String.format("%d%02d" + "%04X%04X", mcc, mnc,
                        lac, cellId);
            }
            paniHeader = String.format(THREE_GPP + "-" + GERAN + ";"
                    + TAG_CELL_IDENTIFIER + "=" + "%s", cellIdString);
            DebugLog.logInfo(TAG, "paniHeader is " + paniHeader);

        } else {
            String cellIdString = null;

            if (mnclength == MNC_LENGTH_3) {
                cellIdString = String.format("%d%03d" + "%04X%07X", mcc, mnc,
                        lac, cellId);
            } else {
                cellIdString = String.format("%d%02d" + "%04X%07X", mcc, mnc,
                        lac, cellId);
            }

            paniHeader = String.format(THREE_GPP_UTRAN_FDD + ";utran-cell-id-3gpp="
                    + "%s",cellIdString);
            DebugLog.logInfo(TAG, "paniHeader is " + paniHeader);

        }

        return paniHeader;
    }

    /**
     * Returns null unless TelephonyInfo is available, reports phone type 1 or 2, and the matching
     * location argument holds usable IDs; the location object for the other phone type is ignored.
     * Engine.initMediaStack() creates the engine singleton if it does not yet exist.
     */
    public static String currentCellId(GsmCellLocation location,
            CdmaCellLocation location2) {
        String cellId = null;
        LocationService cp = Engine.initMediaStack().getNotificationService();
        TelephonyInfo tp = TelephonyInfo.getInstance(NgnAppInfo.getContext());

        DebugLog.logDebug(TAG, "getCellLocation");

        // phone type 1 is GSM, 2 is CDMA
        if (tp != null && tp.getPhoneType() == 1) {
            DebugLog.logInfo(TAG, "GSM Phone Type");

            if (location != null && location.getCid() != -1) {
                int cell_id = location.getCid();
                int lac = cp.getSignalLevel();
                String networkOperator = tp.getNetworkOperator();
                try {
                    {
                        // The operator code is the MCC followed by the MNC, so at least five
                        // characters are needed, and the MNC length is whatever follows the first
                        // three. For example, 310260 gives mcc 310, mnc 260 and mnclength 3, while
                        // 31026 gives mnc 26 and length 2.
                        if (networkOperator.length() > 4) {
                            int mcc = Integer.parseInt(networkOperator.substring(0,
                                    3));
                            int mnc = Integer.parseInt(networkOperator.substring(3));
                            DebugLog.logInfo(TAG, "GSM-- CellId: " + cell_id
                                    + " LAC: " + lac + " MCC: " + mcc + " MNC: "
                                    + mnc);
                            cellId = buildGsmCellId(cell_id, lac, mcc, mnc, networkOperator.length() - 3);
                        }
                    }
                } catch (Exception e) {
                    // A null or non-numeric operator code lands here, and null is returned.
                    DebugLog.logDebug(TAG, "networkOperator " + networkOperator);
                    return cellId;
                }
            }
        } else if (tp != null
                && tp.getPhoneType() == 2) {
            DebugLog.logInfo(TAG, "CDMA Phone Type");
            if (location2 != null && location2.getBaseStationId() != -1) {
                int bid = location2.getBaseStationId();

                int nid = location2.getNetworkId();

                // A value of -1 marks an unknown network or system ID; either one stops the build
                // and returns null.
                if (nid == -1) {
                    return cellId;
                }

                int sid = location2.getSystemId();
                if (sid == -1) {
                    return cellId;
                }

                // pzid is only logged; buildCdmaCellId always writes its own zero zone ID.
                int pzid = 0;
                DebugLog.logInfo(TAG, "CDMA-- BID: " + bid + " NID: " + nid
                        + " SID: " + sid + " pzid: " + pzid);
                cellId = buildCdmaCellId(sid, nid, bid);

            }
        }

        DebugLog.logDebug(TAG, "Exit getCellLocation");
        return cellId;
    }

    /**
     * True only when a push text is configured and messageText equals it ignoring case.
     * messageText must be non-null whenever a push text is set, because it is dereferenced in that
     * case.
     */
    public static boolean isConfigPush(String messageText) {
	    String configPushText = Engine.initMediaStack().getSettings().getString(ConfigKeys.CONFIG_PUSH_TEXT, null);	
		if (configPushText==null) {
			DebugLog.logDebug(TAG, "config push received as null");
		}
		else {
			DebugLog.logDebug(TAG, " the config push text = " + configPushText+" |received text = "+messageText);
		}
		return (configPushText!=null && messageText.equalsIgnoreCase(configPushText));
	}

    /**
     * The abstract operations below are left to carrier subclasses; none of the static helpers in
     * this class calls them.
     */
    public abstract boolean register();

    public abstract void disconnect();

    public abstract boolean isActive();

    public abstract int getState();

    public abstract boolean isReady();

    public abstract boolean isEnabled();

    public abstract boolean isRoaming();

    public abstract boolean isSpecialNumber(String number);

    public abstract boolean canSendTo(String phoneNumber);

    public abstract void sendRequest(String phoneNumber, int packetType,
            CallRecord.CallDirection direction);

    /**
     * Failures are reported by throwing RecordException, which callers must handle.
     */
    public abstract void recordCall(long startTime, String phoneNumber, int call_direction, int call_duration) throws RecordException;

    public abstract String getCarrierName();

    public abstract String getDomain();

    public abstract String getAuthName();

    public abstract String getPassword();

    public abstract String getSipUri();

    public abstract String getDeviceId();

    public abstract String getSimSerial();

    public abstract String getPhoneNumber();

    public abstract String getMccMnc();

    public abstract void start();

    public abstract boolean isWifiCallEnabled();
}
