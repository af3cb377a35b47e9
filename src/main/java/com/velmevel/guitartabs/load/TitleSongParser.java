/*
 * Reads only the opening song element of a tab XML stream to get its title, artist and an
 * instrument code, without parsing the rest. parse attaches this handler to a SAX reader, and
 * startElement passes the song tag's attributes to startSong. startSong stores them in the fields
 * and then throws ReadyException to stop the reader. That exception leaves parse, so a caller must
 * catch it and then read getTitle, getArtist and getInstrument.
 */
package com.velmevel.guitartabs.load;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@SuppressWarnings({"ConstantConditions"})
public class TitleSongParser extends BaseHandler
{
	private String _title = null;
	private String _artist = null;
	private int _instrument = 0;

	// Resets title and artist only; _instrument keeps its value until another song tag is read.
	protected void clearParsedData()
	{
		_title = null;
		_artist = null;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (localName.compareTo("song") == 0)
			startSong(attributes);
	}


	public void parse(XMLReader reader, InputStream inputStream)
	{
		clearParsedData();

		if (reader == null || inputStream == null)
			return;

		try {
			reader.setContentHandler(this);
			reader.parse(new InputSource(inputStream));
		}
		catch (ReadyException re) {
			// Rethrown so that the deliberate stop reaches the caller instead of being handled as
			// a failure below.
			throw re;
		}
		catch (Throwable ignored) {
			ignored.printStackTrace();
			// Any other failure leaves title and artist null.
			clearParsedData();
		}
		finally {
			try {
				inputStream.close();
			}
			catch (Throwable ignored) {
				ignored.printStackTrace();
			}
		}
	}

	public class ReadyException extends RuntimeException
	{
		private static final long serialVersionUID = 8593081291853886698L;
	}


	private void startSong(Attributes attributes)
	{
		if (attributes == null)
			return;
		try {

			try {
				_instrument = 0;
				// Instrument codes are 0 guitar (the default), 1 bass, 2 ukulele, 3 banjo and 4
				// cigar. The instrument attribute is read after bass and overrides it, so
				// bass="true" with instrument="banjo" gives 3, while an unrecognised instrument
				// value keeps the bass result.
				int index = attributes.getIndex("", "bass");
				if (index >= 0) {
					String value = attributes.getValue(index);
					if (value != null && isTrue(value))
						_instrument = 1;
				}
				index = attributes.getIndex("", "instrument");
				if (index >= 0) {
					String value = attributes.getValue(index);
					if (value != null)
						if (value.compareToIgnoreCase("ukulele") == 0)
							_instrument = 2;
						else if (value.compareToIgnoreCase("banjo") == 0)
							_instrument = 3;
						else if (value.compareToIgnoreCase("cigar") == 0)
							_instrument = 4;
						else if (value.compareToIgnoreCase("bass") == 0)
							_instrument = 1;
						else if (value.compareToIgnoreCase("guitar") == 0)
							_instrument = 0;

				}
			}
			catch (Throwable ignored) {

			}

			try {
				int index = attributes.getIndex("", "title");
				if (index >= 0) {
					String value = attributes.getValue(index);
					// A title attribute with no value becomes "Song"; when the attribute is absent
					// the field stays null.
					if (value == null)
						value = "Song";
					_title = value;
				}
			}
			catch (Throwable ignored) {

			}

			try {
				int index = attributes.getIndex("", "artist");
				if (index >= 0) {
					String value = attributes.getValue(index);
					if (value == null)
						value = "";
					_artist = value;
				}
			}
			catch (Throwable ignored) {

			}
		}
		finally {
			// stop parsing once the song header has been read
			throw new ReadyException();
		}
	}



	public String getTitle()
	{
		return _title;
	}


	public String getArtist()
	{
		return _artist;
	}

	public int getInstrument()
	{
		return _instrument;
	}


	// Only "1" exactly, or "true" in any letter case, counts as true; any other value, such as
	// "yes", is false.
	private boolean isTrue(String value)
	{
		if (value == null)
			return false;
		if (value.compareTo("1") == 0)
			return true;
		if (value.compareToIgnoreCase("true") == 0)
			return true;
		return false;
	}


	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{

	}
}
