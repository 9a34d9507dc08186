/*
 * Runnable that reports IPsec alarm expiry to the SIP stack it gets from the engine.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.Engine;

final class IpsecAlarmTask implements Runnable {
    @Override
    public final void run() {
        Engine.initMediaStack().getSipService().getStack().ipsecAlarmExpiry();
    }
}
