/*
 * Models one bar of tablature as an array of BaseNote objects, one per beat, with a cursor
 * (_activeNote) on one of them and start and end repeat flags. The metric sets how many notes
 * there are and which base they use. setMetrics runs from the constructor and always builds the
 * array, so most later methods index it directly. Cursor moves step through the cvants inside the
 * active BaseNote first and cross into a neighbouring note only when that note reports it cannot
 * move further. copyFrom transfers notes only, so callers first create the target with the
 * source's metric to get matching lengths.
 */
package com.velmevel.guitartabs.tabs;

public class Takt {
    /**
     * Base passed to each new BaseNote: metrics below 10 get BASE_4, the rest BASE_8, except 12/8.
     */
    public static final int BASE_4 = 0;               // quarter-note base
    public static final int BASE_8 = 1;               // eighth-note base

    // Metric
    public static final int METRIC_44 = 0;            // 4/4
    public static final int METRIC_34 = 1;            // 3/4
    public static final int METRIC_24 = 2;            // 2/4
    public static final int METRIC_54 = 3;            // 5/4
    public static final int METRIC_64 = 4;            // 6/4
    /**
     * Eighth-based metrics are numbered from 11, which the test metric<10 in setMetrics relies on
     * to choose BASE_8.
     */
    public static final int METRIC_58 = 11;           // 5/8
    public static final int METRIC_78 = 12;           // 7/8
    public static final int METRIC_98 = 13;           // 9/8
    public static final int METRIC_128 = 14;          // 12/8

    public int _base = BASE_4;
    protected BaseNote _baseNotes[] = null;
    /**
     * Index into _baseNotes of the note the cursor is on; setMetrics and setActiveBaseNote keep it
     * below the array length.
     */
    protected int _activeNote = 0;
    public int _metric = METRIC_44;
    public boolean _startRepeat = false;
    public boolean _endRepeat = false;

    public Takt(int metric) {
        setMetrics(metric);
    }

    //
    // repetitor on start takt
    public boolean isStartRepeat() {
        return _startRepeat;
    }

    //
    // repetitor on the end of takt
    public boolean isEndRepeat() {
        return _endRepeat;
    }

    public void setStartRepeat(boolean repeat) {
        _startRepeat = repeat;
    }

    public void setEndRepeat(boolean repeat) {
        _endRepeat = repeat;
    }

    // Sets all elements empty
    public void clear() {
        // Clears each note's content in place; the number of notes and the metric stay as they
        // are.
        if (_baseNotes == null) return;
        int mLen = _baseNotes.length;
        for (int i = 0; i < mLen; i++) {
            if (_baseNotes[i] != null) {
                 _baseNotes[i].clear();
            }
        }
    }

    // copies the base notes of another takt, as many as fit
    public void copyFrom(Takt oldTakt) {
        if (oldTakt == null) return;
        try {
            // Copies min(own count, source count) notes, so a 4-note takt copying a 3-note one
            // replaces notes 0..2 and keeps its own note 3. A null source note becomes null here,
            // and any Throwable stops the copy quietly, keeping the notes copied so far.
            int bnLen = _baseNotes.length;
            int om_bnLen = oldTakt.getBaseNotesCount();
            for (int i = 0 ; i<om_bnLen && i<bnLen; i++) {
                BaseNote om_baseNote = oldTakt.getBaseNote(i);
                BaseNote bnCopy = (om_baseNote != null) ? new BaseNote(om_baseNote) : null;
                _baseNotes[i] = bnCopy;
            }
        }
        catch (Throwable th) {}
    }

    // Sets takt metrics
    //
    // metric - takt metric - 4/4, 3/4 etc...
    public void setMetrics(int metric) {
        // org_base is the base before the change; if the new metric uses another base, the old
        // notes are not reused and all are rebuilt.
        int org_base = _base;
        int bArr = (metric<10) ? BASE_4 : BASE_8;
        _base = bArr;
        _metric = metric;

        int tlen = 4;
        switch (metric) {
            case        METRIC_24:      tlen = 2;   break;
            case        METRIC_34:      tlen = 3;   break;
            case        METRIC_44:      tlen = 4;   break;
            case        METRIC_54:      tlen = 5;   break;
            case        METRIC_64:      tlen = 6;   break;
            case        METRIC_58:      tlen = 5;   break;
            case        METRIC_78:      tlen = 7;   break;
            case        METRIC_98:      tlen = 9;   break;
            // 12/8 is treated as 6 quarter-based beats, overriding the BASE_8 chosen above.
            case        METRIC_128:     tlen = 6; _base = BASE_4;   break;
            // Unknown codes fall back to 4/4, so after this method _metric holds a value that
            // isValidMetric accepts.
            default:
                tlen = 4;
                _base = BASE_4;
                _metric =  METRIC_44;
                break;
        }
        BaseNote newBaseNotes[] = new BaseNote[tlen];
        // The cursor stays inside a shorter bar.
        if (_activeNote >= tlen) _activeNote = tlen-1;
        // A fresh array is built when there is none yet (the constructor) or the base changed; for
        // example, 4/4 to 7/8 switches BASE_4 to BASE_8 and yields 7 new empty notes.
        if (_baseNotes == null || _base != org_base) {
            for (int i=0; i<tlen; i++) {
                BaseNote bn = new BaseNote (8, _base);
                newBaseNotes[i] = bn;
            }
            _baseNotes = newBaseNotes;
            return;
        }

        // With the same base, the first min(old, new) notes are kept and the rest padded. 4/4 to
        // 6/4 keeps notes 0..3 and adds 4..5; 4/4 to 12/8 also keeps all 4, because 12/8 stays
        // BASE_4.
        int oldTlen = _baseNotes.length;
        if (oldTlen > tlen) oldTlen = tlen;
        int i = 0;
        for (; i<oldTlen; i++) {
            newBaseNotes[i] = _baseNotes[i];
        }
        for (; i<tlen; i++) {
            BaseNote bn = new BaseNote(8, _base);
            newBaseNotes[i] = bn;
        }
        _baseNotes = newBaseNotes;
    }

    public static boolean isValidMetric(int metric) {
        switch (metric) {
            case METRIC_24:
            case METRIC_34:
            case METRIC_44:
            case METRIC_54:
            case METRIC_64:
            case METRIC_58:
            case METRIC_78:
            case METRIC_98:
            case METRIC_128:    return true;
            default: return false;
        }
    }

    public int getMetric() {
        return _metric;
    }

    // gets the count of the array of base notes
    public int getBaseNotesCount() {
        if (_baseNotes==null) return 0;
        return _baseNotes.length;
    }

    // gets base note on specific index
    public BaseNote getBaseNote(int index) {
        // Returns null for any index outside the array instead of throwing; Command checks for
        // this null to detect an invalid position.
        if (index<0) return null;
        if (index>=_baseNotes.length) return null;
        return _baseNotes[index];
    }

    // gets active base note
    protected BaseNote getActiveBaseNote() {
        return _baseNotes[_activeNote];
    }

    // Sets active BaseNote
    // index - note index
    public void setActiveBaseNote(int index) {
        // Clamps into range: -3 gives 0, and 9 on a 4-note takt gives 3.
        _activeNote = (index<0) ? 0 : index;
        if (_activeNote >= _baseNotes.length) _activeNote = _baseNotes.length-1;
    }

    public int getActiveBaseNoteIndex() {
        return _activeNote;
    }

    // gets active takt cvant
    public Cvant getActiveCvant() {
        BaseNote activeNote = _baseNotes[_activeNote];
        return activeNote.getActiveCvant();
    }

    // can move left to previous cvant.
    public boolean canMoveLeft() {
        // At the first note, only the note itself can tell whether a cvant lies to the left; at
        // any later note the previous note is reachable.
        if (_activeNote>0) return true;
        else {
            BaseNote p_aBaseNote = _baseNotes[_activeNote];
            return p_aBaseNote.canMoveLeft();
        }
    }

    // can move right to next cvant.
    public boolean canMoveRight() {
        // Mirror of canMoveLeft: any note before the last can step right, and at the last note the
        // note itself decides.
        if (_activeNote<(_baseNotes.length-1)) return true;
        else {
            BaseNote n_aBaseNote = _baseNotes[_activeNote];
            return n_aBaseNote.canMoveRight();
        }
    }

    // moves active cvant position.
    public void moveLeft() {
        // Moves inside the active note while possible; otherwise steps to the previous note with
        // its cursor on its last cvant, so moving left from the start of note 2 lands at the end
        // of note 1. At the first note with no room left, nothing changes.
        BaseNote aBaseNote = _baseNotes[_activeNote];
        if (aBaseNote.canMoveLeft()) aBaseNote.moveLeft();
        else if (_activeNote > 0) {
            _activeNote--;
            BaseNote p_aBaseNote = _baseNotes[_activeNote];
            p_aBaseNote.setActiveCvantToEnd();
        }
    }

    // moves active note position to right.
    public void moveRight() {
        // Mirror of moveLeft: the next note is entered at its first cvant, and at the last note
        // with no room left nothing changes.
        BaseNote aBaseNote = _baseNotes[_activeNote];
        if (aBaseNote.canMoveRight()) aBaseNote.moveRight();
        else if (_activeNote < (_baseNotes.length-1)) {
            _activeNote++;
            BaseNote n_aBaseNote = _baseNotes[_activeNote];
            n_aBaseNote.setActiveCvantToStart();
        }
    }

    // Sets time of the cvants of active base note
    public void setCvantsTime(int time) {
        BaseNote aBaseNote = _baseNotes[_activeNote];
        aBaseNote.setCvantTime(time);
    }

    // Sets active position at the end
    public void setPosAtEnd() {
        // Puts the cursor on the last cvant of the last note; setPosAtStart below puts it on the
        // first cvant of note 0.
        _activeNote = _baseNotes.length-1;
        BaseNote aBaseNote = _baseNotes[_activeNote];
        aBaseNote.setActiveCvantToEnd();
    }

    public void setPosAtStart() {
        _activeNote = 0;
        BaseNote aBaseNote = _baseNotes[_activeNote];
        aBaseNote.setActiveCvantToStart();
    }

    public int getBase() {
        return _base;
    }

    // checks all base notes
    // retuns true if all the notes are empty
    public boolean isEmpty() {
        // Null entries count as empty; the first non-empty note ends the scan with false.
        if (_baseNotes == null) return true;
        int len = _baseNotes.length;
        if (len<=0) return true;
        for (int i=0; i<len; i++) {
            BaseNote aBaseNote = _baseNotes[i];
            if (aBaseNote != null) {
                if (aBaseNote.isEmpty() == false) return false;
            }
        }
        return true;
    }
}
