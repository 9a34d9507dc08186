package com.selnevan.ello.ngn.cache;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.ixvolia.android.incallui.InCallActivity;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.RecordException;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.IpVersionResolver;
import com.selnevan.ello.ngn.api.NgnSessionService;
import com.selnevan.ello.ngn.events.InviteEventType;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.ConferenceDialog;
import com.selnevan.ello.ngn.sip.NgnInviteSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession.CallState;
import com.selnevan.ello.ngn.sip.NgnInviteSession.ReferStatus;
import com.selnevan.ello.ngn.sip.NgnSipSession;
import com.selnevan.ello.ngn.utils.ConfigKeys;
import com.selnevan.ello.ngn.utils.KeyValueMap;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.ngn.utils.UriUtils;
import com.selnevan.ello.ngn.utils.ussd.UssdPhase;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.TestResponseSender;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ui.util.AppHostRegistry;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.debug.DebugLog;
import java.util.Random;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.CallSession;
import org.doubango.tinyWRAP.InviteEvent;
import org.doubango.tinyWRAP.InviteSession;
import org.doubango.tinyWRAP.SdpMessage;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.doubango.tinyWRAP.tinyWRAPConstants;
import org.doubango.tinyWRAP.tsip_invite_event_type_t;
import org.doubango.tinyWRAP.tsip_request_type_t;
import org.doubango.tinyWRAP.twrap_media_type_t;

public final class FeatureFlags implements NgnSessionService, tinyWRAPConstants {

	public static final class AlarmHandler {

		private static final String TAG = "SmartChat:NgnSipService";

		private static final KeyValueMap<Integer, String> valuesById = new KeyValueMap<>();

		private static boolean conferenceRefer = false;

		private final FeatureFlags cache;

		AlarmHandler(final FeatureFlags cache) {
			this.cache = cache;
		}

		public final int onInviteEvent(final InviteEvent inviteEvent) {
			final InviteEvent args = inviteEvent;
			final tsip_invite_event_type_t eventType = args.getType();
			final short returnCode = args.getCode();
			final String phrase = args.getPhrase();
			final InviteSession session = args.getSession();
			final int error = args.getErrorVal();
			final SipMessage sipMessage = args.getSipMessage();

			NgnSipSession session2 = null;

			switch (eventType) {
			case tsip_i_newcall: {
				DebugLog.logDebug(TAG, "tsip_i_newcall ");
				if (session != null) {
					DebugLog.logWarn(TAG, "Invalid incoming session");
					session.hangup();
					return -1;
				}
				final SipMessage message = args.getSipMessage();
				if (message == null) {
					DebugLog.logWarn(TAG, "Invalid message");
					return -1;
				}
				DebugLog.logDebug(TAG, "getSessionType :called ");
				final int sessionType = getSessionType(args);

				final twrap_media_type_t sdpMediaType = args.getMediaType();

				int qosReserved = 1;
				if (phrase.contains("0")) {
					qosReserved = 0;
					DebugLog.logInfo(TAG, "Mo Side  QOS is not reserved");
				}

				switch (sdpMediaType) {
				case twrap_media_video:
				case twrap_media_audio_video:
				case twrap_media_audiovideo:
				case twrap_media_audio:
				case twrap_media_audio_t140:
				case twrap_media_audio_video_t140:
				case twrap_media_video_t140: {
					int callCategory;
					final InviteSession callSession2 = args
							.takeCallSessionOwnership();
					if (callSession2 == null) {
						DebugLog.logWarn(TAG,
								"Failed to take audio/video session ownership");
						return -1;
					}

					String remotePartyUri = getContactHeader(message);
					if (remotePartyUri == null) {
						remotePartyUri = AppHostRegistry.CarrierCapabilities
								.getSelfUri();
					}

					DebugLog.logInfo(TAG, "caller : " + remotePartyUri);
					String stnNumUri = message
							.getSipHeaderValue("Feature-Caps");

					String stnNumber = null;
					if (!StringUtils.isNullOrEmpty(stnNumUri)) {

						DebugLog.logInfo(TAG, "stnNumUri = " + stnNumUri);

						int indexDot = stnNumUri.indexOf('<');
						indexDot = indexDot + 1;
						int indexSemi = stnNumUri.indexOf('>');
						if (indexSemi > 1) {
							stnNumUri = stnNumUri.substring(indexDot, indexSemi);
							stnNumber = UriUtils.stripScheme(stnNumUri);
						}
						DebugLog.logInfo(TAG, "On receiving INVITE stnNumber: "
								+ stnNumber);

					} else {
						DebugLog.logInfo(TAG,
								"Feature-Caps header not received");
					}

					if (sessionType == 2) {
						if (!FeaturesUtil.isElloCallingFeatureEnabled(
								NgnAppInfo.getContext())
								|| !sipRegistered) {
							DebugLog.logInfo(TAG,
									"ello call service is not available return from here");
							final ActionConfig config = new ActionConfig();
							config.setResponseLine((short) 503,
									"Service Unavailable");
							callSession2.hangup(config);
							config.delete();
							callSession2.delete();
							return -1;
						}
						callCategory = 1;
						DebugLog.logInfo(TAG, "setCallCategory Ello");
					} else if (sessionType == 1 || sessionType == 6) {
						if (InCallActivity.sIsVideoCallConnected) {
							DebugLog.logError(TAG, "InCallActivity.sIsVideoCallConnected=>"
									+ InCallActivity.sIsVideoCallConnected);
							final ActionConfig config2 = new ActionConfig();
							config2.setResponseLine((short) 488,
									"Not Acceptable Here");
							callSession2.hangup(config2);
							config2.delete();
							callSession2.delete();
							String incNumber = remotePartyUri;

							if (incNumber
									.equalsIgnoreCase(AppHostRegistry.CarrierCapabilities
											.getSelfUri())) {
							} else {
								incNumber = UriUtils.extractNumber(incNumber);
							}
							NativeService.insertCallEvent(0L, 1, incNumber, true,
									2);
							return -1;
						}
						final String selfNumber = UriUtils
								.extractNumber(Engine
										.initMediaStack()
										.getSettings()
										.getString(ConfigKeys.SELF_URI,
												"sip:+12345@sipdomain.example"));
						String num = null;
						final String reqUri = message.getRequestUri();
						DebugLog.logInfo(TAG, "reqUri = " + reqUri);
						if (reqUri != null) {
							num = UriUtils.extractNumber(reqUri);
							DebugLog.logInfo(TAG, "Num from ReqUri:" + num);
						}
						if (FeaturesUtil.isWiFiCallingFeatureEnabled(NgnAppInfo.getContext())
								&& sipRegistered
								&& RegistrationRulesUtil.RegFeatureTags.mmtelRegistered) {
							DebugLog.logDebug(TAG, "WifI Call" + " selfNum: "
									+ selfNumber + " num: " + num);
							if (num == null || selfNumber == null
									|| !num.equals(selfNumber)) {
								DebugLog.logInfo(TAG,
										"wificall is NOT to SELFURI");
								final ActionConfig config3 = new ActionConfig();
								config3.setResponseLine((short) 503,
										"Service Unavailable");
								callSession2.hangup(config3);
								config3.delete();
								callSession2.delete();
								return -1;
							}
							callCategory = 2;
							args.incrCallCount();
							DebugLog.logInfo(TAG, "setCallCategory WiFi");
						} else {
							DebugLog.logInfo(TAG,
									"wi-fi calling service is not avilable return from here");
							final ActionConfig config3 = new ActionConfig();
							config3.setResponseLine((short) 503,
									"Service Unavailable");
							callSession2.hangup(config3);
							config3.delete();
							callSession2.delete();
							return -1;
						}
					} else {
						final ActionConfig config2 = new ActionConfig();
						config2.setResponseLine((short) 400, "Bad Request");
						callSession2.hangup(config2);
						config2.delete();
						callSession2.delete();
						return -1;
					}

					final long newSessionId = callSession2.getId();
					// Precondition check
					final boolean preconditionEnabled = Engine
							.initMediaStack()
							.getSettings()
							.getBoolean(ConfigKeys.PRECONDITION_ENABLED, false);
					DebugLog.logInfo(TAG, "Precondition : "
							+ preconditionEnabled);
					if (preconditionEnabled) {
						if (qosReserved != 0) {
							DebugLog.logDebug(TAG,
									"QOS is reserved at MO side");
						} else {
							int qosTimeout = Engine
									.initMediaStack()
									.getSettings()
									.getInt(ConfigKeys.QOS_TIMEOUT, 15);
							if (qosTimeout > 0) {
								DebugLog.logDebug(
										TAG,
										"QOS is not reserved at MO side,UPDATE should recive within confured timer, so Starting timer for seconds "
												+ qosTimeout);
								TimerHandler.getInstance()
										.manageQosUpdateTimeoutTimer(true,
												qosTimeout * 1000);
								final NgnInviteSession message2 = AvSession
										.getSessionById(newSessionId);
								if (message2 != null) {
									message2.setState(CallState.PRECONDITION);
								}
							}
							DebugLog.logDebug(
									TAG,
									"This Invite recvd only to start qos update timer , so returning from here, no need to give it to UI");
							return 0;
						}
					}

					if (CellularCallMonitor.isCallActive(NgnAppInfo
							.getContext())) {
						if (!RegistrationRulesUtil.isPullBackEnabled()) {
							DebugLog.logInfo(TAG,
									"Cellular call is active and pullback is disabled");
							final ActionConfig config4 = new ActionConfig();
							config4.setResponseLine((short) 480,
									"Temporarily Unavailable");
							callSession2.hangup(config4);
							config4.delete();
							callSession2.delete();
							return -1;
						}
					}

					if (callCategory == -1) {
						DebugLog.logInfo(TAG, "call Category not set return from here");
						final ActionConfig config5 = new ActionConfig();
						config5.setResponseLine((short) 400, "Bad request");
						callSession2.hangup(config5);
						config5.delete();
						callSession2.delete();
						return -1;
					}

					if (AvSession.getSessionCount() == 2) {
						DebugLog.logInfo(TAG,
								"Call Session size is 2 decrement call count");
						final ActionConfig config3 = new ActionConfig();
						config3.setResponseLine((short) 486, "User Busy");
						callSession2.hangup(config3);
						config3.delete();
						callSession2.delete();
						String incNumber = remotePartyUri;

						if (incNumber
								.equalsIgnoreCase(AppHostRegistry.CarrierCapabilities
										.getSelfUri())) {
						} else {
							incNumber = UriUtils.extractNumber(incNumber);
						}
						NativeService.insertCallEvent(0L, 1, incNumber, true,
								callCategory);
						return -1;
					}

					DebugLog.logInfo(TAG, "NgnAVSession.getSize() : "
							+ AvSession.getSessionCount());
					boolean wasMusicPlaying = false;
					if (AvSession.getSessionCount() == 1) {
						final AvSession currsession = AvSession
								.getCurrentSession();
						final CallState state = currsession.getState();
						DebugLog.logInfo(
								TAG,
								"Existing session call Category is "
										+ currsession.getAudioRoute()
										+ " State: " + state);
						wasMusicPlaying = currsession.isTerminated;
						if (currsession.getAudioRoute() != callCategory
								|| state == CallState.INCOMING
								|| state == CallState.INPROGRESS
								|| state == CallState.RINGING
								|| callCategory == 1
								|| currsession.isUssd
								|| currsession.isUserBusy()) {
							DebugLog.logInfo(TAG,
									"Call State not matched or USSD session is running send error response");
							final ActionConfig config3 = new ActionConfig();
							config3.setResponseLine((short) 486,
									"User Busy");
							callSession2.hangup(config3);
							config3.delete();
							callSession2.delete();
							if (!currsession.isUssd) {
								String incNumber = remotePartyUri;
								if (incNumber
										.equalsIgnoreCase(AppHostRegistry.CarrierCapabilities
												.getSelfUri())) {
								} else {
									incNumber = UriUtils
											.extractNumber(incNumber);
								}
								NativeService.insertCallEvent(0L, 1,
										incNumber, true, callCategory);
							}
							return -1;
						}
					}

					final String callId = message.getSipTagValue("from");
					final String toTag = message.getSipTagValue("to");

					final String callIdHdr = message
							.getSipHeaderValue("call-id");
					final String stringcontactHdr = message.getContactHeader();

					final String sipContentType = message
							.getSipHeaderValue("Content-Type");

					final String replacedHdr = message
							.getSipHeaderValue("Replaces");

					final String referredByHdr = message
							.getSipHeaderValue("Referred-By");

					DebugLog.logDebug(TAG, "Incoming INIVIE:From tag is "
							+ callId + " to-Tag: " + toTag);

					DebugLog.logDebug(TAG, "Incoming INIVIE:callId header is "
							+ callIdHdr);

					DebugLog.logDebug(TAG,
							"On receive call Content-Type: " + sipContentType);
					DebugLog.logDebug(TAG, "replacedHdr: " + replacedHdr);
					DebugLog.logDebug(TAG, "referredByHdr: "
							+ referredByHdr);
					AvSession avsession = null;
					if (stringcontactHdr != null) {

						DebugLog.logDebug(TAG,
								"Incoming Invite:Contact header is "
										+ stringcontactHdr);

						if (replacedHdr != null && !replacedHdr.isEmpty()
								&& stringcontactHdr.contains("isfocus")) {

							DebugLog.logDebug(TAG,
									"Incoming Invite:IR- 92 Conference call & replacedHdr==> "
											+ replacedHdr);
							callSession2.accept(); // 200 OK
							avsession = AvSession.createIncoming(Engine
									.initMediaStack().getSipStack().getStack(),
									(CallSession) callSession2, sdpMediaType,
									message, callCategory, remotePartyUri);
							avsession.videoCallPending = true;
							avsession.replacesHeader = referredByHdr;
						} else if (stringcontactHdr.contains("isfocus")) {

							DebugLog.logDebug(TAG,
									"Incoming Invite:Auto Accept Conference call");
							callSession2.accept();
							return 0;
						} else {
							avsession = AvSession.createIncoming(Engine
									.initMediaStack().getSipStack().getStack(),
									(CallSession) callSession2, sdpMediaType,
									message, callCategory, remotePartyUri);
						}
					}
					avsession.setAudioRoute(callCategory);
					avsession.setRemoteNumber(remotePartyUri);
					avsession.isTerminated = wasMusicPlaying;
					avsession.callId = callIdHdr;
					avsession.fromTag = callId;
					avsession.toTag = toTag;
					avsession.isIncoming = true;

					DebugLog.logDebug(TAG, "  isMTVoiceCall ===>"
							+ avsession.isIncoming);
					AvSession.sendDialogInfo(avsession);

					DebugLog.logDebug(TAG, " avSession.wasMusicPlaying "
							+ avsession.isTerminated + " isMusicPlaying ");
					// Remember the STN number for this session
					AvSession.stnSessionUris.put(avsession.getSessionId(),
							stnNumber);
					// A second session or a multipart body is offered as call waiting
					if (AvSession.getSessionCount() == 2
							|| sipContentType != null
							&& sipContentType.contains("multipart")) {

						DebugLog.logDebug(TAG, "receive second call");
						avsession.setState(CallState.CALLWAITING);
						notifyInviteEvent(new NgnInviteEventArgs(avsession
								.getSessionId(),
								InviteEventType.CALLWAITING, avsession
										.getMediaType(), phrase),
								callCategory);

						// Start the Call waiting Timer
						final long timerVal = Engine.initMediaStack()
								.getSettings()
								.getInt(ConfigKeys.CALL_WAITING_TIMEOUT, 30) * 1000;
						TimerHandler.getInstance().manageCallWaitingTimer(
								true, timerVal);

						return 0;
					}

					notifyInviteEvent(
							new NgnInviteEventArgs(avsession.getSessionId(),
									InviteEventType.INCOMING, avsession
											.getMediaType(), phrase),
							callCategory);

					return 0;
				}
				default:
					DebugLog.logInfo(TAG, "Invalid media type");
					return 0;
				}
			}
			case tsip_o_ect_accepted: {
				DebugLog.logDebug(TAG, "Receive tsip_o_ect_accepted: ");
				Long sessionId = -1L;
				if (session != null)
					sessionId = session.getId();

				DebugLog.logDebug(TAG,
						"Seding REFER to conference participants case tsip_o_ect_accepted");
				AvSession.referConferenceParticipants(sessionId);

				break;
			}
			case tsip_o_ect_notify: {
				Long tsip_nSessionId = -1L;
				DebugLog.logDebug(TAG, "Receive tsip_o_ect_notify: ");
				if (session != null)
					tsip_nSessionId = session.getId();

				DebugLog.logDebug(TAG, "Tsip_Notify: xml Schema phrase: "
						+ phrase);

				if (phrase.contains("Trying")) {
					DebugLog.logDebug(TAG, "Received 100 Trying");

				} else if (!phrase.contains("OK")) {
					DebugLog.logDebug(TAG, "Received non-2xx response end the call");
					session.hangup();
					AvSession.hangupConfCallLegsOnConfFail();

					if (notifyCount == 1) {
						DebugLog.logDebug(TAG,
								"success response for one and failure for another");
						notifyCount = 0;
						break;
					} else {
						notifyCount++;
					}
				} else {

					if (notifyCount == expectedNotifyCount) {
						DebugLog.logDebug(TAG,
								"Notify received for both participant");
						notifyCount = 0;
					}
					break;
				}
				break;
			}
			case tsip_i_request: {
				final SipMessage sipMessage1 = args.getSipMessage();
				Long sessionId_no = 0L;

				DebugLog.logDebug(TAG, "Receivng gError : " + error);
				DebugLog.logDebug(TAG, "onInviteEvent : " + phrase);
				if (session == null) {
					break;
				}
				sessionId_no = session.getId();
				if (sessionId_no == 0) {
					break;
				} else if (phrase.compareToIgnoreCase("Incoming ACK") == 0) {
				} else if (phrase
						.compareToIgnoreCase("Failed to Start Media Session") == 0) {
				}
				if (sipMessage1 == null) {
					break;
				}
				final AvSession sessionId = AvSession
						.getSessionById(sessionId_no);
				if (sessionId == null) {
					break;
				}
				if (phrase.equalsIgnoreCase("Incoming ACK")
						&& AvSession.getSessionById(sessionId_no).getState() == CallState.INCALL) {
					DebugLog.logDebug(TAG, "Broadcast Incoming ACK");
					final AvSession avsession2 = AvSession
							.getSessionById(sessionId_no);

					notifyInviteEvent(new NgnInviteEventArgs(sessionId_no,
							InviteEventType.CONNECTED_ACK, avsession2
									.getMediaType(), phrase),
							(short) 200, avsession2.getRemoteUri(),
							avsession2.getAudioRoute());

				}

				/* Following code snippet is for handling INCOMING MT INVITE */
				DebugLog.logDebug(
						TAG,
						"sipMessage.getRequestType(): "
								+ sipMessage1.getRequestType());
				if (phrase.equalsIgnoreCase("Incoming Request.")
						&& sipMessage1.getRequestType() == tsip_request_type_t.tsip_INVITE) {
					final AvSession avsession3 = AvSession
							.getSessionById(sessionId_no);
					avsession3.isIncoming = true;

					DebugLog.logDebug(TAG, "onInviteEvent :isMTVoiceCall "
							+ avsession3.isIncoming);

				}

				if (sipMessage1.getRequestType() == tsip_request_type_t.tsip_INFO) {
					final String sipContentType = sipMessage1
							.getSipHeaderValue("c"); // "c" for
														// CompactForm

					DebugLog.logDebug(TAG, "Content Type receive: "
							+ sipContentType);

					if (StringUtils.matchesContentType(sipContentType,
							"doubango/device-info")) {

						final byte[] content = sipMessage1.getSipContent();
						String cntnt = null;

						if (content != null) {
							cntnt = new String(content);

							final String[] lines = cntnt.split("\r\n");
							for (final String line : lines) {
								if (line != null) {
									final String[] params = line.split(":");
								}
							}
							notifyInviteEvent(new NgnInviteEventArgs(session
									.getId(),
									InviteEventType.REMOTE_DEVICE_INFO_CHANGED,
									((NgnInviteSession) sessionId).getMediaType(), phrase));
						}
					}

					else if (StringUtils
							.matchesContentType(sipContentType,
									"application/vnd.radisys.msml-dialog-base+xml")) {
						final byte[] content = sipMessage1.getSipContent();
						final String cntnt = new String(content);
						DebugLog.logDebug(TAG, "OnInviteEvent SipContent : "
								+ cntnt);
						Engine.initMediaStack().getToneManager()
								.playMsmlDialog();
					} else if (StringUtils.matchesContentType(sipContentType,
							"application/vnd.3gpp.ussd+xml")) {
						final byte[] content = sipMessage1.getSipContent();
						final String cntnt = new String(content);
						DebugLog.logDebug(TAG,
								"OnInviteEvent Info SipContent : " + cntnt);

						dispatchUssdEvent(cntnt, UssdPhase.Intermediate,
								(short) 0);
					}
				}

				if (sipMessage1.getRequestType() == tsip_request_type_t.tsip_NOTIFY) {
					final String contentType = sipMessage1
							.getSipHeaderValue("c"); // "c" for
														// CompactForm
					DebugLog.logDebug(TAG,
							"Sip Notify Content Type receive on invite dialog: "
									+ contentType);

					if (contentType == null) {
						DebugLog.logInfo(TAG,
								"Sip Notify Content Type receive on invite dialog is NULL");
						return 0;
					}
					final byte[] content = sipMessage1.getSipContent();
					String cntnt = null;

					cntnt = new String(content);
					if (StringUtils.matchesContentType(contentType,
							"message/sipfrag")) {
						DebugLog.logDebug(TAG, "Tsip_Notify: xml Schema: "
								+ cntnt);

						if (cntnt.contains("100")) {
							DebugLog.logDebug(TAG, "Received 100 Trying");
						} else if (cntnt.contains("200")
								|| cntnt.contains("503")) {
							notifyCount++;

							if (AvCallManager.wifiRovingFlag) {
								DebugLog.logDebug(
										TAG,
										"on Notify 200 ok currentActiveNo: "
												+ currentActiveNumber);
								final String addedNumber = UriUtils
										.extractNumber(currentActiveNumber);
								DebugLog.logDebug(TAG, "addedNumber: "
										+ addedNumber);
								DebugLog.logDebug(
										TAG,
										"before NgnAVSession.connected_ConfMember.size(): "
												+ AvSession.connectedConfMembers
														.size());
								AvSession.connectedConfMembers
										.add(addedNumber);
								DebugLog.logDebug(
										TAG,
										"after NgnAVSession.connected_ConfMember.size(): "
												+ AvSession.connectedConfMembers
														.size());

								if (DebugLog.isDebuggable()) {
									logConferenceMember(addedNumber);
								}

								DebugLog.logDebug(
										TAG,
										"NgnAVSession.getConferenceSession().isLocalHeld(): "
												+ AvSession
														.getConferenceSession()
														.isActive());

								if (AvSession.getConferenceSession()
										.isActive()) {
									if (!AvCallManager.holdCall2(
											AvSession.getConferenceSession()
													.getSessionId(), false)) {
										// Unhold Conf call fail case
										DebugLog.logDebug(TAG,
												"Unhold Conf fail");
									}
								}
							} else {
								DebugLog.logDebug(TAG,
										"Received 200 Ok notify for first conf");
								AvSession.addMemberInConferenceCallList();

								DebugLog.logDebug(
										TAG,
										"After notify recv conferenceMember list size: "
												+ AvSession.conferenceMemberIds
														.size());

							}

							if (notifyCount == expectedNotifyCount) {
								DebugLog.logDebug(TAG,
										"Notify received for both participant");
								notifyCount = 0;
							}
						} else {
							DebugLog.logDebug(TAG,
									"Received non-2xx response end the call");
							session.hangup();
							if (notifyCount == 1) {
								DebugLog.logDebug(
										TAG,
										"success response for one and failure for another");
								notifyCount = 0;
								break;
							} else {

								notifyCount++;
							}
							break;
						}
						break;
					} else if (StringUtils.matchesContentType(contentType,
							"application/conference-info+xml")) {

						DebugLog.logDebug(TAG,
								"Receive notify request for Conference");

						int avgJitter = RegistrationRulesUtil
								.getAvgJitter();
						int avgPktLoss = RegistrationRulesUtil
								.getAvgPacketLoss();

						updateConferenceLegs(cntnt, avgPktLoss, avgJitter);

						if (conferenceRefer == true) {
							DebugLog.logDebug(TAG,
									"Seding REFER to conference participants case tsip_i_request");
							AvSession.referConferenceParticipants(sessionId_no);
							conferenceRefer = false;
						}

					}
				}
				break;
			}
			case tsip_ao_request: {
				long callSessionId = -1;
				if (session != null) {
					callSessionId = session.getId();
				}

				DebugLog.logDebug(
						TAG,
						"Received tsip_ao_request reqType = "
								+ sipMessage.getRequestType());

				if (returnCode != 200) {
					final String sipContentType = sipMessage
							.getSipHeaderValue("Content-Type");
					sendRequestFailure(returnCode, tsip_request_type_t.tsip_INVITE,
							sipContentType, sipMessage);
				}

				if (sipMessage.getRequestType() == tsip_request_type_t.tsip_SUBSCRIBE) {
					if (returnCode == 200) {
						DebugLog.logDebug(TAG, "200 OK for subscribe is received");

						DebugLog.logDebug(
								TAG,
								"NgnAVSession.isConferenceCallRunning(): "
										+ AvSession.isConferenceCallRunning());

						if (AvSession.isConferenceCallRunning()) {
							DebugLog.logDebug(
									TAG,
									"Updating Conference Legs on receiving 200 OK for Subscribe for case tsip_ao_request");
							AvSession.updateConferenceLegs();
						}

						final AvSession avsession4 = AvSession
								.getSessionById(callSessionId);
						avsession4.setReferStatus(ReferStatus.REFERRED);
					} else if (returnCode >= 300 && returnCode <= 699) {
						DebugLog.logDebug(TAG,
								"3XX-6XX response is received for subscribe");
						final Thread thread_ = new Thread(new SipStackStartRunnable(
								this));
						thread_.start();

					}
					break;
				}

				if (callSessionId < 0) {
					break;
				}
				session2 = AvSession.getSessionById(callSessionId);
				if (session2 == null) {
					break;
				}

				DebugLog.logDebug(TAG, "Code value: " + returnCode);

				if (returnCode == 180) {

					String remoteSdp = sipMessage
							.getSipHeaderValue("P-Early-Media");

					if (remoteSdp != null)
						remoteSdp = remoteSdp.toLowerCase();
					if ((remoteSdp == null
							|| remoteSdp != null
							&& !remoteSdp.contains("sendonly") && !remoteSdp
								.contains("sendrecv"))
							&& !AvSession.getSessionById(callSessionId)
									.isBusyTonePlayed()) {
						DebugLog.logDebug(TAG,
								"P-Early-Media is not present , so start local ringbacktone");
						notifyInviteEvent(new NgnInviteEventArgs(session2
								.getSessionId(),
								InviteEventType.RINGING, ((NgnInviteSession) session2)
										.getMediaType(), phrase),
								returnCode);

					}

					DebugLog.logDebug(TAG, "remove header on 180");
					((NgnInviteSession) session2)
							.setState(CallState.RINGING);
					session.removeHeader("P-Early-Media");
					session.removeHeader("Accept");
				} else if (returnCode == 183) {
					String remoteSdp = sipMessage
							.getSipHeaderValue("P-Early-Media");

					if (remoteSdp != null)
						remoteSdp = remoteSdp.toLowerCase();
					if (remoteSdp != null
							&& (remoteSdp.contains("sendonly") || remoteSdp
									.contains("sendrecv"))) {
						DebugLog.logDebug(TAG,
								"P-Early-Media is present , so stop local ringbacktone if its ringing");

						if (AvSession.hasCallRingingOrEarlyMedia()) {
							Engine.initMediaStack().getToneManager()
									.stopTone();
						}
						AvSession.getSessionById(callSessionId)
								.setBusyTonePlayed();
					} else {
						AvSession.getSessionById(callSessionId)
								.setRingerStopped();
					}

					DebugLog.logDebug(TAG, "remove header on 183");
					session.removeHeader("P-Early-Media");
					session.removeHeader("Accept");
				} else if (returnCode >= 300 && returnCode <= 699) {

					DebugLog.logInfo(TAG, "Received: " + phrase);

					final String conferenceURI = AppUtils
							.getConferenceUri();
					final AvSession avsession6 = AvSession
							.getSessionById(session2.getSessionId());
					if (configuration == null) {

						configuration = AppHostRegistry.getAppHost();
					}

					DebugLog.logDebug(TAG, "Receive error for Invite: "
							+ sipMessage.getSipHeaderValue("To"));

					if (avsession6.getRemoteUri().equalsIgnoreCase(
							conferenceUri)
							|| avsession6.getRemoteUri().equalsIgnoreCase(
									conferenceURI)) {
						DebugLog.logDebug(TAG,
								"Clearing the conference call on failure");
						endCallOnFailure(callSessionId);
					}
				} else if (returnCode == 200) {

					DebugLog.logDebug(TAG,
							"Recieved 200 OK for INVITE sessionId = "
									+ session2.getSessionId()
									+ "sessionId = " + callSessionId);

					if (AvSession.hasSession(session2.getSessionId())) {

						DebugLog.logInfo(TAG,
								"Recieved 200 OK for AV INVITE sessionId = "
										+ session2.getSessionId()
										+ "sessionId = " + callSessionId);

						AvSession sessionId2 = AvSession
								.getSessionById(session2.getSessionId());

						if (sipMessage != null) {

							final String contactHeader = sipMessage
									.getContactHeader();
							DebugLog.logDebug(TAG, "Contact header is "
									+ contactHeader);

							if (contactHeader.contains("isfocus")
									&& AvSession.isConferenceCallRunning()) {

								sessionId2.callId = sipMessage
										.getSipHeaderValue("call-id");
								DebugLog.logDebug(TAG,
										"Conf callId header is "
												+ ((AvSession) session2).callId);

								String confId = null;

								final String conferenceReferMode = Engine
										.initMediaStack()
										.getSettings()
										.getString(
												ConfigKeys.CONFERENCE_REFER_MODE,
												"false");

								DebugLog.logDebug(TAG, "iR923Wc= "
										+ conferenceReferMode);

								final String Contact_hdr = sipMessage
										.getSipHeaderValue("Contact");

								DebugLog.logDebug(TAG, "Contact header is "
										+ Contact_hdr);

								final int positionofblind = Contact_hdr
										.lastIndexOf(">");

								DebugLog.logDebug(
										TAG,
										"Contact_hdr.lastIndexOf(>)=  "
												+ positionofblind);
								if (positionofblind > 0) {
									confId = Contact_hdr.substring(1,
											Contact_hdr.lastIndexOf(">"));
								}

								DebugLog.logDebug(TAG, "conferenceId=  "
										+ confId);

								final int startindex_Contact = contactHeader
										.lastIndexOf("sip:");

								final int endindex_Contact = contactHeader
										.indexOf(";");

								DebugLog.logDebug(TAG,
										"Contact.lastIndexOf(;)=  "
												+ endindex_Contact);

								if (startindex_Contact > 0
										&& endindex_Contact > 0) {
									conferenceUri = contactHeader
											.substring(startindex_Contact,
													endindex_Contact);
								}
								DebugLog.logDebug(TAG,
										"Conference_URI=  " + conferenceUri);

								AvCallManager
										.conferenceCallConnected(session.getId());

								sessionId2.addHeader("Accept",
										"application/conference-info+xml");

								if (conferenceReferMode
										.equalsIgnoreCase("false")) {

									DebugLog.logInfo(TAG,
											"Sending Subscribe over INVITE Dialog");
									sessionId2.addHeader("Event",
											"conference");
									if (sessionId2.sendSubscribe3()) {
										DebugLog.logInfo(TAG,
												"Sending Subscribe Successfull");
										sessionId2.removeHeader("Event");
										conferenceRefer = true;
									} else {
										DebugLog.logWarn(TAG,
												"Sending Subscribe UnSuccessfull");
									}

								} else if (conferenceReferMode
										.equalsIgnoreCase("true")) {
									ConferenceDialog conferenceDialog = null;
									conferenceDialog = ConferenceDialog
											.create(Engine
													.initMediaStack()
													.getSipStack().getStack(),
													confId,
													ConferenceDialog.ConferenceType.Conference);
									DebugLog.logInfo(TAG,
											"Sending Subscribe over Separate Dialog");
									if (conferenceDialog.sendSubscribe()) {
										DebugLog.logInfo(TAG,
												"Sending Subscribe Successfull");
										conferenceRefer = true;
									} else {
										DebugLog.logWarn(TAG,
												"Sending Subscribe UnSuccessfull");
									}
								}

							} else {
								((AvSession) session2).callId = sipMessage
										.getSipHeaderValue("call-id");
								((AvSession) session2).fromTag = sipMessage
										.getSipTagValue("from");
								((AvSession) session2).toTag = sipMessage
										.getSipTagValue("to");

								DebugLog.logDebug(TAG, "From tag is "
										+ ((AvSession) session2).fromTag + " toTag: "
										+ ((AvSession) session2).toTag);

								DebugLog.logDebug(TAG,
										"callId header is "
												+ ((AvSession) session2).callId);

								currentActiveNumber = ((AvSession) session2)
										.getRemoteUri();
								DebugLog.logDebug(TAG,
										"currentActiveNo: "
												+ currentActiveNumber);

								// Send dialog-info update.
								AvSession.sendDialogInfo(sessionId2);

								String stnNumber = null;
								final String stnNumUri = sipMessage
										.getSipHeaderValue("Feature-Caps");
								if (!StringUtils.isNullOrEmpty(stnNumUri)) {
									int index = stnNumUri.indexOf('<');
									index = index + 1;
									final int index2 = stnNumUri
											.indexOf('>');

									if (index2 > 1) {
										stnNumber = stnNumUri.substring(
												index, index2);
										stnNumber = UriUtils
												.stripScheme(stnNumber);
										sessionId2 = AvSession
												.getSessionById(callSessionId);
										AvSession.stnSessionUris.put(
												sessionId2.getSessionId(),
												stnNumber);

									}

									DebugLog.logInfo(
											TAG,
											"Stack ID : "
													+ callSessionId
													+ " Java object ID: "
													+ sessionId2
															.getSessionId());
								}
								DebugLog.logInfo(
										TAG,
										"On receiving INVITE 200 OK stnNumber: "
												+ stnNumber);
							}
						}
					}

				} else if (returnCode > 299) {
					DebugLog.logDebug(TAG, "Receive error for Invite: "
							+ sipMessage.getSipHeaderValue("To"));
					endCallOnFailure(callSessionId);
				}

				if (returnCode == 500) {
					DebugLog.logDebug(TAG,
							"Received 500 Server Internal Error for Invite.Terminating the call");
					final AvSession session4 = AvSession
							.getSessionById(session2.getSessionId());
					if (session4 != null) {

						final boolean callPath = session4.isIncoming;

						final long callTime = session4.getSessionTime();

						DebugLog.logDebug(
								TAG,
								"500 Server Internal Error. callPath: "
										+ callPath
										+ " callTime: "
										+ callTime
										+ " getRemotePartyUri(): "
										+ session4.getRemoteUri()
										+ " getCallCategory(): "
										+ session4.getAudioRoute());

						notifyInviteEvent(
								new NgnInviteEventArgs(session2.getSessionId(),
										InviteEventType.TERMINATED,
										((NgnInviteSession) session2).getMediaType(), phrase),
								returnCode, session4.getRemoteUri(),
								session4.getAudioRoute(), callPath,
								callTime);
					}
					break;
				}
				notifyInviteEvent(new NgnInviteEventArgs(session2
						.getSessionId(),
						InviteEventType.SIP_RESPONSE,
						((NgnInviteSession) session2).getMediaType(), phrase),
						returnCode);
				break;
			}
			case tsip_m_early_media: {
				final long callSessionId = session.getId();
				final AvSession callSession = AvSession
						.getSessionById(callSessionId);
				if (callSession != null) {
					((NgnInviteSession) callSession)
							.setState(CallState.EARLY_MEDIA);
					notifyInviteEvent(new NgnInviteEventArgs(session.getId(),
							InviteEventType.EARLY_MEDIA, ((NgnInviteSession) callSession)
									.getMediaType(), phrase));
				}
				break;
			}
			case tsip_m_local_hold_ok: {
				final long callSessionId = session.getId();
				final AvSession callSession = AvSession
						.getSessionById(callSessionId);
				if (callSession != null) {
					AppHostRegistry.getAppHost();
					final AvSession callSession_ = AvSession
							.getSessionById(callSessionId);
					if (callSession_ != null) {
						try {
							AnalyticsUtil.onCallHold(callSession_
									.wifiCallEventId);
						} catch (final RecordException e) {
							e.printStackTrace();
						}
					}
					DebugLog.logDebug(TAG,
							"Receive hold resposne as hold success addcall count: "
									+ AvCallManager.roveOutCount);
					final AvSession heldCall = AvSession.getHoldCallSession();
					((NgnInviteSession) callSession).setActive(true);
					((NgnInviteSession) callSession).setState(CallState.HOLD);
					if (AvCallManager.inCallFlag || RemoteTestUtil.isConferenceCallRunning()) {
						DebugLog.logDebug(TAG, "Need to trigger merge call");
						notifyInviteEvent(new NgnInviteEventArgs(session
								.getId(),
								InviteEventType.LOCAL_HOLD_OK,
								((NgnInviteSession) callSession).getMediaType(), phrase));
					} else {
						final AvSession callWaitingSession = AvSession
								.getCallWaitingSession();
						if (callWaitingSession != null) {
							DebugLog.logDebug(TAG,
									"Accept call waiting after hold success");
							callWaitingSession.acceptCall();
						}
						// for conference
						if (heldCall != null && heldCall.isConfCallLeg) {
							heldCall.isConfCallLeg = false;
							heldCall.resume();
							heldCall.setState(CallState.RESUME_INPROGRESS);
						}
						notifyInviteEvent(new NgnInviteEventArgs(session
								.getId(),
								InviteEventType.LOCAL_HOLD_OK,
								((NgnInviteSession) callSession).getMediaType(), phrase));
					}
					break;
				}
				break;
			}
			case tsip_m_updating: {
				DebugLog.logDebug(TAG,
						"media updating " + args.getMediaType());
				final NgnSipSession callSession = AvSession
						.getSessionById(session.getId());
				if (callSession != null) {
					if (callSession instanceof AvSession) {
						twrap_media_type_t mediaType = twrap_media_type_t.twrap_media_none;
						if (args.getMediaType() == twrap_media_type_t.twrap_media_audio) {
							mediaType = twrap_media_type_t.twrap_media_audiovideo;
						} else {
							mediaType = args.getMediaType();
						}
						AvSession.updateMediaType(callSession.getSessionId(),
								mediaType);
					}

					notifyInviteEvent(new NgnInviteEventArgs(session.getId(),
							InviteEventType.MEDIA_UPDATING,
							((NgnInviteSession) callSession).getMediaType(),
							phrase));
				}
				break;
			}

			case tsip_m_updated: {
				DebugLog.logDebug(TAG,
						"media updated " + args.getMediaType());

				final NgnMediaType ngnMediaType = NgnMediaType
						.fromTwrap(args.getMediaType());
				DebugLog.logDebug(TAG, "NgnMediaType" + ngnMediaType);

				final NgnSipSession callSession = AvSession
						.getSessionById(session.getId());

				if (callSession != null) {
					if (callSession instanceof AvSession) {

						if (AvSession.getSessionCount() > 1
								&& ngnMediaType == NgnMediaType.AudioVideo) {
							DebugLog.logDebug(TAG,
									"Muticall Scenario rejecting Video call INVITE");
							AvCallManager
									.rejectVideoCall(callSession.getSessionId());
						} else {
							AvSession.updateMediaType(
									callSession.getSessionId(),
									args.getMediaType());
							notifyInviteEvent(new NgnInviteEventArgs(
									session.getId(),
									InviteEventType.MEDIA_UPDATED,
									((NgnInviteSession) callSession).getMediaType(), phrase));
						}

					}
				}
				break;
			}
			case tsip_m_nochange: {
				DebugLog.logDebug(TAG,
						"media no change " + args.getMediaType());

				final NgnSipSession callSession = AvSession
						.getSessionById(session.getId());

				if (callSession != null) {

					if (sipMessage != null) {
						final SdpMessage sdpMessage = sipMessage
								.getSdpMessage();
						if (sdpMessage != null) {
							final String cntnt = sdpMessage.getSDPMessageString();
							audioCodec = AvSession.getNegotiatedCodec(cntnt);
						}

					}

					if (callSession instanceof AvSession) {
						AvSession.updateMediaType(callSession.getSessionId(),
								args.getMediaType());
					}
					notifyInviteEvent(new NgnInviteEventArgs(session.getId(),
							InviteEventType.MEDIA_NOCHANGE,
							((NgnInviteSession) callSession).getMediaType(),
							phrase));
				}
				break;
			}
			case tsip_m_local_hold_nok: {
				final long callSessionId = session.getId();
				AppHostRegistry.getAppHost();
				final NgnSipSession callSession = AvSession
						.getSessionById(callSessionId);
				if (callSession != null) {
					DebugLog.logDebug(TAG,
							"Receive hold resposne as hold failure count: "
									+ AvCallManager.roveOutCount);
					final AvSession heldCall = AvSession.getHoldCallSession();
					final NgnMediaType mediaType = ((NgnInviteSession) callSession)
							.getMediaType();
					if (AvSession.getSessionCount() == 2 || AvCallManager.roveOutCount == 2) {
						session.hangup();
						session.delete();
						AvCallManager.pendingSwitch = false;
						AvCallManager.inCallFlag = false;
					}

					final AvSession callWaitingSession = AvSession
							.getCallWaitingSession();
					if (callWaitingSession != null) {
						DebugLog.logDebug(TAG,
								"Accept call waiting after hold failure");
						callWaitingSession.acceptCall();
					}

					// for conference
					if (heldCall != null) {
						heldCall.resume();
						heldCall.setState(CallState.RESUME_INPROGRESS);
					}

					if (RemoteTestUtil.isRemoteTestInProgress()) {
						TestResponseSender.notifyCallFailed(
								UriUtils.extractNumber(callSession.getRemoteUri()),
								"hold nok");
					}

					notifyInviteEvent(new NgnInviteEventArgs(callSessionId,
							InviteEventType.LOCAL_HOLD_NOK, mediaType, phrase));

					break;
				}
				break;
			}
			case tsip_m_local_resume_ok: {
				final long callSessionId = session.getId();
				final AvSession callSession = AvSession
						.getSessionById(callSessionId);
				if (callSession != null) {
					DebugLog.logDebug(TAG,
							"Receive resume resposne as resume success");
					((NgnInviteSession) callSession).setActive(false);
					((NgnInviteSession) callSession)
							.setState(CallState.INCALL);
					if (AvCallManager.pendingSwitch) {
						AvCallManager.pendingSwitch = false;
					}
					notifyInviteEvent(new NgnInviteEventArgs(session.getId(),
							InviteEventType.LOCAL_RESUME_OK,
							((NgnInviteSession) callSession).getMediaType(), phrase));
					break;
				}
				break;
			}
			case tsip_m_local_resume_nok: {
				final long callSessionId = session.getId();
				final AvSession sessionId = AvSession
						.getSessionById(callSessionId);
				if (sessionId != null) {
					DebugLog.logDebug(TAG,
							"Receive resume resposne as resume failure");
					final NgnMediaType mediaType = ((NgnInviteSession) sessionId)
							.getMediaType();
					if (AvSession.getSessionCount() == 2 || AvCallManager.pendingSwitch) {
						DebugLog.logInfo(TAG,
								"Background CALL Resume failed hence clearing the session");
						session.hangup();
						session.delete();
					}
					notifyInviteEvent(new NgnInviteEventArgs(callSessionId,
							InviteEventType.LOCAL_RESUME_NOK, mediaType, phrase));

					break;
				}
				break;
			}
			case tsip_m_remote_hold: {
				DebugLog.logDebug(TAG,
						"Receive tsip_m_remote_hold");
				final long callSessionId = session.getId();
				final AvSession callSession = AvSession
						.getSessionById(callSessionId);
				if (callSession != null) {

					((NgnInviteSession) callSession).setMediaEnabled(true);

					final AvSession callSession_ = AvSession
							.getSessionById(callSessionId);
					if (callSession_ != null) {

						try {
							AnalyticsUtil.onCallHold(callSession_
									.wifiCallEventId);
						} catch (final RecordException e) {
							e.printStackTrace();
						}
					}
					((NgnInviteSession) callSession)
							.setState(CallState.REMOTEHOLD);
					notifyInviteEvent(new NgnInviteEventArgs(session.getId(),
							InviteEventType.REMOTE_HOLD, ((NgnInviteSession) callSession)
									.getMediaType(), phrase));

					break;
				}
				break;
			}
			case tsip_m_remote_resume: {
				DebugLog.logDebug(TAG,
						"Receive tsip_m_remote_resume");
				final long callSessionId = session.getId();
				final AvSession callSession = AvSession
						.getSessionById(callSessionId);
				if (callSession != null) {
					((NgnInviteSession) callSession).setMediaEnabled(false);
					((NgnInviteSession) callSession)
							.setState(CallState.INCALL);
					notifyInviteEvent(new NgnInviteEventArgs(session.getId(),
							InviteEventType.REMOTE_RESUME,
							((NgnInviteSession) callSession).getMediaType(), phrase));
					break;
				}
				break;
			}
			default:
				break;
			}

			return 0;
		}

	}

	private final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {

		public NetworkCallbackListener() {
			activeNetworkRequest = new NetworkRequest.Builder()
					.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					.build();
		}

		@Override
		public final void onAvailable(final Network network) {
			super.onAvailable(network);
			DebugLog.logInfo("SmartChat:NgnSipService",
					"NetworkCallbackListener.onAvailable: network : " + network);
			activeNetwork = network;
			Engine.initMediaStack().getIpVersionResolver().refresh();
		}

		@Override
		public final void onLost(final Network network) {
			super.onLost(network);
			DebugLog.logWarn("SmartChat:NgnSipService",
					"NetworkCallbackListener.onLost: network : " + network);
			clearRegistrationState();
		}

	}

	private static int g5xxCount = 0;

	private static int registrationRefresh = 0;

	private static int contactRequestRetries = 0;

	private static int errorCount = 0;

	public static boolean sipRegistered = false;

	public static boolean conferenceActive = false;

	public static boolean incomingVoiceCall = false;

	public static String customRouteParam = null;

	public static String callerUri = null;

	public static int qosTimeoutSeconds = 15;

	public static boolean conferenceEnabled = false;

	private static long callTimestamp;

	public static boolean isSmsPending = false;

	public static tdav_codec_id_t audioCodec = tdav_codec_id_t.tdav_codec_id_none;

	public static boolean conferenceCallActive = false;

	public static boolean forbiddenError = false;

	private static int lastCallId = -1;

	private static ConferenceDialog activeSession;

	public static boolean autoAnswer = false;

	public static boolean hangupPending = false;

	private static final Random random = new Random();

	private final IpVersionResolver engine = Engine.initMediaStack().getIpVersionResolver();

	private static int configPull403Count;

	public static String conferenceUri = "";

	public static int notifyCount = 0;

	public static int expectedNotifyCount = 5;

	private static CarrierRules configuration = null;
	private static int activeSessionCount = 0;

	private static String currentActiveNumber;

	private static volatile ConnectivityManager connectivityManager;

}
