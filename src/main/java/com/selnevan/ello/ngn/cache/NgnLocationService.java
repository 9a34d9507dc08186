/*
 * Supplies a device location, a cell-identity header string and an area code for the phone's
 * current cell. start runs LocationLooperTask on a new thread, whose looper receives
 * network-provider updates through BetterLocationListener, which writes the shared location field.
 * stop removes that listener and quits the looper. getLocation returns the location field, first
 * filling it from the last known network fix when empty. getCarrierName refreshes the cached GSM
 * or CDMA cell location before building the header, while getSignalLevel only reads those cached
 * values, so its answer is as fresh as the constructor or the last getCarrierName call.
 */
package com.selnevan.ello.ngn.cache;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.LocationService;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.List;

/**
 * NGN Network Location Service.
 */
public final class NgnLocationService implements LocationService {
    /**
     * Assigned on the looper thread by LocationUpdateRegistrar; stays null until start has
     * started that thread and the registration has run.
     */
    LocationManager locationManager;
    /**
     * Set on the looper thread by LocationLooperTask, and start's only guard against creating a
     * second thread. stop quits it and resets it to null so a later start makes a new thread.
     */
    protected Looper looper;
    /**
     * Latest accepted fix, written by BetterLocationListener on the looper thread and by
     * getLocation on the caller's thread. It is null until either has a fix.
     */
    Location location;
    private Context context = NgnAppInfo.getContext();
    /**
     * One instance per service, so stop removes exactly the listener that LocationUpdateRegistrar
     * registered.
     */
    final LocationListener locationListener = new BetterLocationListener(this);
    /**
     * At most one of the two cell locations is set, matching the phone type, and both stay null
     * for other phone types. Each is refreshed only in the constructor and in getCarrierName.
     */
    private GsmCellLocation gsmCellLocation = null;
    private CdmaCellLocation cdmaCellLocation;
    private TelephonyInfo telephonyHelper;

    /**
     * Constructor.
     */
    public NgnLocationService() {
        telephonyHelper = TelephonyInfo.getInstance(context);
        if (telephonyHelper.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_GSM) {
            gsmCellLocation = (GsmCellLocation) telephonyHelper.getCellLocation();
        }
        if (telephonyHelper.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_CDMA) {
            cdmaCellLocation = (CdmaCellLocation) telephonyHelper.getCellLocation();
        }
    }

    /**
     * Get the Provider Location.
     * @param provider - provider name
     * @param context - application context
     * @return Location - Location Object
     */
    private static Location getProviderLocation(final String provider, final Context context) {
        // Returns the provider's last known fix, or null in three cases. These are a disabled
        // provider, no fix yet, or an IllegalArgumentException from the LocationManager, which is
        // only logged.
        Location location = null;
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {

            if (mLocationManager.isProviderEnabled(provider)) {
                location = mLocationManager.getLastKnownLocation(provider);
            }
        } catch (IllegalArgumentException e) {
            DebugLog.logInfo("New Location Receiver", "Cannot access Provider " + provider);
        }

        return location;
    }

    /**
     * Starts the Location service.
     * @return boolean always true
     */
    @Override
    public boolean start() {
        DebugLog.logInfo("SmartChat:NgnLocationService", "start enter()");
        // looper is assigned on the new thread, not here, so this check only sees a thread whose
        // run has already started.
        if (looper == null) {
            final Thread messageThread = new Thread(new LocationLooperTask(this));
            // The thread's run blocks inside Looper.loop until stop quits the looper.
            messageThread.start();
        }
        DebugLog.logInfo("SmartChat:NgnLocationService", "start leave()");
        return true;
    }

    /**
     * Stops the Location service.
     * @return boolean always true
     */
    @Override
    public boolean stop() {
        // locationManager is null if start was never called or the registration has not run
        // yet, so there is nothing to remove.
        if (locationManager != null && locationListener != null) {
            DebugLog.logDebug("SmartChat:NgnLocationService", "stopped listening to location updates");
            locationManager.removeUpdates(locationListener);

        } else {
            DebugLog.logDebug("SmartChat:NgnLocationService", "Either locationManager or locationListener is null. No need to stop listening to location updates");
        }
        if (looper != null) {
            // Quitting ends Looper.loop in LocationLooperTask, so its thread finishes. Clearing
            // the field lets the next start create a fresh thread.
            looper.quit();
            looper = null;
        }
        return true;
    }

    /**
     * Get the current location.
     * @return Location class instance
     */
    @Override
    public Location getLocation() {
        DebugLog.logInfo("SmartChat:NgnLocationService", "Enter getCurrentLocation mLocation" + location);
        // Fallback used before the listener has accepted any fix. The last known network fix is
        // stored in location, so the listener later compares new fixes against it. The result can
        // still be null, and the next call then tries again.
        if (location == null) {
            location = getProviderLocation(LocationManager.NETWORK_PROVIDER, NgnAppInfo.getContext());
        }
        DebugLog.logInfo("SmartChat:NgnLocationService", "Exit getCurrentLocation mLocation" + location);
        return location;
    }

    /**
     * Builds the cellular PANI header for the current cell.
     * @return String PANI header, or null if it cannot be built
     */
    @Override
    public String getCarrierName() {
        DebugLog.logInfo("SmartChat:NgnLocationService", "Enter getCoveragePani ()");
        String carrierName = null;
        // carrierRules is only tested for null. With no app host the header is not built and null
        // is returned, though the cell locations are still refreshed first.
        CarrierRules carrierRules = AppLibRegistry.getAppHost();
        ConnectivityManager connectivityManager = (ConnectivityManager) NgnAppInfo.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager skips everything, including the cell-location refresh, and
        // null is returned.
        if (connectivityManager == null) {
            DebugLog.logDebug("SmartChat:NgnLocationService", "Not able to get the connectivity manager");
        } else {

            // Overwrites only the cached field matching the phone type, which getSignalLevel also
            // reads. The other field keeps its earlier value.
            if (telephonyHelper.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_GSM) {
                gsmCellLocation = (GsmCellLocation) telephonyHelper.getCellLocation();
            }

            if (telephonyHelper.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_CDMA) {
                cdmaCellLocation = (CdmaCellLocation) telephonyHelper.getCellLocation();
            }

            if (carrierRules != null) {
                carrierName = getCarrierSpecificCellularPaniHeader(gsmCellLocation, cdmaCellLocation);
            } else {
                carrierName = null;
            }
            if (carrierName != null) {
                DebugLog.logInfo("SmartChat:NgnLocationService", "getCoveragePani returned " + carrierName);
                // Only non-null headers reach AppUtils.addPaniToCache.
                AppUtils.addPaniToCache(carrierName);
            }
            DebugLog.logInfo("SmartChat:NgnLocationService", "Exit getCoveragePani()");
        }
        return carrierName;
    }

    /**
     * Builds the PANI header from the registered cell info, falling back to the given cell locations.
     * @param gsmLocation - GSM cell location, may be null
     * @param cdmaLocation - CDMA cell location, may be null
     * @return String PANI header
     */
    private static String getCarrierSpecificCellularPaniHeader(final GsmCellLocation gsmLocation,
            final CdmaCellLocation cdmaLocation) {
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(NgnAppInfo.getContext());
        // The MNC's width is that of the network code after the 3-digit MCC: "030" keeps 3 digits.
        int mncLength = String.valueOf(telephonyInfo.getNetworkOperator()).length() - 3;
        DebugLog.logInfo("ICarrierRules", "Enter getCarrierSpecificCellularPaniHeader");
        // Cell info is read only on API 17 and later. Earlier devices, a null list, and a list
        // with no usable registered cell all end at the cell-location fallback at the bottom.
        if (AppUtils.isJellyBeanMr1OrHigher()) {
            DebugLog.logDebug("ICarrierRules", "Device runs on JB MR1 or higher and support getAllCellInfo");
            List<CellInfo> cellInfoList = telephonyInfo.getAllCellInfo();
            if (cellInfoList != null) {
                // This loop returns at the first registered LTE cell, or the first registered
                // WCDMA cell on a GSM phone, in list order. Unregistered entries and other cell
                // kinds fall through to the next entry.
                for (CellInfo info : cellInfoList) {
                    if (info instanceof CellInfoLte) {
                        DebugLog.logDebug("ICarrierRules", "Cell info instance of LTE");
                        CellInfoLte lte = (CellInfoLte) info;
                        if (lte != null && lte.isRegistered()) {
                            int tac = lte.getCellIdentity().getTac();
                            int ci = lte.getCellIdentity().getCi();
                            int mcc = lte.getCellIdentity().getMcc();
                            int mnc = lte.getCellIdentity().getMnc();
                            DebugLog.logDebug("ICarrierRules", "getCarrierSpecificCellularPaniHeader LTE--" + info);
                            DebugLog.logInfo("ICarrierRules", "cellID: string: " + ci);
                            String cellId;
                            if (mncLength == 3) {
                                DebugLog.logInfo("ICarrierRules", "mnclen is 3");
                                // With mcc 310, mnc 26, tac 10801 and ci 76291, mncLength 3 gives
                                // "310" + "026" + "2A31" + "0012A03" = "3100262A310012A03". With
                                // mncLength 2 the MNC part is "26". TAC is zero-padded to 4 hex
                                // digits and CI to 7.
                                cellId = String.format("%d%03d%04X%07X", mcc, mnc, tac, ci);
                            } else {
                                cellId = String.format("%d%02d%04X%07X", mcc, mnc, tac, ci);
                            }
                            String paniHeader = String.format("%s%s", "3GPP-E-UTRAN-FDD; utran-cell-id-3gpp=", cellId);
                            DebugLog.logInfo("ICarrierRules", "PaniHeader is " + paniHeader);
                            return paniHeader;
                        }
                    }
                    if (telephonyInfo != null
                            && telephonyInfo.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_GSM
                            && info instanceof CellInfoWcdma) {
                        DebugLog.logDebug("ICarrierRules", "Cell info instance of WCDMA");
                        CellInfoWcdma wcdma = (CellInfoWcdma) info;
                        if (wcdma != null && wcdma.isRegistered()) {
                            int cid = wcdma.getCellIdentity().getCid();
                            int lac = wcdma.getCellIdentity().getLac();
                            int mcc = wcdma.getCellIdentity().getMcc();
                            int mnc = wcdma.getCellIdentity().getMnc();
                            DebugLog.logDebug("ICarrierRules", "getCarrierSpecificCellularPaniHeader WCDMA--" + info);
                            String cellId;
                            if (mncLength == 3) {
                                DebugLog.logInfo("ICarrierRules", "mnclen is 3");
                                // Same layout as the LTE branch, with LAC and CID in place of TAC
                                // and CI. Only the header prefix differs.
                                cellId = String.format("%d%03d%04X%07X", mcc, mnc, lac, cid);
                            } else {
                                cellId = String.format("%d%02d%04X%07X", mcc, mnc, lac, cid);
                            }
                            String paniHeader = String.format("%s%s", "3GPP-UTRAN-FDD;utran-cell-id-3gpp=", cellId);
                            DebugLog.logInfo("ICarrierRules", "UMTS paniHeader is " + paniHeader);
                            return paniHeader;
                        }
                    }
                    DebugLog.logDebug("ICarrierRules", "Cell info is not an instance of LTE/WCDMA");
                }
                DebugLog.logInfo("ICarrierRules",
                        "instance of CellInfoLte and CellInfoWcdma are null, checking if gsm or cdma cell info is available");
                // Reached only when the first loop found no registered LTE or WCDMA cell. The
                // second pass is chosen by phone type, so a phone that is neither GSM nor CDMA
                // goes straight to the fallback.
                if (telephonyInfo != null
                        && telephonyInfo.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_GSM) {
                    for (CellInfo info : cellInfoList) {
                        if (info instanceof CellInfoGsm) {
                            DebugLog.logInfo("ICarrierRules", "Cell info instance of GSM");
                            CellInfoGsm gsm = (CellInfoGsm) info;
                            if (gsm != null && gsm.isRegistered()) {
                                int lac = gsm.getCellIdentity().getLac();
                                int cid = gsm.getCellIdentity().getCid();
                                int mcc = gsm.getCellIdentity().getMcc();
                                int mnc = gsm.getCellIdentity().getMnc();
                                DebugLog.logDebug("ICarrierRules", "getCarrierSpecificCellularPaniHeader GSM--" + info);
                                // The GSM identity fields go to CarrierRules.buildGsmCellId as
                                // read, together with mncLength.
                                return CarrierRules.buildGsmCellId(cid, lac, mcc, mnc, mncLength);
                            }
                        } else {
                            DebugLog.logDebug("ICarrierRules", "Cell info not instance of GSM");
                        }
                    }
                } else if (telephonyInfo != null
                        && telephonyInfo.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_CDMA) {
                    for (CellInfo info : cellInfoList) {
                        if (info instanceof CellInfoCdma) {
                            DebugLog.logInfo("ICarrierRules", "Cell info instance of CDMA");
                            CellInfoCdma cdma = (CellInfoCdma) info;
                            if (cdma != null && cdma.isRegistered()) {
                                int basestationId = cdma.getCellIdentity().getBasestationId();
                                int networkId = cdma.getCellIdentity().getNetworkId();
                                int systemId = cdma.getCellIdentity().getSystemId();
                                DebugLog.logDebug("ICarrierRules", "getCarrierSpecificCellularPaniHeader GSM--" + info);
                                // A registered CDMA cell is used only when its base station,
                                // network and system IDs are all other than -1. Otherwise the loop
                                // moves on to the next entry.
                                if (basestationId != -1 && networkId != -1 && systemId != -1) {
                                    DebugLog.logInfo("ICarrierRules", "CDMA-- BID: " + basestationId + " NID: " + networkId
                                            + " SID: " + systemId + " pzid: 0");
                                    return CarrierRules.buildCdmaCellId(systemId, networkId, basestationId);
                                }
                            }
                        } else {
                            DebugLog.logInfo("ICarrierRules", "Cell info not instance of CDMA");
                        }
                    }
                }
            }
        }
        DebugLog.logDebug("ICarrierRules",
                "Device  SDK version is < JB MR1, still not support getAllCellInfo, so calling try with cell location");
        // Reached by every path that did not return above. It uses the cell locations passed in,
        // either of which may be null.
        String paniHeader = CarrierRules.currentCellId(gsmLocation, cdmaLocation);
        DebugLog.logInfo("ICarrierRules", "Exit getCarrierSpecificCellularPaniHeader()");
        return paniHeader;
    }

    /**
     * Get the location area code (GSM) or network id (CDMA).
     * @return int - LAC or network id, 0 if unavailable
     */
    @Override
    public int getSignalLevel() {
        DebugLog.logInfo("SmartChat:NgnLocationService", "Enter getLAC ()");
        // Stays 0 in three cases: a phone type other than GSM or CDMA, a null cached cell
        // location, or a cached value of -1. A GSM phone whose cached LAC is -1 gets 0.
        int result = 0;
        // Reads the cell location cached by the constructor or by the last getCarrierName call,
        // not a fresh one.
        if (telephonyHelper != null && telephonyHelper.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_GSM) {
            if (gsmCellLocation != null && gsmCellLocation.getLac() != -1) {
                result = gsmCellLocation.getLac();
            }
        } else {
            if (telephonyHelper != null && telephonyHelper.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_CDMA) {
                if (cdmaCellLocation != null && cdmaCellLocation.getNetworkId() != -1) {
                    result = cdmaCellLocation.getNetworkId();
                }
            }
        }
        DebugLog.logInfo("SmartChat:NgnLocationService", "Exit getLAC() Lac is : " + result);
        return result;
    }

}
