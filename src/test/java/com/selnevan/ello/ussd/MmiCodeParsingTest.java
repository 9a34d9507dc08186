package com.selnevan.ello.ussd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

/** Dialled strings are sorted into USSD, supported and unsupported MMI codes; USSD answers are read. */
@RunWith(RobolectricTestRunner.class)
public class MmiCodeParsingTest
{
	@Test
	public void dialStringsAreClassified() {
		assertTrue(GsmMmiCodeParser.fromDialString("*100#").isSupportedCode());
		GsmMmiCodeParser forwarding = GsmMmiCodeParser.fromDialString("*#21#");
		assertTrue(forwarding.isInterrogationCode());
		assertFalse(forwarding.isSupportedCode());
		assertTrue(GsmMmiCodeParser.fromDialString("#31#5551234").isClirCode());
		assertFalse(GsmMmiCodeParser.fromDialString("#31#").isClirCode());
		assertTrue(GsmMmiCodeParser.fromDialString("5").isSupportedCode());
		assertNull(GsmMmiCodeParser.fromDialString("12"));
		assertNull(GsmMmiCodeParser.fromDialString("5551234"));
	}

	@Test
	public void ussdAnswerIsRead() throws Exception {
		String xml = "<ussd-data><ussd-string>Balance 5.00</ussd-string><error-code>0</error-code></ussd-data>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		UssdXmlHandler handler = new UssdXmlHandler();
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
		assertEquals("Balance 5.00", handler.getResponse().getMessage());
		assertEquals("0", handler.getResponse().getErrorCode());
	}
}
