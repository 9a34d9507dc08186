package com.selnevan.ello.ngn.events;

/**
 * The tone a call-setup SIP INFO asks to play: duration (seconds, or minutes when inMinutes),
 * frequency and attenuation as given.
 */
public class CamelSetupTone {
    public int duration;
    public boolean inMinutes;
    public String frequency;
    public String attenuation;
}
