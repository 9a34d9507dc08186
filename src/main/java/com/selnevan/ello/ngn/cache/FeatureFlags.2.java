package com.selnevan.ello.ngn.cache;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.RecordException;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSessionService;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.events.NgnPublicationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnSubscriptionEventArgs;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.utils.ConfigKeys;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.ngn.utils.ussd.UssdResponseType;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.FeaturesUtil;
import java.util.ArrayList;
import java.util.Iterator;
import org.doubango.tinyWRAP.tinyWRAPConstants;

public final class FeatureFlags implements NgnSessionService, tinyWRAPConstants {
    private static final String TAG = "SmartChat:NgnSipService";
    private static int g5xxCount = 0;
    public static boolean analyticsEnabled = false;
    private static String defaultIdentity = null;

    private final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {

        public NetworkCallbackListener() {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            NetworkRequest request = builder.addTransportType(0).addCapability(12).build();
            FeatureFlags.networkRequest = request;
        }

        @Override
        public final void onAvailable(Network network) {
            super.onAvailable(network);
            DebugLog.logInfo(TAG, "NetworkCallbackListener.onAvailable: network : " + network);
            FeatureFlags.activeNetwork = network;
            Engine.getInstance().getNetworkService().onNetworkAvailable();
        }

        @Override
        public final void onLost(Network network) {
            super.onLost(network);
            DebugLog.logWarn(TAG, "NetworkCallbackListener.onLost: network : " + network);
            FeatureFlags.handleNetworkLost();
        }
    }

    static void broadcastInviteEvent(NgnInviteEventArgs args, short sipCode, String remoteUri, int callCategory,
            boolean callPath, long callTime) {
        DebugLog.logDebug(TAG, "broadcastInviteEvent NgnInviteEventArgs msg : " + args + " sipCode: " + (int) sipCode
                + " remoteUri: " + remoteUri + " callCategory" + callCategory);
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
        intent.putExtra("sipCode", sipCode);
        intent.putExtra("remoteUri", remoteUri);
        intent.putExtra("callCategory", callCategory);
        intent.putExtra("callPath", callPath);
        intent.putExtra("callTime", callTime);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    static void broadcastMessagingEvent(NgnMessagingEventArgs args, String from, String date) {
        Intent intent = new Intent("SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT");
        intent.putExtra("SmartChat:NgnMessagingEventArgsfrom", from);
        intent.putExtra("SmartChat:NgnMessagingEventArgsdate", date);
        intent.putExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED, args);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    static void broadcastPublicationEvent(NgnPublicationEventArgs args) {
        Intent intent = new Intent("SmartChat:NgnPublicationEventArgs.ACTION_PUBLICATION_EVENT");
        intent.putExtra(NgnPublicationEventArgs.EXTRA_EMBEDDED, args);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    static void broadcastRegistrationEvent(NgnRegistrationEventArgs args) {
        Intent intent = new Intent("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, args);
        NgnAppInfo.getContext().sendBroadcast(intent);
        Intent wifiIntent = new Intent("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
        wifiIntent.putExtra("wifi_calling_status", true);
        wifiIntent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, args);
        // Counts active sessions in the analytics store
        if (FeaturesUtil.isElloActive(NgnAppInfo.getContext()) && analyticsEnabled) {
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logElloActive()");
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logElloActive()");
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "logElloActive() > labelString : " + "elloactive");
            RecordInfo record = ProviderUtil.findRecord(NgnAppInfo.getContext(), "totals", "session", "elloactive");
            if (record == null) {
                RecordInfo newRecord = new RecordInfo("totals", "session", "elloactive");
                newRecord.count = 1.0;
                newRecord.label = "elloactive";
                newRecord.timestamp = System.currentTimeMillis();
                ProviderUtil.insertRecord(NgnAppInfo.getContext(), newRecord);
            } else {
                record.count += 1.0;
                ProviderUtil.updateRecord(NgnAppInfo.getContext(), record);
            }
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "Exit logElloActive()");
        }
        if (FeaturesUtil.isWifiActive(NgnAppInfo.getContext()) && analyticsEnabled) {
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logWifiActive()");
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logWifiActive()");
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "logWifiActive() > labelString : " + "wifiactive");
            RecordInfo record = ProviderUtil.findRecord(NgnAppInfo.getContext(), "totals", "session", "wifiactive");
            if (record == null) {
                RecordInfo newRecord = new RecordInfo("totals", "session", "wifiactive");
                newRecord.count = 1.0;
                newRecord.label = "wifiactive";
                newRecord.timestamp = System.currentTimeMillis();
                ProviderUtil.insertRecord(NgnAppInfo.getContext(), newRecord);
            } else {
                record.count += 1.0;
                ProviderUtil.updateRecord(NgnAppInfo.getContext(), record);
            }
            DebugLog.logDebug("SmartChat:AnalyticsLogger", "Exit logWifiActive()");
        }
        NgnAppInfo.getContext().sendBroadcast(wifiIntent);
        DebugLog.logDebug(TAG, "INTENT_WIFI_CALLING_STATE_CHANGED sent");
    }

    static void broadcastSubscriptionEvent(NgnSubscriptionEventArgs args) {
        Intent intent = new Intent("SmartChat:NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT");
        intent.putExtra(NgnSubscriptionEventArgs.EXTRA_EMBEDDED, args);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    public static void notifyListeners(String identity){
        defaultIdentity = identity;
        DebugLog.logInfo(TAG, "setDefaultIdentity..."+defaultIdentity);

    }

    // Parses the user entries and their status from the conference-info XML and
    // removes the saved members that are no longer connected.
    public static void updateConferenceLegs(String stringXml, int virtualSimSlot, int simActivationState) {
        ArrayList<String> conferenceLegs_Uri= new ArrayList<String>();
        ArrayList<String> conferenceLegs_status=new ArrayList<String>();
        DebugLog.logInfo(TAG, "parseConferenceXml ");
        int fromIndex=0;

        while(true) {
            int lastIndexOfUser = stringXml.indexOf("user entity", fromIndex);
            if (lastIndexOfUser==-1) {
                break;
            } else {
                fromIndex = stringXml.indexOf(">", lastIndexOfUser);
                if (fromIndex == -1) {
                    DebugLog.logInfo(TAG, "end of user entity tag not found in xml ");
                    break;
                }
                String uri = stringXml.substring(lastIndexOfUser, fromIndex);
                int key = uri.lastIndexOf("\"");
                if (key <= 0) {
                    DebugLog.logInfo(TAG, "quote not found in user entity tag ");
                    key = uri.lastIndexOf(" state") - 1;
                    if (key <= 0) {
                        DebugLog.logInfo(TAG, "state not found in xml ");
                        break;
                    }
                }

                int endIndex = key;
                key = uri.indexOf("=");
                if (key + 2 > endIndex) {
                    DebugLog.logInfo(TAG, "uri not found in user entity tag ");
                    break;
                }
                uri = uri.substring(key + 2, endIndex);
                int statusIndex = stringXml.indexOf("<status>", lastIndexOfUser);
                statusIndex = stringXml.indexOf(">", statusIndex);
                String xmlStatus = stringXml.substring(statusIndex);
                DebugLog.logInfo(TAG, "sub string: " + xmlStatus);
                if (StringUtils.isEmpty(xmlStatus)) {
                    DebugLog.logInfo(TAG, "status not found in xml ");
                    break;
                }
                int statusQuoteIndex = xmlStatus.lastIndexOf("\"");
                if (statusQuoteIndex <= 0) {
                    statusQuoteIndex = xmlStatus.indexOf("<");
                }
                DebugLog.logInfo(TAG, "index value for status: " + statusQuoteIndex);
                key = xmlStatus.indexOf("<");
                if (key < 1) {
                    DebugLog.logInfo(TAG, "end of status not found in xml ");
                    break;
                }
                xmlStatus = xmlStatus.substring(1, key);
                conferenceLegs_Uri.add(uri);
                conferenceLegs_status.add(xmlStatus);
                DebugLog.logDebug(TAG, "URI ==>" + uri);
                DebugLog.logDebug(TAG, "status ==>" + xmlStatus);
            }
        }

        String selfNum = UriUtils.extractNumber(Engine.getInstance().getConfigurationService()
                .getString(ConfigKeys.IDENTITY_URI, "sip:+12345@sipcloud.example"));
        DebugLog.logDebug(TAG, "selfNum: " + selfNum);
        ArrayList<String> connectedNumberFromXml = new ArrayList<String>();
        for (int a = 0; a < conferenceLegs_status.size(); a++) {
            String temp_status = (String) conferenceLegs_status.get(a);
            DebugLog.logDebug(TAG, "temp_status: " + temp_status);
            if (temp_status.equalsIgnoreCase("connected") || temp_status.equalsIgnoreCase("on-hold")) {
                String temp_Uri = (String) conferenceLegs_Uri.get(a);
                DebugLog.logDebug(TAG, "temp_status URI: " + (String) conferenceLegs_Uri.get(a) + " temp_Uri: " + temp_Uri);
                String numberFromXml = UriUtils.extractNumber(temp_Uri);
                DebugLog.logDebug(TAG, "numberFromXml: " + numberFromXml);
                connectedNumberFromXml.add(numberFromXml);
                NgnAVSession.connectedConfMembers.add(numberFromXml);
                DebugLog.logDebug(TAG, "isSelfNumberInConfXml: "+numberFromXml.equals(selfNum));
            }
        }

        DebugLog.logDebug(TAG, "NgnAVSession.connected_ConfMember.size(): " + NgnAVSession.connectedConfMembers.size() + " connectedNumberFromXml.size(): " + connectedNumberFromXml.size());
        if (NgnAVSession.connectedConfMembers.size() > connectedNumberFromXml.size()) {
            DebugLog.logDebug(TAG, "Some party left the conference.Validate from saved NgnAVSession.connected_ConfMember");
            synchronized (NgnAVSession.connectedConfMembers) {
                Iterator<String> iterator = NgnAVSession.connectedConfMembers.iterator();
                while (iterator.hasNext()) {
                    String savedConfNumber = iterator.next();
                    DebugLog.logDebug(TAG, "savedConfNumber: " + savedConfNumber);
                    boolean isNumberExist = FeatureFlags.isNumberInList(savedConfNumber, connectedNumberFromXml);
                    DebugLog.logDebug(TAG, "isNumberExist: " + isNumberExist);
                    if (!isNumberExist) {
                        DebugLog.logDebug(TAG, "Number does not exist." + savedConfNumber + " left the conference");
                        iterator.remove();
                        DebugLog.logDebug(TAG, "updateConferenceCall>> numberRemovedFromConference: " + savedConfNumber + " currentparticipant: " + NgnAVSession.connectedConfMembers.size());
                        if (NgnAVSession.getConferenceSession() != null) {
                            DebugLog.logDebug(TAG, "NgnAVSession.getConferenceSession().getId(): " + NgnAVSession.getConferenceSession().getId());
                            try {
                                AnalyticsUtil.onConfCallRemoved("NORMAL", savedConfNumber, virtualSimSlot, simActivationState);
                            } catch (RecordException exe) {
                                DebugLog.logInfo(TAG, "onConfCallRemoved Analytics Exception");
                                exe.printStackTrace();
                            }
                            AppLibRegistry.CarrierCapabilities.removeParticipant(NgnAVSession.getConferenceSession().getId(), savedConfNumber);
                            if (DebugLog.isDebuggable()) {
                                FeatureFlags.setConferenceState(savedConfNumber, false);
                            }
                        } else {
                            DebugLog.logWarn(TAG, "can't update conference since NgnAVSession.getConferenceSession() is NULL");
                        }
                    }
                }
            }
        } else {
            DebugLog.logDebug(TAG, "No party left the conference.No Action required ");
        }
    }

    public static void saveRegisteredUri(String uri, long expires) {
        DebugLog.logDebug(TAG, "insertRegistredCurrentUriToSCDB : uri : "+uri);
        ContentValues cv = new ContentValues();
        cv.put("sip_uri", uri);
        cv.put("expiry_time", Long.valueOf(expires));
        NgnAppInfo.getContext().getContentResolver().insert(SmartChatContract.RegCacheContract.uri, cv);
    }

    static void broadcastUssdResponse(String responseXml, UssdResponseType responseType, short ussdCode) {
        DebugLog.logDebug(TAG, "broadcastUssdResponse");
        Intent intent = new Intent("com.selnevan.ello.USSD_RESPONSE");
        intent.putExtra("responseXML", responseXml);
        intent.putExtra("responseType", responseType);
        intent.putExtra("com.selnevan.ello.ussd_code", ussdCode);
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    private static void setConferenceState(final String number, final boolean isJoinConf) {
        DebugLog.logDebug(TAG, "showToastForConferenceParticipant: number: " + number + " isJoinConf: " + isJoinConf);
        if (DebugLog.getCurrentLevel() < DebugLog.DebugLevel_ENABLED) {
            DebugLog.logInfo(TAG, "showToastForConferenceParticipant return");
            return;
        }
        final Handler toastHandler = new Handler(Looper.getMainLooper());
        toastHandler.post(new ConferenceToastTask(isJoinConf, number));
    }

    private static boolean isNumberInList(String savedNumber, ArrayList<String> xmlFetchedParticipants) {
        boolean exists = false;
        DebugLog.logDebug(TAG, "isNumberExists>> savedNumber: " + savedNumber);

            if (xmlFetchedParticipants != null && xmlFetchedParticipants.size() > 0) {
                int a = 0;
                while (true) {
                    if (a >= xmlFetchedParticipants.size()) {
                        break;
                    }
                    String xmlNumber = xmlFetchedParticipants.get(a);
                    DebugLog.logDebug(TAG, "xmlNumber: " + xmlNumber);
                    if (xmlNumber.equals(savedNumber)) {
                        exists = true;
                        break;
                    }
                    a++;
                }
            }
        return exists;
    }

    private static float elapsedMinutesSince(long prevTime) {
        long now = System.currentTimeMillis();
        float elapsedTimeMin = (now - prevTime) / 60000.0f;
        DebugLog.logDebug(TAG, "elapsedTimeMin: " + elapsedTimeMin);
        return elapsedTimeMin;
    }

}
