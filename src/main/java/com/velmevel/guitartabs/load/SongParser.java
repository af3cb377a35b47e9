/*
 * Turns a song XML document into a Song by treating nesting depth as a small state machine: song,
 * then takt, note, cvant, and the string1 to string6 elements. A start tag is handled only if it
 * is the expected child of the current level; that builds or fills the matching object and moves
 * one level down. An end tag is recognized only for the current level's own element and moves back
 * up. Shared counters tie the levels together: _noteIndex picks the takt's note, _cvantIndex picks
 * that note's cvant, and _time carries the current cvant's duration into the string values.
 * Exceptions while reading attributes are swallowed instead of ending the parse.
 */
package com.velmevel.guitartabs.load;

import com.velmevel.guitartabs.tabs.BaseNote;
import com.velmevel.guitartabs.tabs.Cvant;
import com.velmevel.guitartabs.tabs.Song;
import com.velmevel.guitartabs.tabs.Takt;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SongParser extends BaseHandler
{
    /**
     * Created on the song start tag and returned by getSong; while it is null every deeper handler
     * returns early.
     */
    private Song         _song;
    /**
     * The takt being filled; set on the takt start tag and nulled on its end tag, so note and
     * cvant handlers skip content outside a takt.
     */
    private Takt         _takt;
    /**
     * Position of the next note in the current takt; reset to 0 for each takt and advanced on each
     * note end tag, so the third note element fills getBaseNote(2).
     */
    private int          _noteIndex;
    /**
     * Position of the next cvant in the current note; reset for each note and advanced on each
     * cvant end tag.
     */
    private int          _cvantIndex;
    /**
     * Duration of the cvant most recently started; addStringValue passes it with every position,
     * so each string value carries its cvant's time.
     */
    private int          _time;
    
    /**
     * The state is the level of the innermost recognized open element.
     */
    private static final int STATE_BASE = 0;
    private static final int STATE_SONG = 1;
    private static final int STATE_TAKT = 2;
    private static final int STATE_NOTE = 3;
    private static final int STATE_CVANT = 4;

    private int _state;
    
    /**
     * Starts at STATE_BASE with no song, so building begins only at the first song element.
     */
    protected SongParser()
    {
        _song = null;
        _takt = null;
        _noteIndex = 0;
        _cvantIndex = 0;
        _time = 8;
        
        _state = STATE_BASE;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // Dispatches on the current level. An unexpected element, such as string1 directly under
        // takt, matches nothing in that handler, so it is ignored and the state stays put.
        if(_state == STATE_CVANT)
            handleStartCVANT(uri, localName, qName, atts);
        else if(_state == STATE_NOTE)
            handleStartNOTE(uri, localName, qName, atts);
        else if(_state == STATE_TAKT)
            handleStartTAKT(uri, localName, qName, atts);
        else if(_state == STATE_SONG)
            handleStartSONG(uri, localName, qName, atts);
        else if(_state == STATE_BASE)
            handleStartBASE(uri, localName, qName, atts);
    }
    
    public void handleStartBASE(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // Elements before the song element are ignored; the state moves to STATE_SONG even when
        // the song element has no attributes.
        if(localName != null && localName.compareTo("song") == 0)
        {
            startSong(atts);
            
            _state = STATE_SONG;
        }
    }

    public void handleStartSONG(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        if(localName != null && localName.compareTo("takt") == 0)
        {
            startTakt(atts);
            
            _state = STATE_TAKT;
        }
    }

    public void handleStartTAKT(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        if(localName != null && localName.compareTo("note") == 0)
        {
            startNote(atts);
            
            _state = STATE_NOTE;
        }
    }

    public void handleStartNOTE(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        if(localName != null && localName.compareTo("cvant") == 0)
            {
            startCvant(atts);
                
            _state = STATE_CVANT;
        }
    }

    public void handleStartCVANT(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // String elements leave the state at STATE_CVANT, so several can follow in one cvant, and
        // their end tags pass through handleEndCVANT, which reacts only to cvant.
        if(localName != null && localName.compareTo("string1") == 0)
        {
            addStringValue(1, atts);
        }
        else if(localName != null && localName.compareTo("string2") == 0)
        {
            addStringValue(2, atts);
        }
        else if(localName != null && localName.compareTo("string3") == 0)
        {
            addStringValue(3, atts);
        }
        else if(localName != null && localName.compareTo("string4") == 0)
        {
            addStringValue(4, atts);
        }
        else if(localName != null && localName.compareTo("string5") == 0)
        {
            addStringValue(5, atts);
        }
        else if(localName != null && localName.compareTo("string6") == 0)
        {
            addStringValue(6, atts);
        }
    }

    private void startSong(Attributes atts)
    {
        // A new Song replaces any earlier one, so a second song element discards the first and
        // later takts go to the new one.
        _song = new Song();
        String value = null;
        
        if(atts != null)
        {
            try
            {
                // instruments: 0 guitar, 1 bass, 2 ukulele, 3 banjo, 4 cigar box
                _song.setInstrument(0);
                // The bass flag is read first and the instrument attribute second, so instrument
                // wins when both appear: bass="true" with instrument="piano" ends at 0, because
                // the final else resets it.
                int index = atts.getIndex("", "bass");
                if(index >= 0)
                {
                    value = atts.getValue(index);
                    if(value != null && isTrue(value))
                        _song.setInstrument(1);
                }

                index = atts.getIndex("", "instrument");
                if(index >= 0)
                {
                    value = atts.getValue(index);
                    if(value != null)
                    {
                        if(value.compareToIgnoreCase("bass") == 0)
                            _song.setInstrument(1);
                        else if(value.compareToIgnoreCase("ukulele") == 0)
                            _song.setInstrument(2);
                        else if(value.compareToIgnoreCase("banjo") == 0)
                            _song.setInstrument(3);
                        else if(value.compareToIgnoreCase("cigar") == 0)
                            _song.setInstrument(4);
                        else
                        _song.setInstrument(0);
                    }
                }
                
                // Runs after both attributes are read, so it sees the final instrument; a tunning
                // attribute read further down is applied after it.
                _song.fixTuningToInstrumentIfNeeded();
            }
            catch(Throwable t)
            {
            }

            // Each attribute has its own try block, so a failure on one still lets the ones after
            // it apply.
            try
            {
                int index = atts.getIndex("", "title");
                if(index >= 0)
                {
                    value = atts.getValue(index);
                    // "Song" is used only when the attribute exists but yields null; with no title
                    // attribute setTitle is never called.
                    if(value == null)
                        value = "Song";
                    _song.setTitle(value);
                }
            }
            catch(Throwable t)
            {
            }

            try
            {
                int index = atts.getIndex("", "artist");
                if(index >= 0)
                {
                    value = atts.getValue(index);
                    _song.setArtist(value);
                }
            }
            catch(Throwable t)
            {
            }

            try
            {
                int index = atts.getIndex("", "tabauthor");
                if(index >= 0)
                {
                    value = atts.getValue(index);
                    _song.setTabAuthor(value);
                }
            }
            catch(Throwable t)
            {
            }

            try
            {
                double bpm = 120.0;
                int index = atts.getIndex("", "bpm");
                if(index >= 0)
                {
                    value = atts.getValue(index);
                    if(value != null)
                    {
                        try
                        {
                            bpm = Double.valueOf(value);
                        }
                        catch(Throwable t)
                        {
                            bpm = 120.0;
                        }
                    }
                    // Out-of-range or unparsable tempos fall back to 120: "300" exceeds 250 and
                    // "abc" throws, both giving 120, while "90.5" is kept. setBPM runs only when
                    // the attribute exists.
                    if(bpm < 40.0 || bpm > 250.0)
                        bpm = 120.0;

                    _song.setBPM(bpm);
                }
            }
            catch(Throwable t)
            {
            }

            try
            {
                // Matches the attribute name tunning exactly; getTunning maps a missing or unknown
                // name to the standard constant.
                int index = atts.getIndex("", "tunning");
                if(index >= 0)
                {
                    value = atts.getValue(index);
                    int tunning = getTunning(value);
                    _song.setTunning(tunning);
                }
            }
            catch(Throwable t)
            {
            }

            try
            {
                // Distortion ends up on only if the attribute is present and isTrue accepts it.
                _song._dist = false;
                int index = atts.getIndex("", "distortion");
                if(index >= 0)
                {
                    value = atts.getValue(index);
                    if(value != null)
                    {
                        if(isTrue(value))
                            _song._dist = true;
                    }
                }
            }
            catch(Throwable t)
            {
            }
        }
    }

    /**
     * Accepts only "1" or a case-insensitive "true"; "yes", "0" and null all count as false.
     */
    private boolean isTrue(String value)
    {
        if(value == null)
            return false;
            
        if(value.compareTo("1") == 0 || value.compareToIgnoreCase("true") == 0)
            return true;
        
        return false;
    }
    
    private void startTakt(Attributes atts)
    {
        // Reset before the null check, so each takt numbers its notes from 0 whatever the previous
        // takt held.
        _noteIndex = 0;
        if(_song == null)
            return;
            
        int metrics = 0;
        String value = null;
        
        try
        {
            if(atts != null)
            {
                int index = atts.getIndex("", "metrics");
                if(index >= 0)
                {
                    value = atts.getValue(index);
                    // getMetric turns the text into a Takt metric constant, defaulting to
                    // METRIC_44; only an exception here leaves metrics at 0.
                    metrics = getMetric(value);
                }
            }
        }
        catch(Throwable t)
        {
            metrics = 0;
        }
        
        boolean startRepeat = false;
        boolean endRepeat = false;
        
        value = null;
        try
        {
            startRepeat = false;
            endRepeat = false;
            if(atts != null)
            {
                int index = atts.getIndex("", "srpt");
                if(index >= 0)
                {
                    value = atts.getValue(index);
                    if(value != null && isTrue(value))
                        startRepeat = true;
                }

                index = atts.getIndex("", "erpt");
                if(index >= 0)
                {
                    value = atts.getValue(index);
                    if(value != null && isTrue(value))
                        endRepeat = true;
                }
            }
        }
        catch(Throwable t)
        {
            endRepeat = false;
        }
        
        // The takt is added to the song as soon as it starts, so notes filled in later change an
        // object the song already holds.
        _takt = new Takt(metrics);
        if(startRepeat)
            _takt.setStartRepeat(startRepeat);
        if(endRepeat)
            _takt.setEndRepeat(endRepeat);
        
        _song.addTakt(_takt);
    }

    private void startNote(Attributes atts)
    {
        _cvantIndex = 0;
        // Notes with no song or outside a takt are skipped, but the cvant counter is already
        // reset, so the next note still starts at cvant 0.
        if(_song == null || _takt == null || _noteIndex < 0)
            return;

        int cvanttime = 8;
        String value = null;
        
        try
        {
            // Fills a note the takt already holds rather than creating one; if getBaseNote returns
            // null the attributes are dropped.
            BaseNote note = _takt.getBaseNote(_noteIndex);
            if(note != null)
            {
                cvanttime = 8;
                if(atts != null)
                {
                    int index = atts.getIndex("", "cvanttime");
                    if(index >= 0)
                    {
                        value = atts.getValue(index);
                        // With the attribute absent the note keeps the literal 8, and getTime maps
                        // null or unknown text to Cvant.TIME_8.
                        cvanttime = getTime(value);
                    }
                }
                
                note.setCvantTime(cvanttime);
            }
        }
        catch(Throwable t)
        {
        }
    }

    private void startCvant(Attributes atts)
    {
        if(_song == null || _takt == null || _cvantIndex < 0)
            return;

        int cvanttime = 8;
        String value = null;
        // _time is reset before any lookup, so if the cvant cannot be found the string values that
        // follow use 8 rather than the previous cvant's time.
        _time = cvanttime;
        
        try
        {
            BaseNote note = _takt.getBaseNote(_noteIndex);
            if(note != null)
            {
                // The cvant is taken from the note by position, so the second cvant element of a
                // note configures getCvant(1).
                Cvant cvant = note.getCvant(_cvantIndex);
                if(cvant != null)
                {
                    // Cleared before reading attributes, so connected ends true only when the
                    // attribute is "1" or "true".
                    cvant.setIsConnected(false);
                    
                    // With no attributes at all the cvant still gets time 8 below, since cvanttime
                    // was set to 8 earlier.
                    if(atts != null)
                    {
                        cvanttime = 8;
                        int index = atts.getIndex("", "cvanttime");
                        if(index >= 0)
                        {
                            value = atts.getValue(index);
                            cvanttime = getTime(value);
                        }

                        index = atts.getIndex("", "connected");
                        if(index >= 0)
                        {
                            value = atts.getValue(index);
                            if(value != null)
                            {
                                if(value.compareTo("1") == 0 || value.compareToIgnoreCase("true") == 0)
                                {
                                    cvant.setIsConnected(true);
                                }
                            }
                        }

                        index = atts.getIndex("", "tie");
                        if(index >= 0)
                        {
                            value = atts.getValue(index);
                            if(value != null)
                            {
                                if(value.compareTo("1") == 0 || value.compareToIgnoreCase("true") == 0)
                                {
                                    cvant.setTie(true);
                                }
                            }
                        }
                        
                        int bend = 0;
                        index = atts.getIndex("", "bendup");
                        if(index >= 0)
                        {
                            value = atts.getValue(index);
                            if(value != null)
                            {
                                try
                                {
                                    bend = Integer.valueOf(value);
                                }
                                catch(Throwable t)
                                {
                                    bend = 0;
                                }
                                // Bends are capped at 2 and applied only when positive: "5"
                                // becomes 2, "1" stays 1, and "0", "-1" or "abc" leave the bend
                                // unset.
                                if(bend > 2)
                                    bend = 2;                                
                                if(bend > 0)
                                    cvant.setBendUp(bend);
                            }
                        }

                        bend = 0;                        
                        index = atts.getIndex("", "benddown");
                        if(index >= 0)
                        {
                            value = atts.getValue(index);
                            if(value != null)
                            {
                                try
                                {
                                    bend = Integer.valueOf(value);
                                }
                                catch(Throwable t)
                                {
                                    bend = 0;
                                }
                                // Same cap and positivity rule as the upward bend.
                                if(bend > 2)
                                    bend = 2;
                                if(bend > 0)
                                    cvant.setBendDown(bend);
                            }
                        }
                        
                        index = atts.getIndex("", "vibrato");
                        if(index >= 0)
                        {
                            value = atts.getValue(index);
                            if(value != null)
                            {
                                if(value.compareTo("1") == 0 || value.compareToIgnoreCase("true") == 0)
                                    cvant.setVibrato(true);
                            }
                        }
                        
                        index = atts.getIndex("", "pm");
                        if(index >= 0)
                        {
                            value = atts.getValue(index);
                            if(value != null)
                            {
                                if(value.compareTo("1") == 0 || value.compareToIgnoreCase("true") == 0)
                                    cvant.setPM(true);
                            }
                        }
                        
                        int slide = 0;
                        index = atts.getIndex("", "slideup");
                        if(index >= 0)
                        {
                            value = atts.getValue(index);
                            if(value != null)
                            {
                                try
                                {
                                  slide = Integer.valueOf(value);
                                }
                                catch(Throwable t)
                                {
                                    slide = 0;
                                }
                                
                                // Slides have no upper cap, unlike bends; any positive integer
                                // such as "7" is passed on, while zero, negative or unparsable
                                // text is ignored.
                                if(slide > 0)
                                    cvant.setSlideUp(slide);
                            }
                        }
                        
                        slide = 0;
                        index = atts.getIndex("", "slidedown");
                        if(index >= 0)
                        {
                            value = atts.getValue(index);
                            if(value != null)
                            {
                                try
                                {
                                    slide = Integer.valueOf(value);
                                }
                                catch(Throwable t)
                                {
                                    slide = 0;
                                }
                                
                                if(slide > 0)
                                    cvant.setSlideDown(slide);
                            }
                        }
                   }
                    
                    // The time is set after all other attributes and copied into _time, so the
                    // string elements that follow use this cvant's duration.
                    cvant.setTime(cvanttime);
                    
                    _time = cvanttime;
                }
            }
        }
        catch(Throwable t)
        {
        }
    }

    private void addStringValue(int stringIndex, Attributes atts)
    {
        // Uses the same note and cvant indices as startCvant, so string values land on the cvant
        // whose start tag is still open.
        if(_song == null || _takt == null || _cvantIndex < 0)
            return;

        int pos = -1;
        String value = null;
        
        try
        {
            BaseNote note = _takt.getBaseNote(_noteIndex);
            if(note != null)
            {
                Cvant cvant = note.getCvant(_cvantIndex);
                if(cvant != null)
                {
                    pos = -1;
                    if(atts != null)
                    {
                        int index = atts.getIndex("", "pos");
                        if(index >= 0)
                        {
                            value = atts.getValue(index);
                            if(value != null)
                            {
                                try
                                {
                                    pos = Integer.valueOf(value);
                                }
                                catch(Throwable t)
                                {
                                    pos = -1;
                                }
                            }
                        }
                    }
                    
                    // Only non-negative positions are stored: pos="0" is kept, while a missing,
                    // negative or non-numeric pos leaves that string unset.
                    if(pos >= 0)
                        cvant.setValue(stringIndex, pos, _time);
                }
            }
        }
        catch(Throwable t)
        {
        }
    }
    
    /**
     * Matching is exact: "7_8" gives METRIC_78, while null and anything unrecognised, including
     * "4/4", give METRIC_44.
     */
    protected int getMetric(String value)
    {
        if(value == null)
            return Takt.METRIC_44;
            
        if(value.compareTo("4_4") == 0)
            return Takt.METRIC_44;
        if(value.compareTo("3_4") == 0)
            return Takt.METRIC_34;
        if(value.compareTo("2_4") == 0)
            return Takt.METRIC_24;
        if(value.compareTo("5_4") == 0)
            return Takt.METRIC_54;
        if(value.compareTo("6_4") == 0)
            return Takt.METRIC_64;
        if(value.compareTo("5_8") == 0)
            return Takt.METRIC_58;
        if(value.compareTo("7_8") == 0)
            return Takt.METRIC_78;
        if(value.compareTo("9_8") == 0)
            return Takt.METRIC_98;
        if(value.compareTo("12_8") == 0)
            return Takt.METRIC_128;
        
        return Takt.METRIC_44;
    }
    
    /**
     * Matching is exact and case-sensitive: "12" gives TIME_t8 and "24" gives TIME_t16, while null
     * or unknown text such as "8 " with a trailing space gives TIME_8.
     */
    protected int getTime(String value)
    {
        if(value == null)
            return Cvant.TIME_8;
            
        if(value.compareTo("8") == 0)
            return Cvant.TIME_8;
        if(value.compareTo("4") == 0)
            return Cvant.TIME_4;
        if(value.compareTo("16") == 0)
            return Cvant.TIME_16;
        if(value.compareTo("32") == 0)
            return Cvant.TIME_32;
        if(value.compareTo("12") == 0)
            return Cvant.TIME_t8;
        if(value.compareTo("24") == 0)
            return Cvant.TIME_t16;        
        if(value.compareTo("8point") == 0)
            return Cvant.TIME_8_TOCHKA;
        if(value.compareTo("16point") == 0)
            return Cvant.TIME_16_TOCHKA;
        if(value.compareTo("tuplet5") == 0)
            return Cvant.TIME_8_TUPLET_5;

        return Cvant.TIME_8;
    }
    
    @Override 
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Mirrors startElement: only the closing tag of the current level's own element moves the
        // state up one level.
        if(_state == STATE_CVANT)
            handleEndCVANT(uri, localName, qName);
        else if(_state == STATE_NOTE)
            handleEndNOTE(uri, localName, qName);
        else if(_state == STATE_TAKT)
            handleEndTAKT(uri, localName, qName);
        else if(_state == STATE_SONG)
            handleEndSONG(uri, localName, qName);
        else if(_state == STATE_BASE)
            handleEndBASE(uri, localName, qName);
    }
    
    public void handleEndBASE(String uri, String localName, String qName)
    {
    }

    /**
     * Closing the song returns to STATE_BASE, so a later song element would start a new Song.
     */
    public void handleEndSONG(String uri, String localName, String qName)
    {
        if(localName != null && localName.compareTo("song") == 0)
            _state = STATE_BASE;
    }

    public void handleEndTAKT(String uri, String localName, String qName)
    {
        if(localName != null && localName.compareTo("takt") == 0)
        {
            _state = STATE_SONG;
            _takt = null;
        }
    }

    public void handleEndNOTE(String uri, String localName, String qName)
    {
        if(localName != null && localName.compareTo("note") == 0)
            {
            _state = STATE_TAKT;
            // Advancing on the end tag rather than the start tag keeps _noteIndex on the open note
            // while its cvants and strings are parsed.
            _noteIndex++;
        }
    }

    public void handleEndCVANT(String uri, String localName, String qName)
    {
        if(localName != null && localName.compareTo("cvant") == 0)
        {
            _state = STATE_NOTE;
            // Likewise the cvant index advances only after the cvant closes, so addStringValue
            // still reaches the open cvant.
            _cvantIndex++;
        }
    }
    
    /**
     * Null if no song element was seen; if parsing stopped early it holds the partly built song,
     * since clearParsedData keeps it.
     */
    public Song getSong()
    {
        return _song;
    }
    
    /**
     * Lookup is case-insensitive: "DADGAD" matches dadgad, while null or any unlisted name such as
     * "drop_d" falls back to TUNNING_STANDARD.
     */
    public int getTunning(String value)
    {
        if(value == null)
            return Song.TUNNING_STANDARD;
        
        if(value.compareToIgnoreCase("standard") == 0)
            return Song.TUNNING_STANDARD;
        if(value.compareToIgnoreCase("baritone") == 0)
            return Song.TUNNING_BARITONE;
        if(value.compareToIgnoreCase("dropped_d") == 0)
            return Song.TUNNING_DROPPED_D;
        if(value.compareToIgnoreCase("dropped_half_tone") == 0)
            return Song.TUNNING_DOWN_HALF;
        if(value.compareToIgnoreCase("dropped_one_tone") == 0) 
            return Song.TUNNING_DOWN_ONE;

        if(value.compareToIgnoreCase("open_g") == 0)
            return Song.TUNNING_OPEN_G;
        if(value.compareToIgnoreCase("open_gm") == 0)
            return Song.TUNNING_OPEN_Gm;
        if(value.compareToIgnoreCase("c_standard") == 0)
            return Song.TUNNING_STANDARD_C;
        if(value.compareToIgnoreCase("cdiez_standard") == 0)
            return Song.TUNNING_STANDARD_C_DIEZ;
        if(value.compareToIgnoreCase("open_d") == 0)
            return Song.TUNNING_OPEN_D;
        if(value.compareToIgnoreCase("open_a") == 0)
            return Song.TUNNING_OPEN_A;
        if(value.compareToIgnoreCase("open_e") == 0)
            return Song.TUNNING_OPEN_E;
        if(value.compareToIgnoreCase("dropped_b") == 0)
            return Song.TUNNING_DROPPED_B;
        if(value.compareToIgnoreCase("dropped_a") == 0)
            return Song.TUNNING_DROPPED_A;
        if(value.compareToIgnoreCase("dropped_a_diez") == 0)
            return Song.TUNNING_DROPPED_A_DIEZ;
        if(value.compareToIgnoreCase("dropped_dg") == 0)
            return Song.TUNNING_DROPPED_DG;
        if(value.compareToIgnoreCase("dropped_c") == 0)
            return Song.TUNNING_DROPPED_C;
            
        if(value.compareToIgnoreCase("standard_bass") == 0)
            return Song.TUNNING_STANDARD_BASS;
        if(value.compareToIgnoreCase("dropped_d_bass") == 0)
            return Song.TUNNING_DROPPED_D_BASS;
        if(value.compareToIgnoreCase("dropped_half_tone_bass") == 0)
            return Song.TUNNING_DOWN_HALF_BASS;

        if(value.compareToIgnoreCase("standard_uke") == 0)
            return Song.TUNNING_STANDARD_UKE;
        if(value.compareToIgnoreCase("baritone_uke") == 0)
            return Song.TUNNING_BARITONE_UKE;
        if(value.compareToIgnoreCase("D_uke") == 0)
            return Song.TUNNING_D_UKE;
            
        if(value.compareToIgnoreCase("banjo_open_g") == 0)
            return Song.TUNNING_OPEN_G_BANJO;
        if(value.compareToIgnoreCase("banjo_double_c") == 0)
            return Song.TUNNING_DOUBLE_C_BANJO;
        if(value.compareToIgnoreCase("open_c") == 0)
            return Song.TUNNING_OPEN_C;
        if(value.compareToIgnoreCase("low_G_uke") == 0)
            return Song.TUNNING_LOWG_UKE;
        if(value.compareToIgnoreCase("dabeab") == 0)
            return Song.TUNNING_PORTO;
        if(value.compareToIgnoreCase("dadgad") == 0)
            return Song.TUNNING_DADGAD;
        if(value.compareToIgnoreCase("dropped_c_diez") == 0)
            return Song.TUNNING_DROPPED_C_DIEZ;
        if(value.compareToIgnoreCase("cigar_dad") == 0)
            return Song.TUNNING_DAD_CIGAR;
        
        return Song.TUNNING_STANDARD;
    }

    /**
     * Left empty, so neither the reset before parsing nor the one after a failure discards the
     * song; SongLoader creates a new SongParser for each load, so nothing carries over between
     * documents.
     */
    @Override
    protected void clearParsedData()
    {
    }
}
