/*
 * Provides a SAX content handler whose callbacks do nothing except collect character data into a
 * shared buffer while a read flag is on, leaving element handling to subclasses. parse hands the
 * handler to a given XMLReader and runs it over the stream. It prints any failure to standard
 * error instead of throwing, and closes the stream afterward. clearParsedData runs before parsing
 * and again after a failure, so a subclass can reset what it built.
 */
package com.velmevel.guitartabs.load;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BaseHandler implements ContentHandler
{
    /**
     * Collects text from characters between readValue and stopReadValue; SAX may deliver one text
     * node in several chunks, so they are appended rather than replaced.
     */
    protected StringBuilder _value = new StringBuilder();
    protected boolean       _readValue = false;

    protected void clearParsedData()
    {
        
    }
    
    protected BaseHandler()
    {
    }

    public void parse(XMLReader parser, InputStream input)
    {
        // This runs even when parser or input is null, in which case the method returns with
        // nothing parsed.
        clearParsedData();
        if(parser != null && input != null)
        {
            try
            {
                parser.setContentHandler(this);
                InputSource reader = new InputSource(input);
                parser.parse(reader);
            }
            catch(Throwable t)
            {
                // Every Throwable is caught, so callers never see an exception; the reset below
                // discards partial results only as far as the subclass's clearParsedData does.
                t.printStackTrace();
                clearParsedData();
            }
            finally
            {
                try
                {
                    if(input != null)
                        input.close();
                    }
                catch(Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {

    }

    @Override
    public void startDocument() throws SAXException
    {

    }

    @Override
    public void endDocument() throws SAXException
    {

    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {

    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Text that arrives outside a readValue window is dropped, and so are empty chunks.
        if(_readValue)
        {
            if(ch != null && length > 0)
            {
                _value.append(ch, start, length);
            }
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {
    }
    
    public void readValue()
    {
        _readValue = true;
        // Starting a read also empties the buffer, so getValue then returns only text seen after
        // this call.
        _value.delete(0, _value.length());
    }

    public void stopReadValue()
    {
        _readValue = false;
    }

    public void clearValue()
    {
        _value.delete(0, _value.length());
    }

    public String getValue()
    {
        if(_value == null)
            return null;
        
        return _value.toString();
    }
}
