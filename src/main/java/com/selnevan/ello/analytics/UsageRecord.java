/*
 * Holds one usage entry. destination is stored as target and attemptCount as count, and the
 * boolean flags are boxed into Boolean fields.
 */
package com.selnevan.ello.analytics;

public final class UsageRecord {
	public Boolean success;
	public Boolean delivered;
	public String source;
	public Boolean outbound;
	public String target;
	public long timestamp;
	public String sessionId;
	public int count;

	public UsageRecord(String sessionId, long timestamp, String source, String destination, boolean outbound,
			boolean success, boolean delivered, int attemptCount) {
		this.sessionId = sessionId;
		this.timestamp = timestamp;
		this.source = source;
		this.target = destination;
		this.outbound = outbound;
		this.success = success;
		this.delivered = delivered;
		this.count = attemptCount;
	}
}
