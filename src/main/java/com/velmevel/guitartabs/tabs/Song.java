/*
 * Keeps one song's metadata (title, artist, tab author, tempo, instrument, tuning, metric)
 * together with its ordered list of Takt bars and a cursor, _activeTakt, into that list. moveLeft
 * and moveRight first let the active Takt move within itself and only then step to the
 * neighbouring bar, appending one on request. The active-bar methods read _takts.get(_activeTakt)
 * directly, so the list must hold at least one bar, for example after createEmptyTakts, before
 * they are called. The tuning predicates group tuning codes by instrument, and
 * fixTuningToInstrumentIfNeeded uses them to bring the tuning in line with the instrument.
 */
package com.velmevel.guitartabs.tabs;

import java.util.ArrayList;

public class Song
{
    /**
     * Instrument codes; setInstrument maps any other number to GUITAR.
     */
    public static final int GUITAR = 0;
    public static final int BASS = 1;
    public static final int UKULELE = 2;
    public static final int BANJO = 3;
    public static final int CIGARBOX = 4;

    // tunning consts
    public static final int TUNNING_DROPPED_D = 1;
    public static final int TUNNING_BARITONE = 2;
    public static final int TUNNING_DOWN_HALF = 3;
    public static final int TUNNING_OPEN_G = 4;
    public static final int TUNNING_OPEN_D = 5;
    public static final int TUNNING_OPEN_A = 6;
    public static final int TUNNING_DROPPED_B = 7;

    /**
     * Tuning codes stored in _tunning; the is...Tuning methods group them by instrument, and
     * isGuitarTuning accepts every code outside the bass, ukulele, banjo and cigar box groups,
     * unknown numbers included.
     */
    public static final int TUNNING_STANDARD_C_DIEZ = 30;
    public static final int TUNNING_STANDARD_C = 29;
    public static final int TUNNING_OPEN_Gm = 28;
    public static final int TUNNING_DAD_CIGAR = 27; //DAD для сигарбокса
    public static final int TUNNING_DADGAD = 26; //DADGAD гитара
    public static final int TUNNING_PORTO = 25;
    public static final int TUNNING_LOWG_UKE = 24; //укулеле тюнинг
    public static final int TUNNING_OPEN_C = 23;
    public static final int TUNNING_DOUBLE_C_BANJO = 22; //банджо с двойным С
    public static final int TUNNING_OPEN_G_BANJO = 21; //банджо настроечка
    public static final int TUNNING_DOWN_ONE = 20;//настройка с опусканием всех струн на один тон
    public static final int TUNNING_OPEN_E = 19;
    public static final int TUNNING_DROPPED_C_DIEZ = 18;
    public static final int TUNNING_D_UKE = 17; //укулеле тюнинг
    public static final int TUNNING_BARITONE_UKE = 16; //DGBE - укулеле тюнинг
    public static final int TUNNING_STANDARD_UKE = 15; //GCEA - укулеле тюнинг
    public static final int TUNNING_DROPPED_C = 14;
    public static final int TUNNING_DROPPED_DG = 13;
    public static final int TUNNING_DROPPED_A_DIEZ = 12;
    public static final int TUNNING_DOWN_HALF_BASS = 11;
    public static final int TUNNING_DROPPED_D_BASS = 10;
    public static final int TUNNING_STANDARD_BASS = 9;
    public static final int TUNNING_DROPPED_A = 8;
    public static final int TUNNING_STANDARD = 0;

    /**
     * Same limit as the literal 25 above which the Cvant text methods draw X.
     */
    public static final int MAX_PRAGCHE = 25;

    protected static final int EMPTY_TAKTS = 2; // число пустых тактов, создаваемых в createEmptyTakts

    public boolean _dist = false;

    public void setDist( boolean b )
    {
        _dist = b;
    }

    /**
     * Example: setInstrument(7) stores GUITAR; the tuning is not touched here but by
     * fixTuningToInstrumentIfNeeded.
     */
    public void setInstrument( int instrument )
    {
        if ( instrument == GUITAR )
        {
            _instrument = GUITAR;
        }
        else if ( instrument == BASS )
        {
            _instrument = BASS;
        }
        else if ( instrument == UKULELE )
        {
            _instrument = UKULELE;
        }
        else if ( instrument == BANJO )
        {
            _instrument = BANJO;
        }
        else if ( instrument == CIGARBOX )
        {
            _instrument = CIGARBOX;
        }
        else
        {
            _instrument = GUITAR;
        }
    }

    /**
     * Replaces the tuning with the instrument's default only when it does not belong to that
     * instrument. Example: BASS with TUNNING_DROPPED_D fails isBassTuning and becomes
     * TUNNING_STANDARD_BASS, while BASS with TUNNING_DROPPED_D_BASS is kept.
     */
    public void fixTuningToInstrumentIfNeeded()
    {
        if ( _instrument == GUITAR )
        {
            if ( !isGuitarTuning() )
            {
                setTunning( TUNNING_STANDARD );
            }
        }
        else if ( _instrument == BASS )
        {
            if ( !isBassTuning() )
            {
                setTunning( TUNNING_STANDARD_BASS );
            }
        }
        else if ( _instrument == UKULELE )
        {
            if ( !isUkuleleTuning() )
            {
                setTunning( TUNNING_STANDARD_UKE );
            }
        }
        else if ( _instrument == BANJO )
        {
            if ( !isBanjoTuning() )
            {
                setTunning( TUNNING_OPEN_G_BANJO );
            }
        }
        else if ( _instrument == CIGARBOX )
        {
            if ( !isCigarBoxTuning() )
            {
                setTunning( TUNNING_DAD_CIGAR );
            }
        }
    }

    public boolean isUkuleleTuning()
    {
        switch ( _tunning )
        {
            case TUNNING_STANDARD_UKE:
            case TUNNING_BARITONE_UKE:
            case TUNNING_D_UKE:
            case TUNNING_LOWG_UKE:
                return true;
        }
        return false;
    }

    public boolean isBanjoTuning()
    {
        return _tunning == TUNNING_DOUBLE_C_BANJO || _tunning == TUNNING_OPEN_G_BANJO;
    }

    public boolean isCigarBoxTuning()
    {
        return _tunning == TUNNING_DAD_CIGAR;
    }

    public boolean isBassTuning()
    {
        switch ( _tunning )
        {
            case TUNNING_STANDARD_BASS:
            case TUNNING_DROPPED_D_BASS:
            case TUNNING_DOWN_HALF_BASS:
                return true;
        }
        return false;
    }

    /**
     * Defined by exclusion, so any tuning code not claimed by another instrument counts as a
     * guitar tuning.
     */
    public boolean isGuitarTuning()
    {
        if ( isBassTuning() )
        {
            return false;
        }
        if ( isUkuleleTuning() )
        {
            return false;
        }
        if ( isBanjoTuning() )
        {
            return false;
        }
        if ( isCigarBoxTuning() )
        {
            return false;
        }
        return true;
    }

    public int getInstrument()
    {
        return _instrument;
    }

    /**
     * Stores any code without checking it against _instrument; fixTuningToInstrumentIfNeeded is
     * what reconciles the two.
     */
    public void setTunning( int tunning )
    {
        _tunning = tunning;
        return;
    }

    public int getTunning()
    {
        return _tunning;
    }

    public int getTaktsCount()
    {
        return _takts.size();
    }

    /**
     * Clamps into 0 to size-1: with 5 bars, 9 becomes 4 and -3 becomes 0. The position inside the
     * bar is left to that Takt.
     */
    public void setActiveTakt( int index )
    {
        if ( index < 0 )
        {
            index = 0;
        }
        int iCount = _takts.size();
        --iCount;
        if ( index >= iCount )
        {
            index = iCount;
        }
        _activeTakt = index;
    }

    public Cvant getActiveCvant()
    {
        // Throws if the list is empty or _activeTakt is out of range; the null check only covers a
        // null element.
        Takt t = _takts.get( _activeTakt );
        if ( t == null )
        {
            return null;
        }

        return t.getActiveCvant();
    }

    public BaseNote getActiveBaseNote()
    {
        Takt t = _takts.get( _activeTakt );
        if ( t == null )
        {
            return null;
        }
        return t.getActiveBaseNote();
    }

    /**
     * Any bar after the first means a step left is possible; on the first bar it depends on the
     * position inside it.
     */
    public boolean canMoveLeft()
    {
        if ( _activeTakt > 0 )
        {
            return true;
        }
        Takt t = _takts.get( _activeTakt );
        return t.canMoveLeft();
    }

    public boolean canMoveRight()
    {
        int iCount = _takts.size();
        if ( _activeTakt < iCount - 1 )
        {
            return true;
        }

        Takt t = _takts.get( _activeTakt );
        return t.canMoveRight();
    }

    /**
     * Prefers moving inside the bar; only at its left edge does the cursor go to the previous bar,
     * landing on its last position through setPosAtEnd. On the first bar at its left edge nothing
     * happens.
     */
    public void moveLeft()
    {
        Takt t = _takts.get( _activeTakt );
        if ( t.canMoveLeft() )
        {
            t.moveLeft();
            return;
        }
        if ( _activeTakt <= 0 )
        {
            return;
        }
        --_activeTakt;
        t = _takts.get( _activeTakt );
        t.setPosAtEnd();
        return;
    }

    public void moveRight( boolean addIfLast )
    {
        Takt t = _takts.get( _activeTakt );
        if ( t.canMoveRight() )
        {
            t.moveRight();
            return;
        }
        int iCount = _takts.size();
        // At the end of the last bar, addIfLast appends a bar so the cursor can step into it;
        // without it the size check below stops the move.
        if ( _activeTakt >= iCount - 1 && addIfLast )
        {

            addTakt();
        }

        iCount = _takts.size();
        if ( _activeTakt >= iCount - 1 )
        {
            return;
        }

        // Enters the next bar at its first position.
        ++_activeTakt;
        t = _takts.get( _activeTakt );
        t.setPosAtStart();
        return;
    }

    /**
     * Hands the duration to the active bar's setCvantsTime; what that covers inside the bar is
     * decided by Takt.
     */
    public void setCvantTime( int len )
    {
        Takt t = _takts.get( _activeTakt );
        t.setCvantsTime( len );
    }

    public void setTitle( String title )
    {
        _title = title;
    }

    public String getTitle()
    {
        return _title;
    }

    /**
     * Null is stored as an empty string, so this setter never leaves null; setTitle has no such
     * guard.
     */
    public void setArtist( String artist )
    {
        _artist = artist;
        if ( artist == null )
        {
            _artist = "";
        }
        return;
    }

    public void setTabAuthor( String author )
    {
        _author = author;
        if ( author == null )
        {
            _author = "";
        }
        return;
    }

    public String getArtist()
    {
        return _artist;
    }

    public String getTabAuthor()
    {
        return _author;
    }

    /**
     * Metrics rejected by Takt.isValidMetric change nothing.
     */
    public void setMetric( int metric )
    {
        if ( !Takt.isValidMetric( metric ) )
        {
            return;
        }

        try
        {

            _metric = metric;

            //все такты что после последнего занятого нотой удалить
            int iCount = _takts.size();
            // Removes every bar after _lastUsedTakt by deleting index i repeatedly while shrinking
            // the bound. Example: 5 bars and _lastUsedTakt 1 give i = 2, three removals and 2 bars
            // left; with _lastUsedTakt at -1 every bar goes. Remaining bars keep their own metric
            // and _activeTakt is not adjusted.
            int i = _lastUsedTakt + 1;
            if ( i < 0 )
            {
                i = 0;
            }
            for ( ; i < iCount; --iCount )
            {
                _takts.remove( i );
            }
        }
        catch ( Throwable t )
        {
            t.printStackTrace();
        }
    }

    public void createEmptyTakts()
    {
        // Appends EMPTY_TAKTS bars with the song metric and stops at the first failure.
        int iCount = EMPTY_TAKTS;
        for ( int i = 0; i < iCount; ++i )
        {
            try
            {
                // Uses _metric directly, unlike addTakt, which continues the last bar's metric.
                Takt t = new Takt( _metric );
                _takts.add( t );
            }
            catch ( Throwable tt )
            {
                tt.printStackTrace();
                return;
            }
        }
    }

    public void addTakt()
    {
        try
        {
            // Falls back to _metric only when there are no bars or the last one is null; otherwise
            // the new bar takes the last bar's metric. Any failure is dropped without a trace.
            int metric = _metric;
            int taktsCount = _takts.size();
            if ( taktsCount > 0 )
            {
                Takt lastTakt = _takts.get( taktsCount - 1 );
                if ( lastTakt != null )
                {
                    metric = lastTakt.getMetric();
                }
            }

            Takt t = new Takt( metric );
            _takts.add( t );
        }
        catch ( Throwable tt )
        {
        }


    }

    public void addTakt( Takt t )
    {
        if ( t == null )
        {
            return;
        }
        try
        {
            _takts.add( t );
        }
        catch ( Throwable tt )
        {
        }
        return;
    }

    public void insertTakt( Takt t, int pos )
    {
        if ( t == null || pos < 0 )
        {
            return;
        }
        try
        {
            // A position at or past the end appends: with 3 bars, pos 7 puts the bar at index 3.
            // _activeTakt is not shifted, so inserting before it changes which bar it names.
            if ( pos >= _takts.size() )
            {
                _takts.add( t );
                return;
            }
            _takts.add( pos, t );
        }
        catch ( Throwable tt )
        {
        }

    }

    /**
     * Gives null instead of throwing for any index outside the list.
     */
    public Takt getTakt( int index )
    {
        if ( index < 0 )
        {
            return null;
        }
        if ( index >= _takts.size() )
        {
            return null;
        }
        return _takts.get( index );
    }

    public int getActiveTaktIndex()
    {
        return _activeTakt;
    }

    /**
     * Compares the cursor with the final index; a null list counts as being on the last bar.
     */
    public boolean isLastTakt()
    {
        if ( _takts == null )
        {
            return true;
        }
        int count = _takts.size();
        return count - 1 == _activeTakt;
    }

    public boolean deleteTakt( int index )
    {
        if ( index < 0 )
        {
            return false;
        }
        int count = _takts.size();
        // The only remaining bar cannot be deleted, so this method never empties the list.
        if ( count <= 1 )
        {
            return false;
        }
        if ( index >= count )
        {
            return false;
        }

        // With the cursor on the last bar, deleting any bar moves the cursor back one.
        if ( _activeTakt == count - 1 )
        {
            _activeTakt = _activeTakt - 1;
        }

        // Anywhere else the cursor keeps its index: with 4 bars and the cursor on 2, deleting bar
        // 0 leaves the cursor on what was bar 3.
        _takts.remove( index );

        return true;
    }

    public double getBPM()
    {
        return _bpm;
    }

    public void setBPM( double bpm )
    {
        _bpm = bpm;
    }

    public void setEdited( boolean bl )
    {
        _isEdited = bl;
    }

    public boolean isEdited()
    {
        return _isEdited;
    }

    public boolean isEmpty()
    {
        try
        {
            int iCount = getTaktsCount();
            // More than 10 bars count as not empty without inspecting them; otherwise every
            // non-null bar must report isEmpty. Example: 12 blank bars give false, 3 blank bars
            // give true, and any exception gives false.
            if ( iCount > 10 )
            {
                return false;
            }

            for ( int i = 0; i < iCount; ++i )
            {
                Takt t = _takts.get( i );
                if ( t == null )
                {
                    continue;
                }

                if ( !t.isEmpty() )
                {
                    return false;
                }
            }
            return true;
        }
        catch ( Throwable t )
        {
        }

        return false;
    }


    protected String _title = "Song";
    protected String _artist = "unknown artist";
    protected String _author = "unknown author";
    /**
     * 0 is passed to new Takt by createEmptyTakts and by addTakt on an empty list until setMetric
     * stores a valid value.
     */
    protected int _metric = 0;

    protected ArrayList<Takt> _takts = new ArrayList<Takt>();
    /**
     * -1 makes setMetric remove every bar; setMetric keeps only bars up to this index.
     */
    protected int _lastUsedTakt = -1;
    /**
     * Index into _takts for the editing cursor; setActiveTakt clamps it, the move methods keep it
     * in range, and deleteTakt and insertTakt can change which bar it names.
     */
    protected int _activeTakt = 0;
    protected double _bpm = 120;
    protected boolean _isEdited = false;
    protected int _instrument = GUITAR;
    protected int _tunning = Song.TUNNING_STANDARD;
}
