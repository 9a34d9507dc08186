package com.selnevan.ello.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The one-time password is read off the activation SMS by its configured prefix. */
@RunWith(RobolectricTestRunner.class)
public class OtpFromSmsTest
{
	@Test
	public void codeFollowsThePrefixWhateverItsCase() {
		assertEquals("482913", ServiceActivationUtil.extractOneTimePassword("CODE: 482913", "Code: "));
		assertEquals("Hello 1", ServiceActivationUtil.extractOneTimePassword("Hello 1", ""));
		assertNull(ServiceActivationUtil.extractOneTimePassword("Your code is 482913", "Code: "));
		assertNull(ServiceActivationUtil.extractOneTimePassword(null, "Code: "));
	}
}
