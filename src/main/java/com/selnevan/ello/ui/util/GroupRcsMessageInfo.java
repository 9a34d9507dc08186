/*
 * Carries one group RCS message (attachment, text, timestamp, address) through an Android Parcel,
 * with the Parcel constructor reading fields in exactly the order writeToParcel writes them.
 */
package com.selnevan.ello.ui.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ui.model.AttachmentInfo;

public class GroupRcsMessageInfo implements Parcelable {
	
	AttachmentInfo attachment;
	String text;
	long timestamp;
	String address;
	
	
	
	public static final Parcelable.Creator<GroupRcsMessageInfo> CREATOR = new GroupRcsMessageInfoCreator();
	
	/**
	 * Reads must follow writeToParcel's order (attachment, text, timestamp, address); reordering
	 * either side shifts every later field onto the wrong value.
	 */
	public GroupRcsMessageInfo(Parcel in) {
		attachment = (AttachmentInfo) in.readParcelable(getClass().getClassLoader());
		
		text = in.readString();
		timestamp = in.readLong();
		address = in.readString();
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(attachment, 0);
		
		dest.writeString(this.text);
		dest.writeLong(this.timestamp);
		dest.writeString(this.address);
		
	}
	
}
