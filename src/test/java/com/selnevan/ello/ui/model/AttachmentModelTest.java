package com.selnevan.ello.ui.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Attachments are sorted by MIME type. */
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

}
