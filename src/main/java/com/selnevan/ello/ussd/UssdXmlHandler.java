/*
 * Builds a UssdResponse from a USSD XML reply as a SAX handler. startDocument makes a fresh
 * response, each start tag resets the text buffer, characters appends to it, and closing
 * ussd-string or error-code copies the gathered text into the response. getResponse returns null
 * before any document starts.
 */
package com.selnevan.ello.ussd;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.selnevan.ello.debug.DebugLog;

public final class UssdXmlHandler extends DefaultHandler
{
  private StringBuilder buffer;
  private UssdResponse response;

  public final UssdResponse getResponse()
  {
    return this.response;
  }

  @Override
  public final void characters(char[] ch, int start, int length)
  {
    this.buffer.append(new String(ch, start, length));
  }

  @Override
  public final void endDocument()
  {
  }

  @Override
  public final void endElement(String uri, String localName, String qName)
  {
    // Matching uses localName, which SAX parsers fill in when namespace processing is on; other
    // elements are ignored.
    if (localName.equals("ussd-string"))
    {
      DebugLog.logDebug("SmartChat:USSDXmlHandler", "Inside endElement ussd-string: " + this.buffer.toString());
      this.response.setMessage(this.buffer.toString());
    }
    else if (localName.equals("error-code"))
    {
      DebugLog.logDebug("SmartChat:USSDXmlHandler", "Inside endElement error-code: " + this.buffer.toString());
      this.response.setErrorCode(this.buffer.toString());
    }
  }

  @Override
  public final void startDocument()
  {
    this.response = new UssdResponse();
  }

  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    // Resetting on every start tag means an element's value is only the text after its last nested
    // start tag.
    this.buffer = new StringBuilder();
  }
}
