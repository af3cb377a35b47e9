/*
 * Adds short delayed, filtered copies of an interleaved stereo stream to the dry signal. set must
 * run first, because it allocates the four-second history ring and rebuilds the filters for the
 * sample rate; until then process returns without touching the samples. Each sample is written to
 * the ring and read back at six growing delays, each through a different filter. These taps are
 * mixed with the dry signal and passed through a per-channel filter, and the block's peak
 * magnitude is kept in _maxVal.
 */
package com.velmevel.guitartabs;

public class SpeakerHiVirtual
{
	public SpeakerHiVirtual() {
        _inputHistory = null;
        _sample_rate = 44100;
        _historyOffset = 0;
        _filters = null;
        _feedback = 0.3;

        // Number of filters
        _filtersCount = 8;

        _maxVal = 0.0;
        _filtersL = new AllPassFilterLineSpeaker(2);
        _filtersR = new AllPassFilterLineSpeaker(2);
	
	    createFilters();
	}
	
	void createFilters() {
		_filters = new AllPassFilterSpeaker[_filtersCount];
		for (int i = 0; i < _filtersCount; ++i) {
			AllPassFilterSpeaker filter = new AllPassFilterSpeaker(2);
			// Settings rise linearly from 1500/sampleRate toward 2600/sampleRate; the last, index
			// 7, reaches 2462.5/sampleRate.
			double s = 1500.0 / _sample_rate;
			s += (2600.0 / _sample_rate - s) * i / _filtersCount;
			filter.setDelay(s);

			_filters[i] = filter;
		}

	}
	
	void set(int numberOfFp, int sampleRate) {
		_sample_rate = sampleRate;
		// Holds four seconds of interleaved values, so a fresh ring reads back zeros until it
		// fills.
		_inputHistory = new double[_sample_rate * 4];
		_historyOffset = 0;
		for (int i = 0; i < (_sample_rate * 4); ++i) {
			_inputHistory[i] = 0.0;
		}
		
		_filtersL.setDelay(0.2);
		_filtersR.setDelay(0.2);
		createFilters();	
	}
	
	void process(double[] samples, int len) {
		if (_inputHistory == null)
			return;
			
		double val;
		
		int h_l = _inputHistory.length;
		double dbl_h_l = h_l;
		
		_maxVal = 0.0;
		
		double readPos;
		double delay;
		int off;
		
		// delays in samples
		double time1;
		// At 44100 Hz, time1 is 17.64 and time2 is 22.05, so the six taps sit 17.64, 39.69, 61.74,
		// 83.79, 105.84 and 127.89 positions back.
		time1 = _sample_rate / 5000.0;
		time1 *= 2.0;
		
		double time2;
		time2 = _sample_rate / 4000.0;
		time2 *= 2.0;

		for (int i = 0; i < len; ++i) {
			_inputHistory[_historyOffset] = samples[i] * 0.8;
			
			off = _historyOffset;
			readPos = off - time1;
			// A negative read position wraps to the ring's end; the cast then truncates the
			// fractional delay to a whole index.
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val = _filters[0].process(_inputHistory[(int)readPos], i, _feedback) * 0.37;

			off = _historyOffset;
			delay = time1 + time2;
			// Delays at or beyond the ring length fall back to zero, which reads the value just
			// written.
			if (delay >= dbl_h_l) { delay = 0.0; }
			readPos = off - delay;
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val += _filters[5].process(_inputHistory[(int)readPos], i, _feedback) * 0.27;

			off = _historyOffset;
			delay += time2;
			if (delay >= dbl_h_l) { delay = 0.0; }
			readPos = off - delay;
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val += _filters[2].process(_inputHistory[(int)readPos], i, _feedback) * 0.25;

			off = _historyOffset;
			delay += time2;
			if (delay >= dbl_h_l) { delay = 0.0; }
			readPos = off - delay;
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val += _filters[7].process(_inputHistory[(int)readPos], i, _feedback) * 0.3;

			off = _historyOffset;
			delay += time2;
			if (delay >= dbl_h_l) { delay = 0.0; }
			readPos = off - delay;
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val += _filters[1].process(_inputHistory[(int)readPos], i, _feedback) * 0.35;
			
			off = _historyOffset;
			delay += time2;
			if (delay >= dbl_h_l) { delay = 0.0; }
			readPos = off - delay;
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val += _filters[4].process(_inputHistory[(int)readPos], i, _feedback) * 0.32;
			
			// dry signal
			val += samples[i] * 0.62;

			// Even positions use the left filter and odd ones the right, so a block must begin on
			// a left sample.
			if (i % 2 == 0) {
			  val = _filtersL.process(val);
			} else {
			  val = _filtersR.process(val);
			}
		
			samples[i] = val;
			
			// _maxVal holds only this call's peak magnitude, since process resets it to 0 first.
			if (val > 0) {
				if (val > _maxVal)
					_maxVal = val;
			} else {
				if (val < -_maxVal)
					_maxVal = -val;
			}
			
			// next
			++_historyOffset;
			if (_historyOffset >= h_l)
				_historyOffset = 0;
		}
	}

	double[] _inputHistory;
	int _sample_rate;
	int _historyOffset;
	int _filtersCount;
	AllPassFilterSpeaker[] _filters;
	double _feedback;
	double _maxVal;

	AllPassFilterLineSpeaker _filtersL;
	AllPassFilterLineSpeaker _filtersR;
};
