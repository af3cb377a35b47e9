/*
 * Holds what sounds at one moment of a six-string tab: one Value per string with an on flag, a
 * _pragche number and a duration code, plus shared flags for connection, tie, bends, slides,
 * vibrato and pm. Callers address strings by number 1 to 6 through getStringValue, which every
 * per-string method uses and which gives null for other numbers, so those methods fall back to -1,
 * null or no action. getTime reduces the six durations to one, hasNote and isUsed report whether
 * the moment carries anything, and the text methods turn a string into the label drawn in the tab.
 */
package com.velmevel.guitartabs.tabs;

/***
 * хранит все звуки в одном времени
 */
public class Cvant
{
    /**
     * Duration codes kept in Value._timeLen; a new or cleared Value starts at TIME_8, and getTime
     * reports the smallest code among the strings that are on.
     */
    public static final int TIME_32 = 32;
    public static final int TIME_16_TOCHKA = 17;
    public static final int TIME_16 = 16;
    public static final int TIME_t16 = 24;
    public static final int TIME_8_TUPLET_5 = 20; //5 нот за 4/8
    public static final int TIME_8_TOCHKA = 9;
    public static final int TIME_8 = 8;
    public static final int TIME_t8 = 12;
    public static final int TIME_4 = 4;

    /**
     * Each Value is created once here and afterwards only mutated, never replaced, so the copy
     * constructor and copyValuesFrom write into these same objects.
     */
    protected Value _string1 = new Value();
    protected Value _string2 = new Value();
    protected Value _string3 = new Value();
    protected Value _string4 = new Value();
    protected Value _string5 = new Value();
    protected Value _string6 = new Value();

    protected boolean _isConnected = false;//является ли данное соединением между нотами
    protected boolean _tie = false;

    //если не 0, то задает величину отклонения (бенд / слайд)
    public byte _bendUp = 0, _bendDown = 0;
    /**
     * Bends and slides hold the setter's int cast to byte, so setBendUp(200) stores -56 and
     * getBendUp then reports 0; setSlideUp and setSlideDown each zero the other direction.
     */
    public byte _slideUp = 0, _slideDown = 0;

    protected boolean _vibrato = false;
    public boolean _pm = false;

    public Cvant()
    {
        clear();
    }

    /**
     * Deep copy: clear first resets this object's own Values, then every Value is copied with its
     * duration and all flags are taken over, so no Value is shared with inst.
     */
    public Cvant( Cvant inst )
    {
        clear();
        _isConnected = inst._isConnected;
        _tie = inst._tie;
        _string1.set( inst._string1 );
        _string2.set( inst._string2 );
        _string3.set( inst._string3 );
        _string4.set( inst._string4 );
        _string5.set( inst._string5 );
        _string6.set( inst._string6 );
        _bendUp = inst._bendUp;
        _bendDown = inst._bendDown;
        _slideUp = inst._slideUp;
        _slideDown = inst._slideDown;
        _vibrato = inst._vibrato;
        _pm = inst._pm;
    }

    /***
     * скопируем все ноты, но оставим таймие интервалы
     * @param instance
     */
    public void copyValuesFrom( Cvant instance )
    {
        // Null leaves this object untouched.
        if ( instance == null )
        {
            return;
        }
        // Only _on and _pragche move across; each string keeps its own _timeLen, and the
        // connection, tie, bend, slide, vibrato and pm flags stay as they were.
        _string1.setPragcheOnly( instance._string1 );
        _string2.setPragcheOnly( instance._string2 );
        _string3.setPragcheOnly( instance._string3 );
        _string4.setPragcheOnly( instance._string4 );
        _string5.setPragcheOnly( instance._string5 );
        _string6.setPragcheOnly( instance._string6 );
    }

    /**
     * Resets all six strings to off with TIME_8 and zeroes the effects, but _isConnected and _tie
     * keep their values.
     */
    public void clear()
    {
        _string1.clear();
        _string2.clear();
        _string3.clear();
        _string4.clear();
        _string5.clear();
        _string6.clear();
        _bendUp = 0;
        _bendDown = 0;
        _slideUp = 0;
        _slideDown = 0;
        _vibrato = false;
        _pm = false;
    }

    public int getTime()
    {
        // 1000 is a sentinel above every TIME_ code, and only strings that are on can lower it.
        // Example: string 2 on at 8 and string 5 on at 16 give 8.
        int l = 1000;
        if ( _string1._on && l > _string1._timeLen )
        {
            l = _string1._timeLen;
        }
        if ( _string2._on && l > _string2._timeLen )
        {
            l = _string2._timeLen;
        }
        if ( _string3._on && l > _string3._timeLen )
        {
            l = _string3._timeLen;
        }
        if ( _string4._on && l > _string4._timeLen )
        {
            l = _string4._timeLen;
        }
        if ( _string5._on && l > _string5._timeLen )
        {
            l = _string5._timeLen;
        }
        if ( _string6._on && l > _string6._timeLen )
        {
            l = _string6._timeLen;
        }
        // No string was on, so the sentinel survived and 0 is returned.
        if ( l >= 1000 )
        {
            l = 0;
        }
        return l;
    }

    /**
     * True as soon as any of the six strings is on; a string that is off counts as silent whatever
     * its _pragche holds.
     */
    public boolean hasNote()
    {
        if ( _string1._on )
        {
            return true;
        }
        if ( _string2._on )
        {
            return true;
        }
        if ( _string3._on )
        {
            return true;
        }
        if ( _string4._on )
        {
            return true;
        }
        if ( _string5._on )
        {
            return true;
        }
        if ( _string6._on )
        {
            return true;
        }
        return false;
    }

    /**
     * A connection or a tie counts as use even when no string is on.
     */
    public boolean isUsed()
    {
        if ( _isConnected )
        {
            return true;
        }
        if ( _tie )
        {
            return true;
        }
        if ( hasNote() )
        {
            return true;
        }
        return false;
    }

    public boolean isConnected()
    {
        return _isConnected;
    }

    public boolean isTie()
    {
        return _tie;
    }

    /**
     * Maps 1 to 6 onto the per-string fields; any other number, including 0, gives null.
     */
    protected Value getStringValue( int stringNumber )
    {
        switch ( stringNumber )
        {
            case 1:
                return _string1;
            case 2:
                return _string2;
            case 3:
                return _string3;
            case 4:
                return _string4;
            case 5:
                return _string5;
            case 6:
                return _string6;
        }
        return null;
    }

    /**
     * Gives -1 both for an invalid string number and for a string that is off, so callers cannot
     * tell the two apart; otherwise the stored _pragche.
     */
    public int getStringPragche( int stringNumber )
    {
        Value v = getStringValue( stringNumber );
        if ( v == null )
        {
            return -1;
        }
        if ( !v._on )
        {
            return -1;
        }
        return v._pragche;
    }

    public String getStringValueText( int stringNumber )
    {
        Value v = getStringValue( stringNumber );
        if ( v == null )
        {
            return null;
        }
        if ( !v._on )
        {
            return null;
        }

        // Values above 25, the same limit as Song.MAX_PRAGCHE, are drawn as X; otherwise the
        // decimal number, so 7 gives "7" and 30 gives "X".
        if ( v._pragche > 25 )
        {
            return "X";
        }
        return "" + v._pragche;
    }

    public String getStringValueTextBanjo( int stringNumber )
    {
        Value value = getStringValue( stringNumber );
        if ( value == null )
        {
            return null;
        }
        if ( !value._on )
        {
            return null;
        }

        if ( value._pragche > 25 )
        {
            return "X";
        }
        // On string 6 any value up to 5 is shown as 0: string 6 at 3 gives "0", while string 5 at
        // 3 gives "3".
        if ( stringNumber == 6 && value._pragche <= 5 )
        {
            return "0";
        }
        return "" + value._pragche;
    }

    public void setValue( int stringNumber, int pragche, int timeLen )
    {
        // Negative values are ignored and leave both the string and _isConnected as they were.
        if ( pragche < 0 )
        {
            return;
        }
        Value v = getStringValue( stringNumber );
        if ( v == null )
        {
            return;
        }
        // Writing a note switches the string on with the given duration and clears _isConnected.
        v.set( pragche, timeLen );
        _isConnected = false;
    }

    /**
     * Sets the same duration on all six strings, off ones included; getStringValue never gives
     * null for 1 to 6, so every branch runs.
     */
    public void setTime( int newTime )
    {
        Value v;
        v = getStringValue( 1 );
        if ( v != null )
        {
            v.setTime( newTime );
        }
        v = getStringValue( 2 );
        if ( v != null )
        {
            v.setTime( newTime );
        }
        v = getStringValue( 3 );
        if ( v != null )
        {
            v.setTime( newTime );
        }
        v = getStringValue( 4 );
        if ( v != null )
        {
            v.setTime( newTime );
        }
        v = getStringValue( 5 );
        if ( v != null )
        {
            v.setTime( newTime );
        }
        v = getStringValue( 6 );
        if ( v != null )
        {
            v.setTime( newTime );
        }

        return;
    }

    /**
     * Returns one string to off with TIME_8; out-of-range numbers are ignored and the shared flags
     * are not changed.
     */
    public void removeValue( int stringNumber )
    {
        Value v = getStringValue( stringNumber );
        if ( v == null )
        {
            return;
        }
        v.clear();
    }

    public void setIsConnected( boolean isConnected )
    {
        _isConnected = isConnected;
    }

    public void setTie( boolean tie )
    {
        _tie = tie;
    }

    public void setVibrato( boolean isVibrato )
    {
        _vibrato = isVibrato;
    }

    public boolean isVibrato()
    {
        return _vibrato;
    }

    public void setBendUp( int bend )
    {
        _bendUp = (byte)bend;
    }

    public boolean isBendUp()
    {
        return _bendUp > 0;
    }

    /**
     * Negative stored values are reported as 0, matching isBendUp, which only counts positive
     * values.
     */
    public int getBendUp()
    {
        if ( _bendUp <= 0 )
        {
            return 0;
        }
        return (int)_bendUp;
    }

    public void setBendDown( int bend )
    {
        _bendDown = (byte)bend;
    }

    public boolean isBendDown()
    {
        return _bendDown > 0;
    }

    public int getBendDown()
    {
        if ( _bendDown <= 0 )
        {
            return 0;
        }
        return (int)_bendDown;
    }

    public boolean isPM()
    {
        return _pm;
    }

    public void setPM( boolean bl )
    {
        _pm = bl;
    }

    /**
     * Compares only what getStringPragche reports per string: two strings that are off match
     * whatever their stored values, and durations, ties and effects are ignored. Example: string 1
     * at 3 in both and all others off gives true even when the durations differ.
     */
    public boolean isSameValue( Cvant cvant )
    {
        if ( cvant == null )
        {
            return false;
        }
        int v1 = getStringPragche( 1 );
        int v2 = cvant.getStringPragche( 1 );
        if ( v1 != v2 )
        {
            return false;
        }

        v1 = getStringPragche( 2 );
        v2 = cvant.getStringPragche( 2 );
        if ( v1 != v2 )
        {
            return false;
        }

        v1 = getStringPragche( 3 );
        v2 = cvant.getStringPragche( 3 );
        if ( v1 != v2 )
        {
            return false;
        }

        v1 = getStringPragche( 4 );
        v2 = cvant.getStringPragche( 4 );
        if ( v1 != v2 )
        {
            return false;
        }

        v1 = getStringPragche( 5 );
        v2 = cvant.getStringPragche( 5 );
        if ( v1 != v2 )
        {
            return false;
        }

        v1 = getStringPragche( 6 );
        v2 = cvant.getStringPragche( 6 );
        if ( v1 != v2 )
        {
            return false;
        }

        return true;
    }

    /**
     * Setting one direction zeroes the other, so setSlideUp(0) clears both slides.
     */
    public void setSlideUp( int slideUp )
    {
        _slideDown = 0;
        _slideUp = (byte)slideUp;
    }

    public boolean isSlideUp()
    {
        return _slideUp > 0;
    }

    public int getSlideUp()
    {
        if ( _slideUp <= 0 )
        {
            return 0;
        }
        return (int)_slideUp;
    }

    public void setSlideDown( int slideDown )
    {
        _slideUp = 0;
        _slideDown = (byte)slideDown;
    }

    public boolean isSlideDown()
    {
        return _slideDown > 0;
    }

    public int getSlideDown()
    {
        if ( _slideDown <= 0 )
        {
            return 0;
        }
        return (int)_slideDown;
    }

    public void clearBends()
    {
        _bendDown = 0;
        _bendUp = 0;
    }

    public void clearSlides()
    {
        _slideDown = 0;
        _slideUp = 0;
    }

    /**
     * One string's state at this moment; _timeLen is kept even while _on is false, so a string
     * switched off by setPragcheOnly still holds its duration.
     */
    public static class Value
    {
        protected boolean _on = false;
        protected int _pragche = 0;
        protected int _timeLen = TIME_8;

        public void set( Value instance )
        {
            if ( instance == null )
            {
                return;
            }
            _on = instance._on;
            _pragche = instance._pragche;
            _timeLen = instance._timeLen;
        }

        /**
         * Leaves _timeLen alone, which is what lets copyValuesFrom keep each string's duration.
         */
        public void setPragcheOnly( Value instance )
        {
            if ( instance == null )
            {
                return;
            }
            _on = instance._on;
            _pragche = instance._pragche;
        }

        public void clear()
        {
            _on = false;
            _pragche = 0;
            _timeLen = TIME_8;
        }

        public boolean isON()
        {
            return _on;
        }

        /**
         * Storing any value switches the string on; there is no range check here.
         */
        public void set( int prag, int timeLen )
        {
            _pragche = prag;
            _timeLen = timeLen;
            _on = true;
        }

        public void setTime( int timeLen )
        {
            _timeLen = timeLen;
        }
    }
}
