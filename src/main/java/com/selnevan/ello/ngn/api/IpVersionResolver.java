package com.selnevan.ello.ngn.api;

/**
 * The network side of the SIP stack: the local address to bind, the network lock held while the
 * stack runs, the cellular and Wi-Fi connections, and the reaction to a connectivity change.
 * NetworkService implements it.
 */
public interface IpVersionResolver {
    boolean startService();

    boolean stopService();

    String getLocalIp(boolean IPv6);

    boolean connectWifi();

    boolean releaseNetworkLock2();

    boolean connectCellular();

    boolean reconnectWifi();

    void handleConnectivityChange();

    void endMmsConnectivity();
}
