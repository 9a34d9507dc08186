package com.selnevan.ello.ui.util;

/**
 * Carrier values that the message store writes into the system call log.
 */
public enum CarrierCapabilities
{
	INSTANCE;

	/** The number shown for a caller that withheld its identity. */
	public String getPresentationUnknownNumber() {
		return AppLibRegistry.CarrierCapabilities.getPrivateNumber();
	}
}
