package com.selnevan.ello.ui.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Attachments are sorted by MIME type and travel in a Parcel with their model. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentModelTest
{
	@Test
	public void typesAreSortedIntoCategories() {
		assertEquals(1, AttachmentInfo.getAttachmentType("image/jpeg"));
		assertEquals(2, AttachmentInfo.getAttachmentType("video/mp4"));
		assertEquals(3, AttachmentInfo.getAttachmentType("audio/amr"));
		assertEquals(4, AttachmentInfo.getAttachmentType("TEXT/X-VCARD"));
		assertEquals(7, AttachmentInfo.getAttachmentType("text/plain"));
		assertEquals(6, AttachmentInfo.getAttachmentType("application/pdf"));
		assertEquals(8, AttachmentInfo.getAttachmentType(null));
	}

	@Test
	public void attachmentSurvivesAParcel() {
		AttachmentInfo info = new AttachmentInfo();
		info.partId = "12";
		info.contentType = "text/x-vcard";
		info.attachmentModel = new ContactAttachmentModel("12");
		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AttachmentInfo copy = AttachmentInfo.CREATOR.createFromParcel(parcel);
		assertEquals("12", copy.partId);
		assertEquals("content://mms/part/12", copy.attachmentModel.getUri().toString());
		assertEquals("text/x-vcard", copy.attachmentModel.getContentType());
	}
}
