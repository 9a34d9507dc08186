package com.selnevan.ello.ngn.model;

import android.graphics.Bitmap;

import java.util.TreeMap;

/** Describes a single entry of a contact phone book. */
public final class ContactEntry 
{
	/** The display name of the contact */
	public String displayName;
	public int lastSeen;
	public int unreadCount;
	/** The contact's picture, if any */
	public Bitmap photo;
	public boolean starred;
	public int type;
	/** The phone numbers assigned to this contact */
	public TreeMap<NgnPhoneNumber, Integer> numbers;
	
	public ContactEntry()
	{
		numbers = new TreeMap<NgnPhoneNumber, Integer>();
	}
}
