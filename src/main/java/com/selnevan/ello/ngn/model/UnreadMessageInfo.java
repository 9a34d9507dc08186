package com.selnevan.ello.ngn.model;

/**
 * One conversation with unread messages, as the messaging service reports it.
 */
public final class UnreadMessageInfo
{
	public int threadId;
	public int groupId;
	public int contactId = -1;
	public String number;
	public String snippet;
	public int isGroupMessage;
	public int unreadCount;
}
