/*
 * Exports a Song as a single-track, format 0 Standard MIDI File under the app's external files
 * directory. export builds a Midi for the song and calls write, which opens the target file,
 * writes the 14-byte MThd header, then an MTrk chunk whose length field starts as a placeholder
 * and is patched once the track is complete. The track walks takts, base notes and cvants, turning
 * fretted strings into note-on/off, pitch-bend and meta events, all on MIDI channel 1. Each event
 * is preceded by a variable-length delta: its absolute tick minus _lastUsedDelta. _trackLen counts
 * every byte written after the length field, and the shared scratch buffers _numBuf and _tmpBuf
 * are overwritten by each event.
 */
package com.velmevel.guitartabs.midi;

import android.content.Context;
import android.os.Environment;

import com.velmevel.guitartabs.tabs.BaseNote;
import com.velmevel.guitartabs.tabs.Cvant;
import com.velmevel.guitartabs.tabs.RepeatManager;
import com.velmevel.guitartabs.tabs.Song;
import com.velmevel.guitartabs.tabs.Takt;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Midi {

	/**
	 * Ticks taken off the remaining sustain after each bend in writeNote, before it decides
	 * whether a further bend or a vibrato still fits.
	 */
	protected static final int BEND_DELTA = 20;

	private Song _song = null;
	private Header _header = new Header();
	/**
	 * Open only during write; every writing helper uses it directly.
	 */
	private RandomAccessFile _rf = null;
	/**
	 * Scratch for big-endian and variable-length numbers, overwritten on each call.
	 */
	private byte[] _numBuf = new byte[4];
	/**
	 * Scratch for event bytes; the time signature uses the most, 7.
	 */
	private byte[] _tmpBuf = new byte[8];

	/**
	 * Set by getRFileForSave before the file is created and returned by write; it stays null when
	 * no file was opened.
	 */
	private String _filePath = null;
	
	/**
	 * Byte offset of the MTrk length field, patched by writeTrack after all events are written.
	 */
	private int _trackLenPos = 0;
	private int _trackLen = 0;
	/**
	 * Absolute tick of the current base note; only writeTakt advances it.
	 */
	private int _deltaCounter = 0;
	/**
	 * Absolute tick of the last written event. Events must be written in tick order for the
	 * computed deltas to stay non-negative. The pitch-wheel loops advance it by their own step
	 * sizes.
	 */
	private int _lastUsedDelta = 0;
	/**
	 * -1 matches no metric id, so the first takt always gets a time signature.
	 */
	private int _oldMetric = -1; // no metric

	private Midi(Song song) {
		_song = song;
	}
	
	// returns the result file path
	public static String export(Context context, Song song) {
		if (song == null) return null;
		String resultPath = null;
		// Any Throwable from building the writer or writing the file makes export return null
		// instead of a path.
		try {
			Midi mid = new Midi(song);
			resultPath = mid.write(context);
		} catch (Throwable t) {
			resultPath = null;
		}
		System.gc();
		return resultPath;
	}
	
	// returns the result file path
	public String write(Context context) throws IOException {
		if (_song == null) return null;
		RandomAccessFile rfile = getRFileForSave(context, getSongMidiFileName(_song));
		if (rfile == null) return null;
		// An error after the file is opened clears _filePath but still falls through to close. A
		// partly written file can therefore stay on disk while null is returned.
		try {
			_rf = rfile;
			_rf.seek(0);
			writeHeader();
			writeTrack();
		} catch (Throwable t) {
			_filePath = null;
			t.printStackTrace();
		}
		_rf.close();
		_rf = null;
		return _filePath;
	}

	/**
	 * Example: 18 is written as 00 00 00 12.
	 */
	protected void writeIntBigEndian(int value) throws IOException {
		_numBuf[0] = (byte) ((value >> 24) & 0xFF);
		_numBuf[1] = (byte) ((value >> 16) & 0xFF);
		_numBuf[2] = (byte) ((value >> 8) & 0xFF);
		_numBuf[3] = (byte) (value & 0xFF);
		_rf.write(_numBuf);
	}

	protected void writeShortBigEndian(int value) throws IOException {
		_numBuf[0] = (byte) ((value >> 8) & 0xFF);
		_numBuf[1] = (byte) (value & 0xFF);
		_rf.write(_numBuf, 0, 2);
	}

	/**
	 * Encodes a MIDI variable-length quantity covering 28 bits and returns the byte count, which
	 * callers add to _trackLen. Example: 200 splits into 7-bit groups 0, 0, 1, 0x48. Two leading
	 * zero groups are skipped, giving the bytes 0x81 0x48 and a return value of 2.
	 */
	protected int writeVarLenNum(int num) throws IOException {
		_numBuf[0] = (byte) (num >> 21);
		_numBuf[1] = (byte) (num >> 14);
		_numBuf[2] = (byte) (num >> 7);
		_numBuf[3] = (byte) num;
		_numBuf[0] &= 0x7F;
		_numBuf[1] &= 0x7F;
		_numBuf[2] &= 0x7F;
		_numBuf[3] &= 0x7F;
		int startPos = 0;
		// At most three leading groups are skipped, so 0 still writes the single byte 0x00.
		for (int i = 0; i < 3 && _numBuf[i] == 0; i++) {
			startPos++;
		}
		// Only the first three bytes get the continuation bit; the last byte never has it, which
		// marks the end of the number.
		for (int i = 0; i < 3; i++) {
			_numBuf[i] |= 0x80;
		}
		int writeBytes = 4 - startPos;
		_rf.write(_numBuf, startPos, writeBytes);
		return writeBytes;
	}

	/**
	 * Builds "<artist>_<title>.mid". Example: artist "A/B" and title "My Song!" give
	 * "AB_My_Song.mid". An empty artist with an empty title gives "_Unknown.mid".
	 */
	private String getSongMidiFileName(Song song) {
		try {
			String artist = song.getArtist();
			if (artist == null) artist = "";
			String title = song.getTitle();
			if (title == null) title = "";
			if (title.length() <= 0) {
				title = "Unknown";
			}
			StringBuilder sb = new StringBuilder();
			final int artistSz = artist.length();
			for (int i = 0; i < artistSz; i++) {
				char ch = artist.charAt(i);
				// Artist characters pass through isCharValidFileName, so spaces are kept as they
				// are. A newline is the only whitespace that is rejected, and it becomes an
				// underscore.
				if (isCharValidFileName(ch)) {
					sb.append(ch);
				} else if (Character.isWhitespace(ch)) {
					sb.append("_");
				}
			}
			sb.append("_");
			final int titleSz = title.length();
			for (int i = 0; i < titleSz; i++) {
				char ch = title.charAt(i);
				// Title characters keep only letters and digits; whitespace becomes an underscore
				// and everything else is dropped.
				if (Character.isLetterOrDigit(ch)) {
					sb.append(ch);
				} else if (Character.isWhitespace(ch)) {
					sb.append("_");
				}
			}
			sb.append(".mid");
			return sb.toString();
		} catch (Throwable t) {
			return "unknown.mid";
		}
	}
	
	private RandomAccessFile getRFileForSave(Context context, String fileName) throws IOException{
		RandomAccessFile rfile = null;
	    // When external storage is not mounted, this returns null and _filePath keeps its previous
	    // value.
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	// The two directory levels are created one at a time, because mkdir makes only a
	    	// single level.
	    	String p = context.getExternalFilesDir(null).getAbsolutePath() + "/GuitarTabsX";
	    	File catalog = new File(p);
	    	if(!catalog.exists()) {
	    	    catalog.mkdir();
	    	}
	    	p += "/exported_midi";
	    	catalog = new File(p);
	    	if(!catalog.exists()) {
	    	    catalog.mkdir();
	    	}
	    	p += "/" + fileName;
	    	File file = new File(p);
	    	// The path is recorded before the file is created, so write can report it once the
	    	// file is written.
	    	_filePath = p;
	    	// Deleting the old file makes the "rw" file start empty; RandomAccessFile does not
	    	// truncate, so old trailing bytes would otherwise remain after the new content.
	    	if(file.exists()) {
	    		file.delete();
	    	}
	    	file.createNewFile();
	    	rfile = new RandomAccessFile(file, "rw");
	    } 

		return rfile;
	}

	/**
	 * Writes 4D 54 68 64, then 00 00 00 06, 00 00, 00 01 and 00 60: 14 bytes in total, matching
	 * Header.getSize.
	 */
	private void writeHeader() throws IOException {
		_rf.write(_header._name);

		writeIntBigEndian(_header._len);

		writeShortBigEndian(_header._format);

		writeShortBigEndian(_header._tracksNum);

		writeShortBigEndian(_header._delta);
	}

	private void writeTrack() throws IOException {
		_trackLen = 0;
		writeTrackStart();
		writeSong();
		// end of track
		_trackLen += writeVarLenNum(0);
		_rf.write(new byte[] {(byte) 0xFF, 0x2F, 0});
		_trackLen += 3;
		// Seeks back to offset 18 and overwrites the placeholder with the real track byte count.
		// The file length is unchanged because the field keeps its 4-byte size.
		_rf.seek(_trackLenPos);
		writeIntBigEndian(_trackLen);
	}

	/**
	 * Writes a program change on channel 1 but leaves _lastUsedDelta unchanged. It is only called
	 * at the same tick as the tempo event just written, so the delta it writes is 0.
	 */
	private void guitarToChannel1(int delta) throws IOException {
		int deltaDelta = delta - _lastUsedDelta;
		int i = writeVarLenNum(deltaDelta);
		_trackLen += i;
		_tmpBuf[0] = (byte) 0xC0;
		_tmpBuf[1] = 31;
		_rf.write(_tmpBuf, 0, 2);
		_trackLen += 2;
	}

	/**
	 * Same pattern as guitarToChannel1: a program change on channel 1 at delta 0 after the tempo
	 * event, leaving _lastUsedDelta unchanged.
	 */
	private void bassToChannel1(int delta) throws IOException {
		int deltaDelta = delta - _lastUsedDelta;
		int i = writeVarLenNum(deltaDelta);
		_trackLen += i;
		_tmpBuf[0] = (byte) 0xC0;
		_tmpBuf[1] = 35;
		_rf.write(_tmpBuf, 0, 2);
		_trackLen += 2;
	}

	private void ukuleleToChannel1(int delta) throws IOException {
		int deltaDelta = delta - _lastUsedDelta;
		int i = writeVarLenNum(deltaDelta);
		_trackLen += i;
		_tmpBuf[0] = (byte) 0xC0;
		_tmpBuf[1] = 25;
		_rf.write(_tmpBuf, 0, 2);
		_trackLen += 2;
	}
	
	/**
	 * Writes the same program byte, 25, as ukuleleToChannel1 and banjoToChannel1.
	 */
	private void cigarToChannel1(int delta) throws IOException {
		int deltaDelta = delta - _lastUsedDelta;
		int i = writeVarLenNum(deltaDelta);
		_trackLen += i;
		_tmpBuf[0] = (byte) 0xC0;
		_tmpBuf[1] = 25;
		_rf.write(_tmpBuf, 0, 2);
		_trackLen += 2;
	}
	
	private void banjoToChannel1(int delta) throws IOException {
		int deltaDelta = delta - _lastUsedDelta;
		int i = writeVarLenNum(deltaDelta);
		_trackLen += i;
		_tmpBuf[0] = (byte) 0xC0;
		_tmpBuf[1] = 25;
		_rf.write(_tmpBuf, 0, 2);
		_trackLen += 2;
	}

	private void tempo(int delta, double bpm) throws IOException {
		int deltaDelta = delta - _lastUsedDelta;
		int i = writeVarLenNum(deltaDelta);
		_trackLen += i;
		_tmpBuf[0] = (byte) 0xFF;
		_tmpBuf[1] = 0x51;
		_tmpBuf[2] = 0x03;
		// Microseconds per quarter note, stored in 3 bytes. Example: 120 bpm gives 500000, written
		// as 07 A1 20.
		int tempo = (int) (60000000 / bpm);
		_tmpBuf[3] = (byte) ((tempo >> 16) & 0xFF);
		_tmpBuf[4] = (byte) ((tempo >> 8) & 0xFF);
		_tmpBuf[5] = (byte) (tempo & 0xFF);
		_rf.write(_tmpBuf, 0, 6);
		_trackLen += 6;
		_lastUsedDelta = delta;
	}

	/**
	 * Time-signature meta event. The denominator is stored as a power of two, followed by 24
	 * clocks per metronome click and 8 thirty-second notes per quarter. Example: 9/8 gives FF 58
	 * 04 09 03 18 08.
	 */
	private void timeSignature(int delta, int numerator, int denominator) throws IOException {
		int deltaDelta = delta - _lastUsedDelta;
		int i = writeVarLenNum(deltaDelta);
		_trackLen += i;
		_tmpBuf[0] = (byte) 0xFF;
		_tmpBuf[1] = 0x58;
		_tmpBuf[2] = 0x04;
		_tmpBuf[3] = (byte) numerator;
		int p = 2;
		// Any denominator other than 4, 8 or 16 is written as exponent 2.
		switch (denominator) {
			case 4: p = 2; break;
			case 8: p = 3; break;
			case 16: p = 4; break;
		}
		_tmpBuf[4] = (byte) p;
		_tmpBuf[5] = 24;
		_tmpBuf[6] = 8;
		_rf.write(_tmpBuf, 0, 7);
		_trackLen += 7;
		_lastUsedDelta = delta;
	}

	private void writeTrackStart() throws IOException {
		_rf.write(new byte[] {'M', 'T', 'r', 'k' });
		// 14 header bytes plus the 4-byte "MTrk" tag put the length field at 18.
		_trackLenPos = _header.getSize() + 4;
		// _trackLen is 0 here, so this writes a 4-byte placeholder.
		writeIntBigEndian(_trackLen);
		// The time signature, tempo and program change all fall on tick 0, because _deltaCounter
		// is still 0 at this point.
		taktMetric(_song.getTakt(0));
		double bpm = _song.getBPM();
		tempo(_deltaCounter, bpm);
		int instrumentID = _song.getInstrument();
		// Ids 1 to 4 select bass, ukulele, banjo or cigar; any other id falls through to the
		// guitar program.
		if (instrumentID == 1) {
			bassToChannel1(_deltaCounter);
		} else if (instrumentID == 2) {
			ukuleleToChannel1(_deltaCounter);
		} else if (instrumentID == 3) {
			banjoToChannel1(_deltaCounter);
		} else if (instrumentID == 4) {
			cigarToChannel1(_deltaCounter);
		} else {
			guitarToChannel1(_deltaCounter);
		}
	}

	/**
	 * Emits a time signature only when the metric id differs from the previous one. That is why
	 * takt 0, already handled in writeTrackStart, gets no duplicate when writeTakt calls this
	 * again.
	 */
	private void taktMetric(Takt takt) throws IOException {
		if (takt == null) return;
		int metric = takt.getMetric();
		if (metric != _oldMetric) {
			_oldMetric = metric;
			int num = 4;
			int base = 4;
			// Example: metric 12 gives 7/8. Ids not listed keep the 4/4 defaults.
			switch (metric) {
			case 0: 
				num = 4; base = 4; 
				break;
			case 1: 
				num = 3; base = 4; 
				break;
			case 2: 
				num = 2; base = 4; 
				break;
			case 3: 
				num = 5; base = 4; 
				break;
			case 4: 
				num = 6; base = 4; 
				break;
			case 11: 
				num = 5; base = 8; 
				break;
			case 12:
				num = 7; base = 8; 
				break;
			case 13: 
				num = 9; base = 8; 
				break;
			case 14: 
				num = 12; base = 8; 
				break;
			}
			timeSignature(_deltaCounter, num, base);
		}
	}

	private void writeSong() throws IOException {
		// Clears repeat marks and cvant state, and loads the open-string notes for the song's
		// tuning before any takt is written.
		_repeatManager.clear();
		setTunning(_song.getTunning());
		int taktsCount = _song.getTaktsCount();
		_playedCvant = null;
		_wasTie = false;
		int t = 0;
		while (t < taktsCount) {
			Takt takt = _song.getTakt(t);
			// The current takt's repeat marks are registered before getNextTakt is asked which
			// index follows, so a takt can be written more than once. _deltaCounter keeps
			// increasing across such repeats.
			if (takt._startRepeat == true) _repeatManager.addStart(t);
			if (takt._endRepeat == true) _repeatManager.addEnd(t);
			writeTakt(takt);
			t = _repeatManager.getNextTakt(t);
		}
		// The last sounding cvant is closed at the tick just after the final base note.
		stopPrevCvant(_deltaCounter, _playedCvant);
	}

	private void writeTakt(Takt takt) throws IOException {
		taktMetric(takt);
		// Base 1 gives 48 ticks per base note, half of the header's 96-tick division; any other
		// base gives 96. Example: eight base notes at base 1 take 384 ticks.
		int baseDur = (takt.getBase() == 1) ? 48 : 96;
		int notesCount = takt.getBaseNotesCount();
		for (int i = 0; i < notesCount; i++) {
			BaseNote baseNote = takt.getBaseNote(i);
			int deltaCounter = _deltaCounter;
			if (baseNote != null) writeNote(deltaCounter, baseNote);
			// Time advances even for a null base note, so missing notes become silence.
			_deltaCounter += baseDur;
		}
	}

	/**
	 * Splits one base note into getCvantsCount consecutive slices, each lasting
	 * getDeltaTime(cvantTime) ticks. For each slice it decides whether to keep the current sound,
	 * start a new one or stop it. _playedCvant, _wasTie and _deltaCvantStop carry that decision
	 * across slices, base notes and takts.
	 */
	private void writeNote(int delta, BaseNote baseNote) throws IOException {
		int cvantsCount = baseNote.getCvantsCount();
		int cvantTime = baseNote.getCvantTime();
		int cvantDuration = getDeltaTime(cvantTime);
		for (int j = 0; j < cvantsCount; j++) {
			Cvant cvant = baseNote.getCvant(j);
			if (cvant != null) {
				int dur = cvantDuration;
				if (cvant.hasNote()) {
					// A tie into a cvant with the same value keeps the earlier note sounding
					// without a new note-on. Only the vibrato of the held cvant is repeated over
					// this slice.
					if (_wasTie && _playedCvant != null && cvant.isSameValue(_playedCvant)) {
						if (_playedCvant != null && _playedCvant.isVibrato()) {
							if (_playedCvant.isBendUp()) {
								if (_playedCvant.isBendDown()) {
									vibrato(dur);
								} else {
									vibratoUp(dur);
								}
							} else {
								vibrato(dur);
							}
						}
						// Once the held note's written length has been reached, the tie flag and
						// stop tick are taken from this cvant, which extends the hold.
						if (delta >= _deltaCvantStop) {
							_wasTie = cvant.isTie();
							_deltaCvantStop = delta + getDeltaTime(cvant.getTime());
						}
					} else {
						stopPrevCvant(delta, _playedCvant);
						// Only the first slice of a base note is struck at velocity 114; later
						// slices use 100.
						if (j == 0) {
							startNewCvant(delta, cvant, true);
						} else {
							startNewCvant(delta, cvant, false);
						}	
						// Each bend uses up sustain. Example: a 48-tick slice with a bend up and a
						// vibrato leaves 28 ticks for the vibrato.
						int susTime = dur;
						if (cvant.isBendUp()) {
							bendup(susTime, cvant.getBendUp());
							susTime -= BEND_DELTA;
						} 
						if (cvant.isBendDown() && susTime > 0) {
							benddown(susTime, cvant.getBendDown());
							susTime -= BEND_DELTA;
						} 
						if (cvant.isVibrato() && susTime > 0) {
							if (cvant.isBendUp()) {
								if (cvant.isBendDown()) {
									vibrato(susTime);
								} else {
									vibratoUp(susTime);
								}
							} else {
								vibrato(susTime);
							}
						}
						_deltaCvantStop = delta + getDeltaTime(cvant.getTime());
						_wasTie = cvant.isTie();
						_playedCvant = cvant;
					}
				} else {
					// A slice without a note continues the previous sound when it was tied or the
					// slice is marked connected.
					if (_wasTie || cvant.isConnected()) {
						if (_playedCvant != null && _playedCvant.isVibrato()) {
							if (_playedCvant.isBendUp()) {
								if (_playedCvant.isBendDown()) {
									vibrato(dur);
								} else {
									vibratoUp(dur);
								}
							} else {
								vibrato(dur);
							}
						}
						if (delta >= _deltaCvantStop) {
							_wasTie = cvant.isTie();
							_deltaCvantStop = delta + getDeltaTime(cvant.getTime());
						}
					} else {
						// Without a tie, the previous sound is stopped only once its written
						// length has run out. Before that it keeps ringing, with its vibrato if it
						// has one.
						if (delta >= _deltaCvantStop) {
							stopPrevCvant(delta, _playedCvant);
							_playedCvant = null;
							_wasTie = false;
							_deltaCvantStop = 0;
						} else {
							if (_playedCvant != null && _playedCvant.isVibrato()) {
								if (_playedCvant.isBendUp()) {
									if (_playedCvant.isBendDown()) {
										vibrato(dur);
									} else {
										vibratoUp(dur);
									}
								} else {
									vibrato(dur);
								}
							}
						}
					}
				}
			} else {
				// A null cvant acts as a rest: it stops the sound and clears all carried state.
				stopPrevCvant(delta, _playedCvant);
				_deltaCvantStop = 0;
				_playedCvant = null;
				_wasTie = false;
			}
			delta += cvantDuration;
		}
	}

	private void startNewCvant(int delta, Cvant cvant, boolean firstTime) throws IOException {
		if (cvant == null) return;
		if (!cvant.hasNote()) return;
		int addrDelta = delta - _lastUsedDelta;
		_lastUsedDelta = delta;
		int string = cvant.getStringPragche(1);
		// Frets 0 to 24 sound; other values skip the string. Example: fret 3 on string 6 in
		// standard tuning gives note 40 + 3 = 43.
		if (string >= 0 && string < 25) {
			startNote(addrDelta, _string1_note + string, firstTime);
			// After the first sounding string, the rest get delta 0, so a chord starts on a single
			// tick.
			addrDelta = 0;	
		}
		string = cvant.getStringPragche(2);
		if (string >= 0 && string < 25) {
			startNote(addrDelta, _string2_note + string, firstTime);
			addrDelta = 0;	
		}
		string = cvant.getStringPragche(3);
		if (string >= 0 && string < 25) {
			startNote(addrDelta, _string3_note + string, firstTime);
			addrDelta = 0;	
		}
		string = cvant.getStringPragche(4);
		if (string >= 0 && string < 25) {
			startNote(addrDelta, _string4_note + string, firstTime);
			addrDelta = 0;	
		}
		string = cvant.getStringPragche(5);
		if (string >= 0 && string < 25) {
			startNote(addrDelta, _string5_note + string, firstTime);
			addrDelta = 0;	
		}
		string = cvant.getStringPragche(6);
		if (string >= 0 && string < 25) {
			startNote(addrDelta, _string6_note + string, firstTime);
		}
	}

	/**
	 * Mirrors startNewCvant with note-offs at velocity 64 on the same strings and frets.
	 */
	private void stopPrevCvant(int delta, Cvant cvant) throws IOException {
		if (cvant == null) return;
		if (!cvant.hasNote()) return;
		int addrDelta = delta - _lastUsedDelta;
		_lastUsedDelta = delta;
		int string = cvant.getStringPragche(1);
		if (string >= 0 && string < 25) {
			stopNote(addrDelta, _string1_note + string);
			addrDelta = 0;	
		}
		string = cvant.getStringPragche(2);
		if (string >= 0 && string < 25) {
			stopNote(addrDelta, _string2_note + string);
			addrDelta = 0;	
		}
		string = cvant.getStringPragche(3);
		if (string >= 0 && string < 25) {
			stopNote(addrDelta, _string3_note + string);
			addrDelta = 0;	
		}
		string = cvant.getStringPragche(4);
		if (string >= 0 && string < 25) {
			stopNote(addrDelta, _string4_note + string);
			addrDelta = 0;	
		}
		string = cvant.getStringPragche(5);
		if (string >= 0 && string < 25) {
			stopNote(addrDelta, _string5_note + string);
			addrDelta = 0;	
		}
		string = cvant.getStringPragche(6);
		if (string >= 0 && string < 25) {
			stopNote(addrDelta, _string6_note + string);
		}
		// The check reads _playedCvant, which every caller passes as cvant. It recenters the pitch
		// wheel after any bend or vibrato so the next note starts unbent.
		if (_playedCvant.isVibrato() || _playedCvant.isBendUp() || _playedCvant.isBendDown()) {
			restorePitch();
		}
	}

	/**
	 * Note-off on channel 1 (0x80) with release velocity 64.
	 */
	private void stopNote(int deltaTime, int noteN) throws IOException {
		int n = writeVarLenNum(deltaTime);
		_trackLen += n;
		_tmpBuf[0] = (byte) 0x80;
		_tmpBuf[1] = (byte) noteN;
		_tmpBuf[2] = 64;
		_rf.write(_tmpBuf, 0, 3);
		_trackLen += 3;
	}

	/**
	 * Note-on on channel 1 (0x90).
	 */
	private void startNote(int deltaTime, int noteN, boolean firstTime) throws IOException {
		int n = writeVarLenNum(deltaTime);
		_trackLen += n;
		_tmpBuf[0] = (byte) 0x90;
		_tmpBuf[1] = (byte) noteN;
		if (firstTime) _tmpBuf[2] = 114;
		else _tmpBuf[2] = 100;
 		_rf.write(_tmpBuf, 0, 3);
		_trackLen += 3;
	}
	
	private RepeatManager _repeatManager = new RepeatManager();

	/**
	 * The defaults equal the standard-tuning values that setTunning restores on each call.
	 */
	protected int _string1_note = 64;
	protected int _string2_note = 59;
	protected int _string3_note = 55;
	protected int _string4_note = 50;
	protected int _string5_note = 45;
	protected int _string6_note = 40;
	
	/**
	 * The MIDI note numbers of the open strings 1 to 6 that setTunning gives for a tunning id.
	 */
	public static int[] getOpenStrings(int tunning) {
		// The temporary Midi has no song; setTunning only changes the string fields, so that is
		// enough here.
		Midi midi = new Midi(null);
		midi.setTunning(tunning);
		return new int[] {midi._string1_note, midi._string2_note, midi._string3_note,
				midi._string4_note, midi._string5_note, midi._string6_note};
	}

	/**
	 * Every call first resets to the standard tuning, so an unknown tunning id falls back to
	 * them. The values are MIDI note numbers of the open strings, from string 1 to string 6.
	 */
	public void setTunning(int tunning) {
		_string1_note = 64;
		_string2_note = 59;
		_string3_note = 55;
		_string4_note = 50;
		_string5_note = 45;
		_string6_note = 40;
		// Each case overrides only the strings that differ. Example: dropped D changes string 6
		// from 40 to 38 and keeps the other five.
		switch (tunning) {
			case Song.TUNNING_STANDARD: break;
			case Song.TUNNING_DROPPED_D: _string6_note = 38; break;		// Drop_D
			case Song.TUNNING_BARITONE: 
				_string1_note = 59; _string2_note = 54; _string3_note = 50;
				_string4_note = 45; _string5_note = 40; _string6_note = 35;
				break;
			case Song.TUNNING_DOWN_HALF: 
				_string1_note = 63; _string2_note = 58; _string3_note = 54;
				_string4_note = 49; _string5_note = 44; _string6_note = 39;
				break;
			case Song.TUNNING_OPEN_G: 
				_string1_note = 62; _string2_note = 59; _string3_note = 55; 
				_string4_note = 50; _string5_note = 43; _string6_note = 38; 
				break;
			case Song.TUNNING_OPEN_D: 
				_string1_note = 62; _string2_note = 57; _string3_note = 54; 
				_string4_note = 50; _string5_note = 45; _string6_note = 38; 
				break;
			case Song.TUNNING_OPEN_A: 
				_string1_note = 64; _string2_note = 57; _string3_note = 52; 
				_string4_note = 49; _string5_note = 45; _string6_note = 40; 
				break;
			case Song.TUNNING_DROPPED_B: 
				_string1_note = 61; _string2_note = 56; _string3_note = 52; 
				_string4_note = 47; _string5_note = 42; _string6_note = 35; 
				break;
			case Song.TUNNING_DROPPED_A: 
				_string1_note = 59; _string2_note = 54; _string3_note = 50; 
				_string4_note = 45; _string5_note = 40; _string6_note = 33; 
				break;
			case Song.TUNNING_STANDARD_BASS: 
				_string1_note = 52; _string2_note = 47; _string3_note = 43; 
				_string4_note = 38; _string5_note = 33; _string6_note = 28; 
				break;
			case Song.TUNNING_DROPPED_D_BASS: 
				_string1_note = 52; _string2_note = 47; _string3_note = 43; 
				_string4_note = 38; _string5_note = 33; _string6_note = 26; 
				break;
			case Song.TUNNING_DOWN_HALF_BASS: 
				_string1_note = 51; _string2_note = 46; _string3_note = 42; 
				_string4_note = 37; _string5_note = 32; _string6_note = 27; 
				break;
			case Song.TUNNING_DROPPED_A_DIEZ: 
				_string1_note = 60; _string2_note = 55; _string3_note = 51; 
				_string4_note = 46; _string5_note = 41; _string6_note = 34; 
				break;
			case Song.TUNNING_DROPPED_DG: 
				_string1_note = 64; _string2_note = 59; _string3_note = 55; 
				_string4_note = 50; _string5_note = 43; _string6_note = 38; 
				break;
			case Song.TUNNING_DROPPED_C: 
				_string1_note = 62; _string2_note = 57; _string3_note = 53; 
				_string4_note = 48; _string5_note = 43; _string6_note = 36; 
				break;
			case Song.TUNNING_STANDARD_UKE: 
				_string1_note = 69; _string2_note = 64; _string3_note = 69; 
				_string4_note = 64; _string5_note = 60; _string6_note = 67; 
				break;
			case Song.TUNNING_BARITONE_UKE: 
				_string1_note = 64; _string2_note = 59; _string3_note = 64; 
				_string4_note = 59; _string5_note = 55; _string6_note = 50; 
				break;
			case Song.TUNNING_D_UKE: 
				_string1_note = 71; _string2_note = 66; _string3_note = 71; 
				_string4_note = 66; _string5_note = 62; _string6_note = 69; 
				break;
			case Song.TUNNING_DROPPED_C_DIEZ: 
				_string1_note = 63; _string2_note = 58; _string3_note = 54; 
				_string4_note = 49; _string5_note = 44; _string6_note = 37; 
				break;
			case Song.TUNNING_OPEN_E: 
				_string1_note = 64; _string2_note = 59; _string3_note = 56; 
				_string4_note = 52; _string5_note = 47; _string6_note = 40; 
				break;
			case Song.TUNNING_DOWN_ONE: 
				_string1_note = 62; _string2_note = 57; _string3_note = 53; 
				_string4_note = 48; _string5_note = 43; _string6_note = 38; 
				break;
			case Song.TUNNING_OPEN_G_BANJO: 
				_string1_note = 62; _string2_note = 62; _string3_note = 59; 
				_string4_note = 55; _string5_note = 50; _string6_note = 62; 
				break;
			case Song.TUNNING_DOUBLE_C_BANJO: 
				_string1_note = 62; _string2_note = 62; _string3_note = 60; 
				_string4_note = 55; _string5_note = 48; _string6_note = 62; 
				break;
			case Song.TUNNING_OPEN_C: 
				_string1_note = 64; _string2_note = 60; _string3_note = 55; 
				_string4_note = 48; _string5_note = 43; _string6_note = 36; 
				break;
			case Song.TUNNING_LOWG_UKE: 
				_string1_note = 69; _string2_note = 64; _string3_note = 69; 
				_string4_note = 64; _string5_note = 60; _string6_note = 55; 
				break;
			case Song.TUNNING_PORTO: 
				_string1_note = 59; _string2_note = 57; _string3_note = 52; 
				_string4_note = 47; _string5_note = 45; _string6_note = 38; 
				break;
			case Song.TUNNING_DADGAD: 
				_string1_note = 62; _string2_note = 57; _string3_note = 55; 
				_string4_note = 50; _string5_note = 45; _string6_note = 38; 
				break;
			case Song.TUNNING_DAD_CIGAR: 
				_string1_note = 50; _string2_note = 50; _string3_note = 50; 
				_string4_note = 50; _string5_note = 45; _string6_note = 38; 
				break;
			case Song.TUNNING_OPEN_Gm: 
				_string1_note = 62; _string2_note = 58; _string3_note = 55; 
				_string4_note = 50; _string5_note = 43; _string6_note = 38; 
				break;
			case Song.TUNNING_STANDARD_C: 
				_string1_note = 60; _string2_note = 55; _string3_note = 51; 
				_string4_note = 46; _string5_note = 41; _string6_note = 36; 
				break;
			case Song.TUNNING_STANDARD_C_DIEZ: 
				_string1_note = 61; _string2_note = 56; _string3_note = 52; 
				_string4_note = 47; _string5_note = 42; _string6_note = 37; 
				break;
		}
	}

	/**
	 * Fixed MThd chunk: format 0, one track, and a division of 96 ticks per quarter note. All tick
	 * values in writeTakt and getDeltaTime are in these units.
	 */
	protected static class Header {
		protected byte[] _name = {'M', 'T', 'h', 'd' };
		protected int _len = 6;
		protected short _format = 0;
		protected short _tracksNum = 1;
		protected short _delta = 96;

		/**
		 * 4 tag bytes plus 4 length bytes plus the 6-byte body: 14.
		 */
		public int getSize() {
			return 8 + _len;
		}
	}

	/**
	 * The cvant whose notes are currently sounding, or null during silence.
	 */
	private Cvant _playedCvant = null;
	/**
	 * Absolute tick at which the sounding cvant's written time ends.
	 */
	private int _deltaCvantStop = 0;
	/**
	 * Whether the sounding cvant is tied into the next slice.
	 */
	private boolean _wasTie = false;

	// pitch wheel oscillates between the centre (0x2000) and 0x2800
	private void vibrato(int deltaTime) throws IOException {
		int addrDelta = 4;
		int vibr = 0x2000 + 682;
		int dval = 682;
		// Writes one pitch event every 4 ticks while i < deltaTime, and advances _lastUsedDelta by
		// 4 each time. Example: deltaTime 24 writes 5 events with values 8874, 9556, 10238, 10240
		// and 9558, reversing at 10240.
		for (int i = 4; i < deltaTime; i += 4) {
			pitchChange(addrDelta, vibr);
			vibr += dval;
			if (vibr >= 0x2800) {
				vibr = 0x2800;
				dval = -682;
			}
			if (vibr <= 0x2000) {
				vibr = 0x2000;
				dval = 682;
			}
			_lastUsedDelta += addrDelta;
		}
	}

	// pitch wheel oscillates near the top of the range, for bent notes
	private void vibratoUp(int deltaTime) throws IOException {
		int addrDelta = 4;
		int vibr = 0x3FFF - 682;
		int dval = -682;
		// Starts at 15701 and steps down by 682 to the 14335 floor, then back up toward 16383.
		// Example: the first values are 15701, 15019, 14337, 14335.
		for (int i = 4; i < deltaTime; i += 4) {
			pitchChange(addrDelta, vibr);
			vibr += dval;
			if (vibr >= 0x3FFF) {
				vibr = 0x3FFF;
				dval = -682;
			}
			if (vibr <= 0x37FF) {
				vibr = 0x37FF;
				dval = 682;
			}
			_lastUsedDelta += addrDelta;
		}
	}
	
	private void restorePitch() throws IOException {
		// Written at delta 0, so _lastUsedDelta does not need to change.
		pitchChange(0, 0x2000);
	}

	/**
	 * Raises the pitch wheel from centre in steps of a tenth of the range, every 2 ticks. Level 1
	 * tops out at 0x2FFF, other levels at 0x3FFF. Example: level 1 adds 409 per step and reaches
	 * 12287 on the 11th event after 22 ticks. A shorter deltaTime stops part way.
	 */
	private void bendup(int deltaTime, int bendLvl) throws IOException {
		final int maxV = (bendLvl == 1) ? 0x2FFF : 0x3FFF;
		final int amplt = maxV - 0x2000;
		int addrDelta = 2;
		final int dVal = amplt / 10;
		int vibr = 0x2000;
		for (int i = 2; i < deltaTime; i += 2) {
			vibr += dVal;
			if (vibr >= maxV) vibr = maxV;
			pitchChange(addrDelta, vibr);
			_lastUsedDelta += addrDelta;
			if (vibr >= maxV) break;
		}
	}
	
	private void benddown(int deltaTime, int bendLvl) throws IOException {
		final int maxV = (bendLvl == 1) ? 0x2FFF : 0x3FFF;
		final int amplt = maxV - 0x2000;
		int addrDelta = 2;
		final int dVal = -(amplt / 10);
		// Starts from the top value without writing it, so it continues from where bendup left the
		// wheel. It steps down by the same amount and ends at centre after 11 events at most.
		int vibr = maxV;
		for (int i = 2; i < deltaTime; i += 2) {
			vibr += dVal;
			if (vibr <= 0x2000) vibr = 0x2000;
			pitchChange(addrDelta, vibr);
			_lastUsedDelta += addrDelta;
			if (vibr <= 0x2000) break;
		}
	}
	
	/**
	 * Pitch bend on channel 1 (0xE0) as a 14-bit value, low 7 bits first. Example: 0x2000 is
	 * written as E0 00 40.
	 */
	private void pitchChange(int deltaTime, int oneBB) throws IOException {
		int n = writeVarLenNum(deltaTime);
		_trackLen += n;
		// pitch change statement
		_tmpBuf[0] = (byte) 0xE0;
		_tmpBuf[1] = (byte) (oneBB & 0x7F);
		oneBB >>= 7; 
		_tmpBuf[2] = (byte) (oneBB & 0x7F);
		_rf.write(_tmpBuf, 0, 3);
		_trackLen += 3;
	}	

	/**
	 * Converts a note-time code to ticks at 96 per quarter note. Example: 8 gives 48 and 16 gives
	 * 24. Any unlisted code gives 96.
	 */
	public static int getDeltaTime(int time) {
		int deltaTime = 96;
		switch (time) {
			case 4: deltaTime = 96; break;
			case 8: deltaTime = 48; break;
			case 12: deltaTime = 32; break;
			case 16: deltaTime = 24; break;
			case 24: deltaTime = 16; break;
			case 9: deltaTime = 72; break;
			case 17: deltaTime = 36; break;
			case 20: deltaTime = 19; break;
			case 32: deltaTime = 12; break;
		}
		return deltaTime;
	}

	/**
	 * Rejects only the listed characters. Everything else is accepted, including spaces and
	 * letters outside ASCII.
	 */
	private boolean isCharValidFileName(char ch) {
		switch (ch) {
		case '{':
		case '}':
		case '"':
		case '/':
		case '\\':
		case '<':
		case '>':
		case '?':
		case '*':
		case '!':
		case '.':
		case ':':
		case ';':
		case ')':
		case '(':
		case '&':
		case '\'':
		case '\n':
			return false;
		}
		return true;
	}
	
}
