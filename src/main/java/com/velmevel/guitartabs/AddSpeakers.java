/*
 * Mixes each output sample with a delayed copy of the input taken from a ring buffer that holds
 * eight seconds of samples. The result is scaled by 0.9, peaks above a tenth of full scale are
 * bent toward an arctangent curve, and the output is hard-limited to ±32767. set must run before
 * process, which otherwise returns without touching outBuffer. _maxVal holds the largest magnitude
 * written during the latest call.
 */
package com.velmevel.guitartabs;

public class AddSpeakers 
{
	//Params------------------------------------------------------------------------------------------------------------------------------
	double[]		_inputHistory		= null;
	int				_firstDelayOffsetMS	= 3;
	int				_firstDelayOffset	= 100;
	int				_sample_rate		= 44100;
	int				_historyOffset		= 0;
	
	double			_maxVal;
	

	//Process ---------------------------------------------------------------------------------------------------------------------------------------------------
	void	setTime(int ms)
	{
		_firstDelayOffsetMS	= ms;
		// The offset is twice ms times the rate over 1000, in integer math, so 3 ms at 44100 gives
		// 264. If set has not been called yet, the default rate of 44100 is used.
		_firstDelayOffset	= _firstDelayOffsetMS * _sample_rate * 2/1000;
	}


	//Process ---------------------------------------------------------------------------------------------------------------------------------------------------
	void	set(int channelCount, int sample_rate)
	{
		_sample_rate		= sample_rate;
		_firstDelayOffset	= _firstDelayOffsetMS * _sample_rate *2/1000;
		int len				= 8*sample_rate;
		_inputHistory		= new double[len];
		_historyOffset		= 0;
		for (int i=0; i<len; i++)
		{
			_inputHistory[i] = 0;
		}
	}

	//Process ---------------------------------------------------------------------------------------------------------------------------------------------------
	void	process(double[] outBuffer, double[] inBuffer, int len, double wetSound)
	{
		if (_inputHistory == null)
			return;
		
		int 	histLen		= _inputHistory.length;
		double	histLend	= histLen;
		double  v;
		double 	lv;

		_maxVal = 0;

		for (int i=0; i<len; i++)
		{
			//History ---------------------------------------------------------------------------------------------------------------------------------
			_inputHistory[_historyOffset] = inBuffer[i];
			
			//First speaker History ---------------------------------------------------------------------------------------------------------------------------------
			int offset = _historyOffset - _firstDelayOffset;
			// Adding the history length once wraps only offsets smaller than the buffer, so the
			// delay must stay under 4000 ms.
			if (offset < 0)
				offset += histLend;
			
			lv = _inputHistory[offset];

			// wetSound 0 keeps the current output; 1 uses only the delayed input.
			lv = outBuffer[i]*(1-wetSound) + lv*wetSound; 
			lv *= 0.9;

			
			//Clipping ---------------------------------------------------------------------------------------------------------------------------------------
			double al		= Math.abs(lv);
			double start	= 32767.0 * 0.1;
			double koef;
			
			if (al > start)
			{
				double add = Math.atan(lv/32767.0)*32767.0;

				al -= start;
				// The range factors cancel, which leaves koef as (|lv| - 3276.7)/42597.1, reaching
				// 1 at about 45874. Example with lv=10000: koef is about 0.158 and the atan curve
				// gives about 9707, so the result is about 9954.
				koef = al*(32767.0 - start)/42597.1/(32767.0 - start);
				if (koef > 1)
					koef = 1;

				lv += (add - lv) * koef;
			}

			//Add full process ---------------------------------------------------------------------------------------------------------------------------------------
			v = lv;
			
			if (v > 32767.0)
				v = 32767.0;
			
			if (v < -32767.0)
				v = -32767.0;

			outBuffer[i] = v;
			
			if (v > 0)
			{
				if (v > _maxVal)
					_maxVal = v;
			}
			else
			if (v < -_maxVal)
				_maxVal = - v;
			
			//Shift --------------------------------------------------------------------------------------------------------------------------------------------
			_historyOffset++;
			if (_historyOffset >= histLen)
				_historyOffset = 0;
		}
	}
}
