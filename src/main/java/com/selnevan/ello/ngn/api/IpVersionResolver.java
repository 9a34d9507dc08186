package com.selnevan.ello.ngn.api;

/**
 * The network side of the SIP stack: the local address to bind, the network lock held while the
 * stack runs, and the reaction to a connectivity change. NetworkService implements it.
 */
public interface IpVersionResolver {
    String getLocalIp(boolean IPv6);

    boolean connectWifi();

    boolean releaseNetworkLock2();

    void handleConnectivityChange();
}
