package com.selnevan.ello.ngn.sip;

public enum Availability {
	/**
	 * None
	 */
    None, 
    /**
     * Offline
     */
    Offline, 
    /**
     * Busy
     */
    Busy, 
    /**
     * Away
     */
    Away, 
    /**
     * Online
     */
    Online, 
    /**
     * Be Right Back
     */
    BeRightBack, 
    /**
     * On the phone
     */
    OnThePhone, 
    /**
     * Away for lunch
     */
    OutToLunch, 
    /**
     * Highly available
     */
    HyperAvailable;
}
