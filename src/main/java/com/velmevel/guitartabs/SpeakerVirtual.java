/*
 * Colors an interleaved stereo stream with delayed, filtered copies of the input plus the dry
 * signal. set allocates a four-second history ring and rebuilds eleven filters for the sample
 * rate, and must run before process, which reads that ring. Per sample, the value is written to
 * the ring and read back along two chains of growing delays: six taps and three taps, each through
 * its own filter. The taps are summed with the dry signal and sent through a per-channel filter,
 * and the block peak is tracked in _maxVal.
 */
package com.velmevel.guitartabs;

public class SpeakerVirtual
{
	public SpeakerVirtual() {
        _inputHistory = null;
        _sample_rate = 44100;
        _historyOffset = 0;
        _filters = null;
        _feedback = 0.3;

        // Number of filters
        _filtersCount = 11;

        _maxVal = 0.0;
        _filtersL = new AllPassFilterLineSpeaker(2);
        _filtersR = new AllPassFilterLineSpeaker(2);
	
	    createFilters();
	}
	
	void createFilters() {
		_filters = new AllPassFilterSpeaker[_filtersCount];
		for (int i = 0; i < _filtersCount; ++i) {
			AllPassFilterSpeaker filter = new AllPassFilterSpeaker(2);
			// Indices 0 to 7 rise linearly from 110/sampleRate toward 520/sampleRate, with index 7
			// reaching about 370.9/sampleRate. Indices 8 to 10 are overridden with 4200, 5000 and
			// 6000 over the sample rate.
			double s = 110.0 / _sample_rate;
			s += (520.0 / _sample_rate - s) * i / _filtersCount;

			if (i == 8) {
				s = 4200.0 / _sample_rate;
			}
			if (i == 9) {
				s = 5000.0 / _sample_rate;
			}
			if (i == 10) {
				s = 6000.0 / _sample_rate;
			}
			filter.setDelay(s);

			_filters[i] = filter;
		}

	}
	
	void set(int numberOfFp, int sampleRate) {
		_sample_rate = sampleRate;
		// Four seconds of interleaved values, all zero until written.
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
			
		double val;
		
		int h_l = _inputHistory.length;
		double dbl_h_l = h_l;
		
		_maxVal = 0.0;
		
		double readPos;
		double delay;
		
		// delays in samples
		double time1;
		// At 44100 Hz, time1 is 17.64, time2 about 16.04 and time3 22.05 positions.
		time1 = _sample_rate / 5000.0;
		time1 *= 2.0;
		
		double time2;
		time2 = _sample_rate / 5500.0;
		time2 *= 2.0;
		
		double time3;
		time3 = _sample_rate / 4000.0;
		time3 *= 2.0;
		
		int off;
		for (int i = 0; i < len; ++i) {
			_inputHistory[_historyOffset] = samples[i] * 0.8;
			
			// First chain: filters 0, 5, 2, 7, 1 and 4 at 17.64, 39.69, 61.74, 83.79, 105.84 and
			// 127.89 positions back.
			off = _historyOffset;
			readPos = off - time1;
			// Wraps to the ring's end; the cast truncates to a whole index.
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val = _filters[0].process(_inputHistory[(int)readPos], i, _feedback) * 0.3;

			off = _historyOffset;
			delay = time1 + time3;
			// Delays beyond the ring fall back to zero, which reads the value written this
			// iteration.
			if (delay >= dbl_h_l) { delay = 0.0; }
			readPos = off - delay;
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val += _filters[5].process(_inputHistory[(int)readPos], i, _feedback) * 0.28;

			off = _historyOffset;
			delay += time3;
			if (delay >= dbl_h_l) { delay = 0.0; }
			readPos = off - delay;
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val += _filters[2].process(_inputHistory[(int)readPos], i, _feedback) * 0.2;

			off = _historyOffset;
			delay += time3;
			if (delay >= dbl_h_l) { delay = 0.0; }
			readPos = off - delay;
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val += _filters[7].process(_inputHistory[(int)readPos], i, _feedback) * 0.3;

			off = _historyOffset;
			delay += time3;
			if (delay >= dbl_h_l) { delay = 0.0; }
			readPos = off - delay;
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val += _filters[1].process(_inputHistory[(int)readPos], i, _feedback) * 0.3;
			
			off = _historyOffset;
			delay += time3;
			if (delay >= dbl_h_l) { delay = 0.0; }
			readPos = off - delay;
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val += _filters[4].process(_inputHistory[(int)readPos], i, _feedback) * 0.35;

			// ---- middle ----
			off = _historyOffset;
			// Second chain starts at time2 and steps by time3, reaching 16.04, 38.09 and 60.14
			// positions back through filters 8, 10 and 9.
			readPos = off - (time2);
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val += _filters[8].process(_inputHistory[(int)readPos], i, _feedback) * 0.4;

			off = _historyOffset;
			delay = time2 + time3;
			if (delay >= dbl_h_l) { delay = 0.0; }
			readPos = off - delay;
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val += _filters[10].process(_inputHistory[(int)readPos], i, _feedback) * 0.4;

			off = _historyOffset;
			delay += time3;
			if (delay >= dbl_h_l) { delay = 0.0; }
			readPos = off - delay;
			if (readPos < 0.0) { readPos += dbl_h_l; }
			val += _filters[9].process(_inputHistory[(int)readPos], i, _feedback) * 0.5;

			// dry signal
			val += samples[i] * 0.65;

			// Even positions use the left filter and odd ones the right, so blocks must start on a
			// left sample.
			if (i % 2 == 0) {
			  val = _filtersL.process(val);
			} else {
			  val = _filtersR.process(val);
			}
		
			samples[i] = val;
			
			// Peak magnitude of this call only, since process resets it to 0 first.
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
