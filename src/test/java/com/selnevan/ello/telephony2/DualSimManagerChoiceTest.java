package com.selnevan.ello.telephony2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.SubscriptionManager;

import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.NgnAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * From Android 5.1 on every maker gets the subscription-based manager, and only with two active
 * SIMs; a phone with one SIM gets none.
 */
@RunWith(RobolectricTestRunner.class)
public class DualSimManagerChoiceTest
{
	@Test
	public void subscriptionManagerOnlyForTwoActiveSims() {
		Application app = RuntimeEnvironment.getApplication();
		NgnAppInfo.setContext(app);
		SubscriptionManager subscriptions = app.getSystemService(SubscriptionManager.class);
		shadowOf(subscriptions).setActiveSubscriptionInfos(
				SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo());
		assertNull(DeviceManager.getInstance(app));

		shadowOf(subscriptions).setActiveSubscriptionInfos(
				SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
				SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
		DeviceManager manager = DeviceManager.getInstance(app);
		assertTrue(manager instanceof DualSimManager);
		assertEquals(12, manager.getSubIdForSlot(1));
		assertEquals(-1, manager.getSubIdForSlot(2));
	}

	@Test
	public void aSubscriptionThatIsNotActiveHasNoSlot() {
		Application app = RuntimeEnvironment.getApplication();
		NgnAppInfo.setContext(app);
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
				SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
				SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
		assertEquals(-1, DeviceManager.getInstance(app).getSimStateForSub(13));
	}
}
