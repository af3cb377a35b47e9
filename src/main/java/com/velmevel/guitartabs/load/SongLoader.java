/*
 * Builds a namespace-aware SAX reader from the platform factory and gives it, with the stream, to
 * a new SongParser, returning the Song that parser built. Failures during reader setup are
 * swallowed and give null.
 */
package com.velmevel.guitartabs.load;

import com.velmevel.guitartabs.tabs.Song;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class SongLoader
{
    public static Song parse(InputStream stream)
    {
        XMLReader parser = null;
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // SongParser matches on localName, which a reader that is not namespace-aware may
            // leave empty.
            spf.setNamespaceAware(true);
            // Song files need no external entities; not every parser supports these features
            try
            {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(Throwable t)
            {
            }
            SAXParser sp = spf.newSAXParser();
            
            parser = sp.getXMLReader();
            
            SongParser songParser = new SongParser();
            // Parse errors are caught and printed inside BaseHandler.parse, so getSong is still
            // reached for a malformed file.
            songParser.parse(parser, stream);
            
            System.gc();
            
            return songParser.getSong();
        }
        catch(Throwable t)
        {
        }

        return null;
    }
}
