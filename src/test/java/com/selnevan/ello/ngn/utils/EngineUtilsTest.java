package com.selnevan.ello.ngn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The URI, content-type and date rules the SIP message and registration paths rest on.
 */
public class EngineUtilsTest {

    @Test
    public void numbersComeOutOfSipAndTelUris() {
        assertEquals("+15550100", UriUtils.getUserName("\"Bob\" <sip:+15550100@ims.example;user=phone>"));
        assertEquals("+15550100", UriUtils.extractNumber("tel:+15550100;phone-context=ims.example"));
        assertEquals("+15550100", UriUtils.extractTelNumber("tel:+15550100"));
        assertNull(UriUtils.extractTelNumber("sip:+15550100@ims.example"));
        assertEquals("+15550100", UriUtils.parseNumber("sip:+1 (555) 010-0@ims.example"));
        assertNull(UriUtils.getValidPhoneNumber("sip:alice@ims.example"));
        assertEquals("sip:alice@ims.example", UriUtils.normalizeUri("alice@ims.example"));
    }

    @Test
    public void contentTypeMatchIgnoresParametersAndCase() {
        assertTrue(StringUtils.matchesContentType("Application/vnd.3gpp.ussd+xml; charset=UTF-8",
                "application/vnd.3gpp.ussd+xml"));
        assertFalse(StringUtils.matchesContentType("application/vnd.3gpp.ussd", "application/vnd.3gpp.ussd+xml"));
        assertTrue(StringUtils.headerContains("multipart/mixed;type=APPLICATION/VND.3GPP.SMS",
                "application/vnd.3gpp.sms"));
        assertEquals("home", StringUtils.stripChars("\"home\"", "\""));
        assertEquals(6000, StringUtils.parseInt("port", 6000));
    }

    @Test
    public void unreadableExpiryCountsAsPassed() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        Date now = format.parse(format.format(new Date()));
        assertTrue(DateUtil.parseDate("2999-01-01T00:00:00Z", format).after(now));
        assertTrue(DateUtil.parse("not a date", format).before(now));
    }
}
