/*
 * Bridges calls from a library-side interface into this app: each override returns a resource or a
 * static flag held by a screen, forwards to a helper, or starts an activity or TelephoneService
 * through an Intent. Call-control methods send TelephoneService an action string and a session-id
 * extra via startService, and the service reacts on its own side. The only state kept here is the
 * lazily created singleton, a Handler and the last pending NotificationTask, which setModes uses
 * to collapse rapid requests into one notification build. Because the Handler is created with the
 * singleton, getInstance must first run on a thread that has a Looper.
 */
package com.ixvolia.ello.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.Screens.ScreenEngMenu;
import com.ixvolia.ello.Screens.ServiceStatusView;
import com.ixvolia.ello.activation.ui.ServiceActivationActivate;
import com.ixvolia.ello.activation.ui.ServiceActivationStart;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.incallui.PhoneUtils;
import com.ixvolia.ello.incallui.TelephoneService;
import com.ixvolia.ello.mms.MmsSettings;
import com.ixvolia.ello.recovery.RecoveryService;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.recovery.impl.StartLogger;
import com.ixvolia.ello.ui.emoticon.EmoticonParser;
import com.ixvolia.mmslib.MmsLibWrapper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.provider.SmartChatDatabaseHelper;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.NetworkUtils;
import com.selnevan.ello.ui.util.AppLibRegistry.AppLibInterface;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Holds no data of its own besides the fields below; most methods read or write static fields of
 * other classes, so their results change whenever those screens or helpers change them.
 */
public final class AppInterfaceImpl implements AppLibInterface
{
  /**
   * Filled on the first getInstance call; the constructor also stores itself here, so the field
   * never holds two different objects in sequence.
   */
  private static AppInterfaceImpl instance;
  /**
   * The most recently posted task, kept only so setModes can remove it from the Handler before it
   * runs; it stays set after it has run.
   */
  private NotificationTask notificationTask;
  /**
   * new Handler() binds to the Looper of the thread that builds the singleton, and every
   * NotificationTask runs on that thread; Android throws if that thread has no Looper.
   */
  private Handler handler = new Handler();

  private AppInterfaceImpl()
  {
    instance = this;
  }

  /**
   * Creates the instance on first use and returns the same one afterwards.
   */
  public static AppInterfaceImpl getInstance() {
    if (instance == null) {
      instance = new AppInterfaceImpl();
    }
    return instance;
  }

  @Override
  public final String getAccountName() {
    return AppUtils.getSelfNumber();
  }

  @Override
  public final String getDeviceId() {
    // Reads a string resource by numeric id rather than through R, so the value depends on the
    // resource table the app is built with.
    return NgnAppInfo.getContext().getResources().getString(2131558428);
  }

  @Override
  public final String getRegion() {
	  // Returns the fully qualified class name of StartLogger; no device or locale data is read.
	  return StartLogger.class.getName();
  }

  @Override
  public final String getServerUrl() {
    return NgnAppInfo.getContext().getResources().getString(R.string.release_server_url);
  }

  @Override
  public final int[] getSelectedIds() {
    return NgnAppInfo.getContext().getResources().getIntArray(R.array.group_ids);
  }

  @Override
  public final int handleMmsRequest(Context context, String[] items, String value) {
	  // The second argument is passed as null, and CellularStateMonitor.serviceAvailable is read
	  // at call time, so a change in cellular state after this call does not reach the send.
	  return MmsLibWrapper.getInstance().sendGroupMms(context, null, items, value, CellularStateMonitor.serviceAvailable);
  }

  @Override
  public final void cancelAlarm(long paramLong) {
	  DebugLog.logInfo("SmartChat:AppInterface", "sendConferenceCallConnectedSignal");
	    // Sends the conference action with only the session id; updateStatus uses the same action
	    // but adds EXTRA_CONF_UPDATED true and a number, which TelephoneService can use to tell
	    // the two cases apart.
	    Intent localIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_CONFERENCE_CALL");
	    localIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", paramLong);
	    localIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
	    SmartChatApplication.getContext().startService(localIntent);
  }

  @Override
  public final String buildRecipientList(LinkedHashSet<NgnPhoneNumber> paramLinkedHashSet) {
	  // The group name comes entirely from AppUtils.createGroupName; an empty set is passed
	  // through unchanged.
	  DebugLog.logInfo("SmartChat:AppInterface", "Enter createGroupNameFromMemberList");
	  return AppUtils.createGroupName(paramLinkedHashSet);
  }

  @Override
public final ArrayList<Integer> parseIdList(String paramString)
  {
	  // The full message text goes into the info log before the parser returns its list of indices
	  // unchanged.
	  DebugLog.logInfo("SmartChat:AppInterface", "count4byteCharWithLocation : message : " + paramString);
	  EmoticonParser localEmoticonParser = EmoticonParser.getInstance();
	  ArrayList findFourByteCharIndices = localEmoticonParser.findFourByteCharIndices(paramString);
	  return findFourByteCharIndices;
  }

  @Override
  public final void deleteItem(int logVal) {
	  DebugLog.logInfo("SmartChat:AppInterface", "setLogLevel : logVal : " + logVal);
	  // Maps a DebugLog level to the second argument of applyLogLevelSettings: warn gives 2, debug
	  // gives 3, and both info and verbose give 4. A value matching none of these levels changes
	  // nothing; for example logVal equal to DebugLog.debugLevel calls
	  // applyLogLevelSettings(logVal, 3).
	  if (logVal == DebugLog.warnLevel) {
		  ScreenEngMenu.applyLogLevelSettings(logVal, 2);
	  }
	  else if (logVal == DebugLog.infoLevel) {
		  ScreenEngMenu.applyLogLevelSettings(logVal, 4);
	  }
	  else if (logVal == DebugLog.debugLevel) {
		  ScreenEngMenu.applyLogLevelSettings(logVal, 3);
	  }
	  else if (logVal == DebugLog.verboseLevel) {
		  ScreenEngMenu.applyLogLevelSettings(logVal, 4);
	  }
  }

  @Override
  public final void showNotification(int toastID, Context mAppContext) 
  {
	  DebugLog.logDebug("SmartChat:AppInterface", "displayToast : toastID : " + toastID);
	  // Each id picks one string resource; ids without a case fall through the switch and show
	  // nothing. Cases 101 to 114 and 126 to 128 pass the literal duration 1, 115 to 120 use
	  // Toast.LENGTH_LONG and 121 to 125 use Toast.LENGTH_SHORT.
	  switch (toastID) {
	  case 101:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.SMS_DELET_MSG), 1).show();
		  break;
	  case 102:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_DOWNLOADED_WITHOUT_ROAMING), 1).show();
		  break;
	  case 103:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_DOWNLOADED_WITH_ROAMING), 1).show();
		  break;
	  case 104:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_DOWNLOAD_CANCELLED), 1).show();
		  break;
	  case 105:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_MSG_NOT_SENT), 1).show();
		  break;
	  case 106:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_MMS_NOT_SENT), 1).show();
		  break;
	  case 107:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_DOWNLOAD_WITHOUT_WIFI), 1).show();
		  break;
	  case 108:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_DOWNLOAD_WITH_WIFI), 1).show();
		  break;
	  case 109:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_RTV_WITHOUT_ROAMING_TOAST), 1).show();
		  break;
	  case 110:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_RTV_WITH_ROAMING_TOAST), 1).show();
		  break;
	  case 111:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MESSAGE_DOWNLOAD_CANCEL_TOAST), 1).show();
		  break;
	  case 112:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.LABEL_HANGOUT_SUCCESS), 1).show();
		  break;
	  case 113:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.LABEL_HANGOUT_FAIL), 1).show();
		  break;
	  case 114:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.LABEL_CONVERSATION_EMPTY), 1).show();
		  break;
	  case 115:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.calling_error_dialog_airplanemode_msg), Toast.LENGTH_LONG).show();
		  break;
	  case 116:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.calling_error_dialog_carrierfailure_msg), Toast.LENGTH_LONG).show();
		  break;
	  case 117:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.calling_error_dialog_servfailure_msg), Toast.LENGTH_LONG).show();
		  break;
	  case 118:
		  // Only this message is shown centered on screen with zero offsets; every other toast
		  // keeps the default position.
		  Toast localToast1 = Toast.makeText(mAppContext, mAppContext.getString(R.string.calling_error_dialog_switchfailure_msg), Toast.LENGTH_LONG);
		  localToast1.setGravity(Gravity.CENTER, 0, 0);
		  localToast1.show();
		  break;
	  case 119:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.calling_error_dialog_insigfailure_msg), Toast.LENGTH_LONG).show();
		  break;
	  case 120:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.calling_error_dialog_datafailure_msg), Toast.LENGTH_LONG).show();
		  break;
	  case 121:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.LABEL_EXIT_RECOVERY_TOAST), Toast.LENGTH_SHORT).show();
		  break;
	  case 122:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_SERVICE_OPTION_NOT_SUPPORTED), Toast.LENGTH_SHORT).show();
		  break;
	  case 123:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_SIM_NOT_REGISTERED), Toast.LENGTH_SHORT).show();
		  break;
	  case 125:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_CORRUPTED_PDU), Toast.LENGTH_SHORT).show();
		  break;
	  case 126:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.SMS_DRAFT_DELET_MSG), 1).show();
		  break;
	  case 127:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_DRAFT_NOT_SAVED), 1).show();
		  break;
	  case 128:
		  Toast.makeText(mAppContext, mAppContext.getString(R.string.MMS_DRAFT_SAVED), 1).show();
		  break;
	  }
  }

  @Override
public final void updateStatus(long paramLong,String numberRemoved)
  {
	  DebugLog.logDebug("SmartChat:AppInterface", "updateConferenceCallConnected sessionId: " + paramLong + " numberRemoved: " + numberRemoved);
	  // Unlike cancelAlarm, the conference intent here is marked as an update and carries the
	  // removed number, which may be null if the caller passes none.
	  Intent localIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_CONFERENCE_CALL");
	  localIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", paramLong);
	  localIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_CONF_UPDATED", true);
	  localIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", numberRemoved);
	  localIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
	  SmartChatApplication.getContext().startService(localIntent);
  }

  @Override
public final void startForegroundService(Service serviceHandle,int startId)
  {
	  DebugLog.logInfo("SmartChat:AppInterface", "finishNgnEngineService");
	  // Hands the service and its startId to ProcessSharedMMS.releaseWakeLock; nothing here starts
	  // a foreground service.
	  ProcessSharedMMS.releaseWakeLock(serviceHandle,startId);
  }

  @Override
  public final void initialize(Context mAppContext) {
	  DebugLog.logInfo("SmartChat:AppInterface", "startHackViewActivity");
	  // setFlags replaces any flags on the new intent; NEW_TASK lets startActivity work when the
	  // context is not an Activity.
	  Intent localIntent = new Intent(mAppContext, HackView.class);
	  localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  mAppContext.startActivity(localIntent);
  }

  @Override
  public final void handleIntent(Context mAppContext, Intent paramIntent) {
	  Intent localIntent;
	  DebugLog.logInfo("SmartChat:AppInterface", "startCDVActivity");
	  // Missing string extras come back as null and missing int extras as 0, and these values are
	  // forwarded as they are.
	  String str1 = paramIntent.getStringExtra("contact_name");
	  String str2 = paramIntent.getStringExtra("contact_number");
	  int contactId = paramIntent.getIntExtra("contact_id", 0);
	  int threadId = paramIntent.getIntExtra("thread_id", 0);
	  DebugLog.logInfo("SmartChat:AppInterface", "number : " + str2 + " contactId : " + contactId + " threadId : " + threadId);
	  if (!UiHelper.isTokenExpired()) {
		  localIntent = new Intent(mAppContext, ConversationDetailFragment.class);
		  // startActivity requires FLAG_ACTIVITY_NEW_TASK when the
		  // context is not an Activity.
		  localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  localIntent.putExtra("contact_name", str1);
		  localIntent.putExtra("contact_number", str2);
		  localIntent.putExtra("contact_id", contactId);
		  localIntent.putExtra("thread_id", threadId);
		  // call_category is copied straight from the incoming intent, so it is null in the new
		  // intent when the caller did not set it.
		  localIntent.putExtra("call_category", paramIntent.getStringExtra("call_category"));
		  localIntent.putExtra("type", "notify");
	  }
	  else {
		  // With an expired token none of the contact extras are forwarded;
		  // HandleNotificationClick is started with an otherwise empty intent.
		  localIntent = new Intent(mAppContext, HandleNotificationClick.class);
		  localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  }
	  mAppContext.startActivity(localIntent);
  }

  @Override
  public final void handleBundle(Context mAppContext,Bundle paramBundle) {
	  DebugLog.logInfo("SmartChat:AppInterface", "startServActActivateActivity");
	  Intent localIntent = new Intent(mAppContext, ServiceActivationActivate.class);
	  // The whole bundle is nested as a single extra under "sms_message" rather than merged into
	  // the intent's own extras.
	  localIntent.putExtra("sms_message", paramBundle);
	  localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  mAppContext.startActivity(localIntent);
  }

  @Override
  public final void sendComposedMessage(Context mAppContext, String mmscURL, String mmsProxy, int mmsPort,
			int mmsMaxFileSize, boolean extraFlag, String firstExtra, String secondExtra, int extraNumber,
			String thirdExtra, String fourthExtra, String fifthExtra,
			boolean autoRetriveSettings,boolean autoRoamingRetriveSettings)
  {
	DebugLog.logDebug("SmartChat:AppInterface", "initMMSLib : mmscURL : " + mmscURL + " mmsProxy : " + mmsProxy + " mmsPort : " + mmsPort + " mmsMaxFileSize : " + mmsMaxFileSize + " autoRetriveSettings : " + autoRetriveSettings + " autoRoamingRetriveSettings : " + autoRoamingRetriveSettings);
    // The user agent comes from AppUtils and is passed to initMmsLib together with the device's
    // own number, neither of which the caller supplies.
    String userAgent = AppUtils.getUserAgent();
    MmsLibWrapper.getInstance().initMmsLib(mAppContext, mmscURL, mmsProxy, mmsPort, mmsMaxFileSize, autoRetriveSettings, autoRoamingRetriveSettings, AppUtils.getSelfNumber(), extraFlag, firstExtra, secondExtra, extraNumber, thirdExtra, userAgent, fifthExtra, MmsSettings.getInstance());
  }

  @Override
  public final boolean hasPermission() {
	  DebugLog.logInfo("SmartChat:AppInterface", "isUnreadNotificationShowing");
	  return Notifications.isUnreadNotificationShowing();
  }

  @Override
  public final void release() {
	  DebugLog.logInfo("SmartChat:AppInterface", "clearWiFiCallingNotifications");
	  Notifications.clearWiFiCallingNotifications();
  }

  @Override
  public final void setMode(Context mAppContext,boolean paramBoolean) {
	  DebugLog.logInfo("SmartChat:AppInterface", "startServActStartActivity");
	  Intent localIntent = new Intent(mAppContext, ServiceActivationStart.class);
	  localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  // The "sim_changed" extra is added only when the flag is true; otherwise it is absent, not
	  // false.
	  if (paramBoolean == true) {
		  localIntent.putExtra("sim_changed", true);
	  }
	  mAppContext.startActivity(localIntent);
  }

  @Override
  public final void setModes(Context context, boolean forceStart, boolean delay)
  {
	  DebugLog.logInfo("SmartChat:AppInterface", "createNotification");
	  // a newer request replaces any pending one; the notification is built after 500 ms
	  if (notificationTask != null) {
		  this.handler.removeCallbacks(notificationTask);
	  }
	  // The new task captures this call's arguments, so if three calls arrive within 500 ms,
	  // createNotification runs once, with the flags of the last call.
	  notificationTask = new NotificationTask(context, forceStart, delay);
	  this.handler.postDelayed(notificationTask, 500L);
  }

  @Override
  public final void writeData(Context mAppContext,byte[] pushData) {
	  DebugLog.logDebug("SmartChat:AppInterface", "processSMSForWifiMMSReceived : pushData : " + pushData);

	  // On Wi-Fi while registered nothing is changed; any other case, including Wi-Fi while not
	  // registered, takes the cellular path below.
	  if ((NetworkUtils.isWifiConnected()) && (FeatureFlags.registered)) {
		  DebugLog.logDebug("SmartChat:AppInterface", "Going on Wifi, staying registered...");
	  }
	  else {
		  DebugLog.logDebug("SmartChat:AppInterface", "going on cellular");

		  // Roaming state is read once here and selects which of the two pull settings below
		  // applies.
		  boolean roamingState = CellularStateMonitor.getRoamingState();

		  // When a setting is absent, home pull defaults to true and roaming pull to false, so a
		  // roaming device with no stored setting never starts the timer.
		  boolean pullMMSEnabledHomeSetting = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.PULL_MMS_HOME_ENABLED, true);
		  boolean pullMMSEnabledRoamSetting = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.PULL_MMS_ROAMING_ENABLED, false);
		  // Deregistration needs the mmtel feature tag, pull-back enabled and the pull setting for
		  // the current roaming state; example: home, setting unset, mmtel and pull-back on, so
		  // the timer starts.
		  if ((RegistrationRulesUtil.RegFeatureTags.mmtel) && (RegistrationRulesUtil.isPullBackEnabled())) {
			  if (((roamingState) && (pullMMSEnabledRoamSetting)) || ((roamingState == false) && (pullMMSEnabledHomeSetting))) {
				  DebugLog.logInfo("SmartChat:AppInterface", "Start MMS Download Timer and De-Register");
				  RegistrationRulesUtil.startMmsDownloadTimerAndDeregister();
			  }
		  }
	  }
	  // Runs on both paths, so the push data always reaches the MMS library, together with whether
	  // AvCallManager reports an active session.
	  boolean isWiFiCallActive = AvCallManager.isActiveSession2();
	  DebugLog.logDebug("SmartChat:AppInterface", "isWiFiCallActive : " + isWiFiCallActive);
	  MmsLibWrapper.getInstance();
	  MmsLibWrapper.processSmsForWifiMms(mAppContext, pushData, isWiFiCallActive);
  }

  @Override
  public final void dispatchIntent(Intent paramIntent) {
	  DebugLog.logDebug("SmartChat:AppInterface", "startAdHocActivity : intent : " + paramIntent);
	  ProcessSharedMMS.startAdHocActivity(paramIntent);
  }

  @Override
  public final void startIncomingCallActivity(AvSession user_data,long sessionId)
  {
	DebugLog.logDebug("SmartChat:AppInterface", "startIncomingAVChatActivityWithSession : sessionID : " + sessionId);
	// Only the number part of the remote party URI is sent to TelephoneService.
	String str = UriUtils.extractNumber(user_data.getRemotePartyUri());
	Intent localIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_MT_CALL");
	localIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", str);
	localIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
	// Only a session still in INCOMING state is treated as a fresh call; any other state marks the
	// intent as call waiting.
	if (user_data.getState() == NgnInviteSession.CallState.INCOMING) {
	  localIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_IS_CALL_WAITING", false);
    }
	else {
	  localIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_IS_CALL_WAITING", true);
    }
	localIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
	SmartChatApplication.getContext().startService(localIntent);
  }

  @Override
  public final void logEvent(String number, long sessionId)
  {
	  DebugLog.logDebug("SmartChat:AppInterface", "disconnectCall : number : " + number);
	  // Sends the disconnect action for one number and session; disconnectCalls sends a separate
	  // action with no number or session.
	  Intent localIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_DISCONNECT_CALL");
	  localIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", number);
	  localIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
	  localIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
	  SmartChatApplication.getContext().startService(localIntent);
  }

  @Override
  public final void setDebugMode(boolean logLevel) {
	  DebugLog.logDebug("SmartChat:AppInterface", "setLogLevelSetting : logLevel : " + logLevel);
	  // The boolean argument does not affect the result; the level comes from the LOG_LEVEL
	  // setting, default 3. A level of 4 or more is applied with 4, anything lower with 2, so an
	  // unset setting gives applyLogLevelSettings(3, 2).
	  int logLevelSetting = Engine.initMediaStack().getSettings().getInt(ConfigKeys.LOG_LEVEL, 3);
	  if (logLevelSetting >= 4) {
		  ScreenEngMenu.applyLogLevelSettings(logLevelSetting, 4);
	  }
	  else {
		  ScreenEngMenu.applyLogLevelSettings(logLevelSetting, 2);
	  }
  }

  @Override
  public final boolean checkCredentials(String number, String username) {
	  return PhoneUtils.handoutCall(number, username);
  }

  @Override
  public final void cancelNotification(int paramInt) {
	  DebugLog.logDebug("SmartChat:AppInterface", "setClearCount : count : " + paramInt);
	  // Stores the count in Notifications.valueWhenCleared, the same static field getRetryCount
	  // returns.
	  Notifications.valueWhenCleared = paramInt;
  }

  @Override
  public final void updateLabel(long elapsedRealTime,String label) {
	  Notifications.updateLabel(elapsedRealTime, label);
  }

  @Override
  public final void unbind(Context mAppContext) {
	  DebugLog.logInfo("SmartChat:AppInterface", "clearNotifications");
	  Notifications.clearNotifications(mAppContext);
  }

  @Override
  public final void sendBroadcast2(Context mAppContext, Intent paramIntent) 
  {
	  Intent localIntent;
	  DebugLog.logInfo("SmartChat:AppInterface", "startGCDVActivity");
	  // Group id and thread id default to 0 when absent; the member list is null when the extra is
	  // missing.
	  int i = paramIntent.getIntExtra("group_id", 0);
	  int j = paramIntent.getIntExtra("thread_id", 0);
	  // The member list is read as parcelables and put back unchanged into the new intent.
	  ArrayList localArrayList = paramIntent.getParcelableArrayListExtra("member_list");
	  if (!UiHelper.isTokenExpired()) {
		  localIntent = new Intent(mAppContext, GroupConversationDetailFragment.class);
		  localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  localIntent.putExtra("group_id", i);
		  localIntent.putExtra("thread_id", j);
		  localIntent.putExtra("member_list", localArrayList);
		  localIntent.putExtra("type", "notify");
	  }
	  else {
		  localIntent = new Intent(mAppContext, HandleNotificationClick.class);
		  localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  }
	  mAppContext.startActivity(localIntent);
  }

  @Override
  public final void setOnline(Context mAppContext,boolean appRestart) {
	  DebugLog.logDebug("SmartChat:AppInterface", "terminateApp appRestart: " + appRestart);
	  // Calls terminateApp with the caller's restart flag; deactivate calls the same method with
	  // restart fixed to false.
	  AppUtils.terminateApp(mAppContext, appRestart, false);
  }

  @Override
  public final void showEmergencyRedirectPopup(String number) {
	  DebugLog.logInfo("SmartChat:AppInterface", "showPopUPForEmergencyRedirect");
	  // Uses the application context from NgnAppInfo rather than a caller's context, hence
	  // NEW_TASK for the start.
	  Intent localIntent = new Intent(NgnAppInfo.getContext(), SCTransparentActivity.class);
	  localIntent.putExtra("emergencyCallRedirect", true);
	  localIntent.putExtra("contact_number", number);
	  localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  NgnAppInfo.getContext().startActivity(localIntent);
  }

  @Override
  public final void scheduleTask(String number, long sessionId) {
	  DebugLog.logDebug("SmartChat:AppInterface", "connectCall : number : " + number + " sessionId : " + sessionId);
	  // Sends the connected action with number and session id, the counterpart of the disconnect
	  // intent sent by logEvent.
	  Intent localIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_CONNECTED_CALL");
	  localIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", number);
	  localIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
	  localIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
	  SmartChatApplication.getContext().startService(localIntent);
  }

  @Override
  public final void setAutoSync(boolean autoSync) {
	  AppUtils.setAutoSync(autoSync);
  }

  @Override
  public final boolean isRegistered() {
	  // Returns whether the client version has expired, as reported by ClientVersionExpiryUtils.
	  return ClientVersionExpiryUtils.isClientVersionExpired2();
  }

  @Override
  public final boolean isExpiryWarningPending() {
	  return ClientVersionExpiryUtils.isClientVersionExpiryWarningPeriod2();
  }

  @Override
  public final void showExpiryNotice() {
	  ClientVersionExpiryUtils.showVersionExpiredNotification();
  }

  @Override
  public final void startExpiryTimer() {
	  // Shows the expiry warning notification; stopExpiryTimer below cancels it, and
	  // showExpiryNotice shows the expired one instead.
	  ClientVersionExpiryUtils.showVersionExpiryNotification();
  }

  @Override
  public final void stopExpiryTimer() {
	  ClientVersionExpiryUtils.cancelVersionExpiryNotification();
  }

  @Override
  public final boolean isActive() {
	  CarrierRules.getInstance();
	  return CarrierRules.isFeatureEnabled();
  }

@Override
public final boolean isBusy() {
	  DebugLog.logInfo("SmartChat:AppInterface", "startRecoverySer");
	  return RecoveryService.checkAndRecover();
}

  @Override
  public final void setPriority(int prVal) {
	  DebugLog.logInfo("SmartChat:AppInterface", "createNotificationForRSSIPolling");
	  StringBuilder statusLine;
	  // Builds "RSSI VAL W: <prVal> C: <cellular RSSI>" with "(R)" when roaming or "(H)" at home;
	  // for example prVal -60, cellular -85 at home gives "RSSI VAL W: -60 C: -85 (H)".
	  boolean roamingState = CellularStateMonitor.getRoamingState();
	  if (roamingState) {
		  statusLine = new StringBuilder();
		  statusLine.append("RSSI VAL W: ").append(prVal);
		  statusLine.append(" C: ").append(CellularStateMonitor.getCellularRssi());
		  statusLine.append(" (R)");
	  }
	  else {
		  statusLine = new StringBuilder();
		  statusLine.append("RSSI VAL W: ").append(prVal);
		  statusLine.append(" C: ").append(CellularStateMonitor.getCellularRssi());
		  statusLine.append(" (H)");
	  }
	  // The service is looked up by its string name; if it is unavailable nothing is posted and no
	  // error is raised.
	  NotificationManager localNotificationManager = (NotificationManager) NgnAppInfo.getContext().getSystemService("notification");
	  if (localNotificationManager != null)
	  {
		  NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(NgnAppInfo.getContext());
		  // Tapping the notification opens ServiceStatusView; request code 0 is shared by every
		  // call, so they all refer to the same pending intent.
		  PendingIntent localPendingIntent = PendingIntent.getActivity(
				  NgnAppInfo.getContext(), 0, new Intent(NgnAppInfo.getContext(), ServiceStatusView.class), 134217728);
		  localBuilder.setSmallIcon(2130838042).setContentTitle(statusLine.toString()).setContentIntent(localPendingIntent).setOngoing(true).setWhen(0L).build();
		  // The fixed id 1111 makes each call replace the earlier status notification instead of
		  // adding another.
		  localNotificationManager.notify(1111, localBuilder.getNotification());
	  }
  }

  @Override
  public final void clearActiveCallNotifications(Context context) {
	  DebugLog.logInfo("SmartChat:AppInterface", "clearActiveCallNotifications");
	  Notifications.clearActiveCallNotifications(context);
  }

  @Override
  public final void processText(String text) {
	  // Passes true as the second flag; dialPendingNumber sends a number the same way with false.
	  AppUtils.routeOverCellularNetwork(text, true);
  }

  /**
   * Runnable posted by setModes; it keeps the context and two flags passed at scheduling time.
   */
  final class NotificationTask implements Runnable
  {
    private Context context;
    private boolean firstFlag;
    private boolean secondFlag;

    /**
     * The flags are stored in the order given, firstFlag from setModes' forceStart and secondFlag
     * from its delay.
     */
    public NotificationTask(Context context, boolean firstFlag, boolean secondFlag)
    {
      this.context = context;
      this.firstFlag = firstFlag;
      this.secondFlag = secondFlag;
    }

    @Override
    public final void run() {
      DebugLog.logInfo("SmartChat:AppInterface", "Notifications createNotification");
      // The notification is created before the Wi-Fi calling notification is refreshed, and both
      // run on the Handler's thread.
      Notifications.createNotification(context, firstFlag, secondFlag);
      AppUtils.refreshWifiCallingNotification(context);
    }
  }

	@Override
	public final InputStream openStream(Context context) {
		// Opens the raw "cdr" resource; the caller owns the returned stream and must close it.
		return context.getResources().openRawResource(R.raw.cdr);
	}

	@Override
	public final String getLocale() {
		DebugLog.logInfo("SmartChat:AppInterface", "getCDVNumber");
		// Returns ConversationDetailFragment.nonContactNumber, a static field set by that screen.
		return ConversationDetailFragment.nonContactNumber;
	}

	@Override
	public final int getCount() {
		DebugLog.logInfo("SmartChat:AppInterface", "getGCDVThreadID : " + GroupConversationDetailFragment.threadId);
		return GroupConversationDetailFragment.threadId;
	}

	@Override
	public final int getVersion() {
		DebugLog.logInfo("SmartChat:AppInterface", "getGCDVGroupID : " + GroupConversationDetailFragment.groupId);
		return GroupConversationDetailFragment.groupId;
	}

	@Override
	public final boolean isLoggedIn() {
		DebugLog.logInfo("SmartChat:AppInterface", "isGcdvVisible");
		return GroupConversationDetailFragment.visible;
	}

	@Override
	public final boolean isReady() {
		DebugLog.logInfo("SmartChat:AppInterface", "isCdvVisible");
		return ConversationDetailFragment.visible;
	}

	@Override
	public final void clearCache() {
		DebugLog.logInfo("SmartChat:AppInterface", "startRecoveryOptionUI : true");
		// Sets the flag that hasChanges reads back; flush, in contrast, asks the user through
		// RecoveryOptionUI.askUser.
		RecoveryOptionUI.isRecoveryPending = true;
	}

	@Override
	public final void flush() {
		DebugLog.logInfo("SmartChat:AppInterface", "startRecoveryOptionUI");
		RecoveryOptionUI.askUser();
	}

	@Override
	public final boolean hasChanges() {
		DebugLog.logInfo("SmartChat:AppInterface", "getRecoverypendFlag");
		return RecoveryOptionUI.isRecoveryPending;
	}

	@Override
	public final void refresh() {
		DebugLog.logInfo("SmartChat:AppInterface", "dismissCDVHomeDialog");
		// Checks for null and isShowing first, so the call is harmless when no dialog exists or it
		// is already closed.
		if (ConversationDetailFragment.homeDialog != null && ConversationDetailFragment.homeDialog.isShowing()) {
			ConversationDetailFragment.homeDialog.dismiss();
		}
	}

	@Override
	public final void reconnect() {
		DebugLog.logInfo("SmartChat:AppInterface", "dismissCDVMenu");
		// Same guard as refresh, but for the menu dialog and its isMenuVisible state.
		if (ConversationDetailFragment.menuDialog != null && ConversationDetailFragment.menuDialog.isMenuVisible()) {
			ConversationDetailFragment.menuDialog.dismiss();
		}
	}

	@Override
	public final void show2() {
		AppUtils.setSystemExitTime(0L);
	}

	@Override
	public final boolean isEncrypted() {
		DebugLog.logDebug("SmartChat:AppInterface", "getServActActivateMTSMSFlag : ServiceActivationActivate.isWaitingForMTSMS : " + ServiceActivationActivate.mtSmsTimerActive);
		return ServiceActivationActivate.mtSmsTimerActive;
	}

	@Override
	public final int getRetryCount() {
		DebugLog.logDebug("SmartChat:AppInterface", "getClearCount : Notifications.valueWhenCleared : " + Notifications.valueWhenCleared);
		return Notifications.valueWhenCleared;
	}

	@Override
	public final void pause() {
		DebugLog.logInfo("SmartChat:AppInterface", "wifiNotification");
		Notifications.showWifiNotification();
		// The broadcast goes out after the Wi-Fi notification is shown, to every receiver
		// registered for this action.
		Intent intent = new Intent("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED");
        NgnAppInfo.getContext().sendBroadcast(intent);
        DebugLog.logDebug("SmartChat:AppInterface", "INTENT_REGISTRATION_STATE_CHANGED sent");
	}

	@Override
	public final void resume() {
		DebugLog.logInfo("SmartChat:AppInterface", "initEmoticonsParser");
		// Creates the parser instance that parseIdList reads through EmoticonParser.getInstance.
		EmoticonParser.createInstance();
	}

	@Override
	public final boolean isVisible() {
		DebugLog.logDebug("SmartChat:AppInterface", "isCLVFG : ConversationLists.bAppOnForeGround : " + ConversationLists.active);
		return ConversationLists.active;
	}

	@Override
	public final boolean isMuted() {
		DebugLog.logDebug("SmartChat:AppInterface", "isAppRestarting : " + AppUtils.isExitRequested());
		return AppUtils.isExitRequested();
	}

	@Override
	public final void hide() {
		DebugLog.logInfo("SmartChat:AppInterface", "Enter stopSystemExitTimer");
		AppUtils.stopSystemExitTimer();
	}

	@Override
	public final boolean isOnline() {
		CarrierRules.getInstance();
		return CarrierRules.isCarrierCallSupported();
	}

	@Override
	public final boolean isInitialized() {
		CarrierRules.getInstance();
		return CarrierRules.isValidSim();
	}

	@Override
	public final void bindService(Context context) {
		DebugLog.logInfo("SmartChat:AppInterface", "startCLVActivity");
		Intent intent = new Intent(context, ConversationLists.class);
		// NEW_TASK is required because the context passed in may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With CLEAR_TOP and NEW_TASK, an existing
		// ConversationLists in the task is brought forward and the activities above it are
		// finished.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Opens the conversation list on tab 1.
		intent.putExtra("tab", 1);
		context.startActivity(intent);
	}

	@Override
	public final boolean supportsType(int hoStatus) {
		DebugLog.logInfo("SmartChat:AppInterface", "Enter notifyHandoverStatus hoStatus: " + hoStatus);
		Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_HANDOVER_STAUS");
		intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_HO_STATUS", hoStatus);
		intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
		SmartChatApplication.getContext().startService(intent);
		// Sends the handover status to TelephoneService and always returns false, whatever the
		// status value.
		return false;
	}

	@Override
	public final void shutdown() {
		DebugLog.logInfo("SmartChat:AppInterface", "stopLineBusyTimer called");
		// Sends the line-busy action with no number or session extras.
		Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_LINE_BUSY");
		intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
		SmartChatApplication.getContext().startService(intent);
	}

	@Override
	public final void closeDatabase() {
		DebugLog.logInfo("SmartChat:AppInterface", "closeDatabase");
		SmartChatDatabaseHelper.resetInstance();
	}

	@Override
	public final void deleteDatabase() {
		DebugLog.logInfo("SmartChat:AppInterface", "deleteDatabase");
		// Deletes the database file by name through the application context; closeDatabase only
		// resets the helper instance.
		NgnAppInfo.getContext().deleteDatabase("smartchat.db");
	}

	@Override
	public final void deactivate(Context context) {
		DebugLog.logInfo("SmartChat:AppInterface", "deactivate");
		// Terminates the app with both flags false, so it does not restart.
		AppUtils.terminateApp(context, false, false);
	}

	@Override
	public final void onDeactivated() {
		DebugLog.logInfo("SmartChat:AppInterface", "onDeactivated");
		Notifications.clearWiFiCallingNotifications();
	}

	@Override
	public final void onAppRequirementsSatisfied() {
		DebugLog.logInfo("SmartChat:AppInterface", "onAppRequirementsSatisfied");
		// The start skipped by SmartChatApplication while permissions were missing runs now.
		if (!Engine.initMediaStack().isStarted()) {
			Engine.initMediaStack().start();
		}
	}

	@Override
	public final void disconnectCalls() {
		DebugLog.logInfo("SmartChat:AppInterface", "disconnectCalls");
		Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_DISCONNECT_ALL_CALLS");
		intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
		SmartChatApplication.getContext().startService(intent);
	}

	@Override
	public final void handleEngineNotStarted(Context context) {
		DebugLog.logInfo("SmartChat:AppInterface", "handleEngineNotStarted");
		// Starts the engine without checking isStarted.
		Engine.initMediaStack().start();
	}

	@Override
	public final void onHandoverStarted() {
		DebugLog.logInfo("SmartChat:AppInterface", "onHandoverStarted");
	}

	@Override
	public final void onHandoverEnded() {
		DebugLog.logInfo("SmartChat:AppInterface", "onHandoverEnded");
		Notifications.showWifiNotification();
	}

	@Override
	public final boolean isDefaultCallEnabled() {
		// Same result as isOnline, but without the CarrierRules.getInstance call first.
		return CarrierRules.isCarrierCallSupported();
	}

	@Override
	public final void dialPendingNumber(String number) {
		DebugLog.logDebug("SmartChat:AppInterface", "dialPendingNumber : " + number);
		// Sends the number over cellular with false as the second flag, where processText passes
		// true.
		AppUtils.routeOverCellularNetwork(number, false);
	}

	@Override
	public final void startCellularActivation(boolean afterError) {
		AppUtils.startCellularOrTrustedConfigPull(afterError);
	}

	@Override
	public final void startTokenValidityTimer() {
		AppUtils.scheduleTokenValidityTimer(0L);
	}

	/** This carrier's SIMs carry their own IMSI: no configured or IMPI-derived one is used. */
	@Override
	public final boolean useConfiguredImsi() {
		return false;
	}

	@Override
	public final boolean useImpiForImsi() {
		// Always false, like the two related IMSI methods around it.
		return false;
	}

	@Override
	public final boolean isImsiFromImpiEnabled() {
		// Always false.
		return false;
	}

	@Override
	public final boolean isSupportedCarrier() {
		CarrierRules.getInstance();
		return CarrierRules.isCarrierSupported();
	}

	@Override
	public final String getMergeNumber() {
		// Uses the AppUtils in com.selnevan.ello.ui.util; unqualified AppUtils elsewhere in this
		// file refers to the class in this package.
		return com.selnevan.ello.ui.util.AppUtils.getConferenceUri();
	}
}
