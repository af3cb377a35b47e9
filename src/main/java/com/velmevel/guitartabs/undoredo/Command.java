/*
 * Records one undoable edit as before and after snapshots. startAction saves the active takt and
 * the cursor position before the edit, and nextTaktWillBeChanged can add the following takt.
 * endAction saves the same takts and the new cursor afterwards. undo writes the before copies back
 * and restores the old cursor, while redo writes the after copies and restores the new cursor.
 * Takt inserts and deletes are replayed by inserting or deleting a takt instead.
 */
package com.velmevel.guitartabs.undoredo;

import com.velmevel.guitartabs.tabs.BaseNote;
import com.velmevel.guitartabs.tabs.Cvant;
import com.velmevel.guitartabs.tabs.Song;
import com.velmevel.guitartabs.tabs.Takt;

public class Command {
    public static final int CMD_EMPTY =     -1;
    public static final int CMD_EDIT =      0;
    public static final int CMD_TIME =      1;
    public static final int CMD_EDIT_TAKT = 2;
    public static final int CMD_DELETE_TAKT = 3;
    public static final int CMD_INSERT_TAKT = 4;

    /**
     * Cursor before the edit (takt, base note, cvant); -1 while unset.
     */
    protected int _taktIndex = -1;
    protected int _noteIndex = -1;
    protected int _cvantIndex = -1;
    /**
     * Cursor after the edit, filled by endAction and used by redo.
     */
    protected int _taktIndex2 = -1;
    protected int _noteIndex2 = -1;
    protected int _cvantIndex2 = -1;
    /**
     * Takt copies: the _org ones are taken before the edit and the _new ones after it. The 1
     * copies belong to _taktIndex and the 2 copies to _taktIndex+1.
     */
    protected Takt _orgTakt1 = null;
    protected Takt _orgTakt2 = null;
    protected Takt _newTakt1 = null;
    protected Takt _newTakt2 = null;
    protected int _type = CMD_EMPTY;

    public Command() {
        clear();
    }

    public void clear() {
        _taktIndex = -1;
        _noteIndex = -1;
        _cvantIndex = -1;
        _taktIndex2 = -1;
        _noteIndex2 = -1;
        _cvantIndex2 = -1;
        _orgTakt1 = null;
        _orgTakt2 = null;
        _newTakt1 = null;
        _newTakt2 = null;
        _type = CMD_EMPTY;
    }

    /**
     * Copies the field values; the Takt snapshots end up shared by reference between both
     * commands, not duplicated.
     */
    public void copyFrom(Command cmd) {
        if (cmd == null) return;
        _taktIndex = cmd._taktIndex;
        _noteIndex = cmd._noteIndex;
        _cvantIndex = cmd._cvantIndex;
        _taktIndex2 = cmd._taktIndex2;
        _noteIndex2 = cmd._noteIndex2;
        _cvantIndex2 = cmd._cvantIndex2;
        _orgTakt1 = cmd._orgTakt1;
        _orgTakt2 = cmd._orgTakt2;
        _newTakt1 = cmd._newTakt1;
        _newTakt2 = cmd._newTakt2;
        _type = cmd._type;
    }

    /**
     * If the takt, note or cvant at the cursor is missing, the command is cleared back to
     * CMD_EMPTY, which undo and redo then ignore.
     */
    public void startAction(int type, Song song) {
        clear();
        if (song == null) return;

        _type = type;
        _taktIndex = song.getActiveTaktIndex();
        Takt takt = song.getTakt(_taktIndex);   // current takt
        if (takt == null) {
            clear();
            return; // error
        }
        _noteIndex = takt.getActiveBaseNoteIndex();
        BaseNote baseNote = takt.getBaseNote(_noteIndex);
        if (baseNote == null) {
            clear();
            return; // error
        }
        _cvantIndex = baseNote.getActiveCvantIndex();
        Cvant cvant = baseNote.getCvant(_cvantIndex);
        if (cvant == null) {
            clear();
            return; // error
        }

        // Inserting takes no snapshot, because undo deletes the takt and redo inserts an empty
        // one. _orgTakt1 therefore stays null, and endAction takes no after copy either.
        if (_type == CMD_INSERT_TAKT) return;

        // The snapshot is a new Takt with the same metric, so copyFrom fills matching lengths with
        // newly built BaseNote objects rather than the song's own ones.
        _orgTakt1 = new Takt(takt.getMetric());
        _orgTakt1.copyFrom(takt);
    }

    /**
     * Call between startAction and endAction, before the next takt is edited; it relies on
     * _taktIndex set by startAction.
     */
    public void nextTaktWillBeChanged(Song song) {
        if (song == null) return;
        Takt takt = song.getTakt(_taktIndex+1);
        if (takt != null) {
            _orgTakt2 = new Takt(takt.getMetric());
            _orgTakt2.copyFrom(takt);
        }
    }

    public void endAction(Song song) {
        if (song == null) {
            clear();
            return;
        }
        // After copies are taken only for takts that have a before copy. A command that never
        // called nextTaktWillBeChanged leaves _newTakt2 null, and redo skips that takt.
        if (_orgTakt1 != null) {
            Takt takt = song.getTakt(_taktIndex);
            if (takt != null) {
                _newTakt1 = new Takt(takt.getMetric());
                _newTakt1.copyFrom(takt);
            }
        }
        if (_orgTakt2 != null) {
            Takt takt = song.getTakt(_taktIndex+1);
            if (takt != null) {
                _newTakt2 = new Takt(takt.getMetric());
                _newTakt2.copyFrom(takt);
            }
        }
        _taktIndex2 = song.getActiveTaktIndex();
        Takt takt = song.getTakt(_taktIndex2);   // current takt
        if (takt == null) return; // error
        _noteIndex2 = takt.getActiveBaseNoteIndex();
        BaseNote baseNote = takt.getBaseNote(_noteIndex2);
        if (baseNote == null) return; // error
        _cvantIndex2 = baseNote.getActiveCvantIndex();
    }

    /**
     * Falls back to cvant 0 when the stored cvant index no longer exists. Returns false only when
     * the takt or note is missing, and in that case changes nothing in the song.
     */
    private boolean activatePos(Song song, int taktIndex, int noteIndex, int cvantIndex) {
        Takt takt = song.getTakt(taktIndex);
        if (takt == null) return false;
        BaseNote baseNote = takt.getBaseNote(noteIndex);
        if (baseNote == null) return false;
        Cvant cvant = baseNote.getCvant(cvantIndex);
        if (cvant == null) {
            cvant = baseNote.getCvant(0);
            if (cvant == null) return false;
            cvantIndex = 0;
        }
        baseNote.setActiveCvant(cvantIndex);
        takt.setActiveBaseNote(noteIndex);
        song.setActiveTakt(taktIndex);
        return true;
    }

    /**
     * Reshapes the song's takt to the snapshot's metric before copying. For example, a takt now in
     * 4/4 being restored to a 3/4 snapshot is cut to 3 notes, and all 3 are replaced.
     */
    private void copyTaktOnPos(Song song, Takt oTakt, int index) {
        if (song == null || oTakt == null) return;
        Takt takt = song.getTakt(index);
        if (takt != null) {
            takt.clear();
            takt.setMetrics(oTakt.getMetric());
            takt.copyFrom(oTakt);
        }
    }

    public void undo(Song song) {
        if (song==null || _type==CMD_EMPTY) return;
        Takt takt;
        switch (_type) {
            case CMD_INSERT_TAKT:
                // Deletes the takt at the after cursor only if that position can still be
                // activated, then returns the cursor to its place before the insert.
                if (activatePos(song, _taktIndex2, _noteIndex2, _cvantIndex2)) {
                    song.deleteTakt(_taktIndex2);
                    activatePos(song, _taktIndex, _noteIndex, _cvantIndex);
                }
                break;

            case CMD_DELETE_TAKT:
                if (_orgTakt1 != null) {
                    // Inserts a fresh copy rather than _orgTakt1 itself, so the snapshot stays out
                    // of the song and can be used again after a redo.
                    takt = new Takt(_orgTakt1.getMetric());
                    takt.copyFrom(_orgTakt1);
                    song.insertTakt(takt, _taktIndex);
                }
                activatePos(song, _taktIndex, _noteIndex, _cvantIndex);
                break;

            default:
                if (_orgTakt1 != null) copyTaktOnPos(song, _orgTakt1, _taktIndex);
                if (_orgTakt2 != null) copyTaktOnPos(song, _orgTakt2, _taktIndex+1);
                activatePos(song, _taktIndex, _noteIndex, _cvantIndex);
        }
    }

    public void redo(Song song) {
        if (song==null || _type==CMD_EMPTY) return;
        Takt takt;
        switch (_type) {
            case CMD_INSERT_TAKT:
                takt = song.getTakt(_taktIndex);
                if (takt != null) {
                    // Redoing an insert places an empty takt with the metric of the takt at
                    // _taktIndex right after it; no stored content is involved.
                    song.insertTakt(new Takt(takt.getMetric()), _taktIndex+1);
                }
                activatePos(song, _taktIndex2, _noteIndex2, _cvantIndex2);
                break;

            case CMD_DELETE_TAKT:
                song.deleteTakt(_taktIndex);
                activatePos(song, _taktIndex2, _noteIndex2, _cvantIndex2);
                break;

            default:
                if (_newTakt1 != null) copyTaktOnPos(song, _newTakt1, _taktIndex);
                if (_newTakt2 != null) copyTaktOnPos(song, _newTakt2, _taktIndex+1);
                activatePos(song, _taktIndex2, _noteIndex2, _cvantIndex2);
        }
    }
}
