package com.selnevan.ello.ngn.events;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import com.selnevan.ello.ngn.media.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Call and registration events cross process boundaries inside an Intent; receivers read them back
 * under any of the extra names the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class EventArgsBroadcastTest {

    private static Intent throughParcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(EventArgsBroadcastTest.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void inviteAndRegistrationEventsSurviveTheBroadcast() {
        Intent invite = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        invite.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED,
                new NgnInviteEventArgs(42L, InviteEventType.INCOMING, MediaType.AudioVideo, "Ringing"));
        NgnInviteEventArgs inviteArgs = (NgnInviteEventArgs) throughParcel(invite)
                .getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS);
        assertEquals(42L, inviteArgs.getSessionId());
        assertEquals(InviteEventType.INCOMING, inviteArgs.getEventType());
        assertEquals(MediaType.AudioVideo, inviteArgs.getMediaType());
        assertEquals("Ringing", inviteArgs.getPhrase());

        Intent registration = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED);
        registration.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED,
                new NgnRegistrationEventArgs(7L, RegistrationEventType.UNREGISTRATION_OK, (short) 408, "Timeout"));
        NgnRegistrationEventArgs registrationArgs = (NgnRegistrationEventArgs) throughParcel(registration)
                .getParcelableExtra(NgnEventArgs.EXTRA_KEY);
        assertEquals(RegistrationEventType.UNREGISTRATION_OK, registrationArgs.getEventType());
        assertEquals(408, registrationArgs.getResponseCode());
        assertEquals(7L, registrationArgs.getSessionId());
    }
}
