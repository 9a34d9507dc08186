package com.selnevan.ello.analytics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.ixvolia.ello.provider.KinetoAppProvider;
import com.selnevan.ello.analytics.AnalyticsManager;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.provider.SmartChatDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The nightly task derives yesterday's figures from the daily tracker rows and posts them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsDispatchTest
{
	private Context context;

	@Before
	public void setUp() {
		SmartChatDatabaseHelper.resetInstance();
		context = RuntimeEnvironment.getApplication();
		NgnAppInfo.setContext(context);
		Robolectric.buildContentProvider(KinetoAppProvider.class).create(SmartChatContract.authority);
	}

	@After
	public void tearDown() {
		SmartChatDatabaseHelper.resetInstance();
	}

	private void insertYesterday(String summary, double rate) {
		RecordInfo tracker = new RecordInfo("totals", "session", summary);
		tracker.rate = rate;
		tracker.label = "count";
		tracker.createdAt = AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis() + 3600000L;
		ProviderUtil.insertTracker2(context, tracker);
	}

	@Test
	public void averageSessionIsDerivedAtNight() {
		insertYesterday("visits", 4);
		insertYesterday("duration", 600000);
		new AnalyticsDispatchTask().doInBackground(new Object[0]);
		List<RecordInfo> average = ProviderUtil.getTrackersBetweenTimes(context, "totals", "session", "avgduration",
				AnalyticsManager.getYesterdayMidnightCalendar().getTimeInMillis(),
				AnalyticsManager.getYesterdayEndCalendar().getTimeInMillis());
		assertNotNull(average);
		assertEquals(1, average.size());
		assertEquals(150000.0, average.get(0).rate, 0.0);
	}
}
