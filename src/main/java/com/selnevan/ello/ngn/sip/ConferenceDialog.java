package com.selnevan.ello.ngn.sip;

import java.util.HashMap;

import org.doubango.tinyWRAP.SipSession;
import org.doubango.tinyWRAP.SubscriptionSession;

/**
 * SUBSCRIBE dialog for the registration event package (type Reg, to the own identity) or for a
 * conference's participant list (type Conference, to the conference URI). Live dialogs are kept
 * by session id so that NOTIFYs and dialog events find their dialog.
 */
public final class ConferenceDialog extends NgnSipSession {
	public enum ConferenceType {
		None, Reg, Conference
	}

	private static final HashMap<Long, ConferenceDialog> dialogsById = new HashMap<Long, ConferenceDialog>();
	private final SubscriptionSession subscriptionSession;
	private final ConferenceType type;

	private ConferenceDialog(SecureSipStack stack, String toUri, ConferenceType type) {
		super(stack);
		this.type = type;
		this.subscriptionSession = new SubscriptionSession(stack);
		if (type == ConferenceType.Reg) {
			addHeader("Event", "reg");
			addHeader("Accept", "application/reginfo+xml");
		} else {
			addHeader("Event", "conference");
			addHeader("Accept", "application/conference-info+xml");
		}
		setToUri(toUri);
	}

	public static ConferenceDialog create(SecureSipStack stack, String toUri, ConferenceType type) {
		final ConferenceDialog dialog = new ConferenceDialog(stack, toUri, type);
		synchronized (dialogsById) {
			dialogsById.put(dialog.getId(), dialog);
		}
		return dialog;
	}

	public static ConferenceDialog getById(long id) {
		synchronized (dialogsById) {
			return dialogsById.get(id);
		}
	}

	@Override
	protected SipSession getSipSession() {
		return subscriptionSession;
	}

	public ConferenceType getType() {
		return type;
	}

	public boolean sendSubscribe() {
		setConnectionState(ConnectionState.CONNECTING);
		return subscriptionSession.subscribe();
	}

	// A re-SUBSCRIBE on the same dialog refreshes it before it expires.
	public boolean refresh() {
		return subscriptionSession.subscribe();
	}

	@Override
	public void release() {
		synchronized (dialogsById) {
			dialogsById.remove(getId());
		}
		subscriptionSession.unSubscribe();
		super.release();
	}
}
