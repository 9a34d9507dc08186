/*
 * Mutable holder for one handout's remote party, STN number and timestamp.
 */
package com.selnevan.ello.ui.util;

public final class HandoutCallInfo {
	public String remoteParty;
	public String stnNumber;
	public long timestamp;
}
