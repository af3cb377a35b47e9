/*
 * Applies a stereo distortion chain to interleaved samples, with even indices left and odd indices
 * right. distBufs is the entry point: it pre-filters the input into a history array and cuts each
 * channel's history into segments at turning points. Those segments are time-warped by
 * distortBuffer and waveshaped back into the buffer, which is then soft-clipped, smoothed, mixed
 * with acoustic-box outputs, has a long moving average subtracted and runs through all-pass
 * filters. set must run first because it allocates every working array, and segment, filter and
 * history positions are fields that carry over from one call to the next.
 */
package com.velmevel.guitartabs;

public class DistortionBall
{
	private double[] _resultBuf = null;
	private double _maxVal = 0.0;
	
	
	/**
	 * Final output multiplier, applied as the last step of distBufs.
	 */
	public double _level = 1.0;
	private int _bufLen = 0;
	private double[] _buffer1L = null;
	private double[] _buffer2L = null;
	private double[] _buffer1R = null;
	private double[] _buffer2R = null;
	private double[] _history = null;
	private double[] _smoothL = null;
	private double[] _smoothR = null;

	private int _bufLOffset = 0;
	private int _bufROffset = 0;
	private int _bufLOffsetWork = 0;
	private int _bufROffsetWork = 0;
	private boolean _bufLFull = false;
	private boolean _bufRFull = false;
	private int _historyOffset = 0;
	
	private int _fillOffset = 0; 
	private int _workBuf = 1; 
	private int _resultSamples = 0; 
	
	public double _d = 0; 
	public int _oldResultOffset = 0; 
	public double _newChange = 0; 
	public boolean _mustApplyChange = false;



	public double PI =  3.1415926535897932384626433832795;
	public boolean _bUp = false;
	public double _lastVL = 0;
	double _lastVR = 0.0;
	/**
	 * Step rates that distortBuffer uses for rising and falling segments, the level a segment's
	 * last sample must pass before it is warped, the fraction of a segment where the step ramp
	 * turns, and the minimum segment length for warping or for a turning-point cut.
	 */
	double _kUp = 1.2;
	double _kDown = 1.23;
	double _crashLine = 300;
	double _pivot = 0.6;
	int LIMIT = 18;
	/**
	 * _gain sets the pre-filter feedback, the segment waveshaper strength and part of the input
	 * scaling; _boost only scales the input before soft clipping.
	 */
	double _gain = 0.5;
	double _boost = 0.5;
	double _prelimiterK = 0.0;
	double _smoothK = 0.0;
	
	AcousticBox _aboxL = new AcousticBox();
	AcousticBox _aboxR = new AcousticBox();
	AcousticBox _aboxLS = new AcousticBox(0.3, 1);
	AcousticBox _aboxRS = new AcousticBox(0.311, 2);
	
	private double[] _lowPassL = null;
	private double[] _lowPassR = null;
	private int _lowPassOffsetL = 0;
	private int _lowPassOffsetR = 0;
	private double _lowPassSumL = 0;
	private double _lowPassSumR = 0;
	double _lowPassK = 1;
	
	
	double _innerVL1 = 0;
	double _innerVR1 = 0;
	double _innerVL2 = 0;
	double _innerVR2 = 0;
	
	
	AllPassFilterLine _filtersL = new AllPassFilterLine(2);
	AllPassFilterLine _filtersR = new AllPassFilterLine(2);
	
	

	DistortionBall()
	{
	}

	void set(int size)
	{
		_bufLen = size;
		_resultBuf = new double[size];
		_buffer1L = new double[size];
		_buffer2L = new double[size];
		_buffer1R = new double[size];
		_buffer2R = new double[size];
		// History holds two blocks; starting the write offset at size places the first block in
		// the back half.
		_history = new double[size*2];
		_historyOffset = size;

		_smoothL = new double[5];
		_smoothR = new double[5];

		_lowPassL = new double[1400];
		_lowPassR = new double[1400];
		
		_filtersL.setDelay(0.2);
		_filtersR.setDelay(0.2);
		
		_fillOffset = 0; 
		_resultSamples = 0; 
		_d = 0; 
	}
	
	
	void distortBuffer(double[] buffer, double[] result, int len)
	{
		// Direction is judged from the first to the last sample. The segment is copied unchanged
		// when it is shorter than LIMIT, or when its last sample has not gone beyond _crashLine in
		// that direction (below -300 when falling, above 300 when rising, with the defaults).
		boolean bDirLeft = (buffer[len-1] < buffer[0]);
		boolean bNoMod = (len < LIMIT) || (bDirLeft ? (buffer[len-1] > -_crashLine) : (buffer[len-1] < _crashLine));
		if(bNoMod)
		{
			for(int i = 0; i < len; i ++)
			{
				result[i] = buffer[i]; 
			}
			return;
		}
		
		double source = 0.0;
		
		int tn = len;
		// With len 20 and pivot 0.6, pivotV is 12, tA is about 5.22 and tB = pivotV - tA is about
		// 6.78, so the ramp from kLow to kHigh spans source positions 5.22 to 6.78.
		double pivotV = _pivot*tn;
		double tA = pivotV/2.3;
		double tB = pivotV - tA*2 + tA;
		double kHigh = ((bDirLeft) ? _kDown : _kUp);
		// kLow is chosen so that 1/kLow + 1/kHigh = 2; kHigh 1.2 gives kLow 1.2/1.4 ≈ 0.857, and
		// kHigh 1.23 gives ≈ 0.842.
		double kLow = kHigh/(2*kHigh - 1);
		double kHDelta = kHigh - kLow;
		double kStep = kLow;
		double step = tB - tA;
		double offset_A = tA;
		double offset_B = tB;

		double sourceV, nextSourceV;
		int i = 0;
		int isource = 0;
		
		// Reads the input at a fractional position that advances by kStep per output sample,
		// interpolating linearly between neighbours; at the last index the value repeats instead
		// of reading past the end.
		while ( (source < pivotV) && (i < len) )
		{
			isource = (int)source;
			sourceV = buffer[isource];
			nextSourceV = (isource+1)<len ? buffer[(isource+1)] : sourceV;
			result[i] = sourceV + (nextSourceV-sourceV)*(source-isource) ; 
			i++;
			if(i >= len)
			{
				break;
			}
			
			source += kStep;
			if(source < offset_A)
			{
				kStep = kLow;
			}
			else
			if(source >= offset_B)
			{
				kStep = kHigh;
			}
			else
			{
				kStep = kLow + kHDelta*(source - offset_A)/step;
			}
		}

		// second segment keeps the current step and the first segment's step width
		tB = (tn - pivotV)/2.3;
		kHDelta = kLow - kHigh; 
		offset_A = pivotV + tB;
		// offset_B reduces to tn - tB, so the step stays kHigh until offset_A and settles at kLow
		// over the final tB positions.
		offset_B = offset_A + (tn - offset_A - tB);

		while (source < tn)
		{
			isource = (int)source;
			sourceV = buffer[isource];
			nextSourceV = (isource+1)<len ? buffer[(isource+1)] : sourceV;
			result[i] = sourceV+ (nextSourceV-sourceV)*(source-isource) ; 
			i++;
			if(i >= len)
			{
				break;
			}

			source += kStep;
			if(source < offset_A)
			{
				kStep = kHigh;
			}
			else
			if(source >= offset_B)
			{
				kStep = kLow;
			}
			else
			{
				kStep = kHigh + kHDelta*(source - offset_A)/step;
			}
		}

		// If the source reached the end before every output slot was written, the remaining slots
		// are padded with the segment's last input sample.
		if(i < len)
		{
			double lastPos = buffer[len-1];
			while(i < len)
			{
				result[i] = lastPos;
				i++;
			}
		}
	}
	

	
	void distBufs(double[] buffer, int len)
	{
		double val = 0.0;
		double distVal = 0.0;
		int pos = 0;
		
		
		int hl = _history.length;
		// When this block would overrun the history, the newest hl - overflow entries slide to the
		// front. For example, hl 2048, offset 1024 and len 1500 give an overflow of 476, so
		// entries from 476 onward move down by 476 and the offset becomes 548.
		if(_historyOffset + len > hl)
		{
			int offset = _historyOffset + len - hl;
			for(int i = offset; i < _history.length; i ++)
			{
				_history[(i-offset)] = _history[i];
			}
			_historyOffset -= offset;
		}
		
		double kReverseFFT = (1.0 - _smoothK); 
		int smoothNum = _smoothL.length;
		
		int range = len;
		
		// Each channel passes through two cascaded leaky integrators whose feedback is _gain*0.384
		// (0.192 at the default gain), and the second stage's output times 0.8 is stored.
		double innerValRate = _gain*0.48*0.8;
		
		for(int i = 0; i < range; i ++)
		{
			double kPitch = buffer[i];
			if( (i % 2) == 0)
			{
				_innerVL1 = kPitch + _innerVL1*innerValRate;
				_innerVL2 = _innerVL1 + _innerVL2*innerValRate;
				_history[(i+_historyOffset)] = _innerVL2*0.8;
			}
			else
			{
				_innerVR1 = kPitch + _innerVR1*innerValRate;
				_innerVR2 = _innerVR1 + _innerVR2*innerValRate;
				_history[(i+_historyOffset)] = _innerVR2*0.8;
			}
		}
		_historyOffset += range;


		double DISTORTION_K = _gain*2.5;
		double DISTORTION_LIMIT = 32767.0;
		
		// Drains a warped left segment left over from the previous call into the even slots before
		// any new history is read.
		if( _bufLFull )
		{
			boolean positive = false;
			while( ( _bufLOffsetWork < _bufLOffset ) && (pos < range) )
			{
				distVal = _buffer2L[_bufLOffsetWork];
				if(distVal > 0)
				{
					positive = true;
				}
				else
				{
					positive = false;
					distVal = -(distVal);
				}
				// Waveshaper on the magnitude: the gain is 1 at 0 and at 32767 and peaks in
				// between. With _gain 0.5 (K 1.25), a magnitude of 16384 becomes about 26624; the
				// sign is restored afterwards.
				distVal = distVal*( (DISTORTION_LIMIT - distVal)*DISTORTION_K/(DISTORTION_LIMIT) + 1 );
				buffer[pos] = ( positive ? (distVal) : -(distVal) );
				_bufLOffsetWork ++;
				pos += 2;
			}
			if(_bufLOffsetWork >= _bufLOffset)
			{
				_bufLOffsetWork = 0; 
				_bufLOffset = 0;
				_bufLFull = false;
			}
		}

		
		boolean LwasRising = false;
		boolean LwasFalling = false;
		// read position in the history, advanced separately from the output position
		int hpos = pos;
		// Each pass either drains a ready segment into the next even slots or appends one history
		// sample to the current segment, so the output and history positions advance at different
		// rates.
		while(pos < range)
		{
			//If there are some buffers of distorted data, fill buffer with distorted data.
			
			if( _bufLFull )
			{
				boolean positive = false;
				//out signal
				while( ( _bufLOffsetWork < _bufLOffset ) && (pos < range) )
				{
					distVal = _buffer2L[_bufLOffsetWork];
					if(distVal > 0)
					{
						positive = true;
					}
					else
					{
						positive = false;
						distVal = -(distVal);
					}
					distVal = distVal*( (DISTORTION_LIMIT - distVal)*DISTORTION_K/(DISTORTION_LIMIT) + 1 );
					buffer[pos] = ( positive ? (distVal) : -(distVal) );
					_bufLOffsetWork ++;
					pos += 2;
				}
				if(_bufLOffsetWork >= _bufLOffset)
				{
					_bufLOffsetWork = 0; 
					_bufLOffset = 0;
					_bufLFull = false;
				}
				continue;
			}
			
			
			

			// unprocessed buffer signal
			val = _history[hpos];
			
			_buffer1L[_bufLOffset] = val;
			_bufLOffset ++;
			
			
			// A segment is cut at a turning point (direction reversed against the previous sample)
			// once it holds at least LIMIT samples, or whenever it fills the whole buffer; the
			// next pass then drains it.
			if(val > _lastVL)
			{
				if(pos < range)
				{
					if(LwasFalling) 
					{
						if(_bufLOffset >= LIMIT)
						{
							distortBuffer(_buffer1L, _buffer2L, _bufLOffset); 
							_bufLFull = true;
							_bufLOffsetWork = 0;
						}
					}
					else
					{
						if(_bufLOffset >= _buffer1L.length) 
						{
							//distribute value to exit buffer
							distortBuffer(_buffer1L, _buffer2L, _bufLOffset); 
							_bufLFull = true;
							_bufLOffsetWork = 0;
						}
					}
				}
				LwasRising = true;
				LwasFalling = false;
			}
			else
			if(val < _lastVL)
			{
				if(pos < range)
				{
					if(LwasRising) 
					{
						if(_bufLOffset >= LIMIT)
						{
							distortBuffer(_buffer1L, _buffer2L, _bufLOffset); 
							_bufLFull = true;
							_bufLOffsetWork = 0;
						}
					}
					else
					{
						if(_bufLOffset >= _buffer1L.length) 
						{
							//distribute value to exit buffer
							distortBuffer(_buffer1L, _buffer2L, _bufLOffset); 
							_bufLFull = true;
							_bufLOffsetWork = 0;
						}
					}
				}
				LwasFalling = true;
				LwasRising = false;
			}
			else
			{
				if(_bufLOffset >= _buffer1L.length) 
				{
					//distribute value to exit buffer
					distortBuffer(_buffer1L, _buffer2L, _bufLOffset); 
					_bufLFull = true;
					_bufLOffsetWork = 0;
				}
			}
			
			// _lastVL is a field, so the first comparison in a call is against the last sample of
			// the previous call.
			_lastVL = val;
			hpos += 2;
			
			// At the end of the history, any partial segment is warped and drained; if nothing was
			// collected the loop stops and the remaining slots keep their input values.
			if(hpos >= hl)
			{
				if(_bufLOffset > 0)
				{
					distortBuffer(_buffer1L, _buffer2L, _bufLOffset);
					_bufLFull = true;
					_bufLOffsetWork = 0;
				}
				else
				{
					break;
				}
			}
		}
		
		
		
		
		
		
		// The right channel repeats the same drain, cut and warp steps on the odd slots, with its
		// own segment buffers, offsets and last value.
		pos = 1;
		if( _bufRFull )
		{
			boolean positive = false;
			while( ( _bufROffsetWork < _bufROffset ) && (pos < range) )
			{
				distVal = _buffer2R[_bufROffsetWork];
				if(distVal > 0)
				{
					positive = true;
				}
				else
				{
					positive = false;
					distVal = -(distVal);
				}
				distVal = distVal*( (DISTORTION_LIMIT - distVal)*DISTORTION_K/(DISTORTION_LIMIT) + 1 );
				buffer[pos] = ( positive ? (distVal) : -(distVal) );
				_bufROffsetWork ++;
				pos += 2;
			}
			if(_bufROffsetWork >= _bufROffset)
			{
				_bufROffsetWork = 0; 
				_bufROffset = 0;
				_bufRFull = false;
			}
		}
		
		boolean RwasRising = false;
		boolean RwasFalling = false;
		hpos = pos;
		while(pos < range)
		{
			//If there are some buffers of distorted data, fill buffer with distorted data.
			
			if( _bufRFull )
			{
				boolean positive = false;
				//out signal
				while( ( _bufROffsetWork < _bufROffset ) && (pos < range) )
				{
					distVal = _buffer2R[_bufROffsetWork];
					if(distVal > 0)
					{
						positive = true;
					}
					else
					{
						positive = false;
						distVal = -(distVal);
					}
					distVal = distVal*( (DISTORTION_LIMIT - distVal)*DISTORTION_K/(DISTORTION_LIMIT) + 1 );
					buffer[pos] = ( positive ? (distVal) : -(distVal) );
					_bufROffsetWork ++;
					pos += 2;
				}
				if(_bufROffsetWork >= _bufROffset)
				{
					_bufROffsetWork = 0; 
					_bufROffset = 0;
					_bufRFull = false;
				}
				continue;
			}
			
			
			

			// unprocessed buffer signal
			val = _history[hpos];
			
			_buffer1R[_bufROffset] = val;
			_bufROffset ++;
			
			
			if(val > _lastVR)
			{
				if(pos < range)
				{
					if(RwasFalling) 
					{
						if(_bufROffset >= LIMIT)
						{
							distortBuffer(_buffer1R, _buffer2R, _bufROffset); 
							_bufRFull = true;
							_bufROffsetWork = 0;
						}
					}
					else
					{
						if(_bufROffset >= _buffer1R.length) 
						{
							//distribute value to exit buffer
							distortBuffer(_buffer1R, _buffer2R, _bufROffset); 
							_bufRFull = true;
							_bufROffsetWork = 0;
						}
					}
				}
				RwasRising = true;
				RwasFalling = false;
			}
			else
			if(val < _lastVR)
			{
				if(pos < range)
				{
					if(RwasRising) 
					{
						if(_bufROffset >= LIMIT)
						{
							distortBuffer(_buffer1R, _buffer2R, _bufROffset); 
							_bufRFull = true;
							_bufROffsetWork = 0;
						}
					}
					else
					{
						if(_bufROffset >= _buffer1R.length) 
						{
							//distribute value to exit buffer
							distortBuffer(_buffer1R, _buffer2R, _bufROffset); 
							_bufRFull = true;
							_bufROffsetWork = 0;
						}
					}
				}
				RwasFalling = true;
				RwasRising = false;
			}
			else
			{
				if(_bufROffset >= _buffer1R.length) 
				{
					//distribute value to exit buffer
					distortBuffer(_buffer1R, _buffer2R, _bufROffset); 
					_bufRFull = true;
					_bufROffsetWork = 0;
				}
			}
			
			_lastVR = val;
			hpos += 2;
			
			if(hpos >= hl)
			{
				if(_bufROffset > 0)
				{
					distortBuffer(_buffer1R, _buffer2R, _bufROffset);
					_bufRFull = true;
					_bufROffsetWork = 0;
				}
				else
				{
					break;
				}
			}
		}
		
		
		

		
		if(_prelimiterK == 0.0)
		{
			_prelimiterK = 0.01;
		}
		
		
		for(int i = 0; i < (int)(range); i ++)
		{
			// The input scaling is (_boost+1)*(_gain*5+1), which is 1.5*3.5 = 5.25 with the
			// defaults.
			double v = buffer[i]*(_boost+1)*(_gain*5 + 1);
			
			
			double v2 = (v < 0.0) ? -v : v;
			// Above 10% of full scale the sample is blended toward atan(v/32767)*32767. The 0.9
			// factors cancel, so xk = (|v| - 3276.7)/(1.3*32767), which reaches a full blend at
			// |v| = 1.4*32767.
			if(v2 > (DISTORTION_LIMIT*0.10))
			{
				double xk = (v2 - (DISTORTION_LIMIT*0.10))*(DISTORTION_LIMIT*0.90)/(DISTORTION_LIMIT*1.3)/(DISTORTION_LIMIT*0.90);
				if(xk > 1.0) xk = 1.0;
				double xlv = Math.atan(v/DISTORTION_LIMIT)*DISTORTION_LIMIT - v;
				v = v + xk*xlv; 
			}
			
			if(v > DISTORTION_LIMIT)
			{
				v = DISTORTION_LIMIT;
			}
			if(v < -DISTORTION_LIMIT)
			{
				v = -DISTORTION_LIMIT;
			}
			

			
			double odv = 0.0;
			
			if( (i % 2) == 0)
			{
				odv = 0.0;
				// Five-sample window per channel: the four older values weigh 2 and the newest
				// weighs 1, so dividing by 2*5-1 = 9 gives a weighted mean.
				for(int ii = 1; ii < smoothNum; ii++)
				{
					_smoothL[ii-1] = _smoothL[ii]; 
					odv += 2*_smoothL[ii-1];
				}
				_smoothL[smoothNum-1] = v;
				odv += v;
			}
			else
			{
				odv = 0.0;
				for(int ii = 1; ii < smoothNum; ii++)
				{
					_smoothR[ii-1] = _smoothR[ii]; 
					odv += 2*_smoothR[ii-1];
				}
				_smoothR[smoothNum-1] = v;
				odv += v;
			}
			odv /= smoothNum*2 - 1;
			
			// With _smoothK at 0 the smoothed value is discarded and v is unchanged.
			v = odv + (v - odv)*kReverseFFT; 

			
			distVal = v*0.8;
			if( (i % 2) == 0)
			{
				// Mixes 0.8 of the smoothed sample with the channel's two acoustic boxes, the
				// second scaled by 0.3.
				distVal += _aboxL.getNewV(v) + _aboxLS.getNewV(v)*0.3;
			}
			else
			{
				distVal += _aboxR.getNewV(v) + _aboxRS.getNewV(v)*0.3;
			}
			
			double kLowPass = _lowPassK;  
			
			if(kLowPass > 0.1)
			{
				int lowPassNum = _lowPassL.length;
				double vf = 0.0;
				if( (i % 2) == 0)
				{
					
					
					// The running sum holds each stored value twice. Removing the oldest before
					// adding leaves 1399 older values at weight 2 plus the current one, and the
					// total is divided by 2*1399+1 = 2799.
					_lowPassSumL -= 2*_lowPassL[_lowPassOffsetL]; 
					vf = _lowPassSumL + distVal;
					_lowPassSumL += 2*distVal;
					_lowPassL[_lowPassOffsetL] = distVal;
					_lowPassOffsetL ++;
					if(_lowPassOffsetL >= lowPassNum)
					{
						_lowPassOffsetL = 0;
					}
					
					vf /= ((double)lowPassNum - 1)*2 + 1;
				}
				else
				{
					_lowPassSumR -= 2*_lowPassR[_lowPassOffsetR]; 
					vf = _lowPassSumR + distVal;
					_lowPassSumR += 2*distVal;
					_lowPassR[_lowPassOffsetR] = distVal;
					_lowPassOffsetR ++;
					if(_lowPassOffsetR >= lowPassNum)
					{
						_lowPassOffsetR = 0;
					}

					vf /= ((double)lowPassNum - 1)*2 + 1;
				}
				
				// With _lowPassK at 1 this leaves 0.9*(distVal - vf), removing the slow moving
				// average and keeping most of the rest; values of 0.1 or less skip the stage.
				distVal -= (vf + (distVal - vf)*0.1)*kLowPass;
			}

			
			if( (i % 2) == 0)
			{
				distVal = _filtersL.process(distVal);
			}
			else
			{
				distVal = _filtersR.process(distVal);
			}
			
			buffer[i] = distVal*_level;			
		}
		
	}
}
