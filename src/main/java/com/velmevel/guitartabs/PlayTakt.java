package com.velmevel.guitartabs;

import com.velmevel.guitartabs.midi.Midi;
import com.velmevel.guitartabs.tabs.BaseNote;
import com.velmevel.guitartabs.tabs.Cvant;
import com.velmevel.guitartabs.tabs.Takt;

import java.util.ArrayList;

/**
 * One bar of playback: its cvant slots turned into events placed in samples. Timing follows the
 * MIDI export: 96 ticks a quarter, a base note of a quarter (an eighth for x/8 metrics) divided
 * into the slots of its cvant time.
 */
public class PlayTakt {

	/** Equal-tempered pitches of MIDI notes 0 to 127, A4 = 440 Hz. */
	public static final double[] _notes = new double[128];
	static {
		for(int i = 0; i < _notes.length; i++)
			_notes[i] = 440.0*Math.pow(2.0, (i - 69)/12.0);
	}

	public long _startSample = 0;
	public long _endSample = 0;
	public boolean _startRepeat = false;
	public boolean _endRepeat = false;
	protected ArrayList<Event> _events = new ArrayList<Event>();

	public PlayTakt(){
	}

	/**
	 * Builds the events of takt from startSample on. A slot without notes that is connected, or
	 * follows a tie or a note still within its written length, continues the sounding note, also
	 * across the bar line from lastCvant. Returns the cvant still sounding at the bar's end.
	 */
	public Cvant createEvents(double bpm, long startSample, int sampleRate, Takt takt, Cvant lastCvant, int tunning){
		_events.clear();
		_startSample = startSample;
		_endSample = startSample;
		if(takt == null || bpm <= 0)return lastCvant;
		_startRepeat = takt.isStartRepeat();
		_endRepeat = takt.isEndRepeat();
		int[] open = Midi.getOpenStrings(tunning);
		double tickSamples = 60.0*sampleRate/bpm/96.0;
		int baseTicks = takt.getBase() == Takt.BASE_8 ? 48 : 96;
		int notesCount = takt.getBaseNotesCount();
		Event sounding = null;
		long stopTick = 0;
		for(int n = 0; n < notesCount; n++){
			BaseNote note = takt.getBaseNote(n);
			int count = note == null ? 1 : note.getCvantsCount();
			int cvantTicks = note == null ? baseTicks : Midi.getDeltaTime(note.getCvantTime());
			for(int j = 0; j < count; j++){
				long tick = (long)n*baseTicks + (long)j*cvantTicks;
				long start = startSample + Math.round(tick*tickSamples);
				Cvant cvant = note == null ? null : note.getCvant(j);
				if(cvant != null && cvant.hasNote()){
					sounding = addEvent(start, n, j, cvant, open, j == 0 ? 114 : 100);
					lastCvant = cvant;
					stopTick = tick + Midi.getDeltaTime(cvant.getTime());
				}else if(cvant != null && lastCvant != null && (cvant.isConnected() || lastCvant.isTie() || tick < stopTick)){
					if(sounding == null)sounding = addEvent(start, n, j, lastCvant, open, 100);
				}else{
					addEvent(start, n, j, null, open, 100);
					sounding = null;
					lastCvant = null;
				}
			}
		}
		_endSample = startSample + Math.round((long)notesCount*baseTicks*tickSamples);
		int count = _events.size();
		for(int i = 0; i < count; i++)
			_events.get(i)._endSample = i + 1 < count ? _events.get(i + 1)._startSample : _endSample;
		return lastCvant;
	}

	protected Event addEvent(long start, int baseNote, int cvantIndex, Cvant cvant, int[] open, int velocity){
		Event e = new Event();
		e._startSample = start;
		e._baseNoteIndex = baseNote;
		e._cvantIndex = cvantIndex;
		e._volume = velocity/127.0;
		if(cvant != null){
			e._g1Frequency = frequency(cvant.getStringPragche(1), open[0]);
			e._g2Frequency = frequency(cvant.getStringPragche(2), open[1]);
			e._g3Frequency = frequency(cvant.getStringPragche(3), open[2]);
			e._g4Frequency = frequency(cvant.getStringPragche(4), open[3]);
			e._g5Frequency = frequency(cvant.getStringPragche(5), open[4]);
			e._g6Frequency = frequency(cvant.getStringPragche(6), open[5]);
			e._pm = cvant.isPM();
			e._vibrato = cvant.isVibrato();
			e._tie = cvant.isTie();
			e._bendUp = cvant.getBendUp();
			e._bendDown = cvant.getBendDown();
			e._slideUp = cvant.getSlideUp();
			e._slideDown = cvant.getSlideDown();
		}
		_events.add(e);
		return e;
	}

	/** Frets 0 to 24 sound, as in the MIDI export; the dead note and empty strings are silent. */
	protected static double frequency(int fret, int openNote){
		if(fret < 0 || fret > 24)return 0.0;
		return _notes[openNote + fret];
	}

	public boolean isEmpty(){
		return _events.isEmpty();
	}

	public int getEventsCount(){
		return _events.size();
	}

	public Event getEvent(int index){
		if(index < 0 || index >= _events.size())return null;
		return _events.get(index);
	}

	public static class Event {
		public long _startSample = 0;
		public long _endSample = 0;
		public double _g1Frequency = 0.0;
		public double _g2Frequency = 0.0;
		public double _g3Frequency = 0.0;
		public double _g4Frequency = 0.0;
		public double _g5Frequency = 0.0;
		public double _g6Frequency = 0.0;
		public int _baseNoteIndex = 0;
		public int _cvantIndex = 0;
		public double _volume = 1.0;
		public boolean _pm = false;
		public boolean _vibrato = false;
		public boolean _tie = false;
		public int _bendUp = 0;
		public int _bendDown = 0;
		public int _slideUp = 0;
		public int _slideDown = 0;

		public boolean isEmpty(){
			return _g1Frequency == 0.0 && _g2Frequency == 0.0 && _g3Frequency == 0.0
					&& _g4Frequency == 0.0 && _g5Frequency == 0.0 && _g6Frequency == 0.0;
		}

		public boolean isSameNotes(Event e){
			return e != null && _g1Frequency == e._g1Frequency && _g2Frequency == e._g2Frequency
					&& _g3Frequency == e._g3Frequency && _g4Frequency == e._g4Frequency
					&& _g5Frequency == e._g5Frequency && _g6Frequency == e._g6Frequency;
		}
	}
}
