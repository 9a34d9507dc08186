/*
 * Builds and drives the in-call button panel: onCreateView inflates a compact layout when the
 * display is 480 pixels wide or less and the regular one otherwise, caches every widget and
 * attaches click listeners. The presenter then pushes state through the view callbacks. setMute
 * and setAudio2 mirror the mute flag and the AudioModeProvider route bitmask onto toggles.
 * setCallState picks the call to show from the CallList and switches the contact, new-contact and
 * SMS panels by call state. The static helpers at the end start contact, dialer, SMS and URI
 * activities for the click listeners, so the fragment must be attached to an activity when they
 * run.
 */
package com.ixvolia.custom.samui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvolia.android.incallui.AudioModeController;
import com.ixvolia.android.incallui.AudioModeProvider;
import com.ixvolia.android.incallui.CallAudioManager;
import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.CallButtonPresenter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.Presenter;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;

public class SS_CallButtonFragment extends CallButtonFragment {

	// Width of the screen.
	private int screenWidth = 0;	
	
	/** Indicates whether the audio route popup is currently visible. */
	private boolean audioPopupshowing;

	private View topContainer;

	private View menuButtonView;
	private View moreButtonView;

	private ImageButton addCallButton;
	private ImageButton mergeButton;
	private ImageButton swapButton;
	private ToggleButton holdButton;
	private ImageButton speakerButton;
	private ToggleButton muteButton;
	private ToggleButton audioButton;
	private ToggleButton recordToggle;
	private TextView addCallLabel;
	private TextView mergeLabel;
	private TextView swapLabel;

	/** The audio route popup menu. */
	private PopupMenu audioPopup;

	private View contactActionsPanel;
	private Button primaryActionButton;
	private View newContactPanel;
	private View smsActionsPanel;

	/**
	 * Set whenever setCallState sees more than one call; the next non-conference call in state 9
	 * consumes it, skipping the post-call panels once and clearing the flag.
	 */
	private boolean suppressNextDisconnect = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getPresenter();
		// The audio mode controller is turned off as soon as the view exists; route toggles are
		// later refreshed from AudioModeProvider instead.
		AudioModeController.getInstance().setEnabled(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getPresenter();
		AudioModeProvider.getInstance().getAudioMode();
	}

	@Override
	public CallButtonPresenter createPresenter() {
		return new CallButtonPresenter();
	}

	@Override
	public CallButtonPresenter.CallButtonView getCallButtonUi() {
		return this;
	}

	/**
	 * Called from onResume, so the mute toggle is resynced with the presenter each time the
	 * fragment comes back to the foreground; nothing happens while no presenter exists.
	 */
	@Override
	protected void initPresenter() {
		if (getPresenter() != null)
			((CallButtonPresenter)getPresenter()).refreshMuteState(this.getContext());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Uses the same 480-pixel threshold as onCreateView, so both agree on which layout applies; a
	 * width of exactly 480 picks the small layout.
	 */
	@Override
	protected int getLayoutResId() {
		int ret;

		//we wanna show buttons differently on smaller screen devices
		if (getScreenWidth() <= 480) {
			InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "width is 480 or less");
			ret = R.layout.call_button_fragment_small;

		} else {
			InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "width is 480 or More");
			ret = R.layout.call_button_fragment;

		}

		return ret;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		// Measured before inflating, so the activity must already be attached here because
		// getScreenWidth reads its window manager.
		screenWidth = getScreenWidth();

		View parent = null;

		//we wanna show buttons differently on smaller screen devices
		if (screenWidth <= 480) {
			InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "width is 480 or less");
			parent = inflater.inflate(R.layout.call_button_fragment_small, container, false);
		} else {
			InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "width is 480 +");
			parent = inflater.inflate(R.layout.call_button_fragment, container, false);
		}

		InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "Final width is " + screenWidth);
		
		topContainer = parent.findViewById(R.id.top_container);
		
		
		menuButtonView = parent.findViewById(R.id.menu_button);
		// Every listener below receives the fragment itself, and any action it takes goes through
		// this instance.
		menuButtonView.setOnClickListener(new MergeClickListener(this));
		

		moreButtonView = parent.findViewById(R.id.more_button);
		moreButtonView.setOnClickListener(new SwapClickListener(this));
		

		//speaker button
		if (Call.layoutVariant == 1) {
			speakerButton = (ImageButton) parent.findViewById(R.id.speaker_button);
			speakerButton.setImageResource(R.drawable.speaker_alternate);
		} else {
			speakerButton = (ImageButton) parent.findViewById(R.id.speaker_button);
		}
		speakerButton.setOnClickListener(new HoldClickListener(this));
		

		//mute button
		muteButton = (ToggleButton) parent.findViewById(R.id.mute_button);
		muteButton.setTypeface(Typeface.DEFAULT);
		// Clearing the transformation method stops the toggle text from being shown in all caps,
		// keeping the label as written; the same pair of calls is repeated for every text button
		// below.
		muteButton.setTransformationMethod(null);
		muteButton.setOnClickListener(new MuteClickListener(this));
		

		//audio button
		audioButton = (ToggleButton) parent.findViewById(R.id.audio_button);
		audioButton.setTypeface(Typeface.DEFAULT);
		audioButton.setTransformationMethod(null);
		audioButton.setOnClickListener(new SpeakerClickListener(this));
		
		
		//hold button
		holdButton = (ToggleButton) parent.findViewById(R.id.hold_button);
		holdButton.setTypeface(Typeface.DEFAULT);
		holdButton.setTransformationMethod(null);
		// Hold, add-call, merge and swap clicks are all dispatched by onClick, which tells them
		// apart by view id.
		holdButton.setOnClickListener(this);
		

		//add call button
		addCallButton = (ImageButton) parent.findViewById(R.id.add_call_button);
		addCallButton.setOnClickListener(this);

		//text label for add call
		addCallLabel = (TextView) parent.findViewById(R.id.add_call_label);
		

		//merge button
		mergeButton = (ImageButton) parent.findViewById(R.id.merge_button);
		mergeButton.setOnClickListener(this);

		//merge text label
		mergeLabel = (TextView) parent.findViewById(R.id.merge_label);

		//swap button
		swapButton = (ImageButton) parent.findViewById(R.id.swap_button);
		swapButton.setOnClickListener(this);

		swapLabel = (TextView) parent.findViewById(R.id.swap_label);

		// Every findViewById result is used without a null check, so both layouts must contain
		// each of these ids or inflation ends in a NullPointerException.
		recordToggle = (ToggleButton) parent.findViewById(R.id.record_button);
		recordToggle.setTypeface(Typeface.DEFAULT);
		recordToggle.setTransformationMethod(null);
		recordToggle.setOnClickListener(new AudioRouteClickListener(this));
		

		contactActionsPanel = parent.findViewById(R.id.contact_actions_panel);

		primaryActionButton = (Button)parent.findViewById(R.id.primary_action_button);
		primaryActionButton.setTypeface(Typeface.DEFAULT);
		primaryActionButton.setTransformationMethod(null);

		newContactPanel = (View)parent.findViewById(R.id.new_contact_panel);
		smsActionsPanel = (View)parent.findViewById(R.id.sms_actions_panel);


		return parent;
	}
	
	/**
	 * A stored value of 0 means the width has not been measured yet; after the first call the
	 * cached pixel width is returned without querying the display again.
	 */
	private int getScreenWidth() {
		
		//get screen width if haven't done already
		if (screenWidth == 0) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			screenWidth = displaymetrics.widthPixels;
		}
		
		return screenWidth;
	}
	
	@Override
	public void setMute(boolean value) {
		InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "SS_CallButtonFragment setMute value: " + value);
		// Selected and checked are set together so that the background selector and the toggle
		// state cannot disagree.
		muteButton.setSelected(value);
		muteButton.setChecked(value);
	}
	
	@Override
	public void setAudio2(int mode) {
		InCallLogger.getInstance().info("InCallUI:SS_CallButtonFragment", "setAudio called...");
		// Checked states come from the provider's current route bitmask, not the mode argument;
		// for example, a current mode holding both the BLUETOOTH and SPEAKER bits lights both
		// toggles.
		audioButton.setSelected(hasAudioRoute(AudioMode.BLUETOOTH));
		audioButton.setChecked(hasAudioRoute(AudioMode.BLUETOOTH));

		recordToggle.setSelected(hasAudioRoute(AudioMode.SPEAKER));
		recordToggle.setChecked(hasAudioRoute(AudioMode.SPEAKER));
	}
	
	private boolean hasAudioRoute(int mode) {
		getPresenter();
		// Bitmask containment test: it is true only when every bit of mode is present in the
		// current audio mode, so the result does not depend on other route bits also being set.
		return (mode == (AudioModeProvider.getInstance().getAudioMode() & mode));
	}

	@Override
	public void setAudioRoute(int audioRoute2) {
		// The cast assumes the host is an InCallActivity; any other host throws
		// ClassCastException.
		final InCallActivity activity = (InCallActivity) getActivity();
		activity.setAudioRoute(audioRoute2);
	}

	@Override
	public void setCallState(InCallPresenter.InCallState inCallState, CallList callList) {
		InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "setCallState(): inCallState : " + inCallState);
		// Call selection: with no calls, muteState is reset and nothing else changes. With one
		// call, that call is shown. With several, the incoming or outgoing call is chosen when the
		// state matches, and otherwise Presenter.findCall is used.
		int numberOfCalls = callList.getCallCount();
		InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "numberOfCalls : " + numberOfCalls + " muteState : " + muteState);
		if (numberOfCalls == 0) {
			InCallLogger.getInstance().warning("InCallUI:SS_CallButtonFragment",
					"setCallState(): Illegal state, number of calls in CallList = 0");
			muteState = false;
		} else {
			Call call;
			if (numberOfCalls == 1) {
				call = callList.getFirstCall();
			} else {
				InCallLogger.getInstance().warning("InCallUI:SS_CallButtonFragment", "inCallState : " + inCallState);
				suppressNextDisconnect = true;
				if (inCallState == InCallPresenter.InCallState.INCOMING) {
					call = callList.getIncomingCall();
					// Re-applies the remembered mute flag to the toggle when a second call starts,
					// so the button keeps showing the existing call's mute setting.
					setMute(muteState);
				} else if (inCallState == InCallPresenter.InCallState.OUTGOING) {
					call = callList.getOutgoingCall();
					setMute(muteState);
					setMuteEnabled(false);
				} else {
					call = Presenter.findCall(callList, null, false);
				}
			}
			if (call == null) {
				InCallLogger.getInstance().warning("InCallUI:SS_CallButtonFragment", "setCallState(): can't find call to display");
			} else {
				int callState = call.getState();
				InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "SS_CallButtonFragment setCallState call state: " + callState);
				// In state 2 the remembered muteState is pushed to both the presenter and the
				// toggle; in state 5 mute is forced off and locked.
				if (callState == 2) {
					if (call != null) {
						InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment",
								"state : " + call.getState() + " and muteState : " + muteState);
						getPresenter();
						CallButtonPresenter.setMute(muteState);
					}
					setMute(muteState);
				} else if (callState == 5) {
					setMute(false);
					setMuteEnabled(false);
				}
				// States 0 and 1 only log a warning; every other state falls into the switch
				// below, whose default branch shows the contact actions panel.
				if (callState != 1 && callState != 0) {
					switch (callState) {
						case 7:
							muteButton.setEnabled(false);
							holdButton.setEnabled(false);
							break;
						case 8:
							// INVISIBLE keeps the panel's layout space, while the other three
							// panels use GONE and collapse.
							contactActionsPanel.setVisibility(View.INVISIBLE);
							primaryActionButton.setVisibility(View.GONE);
							newContactPanel.setVisibility(View.GONE);
							smsActionsPanel.setVisibility(View.GONE);
							// The mute memory is cleared only when this is the last call, so mute
							// carries over while other calls remain.
							if (numberOfCalls == 1) {
								InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment",
										"Call state is Disconnecting and number of call is 1 so reseting mute state");
								muteState = false;
								setMute(muteState);
							}
							break;
						case 9: {
							if (call.isConferenceCall()) {
								contactActionsPanel.setVisibility(View.INVISIBLE);
								primaryActionButton.setVisibility(View.GONE);
								newContactPanel.setVisibility(View.GONE);
								smsActionsPanel.setVisibility(View.GONE);
								break;
							}
							if (suppressNextDisconnect) {
								suppressNextDisconnect = false;
								break;
							}
							contactActionsPanel.setVisibility(View.INVISIBLE);
							String number = call.getNumber();
							newContactPanel.setVisibility(View.VISIBLE);
							// Entries are looked up by call id as a string; a matching entry with
							// non-null info counts as a known contact and gets the single primary
							// action.
							CallAudioManager.Entry entry = CallAudioManager.getInstance(getActivity()).getEntry(String.valueOf(call.getCallId()));
							InCallLogger.getInstance().info("InCallUI:SS_CallButtonFragment", "entry : " + entry);
							if (entry != null && entry.info != null) {
								// known contact: offer to view it
								primaryActionButton.setVisibility(View.VISIBLE);
								primaryActionButton.setOnClickListener(new ContactClickListener(this, entry));
								newContactPanel.setVisibility(View.GONE);
							} else {
								// Unknown numbers get create-contact and add-to-contact buttons
								// instead; listeners are rebuilt on every pass, so they always
								// carry the current number.
								primaryActionButton.setVisibility(View.GONE);
								newContactPanel.setVisibility(View.VISIBLE);
								Button createContactButton = (Button) newContactPanel.findViewById(R.id.create_contact_button);
								createContactButton.setTypeface(Typeface.DEFAULT);
								createContactButton.setTransformationMethod(null);
								createContactButton.setOnClickListener(new CreateContactClickListener(this, number));
								Button addToContactButton = (Button) newContactPanel.findViewById(R.id.add_to_contact_button);
								addToContactButton.setTypeface(Typeface.DEFAULT);
								addToContactButton.setTransformationMethod(null);
								addToContactButton.setOnClickListener(new AddToContactClickListener(this, number));
							}
							// Call-back and SMS actions are shown for every non-conference call
							// that reaches this point, whether the contact is known or not.
							smsActionsPanel.setVisibility(View.VISIBLE);
							Button callBackButton = (Button) smsActionsPanel.findViewById(R.id.call_back_button);
							callBackButton.setTypeface(Typeface.DEFAULT);
							callBackButton.setTransformationMethod(null);
							callBackButton.setOnClickListener(new CallBackClickListener(this, number));
							Button sendSmsButton = (Button) smsActionsPanel.findViewById(R.id.send_sms_button);
							sendSmsButton.setTypeface(Typeface.DEFAULT);
							sendSmsButton.setTransformationMethod(null);
							sendSmsButton.setOnClickListener(new SendSmsClickListener(this, number));
							break;
						}
						default:
							contactActionsPanel.setVisibility(View.VISIBLE);
							primaryActionButton.setVisibility(View.GONE);
							newContactPanel.setVisibility(View.GONE);
							smsActionsPanel.setVisibility(View.GONE);
							break;
					}
				} else {
					InCallLogger.getInstance().warning("InCallUI:SS_CallButtonFragment",
							"setCallState(): Call state is Idle or INVALID for callId=" + call.getCallId());
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "onClick(View " + view + ", id " + id + ")...");

		if (id == R.id.add_call_button) {
			getPresenter();
			getContext();
			CallButtonPresenter.addCall();

		} else if (id == R.id.merge_button) {
			((CallButtonPresenter) getPresenter()).mergeCalls();

		} else if (id == R.id.swap_button) {
			((CallButtonPresenter) getPresenter()).swapCalls();
		} else if (id == R.id.hold_button) {
			((CallButtonPresenter) getPresenter()).setCallHold(holdButton.isChecked());
			
			// The label follows the toggle's checked state after the presenter has been asked to
			// change hold, so the text reflects what the user just requested.
			if (holdButton.isChecked())
				holdButton.setText(getView().getContext().getString(R.string.hold_button_on));
			else
				holdButton.setText(getView().getContext().getString(R.string.hold_button_off));
			
			
		} else {
			InCallLogger.getInstance().warning("InCallUI:SS_CallButtonFragment", "onClick: unexpected");
		}
	}
	
	/*
	****************************************************************************
	********************** CallButtonUi Implementation *********************
	****************************************************************************
	*/

	@Override
	public void setMuteEnabled(boolean isEnabled) {
		// Only the mute toggle is affected; setCallState and setActionsEnabled can change it again
		// later.
		muteButton.setEnabled(isEnabled);
	}

	@Override
	public void setHoldEnabled(boolean isEnabled) {
	}

	@Override
	public void setHoldState(boolean on, boolean notify) {
		// The activity is always told with false for its second argument, whatever notify is, and
		// only when it is an InCallActivity.
		holdButton.setChecked(on);
		
		if (getActivity() != null && getActivity() instanceof InCallActivity) {
			((InCallActivity) getActivity()).setHoldState(on, false);
		}

	}
	
	
	@Override
	public void setActionsEnabled(boolean isEnabled) {
		// Also forces the whole panel visible, so enabling or disabling actions doubles as a way
		// to reveal the panel.
		final View parent = getView();
		if (parent.getVisibility() != View.VISIBLE) {
			parent.setVisibility(View.VISIBLE);
		}
		
		speakerButton.setEnabled(isEnabled);
		muteButton.setEnabled(isEnabled);
		audioButton.setEnabled(isEnabled);
		holdButton.setEnabled(isEnabled);
		
		mergeButton.setEnabled(isEnabled);
		addCallButton.setEnabled(isEnabled);
		swapButton.setEnabled(isEnabled);
		
		addCallLabel.setEnabled(isEnabled);
		
		// The merge button's state depends only on the conference size compared with
		// maxConferenceUsers, overriding isEnabled. A size below the limit disables it and dims
		// the label to 100/255, about 0.39 alpha.
		if (InCallLogger.getInstance().getConferenceSize() < maxConferenceUsers) {
			InCallLogger.getInstance().warning("InCallUI:SS_CallButtonFragment", "confUsers: " + InCallLogger.getInstance().getConferenceSize());
			mergeButton.setEnabled(false);
			// View alpha ranges from 0 to 1
			mergeLabel.setAlpha(100 / 255f);
				
		} else {
			mergeButton.setEnabled(true);
			mergeLabel.setAlpha(1f);
		
		}
		swapLabel.setEnabled(isEnabled);
	}

	@Override
	public void setMergeVisible(boolean isVisible) {
		// Both setMergeVisible(true) and setSwapVisible(true) go through updateSwapOrMerge, which
		// ends with merge shown and swap hidden.
		if (isVisible) {
			updateSwapOrMerge();
		} else {
			mergeButton.setVisibility(View.GONE);
			mergeLabel.setVisibility(View.GONE);
		}
	}

	@Override
	public void setSwapVisible(boolean isVisible) {
		if (isVisible) {
			updateSwapOrMerge();
		} else {
			swapButton.setVisibility(View.GONE);
			swapLabel.setVisibility(View.GONE);
		}
	}

	@Override
	public void showAddCall2(boolean visible) {
		InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "showAddCall(+" + visible + ")");
		// The icon and its label are toggled together, so they never appear apart.
		addCallButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		addCallLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void enableAddCall2(boolean enabled) {
		InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "enableAddCall(+" + enabled + ")");
		addCallButton.setEnabled(enabled);
		addCallLabel.setEnabled(enabled);
	}

	@Override
	public void showManageConferenceCallButton(boolean visible) {
	}

	@Override
	public void showDialpad() {
		if (getActivity() != null && getActivity() instanceof InCallActivity) {
			((InCallActivity) getActivity()).showDialpad();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}
	
	@Override
	public void onSpeakerChanged(boolean value) {
	}
	
	@Override
	public void onPauseUi() {
	}

	/*
	****************************************************************************
	*********************** Merge and Swap Button methods **********************
	****************************************************************************
	*/

	private void updateSwapOrMerge() {
		// The primary call is the incoming call, or failing that the outgoing call. With one of
		// them present, the secondary call is found with a null exclusion; otherwise the primary
		// comes from findCall and the secondary is searched excluding it.
		CallList callList = CallList.getInstance();
		Call call = callList.getIncomingCall();
		if (call == null) {
			call = callList.getOutgoingCall();
		}
		Call secondCall = null;
		if (call != null) {
			secondCall = Presenter.findCall(callList, null, true);
		} else {
			call = Presenter.findCall(callList, null, false);
			secondCall = Presenter.findCall(callList, call, true);
		}
		// If either call is missing, current visibilities are left unchanged rather than guessed.
		if (call == null || secondCall == null) {
			InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "showSwapOrMerge() unexpected state. primary Call="
					+ call + "   secondary Call=" + secondCall);
			return;
		}

		// Hide swap button, show merge
		mergeButton.setVisibility(View.VISIBLE);
		mergeLabel.setVisibility(View.VISIBLE);
		
		swapButton.setVisibility(View.GONE);
		swapLabel.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the audio route popup menu while it is showing.
	 */
	@Override
	public void refreshAudioPopup() {
		// Does nothing unless a popup has been built and is still on screen, so it only ever
		// refreshes an open menu.
		if (audioPopup == null || !audioPopupshowing)
			return;

		// Dismiss the previous one if we were already showing it.
		audioPopup.dismiss();

		InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "showAudioPopup()...");

		// The new popup is anchored on the audio toggle and reports clicks and dismissal back to
		// this fragment.
		audioPopup = new PopupMenu(getView().getContext(), audioButton);
		audioPopup.getMenuInflater().inflate(R.menu.audio_popup, audioPopup.getMenu());
		audioPopup.setOnMenuItemClickListener(this);
		audioPopup.setOnDismissListener(this);

		final Menu menu = audioPopup.getMenu();

		// Update the enabled state of the different menu items.
		MenuItem bluetoothItem = menu.findItem(R.id.audio_mode_bluetooth);
		bluetoothItem.setEnabled(hasAudioRoute(AudioMode.BLUETOOTH));

		MenuItem earpieceItem = menu.findItem(R.id.audio_mode_earpiece);
		MenuItem headsetItem = menu.findItem(R.id.audio_mode_wired_headset);
		// Earpiece and wired headset are mutually exclusive; exactly one of the two items is
		// visible, chosen by the WIRED_HEADSET bit.
		boolean usingHeadset = hasAudioRoute(AudioMode.WIRED_HEADSET);

		earpieceItem.setVisible(!usingHeadset);
		earpieceItem.setEnabled(!usingHeadset);
		headsetItem.setVisible(usingHeadset);
		headsetItem.setEnabled(usingHeadset);

		MenuItem speakerItem = menu.findItem(R.id.audio_mode_speaker);
		speakerItem.setEnabled(hasAudioRoute(AudioMode.SPEAKER));

		audioPopup.show();
		// The flag is set only after show; dismissing the previous popup goes through onDismiss,
		// which clears it.
		audioPopupshowing = true;
	}
	
	/*
	****************************************************************************
	***************** PopupMenu.OnMenuItemClickListener implementation *********
	****************************************************************************
	*/

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "- onMenuItemClick: " + item);

		InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "  id: " + item.getItemId());
		InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "  title: '" + item.getTitle() + "'");

		// Unknown item ids are logged as errors but still fall back to WIRED_OR_EARPIECE, so any
		// click sets some route; returning true marks the click as consumed.
		int selectedAudio = AudioMode.WIRED_OR_EARPIECE;
		int id = item.getItemId();
		if (id == R.id.audio_mode_bluetooth) {
			selectedAudio = AudioMode.BLUETOOTH;
		} else if (id == R.id.audio_mode_earpiece ||
				id == R.id.audio_mode_wired_headset) {
			// Wired headset and earpiece work the same way
			selectedAudio = AudioMode.WIRED_OR_EARPIECE;
		} else if (id == R.id.audio_mode_speaker) {
			selectedAudio = AudioMode.SPEAKER;
		} else {
			InCallLogger.getInstance().error("InCallUI:SS_CallButtonFragment",
					"onMenuItemClick:  unexpected View ID " + item.getItemId()
							+ " (MenuItem = '" + item + "')");
		}

		getPresenter();
		CallButtonPresenter.setAudioMode(selectedAudio);

		return true;
	}


	/*
	****************************************************************************
	******************** PopupMenu.OnDismissListener implementation ***********
	****************************************************************************
	*/

	@Override
	public void onDismiss(PopupMenu menu) {
		InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "- onDismiss: " + menu);
		// Cleared on every dismissal, which stops refreshAudioPopup from rebuilding a menu the
		// user closed.
		audioPopupshowing = false;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		initPresenter();
	}

	@Override
	protected void onFinishUi() {
	}

	@Override
	public void enableMergeCall(boolean enabled)
	{
		InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "enableMergeCall " + enabled);
		// Guards the case where the view has not been created yet; the merge label is assumed to
		// exist whenever the button does.
		if (mergeButton != null)
		{
			mergeButton.setEnabled(enabled);
			mergeLabel.setEnabled(enabled);
		}
		else
		{
			InCallLogger.getInstance().debug("InCallUI:SS_CallButtonFragment", "mMergeButton is null. Not acting on it");
		}
	}
	
	@Override
	public boolean isDialpadShowing() {
		// Reports false when the fragment is detached or hosted by anything other than an
		// InCallActivity.
		return getActivity() != null && getActivity() instanceof InCallActivity
				? ((InCallActivity) getActivity()).isDialpadShowing()
				: false;
	}

	/*
	****************************************************************************
	********************* Actions used by the click listeners ******************
	****************************************************************************
	*/

	static void onAudioButtonClicked(SS_CallButtonFragment fragment, int mode) {
		// The current route is logged as text before the new mode is applied through the static
		// presenter call.
		InCallLogger logger = InCallLogger.getInstance();
		fragment.getPresenter();
		logger.debug("InCallUI:SS_CallButtonFragment",
				"onAudioButtonClicked: " + AudioMode.toString(AudioModeProvider.getInstance().getAudioMode()));
		fragment.getPresenter();
		CallButtonPresenter.setAudioMode(mode);
	}

	static void openUri(SS_CallButtonFragment fragment, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// FLAG_ACTIVITY_NEW_TASK is added to every launched intent in these helpers; each one
		// needs an attached fragment because getActivity() is dereferenced directly.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		fragment.getActivity().startActivity(intent);
	}

	static void createContact(SS_CallButtonFragment fragment, String number) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		// Opens the contacts insert screen for a new raw contact with the phone number prefilled
		// through the phone extra.
		intent.setType("vnd.android.cursor.dir/raw_contact");
		intent.putExtra("phone", number);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		fragment.getActivity().startActivity(intent);
	}

	static void addToContact(SS_CallButtonFragment fragment, String number) {
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType("vnd.android.cursor.item/contact");
		intent.putExtra("phone", number);
		// Lets the user pick an existing contact or make a new one; the finish flag asks the
		// editor to close once saving completes.
		intent.putExtra("finishActivityOnSaveCompleted", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		fragment.getActivity().startActivity(intent);
	}

	static void callNumber(SS_CallButtonFragment fragment, String number) {
		// ACTION_CALL places the call directly rather than opening the dialer, which requires the
		// CALL_PHONE permission on Android.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		fragment.getActivity().startActivity(intent);
	}

	static void sendSms(SS_CallButtonFragment fragment, String number) {
		// The smsto scheme opens a messaging app addressed to the number, without sending anything
		// by itself.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		fragment.getActivity().startActivity(intent);
	}
}
