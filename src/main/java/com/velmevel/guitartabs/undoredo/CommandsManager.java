/*
 * Keeps up to the last 10 Commands in an array as undo and redo history, with _pos on the last
 * applied command and _len marking where redoable commands end. An edit goes through startAction,
 * which picks slot _pos+1, then endAction, which commits it, advances _pos and drops any redo
 * entries beyond it. When the array is full, the oldest command is dropped by shifting every slot
 * down by one. Command objects already in slots are cleared and reused rather than replaced.
 */
package com.velmevel.guitartabs.undoredo;

import com.velmevel.guitartabs.tabs.Song;

public class CommandsManager {
    private static final int COMMANDS_LEN = 10;     // maximum length of the last commands

    private Command _commands[] = new Command[COMMANDS_LEN];
    private int _pos = -1;                  // Current position. Next command redo should be _pos+1. If -1 there is no command before init
    private int _len = 0;                   // Commands array length. Maximum undo allowed. If 0 there is no command
    /**
     * _actionStarted and _cmd tie endAction and nextTaktWillBeChanged to the startAction before
     * them; if startAction throws, _cmd is null and those later calls do nothing.
     */
    private boolean _actionStarted = false;
    private Command _cmd = null;

    public CommandsManager() {
        clear();
    }

    public void clear() {
        _pos = -1;
        _len = 0;
        _cmd = null;
        _actionStarted = false;
        if (_commands == null) return;
        int len = _commands.length;
        for (int i=0; i<len; i++) {
            _commands[i] = null;
        }
    }

    public void startAction(int type, Song song) {
        try {
            _actionStarted = true;
            int curIndex = _pos + 1;
            if (_pos < 0) curIndex = 0;
            // History full: with _pos=9, curIndex is 10, so the slots shift down, _pos becomes 8
            // and the new command goes into slot 9. endAction then moves _pos back to 9.
            if (curIndex >= _commands.length) {
                shiftCommands();
                curIndex = _commands.length - 1;
            }
            _cmd = _commands[curIndex];
            if (_cmd == null) {
                _cmd = new Command();
                _commands[_len] = _cmd;
            } else _cmd.clear();
            _cmd.startAction(type, song);
        } catch (Throwable th) {
            _cmd = null;
        }
    }

    public void nextTaktWillBeChanged(Song song) {
        if (!_actionStarted) return;
        if (_cmd == null) return;
        try {
            _cmd.nextTaktWillBeChanged(song);
        } catch (Throwable th) {}
    }

    /**
     * The slot keeps a cleared CMD_EMPTY command. That slot may have held the next redo step, so
     * nothing after _pos can be redone.
     */
    public void cancelAction() {
        _actionStarted = false;
        if (_cmd == null) return;
        _len = _pos + 1;
        try {
            _cmd.clear();
        } catch (Throwable th) {}
    }

    public void endAction(Song song) {
        if (!_actionStarted) return;
        if (_cmd == null ) return;
        try {
            _cmd.endAction(song);
            if (_pos < 0) _pos = 0;
            else _pos++;
            if (_pos >= _commands.length) {
                _pos = _commands.length-1;
            }
            _commands[_pos] = _cmd;
            _cmd = null;

            // Committing makes this the newest command. For example, after two undos from _pos=4
            // to _pos=2, a new edit lands in slot 3 and slot 4 is cleared, so neither undone
            // command can be redone.
            _len = _pos + 1;
            int mLen = _commands.length;
            for (int i=_pos+1; i<mLen; i++) {
                Command cmd = _commands[i];
                if (cmd != null) {
                    if (cmd._type != Command.CMD_EMPTY) cmd.clear();
                }
            }
        } catch (Throwable th) {}
        _actionStarted = false;
     }

     /**
      * Copies each slot from the next one, so the command in slot 0 is lost, and the last slot is
      * cleared. _pos moves back so it still points at the same command, and _len is left as it
      * was.
      */
     private void shiftCommands() {
        int arrLen = _commands.length;
        for (int i=1; i<arrLen; i++) {
            Command curCmd = _commands[i-1];
            Command nxtCmd = _commands[i];
            if (curCmd != null) {
                if (nxtCmd != null) curCmd.copyFrom(nxtCmd);
                else curCmd.clear();
            } else {
                curCmd = new Command();
                _commands[i-1] = curCmd;
                if (nxtCmd != null) curCmd.copyFrom(nxtCmd);
            }
        }
        Command lastCmd = _commands[arrLen-1];
        if (lastCmd != null) lastCmd.clear();
        _pos--;
    }

    public void undo(Song song) {
        if (song == null || _len <= 0) return;
        // Undo applies the command at _pos and moves _pos back. For example, _pos=2 undoes slot 2
        // and leaves _pos=1, so the next redo applies slot 2 again. A null slot or any exception
        // clears the whole history.
        if (_pos >= _len) {
            _pos = _len-1;
        }
        if (_pos < 0) return;
        try {
            Command cmd = _commands[_pos];
            if (cmd == null) {
                clear();
                return;
            }
            cmd.undo(song);
            _pos--;
        } catch (Throwable th) {
            clear();
            return;
        }
    }

    public void redo(Song song) {
        if (song == null || _len <= 0) return;
        // Redo works only while _pos is below the last valid slot _len-1. Unlike undo, an
        // exception here leaves the history and _pos untouched.
        int ic = _len-1;
        if (_pos >= ic) {
            return;
        }
        try {
            Command cmd = _commands[_pos+1];
            if (cmd == null) {
                clear();
                return;
            }
            cmd.redo(song);
            _pos++;
        } catch (Throwable th) {}
    }
}
