/*
 * Parses a configuration XML stream with a namespace-aware SAX reader, lets
 * ConfigurationXmlHandler collect values as events arrive, and returns the handler's details once
 * the whole document has been read.
 */
package com.selnevan.ello.activation;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import com.selnevan.ello.debug.DebugLog;

public final class ConfigXmlParser
{
    public static ConfigurationDetails parseConfiguration(InputStream xmlStream) throws IOException, ParserConfigurationException, SAXException
    {
        ConfigurationXmlHandler xmlHandler = null;

        DebugLog.logInfo("SmartChat:XmlParser", "Enter parseConfigurationXml");

        SAXParserFactory parserFactory  = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        SAXParser parser        = parserFactory.newSAXParser();
        XMLReader xmlReader     = parser.getXMLReader();
        // external entities are never resolved
        xmlReader.setEntityResolver(new EntityResolver()
        {
            @Override
            public InputSource resolveEntity(String publicId, String systemId)
            {
                // An empty source, rather than null, stops the reader from fetching the entity
                // itself, so any DTD or external entity reads as empty content.
                return new InputSource(new StringReader(""));
            }
        });
        xmlHandler = new ConfigurationXmlHandler();
        xmlReader.setContentHandler(xmlHandler);
        xmlReader.parse(new InputSource(xmlStream));
        
        // The stream is closed here only after a parse that returns normally; if parse throws,
        // closing is left to the caller.
        xmlStream.close();
        
        return xmlHandler.getDetails();
    }
}
