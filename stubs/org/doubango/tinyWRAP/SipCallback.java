/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): the app's listener for stack events; the stack calls these from its receiving thread.
 */
package org.doubango.tinyWRAP;

public class SipCallback {
    public int OnDialogEvent(DialogEvent e) {
        return 0;
    }

    public int OnStackEvent(StackEvent e) {
        return 0;
    }

    public int OnInviteEvent(InviteEvent e) {
        return 0;
    }

    public int OnMessagingEvent(MessagingEvent e) {
        return 0;
    }

    public int OnOptionsEvent(OptionsEvent e) {
        return 0;
    }

    public int OnRegistrationEvent(RegistrationEvent e) {
        return 0;
    }

    public int OnSubscriptionEvent(SubscriptionEvent e) {
        return 0;
    }

    public void delete() {
    }
}
