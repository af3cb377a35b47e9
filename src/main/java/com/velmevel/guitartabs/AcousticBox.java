/*
 * Per-sample nonlinear filter: each output is the input plus a stored impulse, minus a force that
 * grows with the square of the change from the previous input, and the gap between input and
 * output becomes the next impulse. The last three outputs are kept so that _delay (clamped to 0 to
 * 2) can return the result zero, one or two samples late.
 */
package com.velmevel.guitartabs;

class AcousticBox //Classical spring
{
	double	_k = 0.0004 , _m = 0.0005, _I = 0, _pendulum = 0, _h1 = 0, _h2 = 0, _h3 = 0; //m - mass
	int _delay = 0;

	double _maxV = 32767;
	double _ku= 0.0004 * 0.5; //k ^2 - amplification
	
	AcousticBox()
	{
	}

	AcousticBox(double mul, int d)
	{
		_k = 0.0004 * mul * 0.5;
		_m = 0.0005 * mul;
		_ku = _k * 0.5;
		_delay = d;
		if (_delay < 0)
			_delay = 0;
		if (_delay > 2)
			_delay = 2;
	}

	//Ideal 
	double getNewV(double v)
	{
		double returnV;
		double effectiveV = _I + v;
		double relV = effectiveV - _pendulum;
		if (relV > 800)
			relV = 800;
		if (relV < -800)
			relV = -800;
		// Example with the default _ku of 0.0002 on a first call with v=1000: relV clamps to 800,
		// vv is 128, the output is 872, and _I becomes 0.0005*128*128 = 8.192.
		double vv = _ku * relV * relV; //F - required energy
		if (relV < 0)
			vv = - vv;
		returnV = effectiveV - vv; //F
		double excess = v - returnV;
		_I = _m * excess * excess; //Collect Energy
		if (excess < 0)
			_I = - _I;
		_pendulum = v;

		_h3 = _h2;
		_h2 = _h1;
		_h1 = returnV;
		
		if (_delay == 0)
		{
			return returnV;
		}

		if (_delay == 1)
		{
			return _h2;
		}

		return _h3;
	}

	/**
	 * Variant in which param1 scales the force and param2 scales the stored impulse, each by ten
	 * times its value. The force, the excess, the impulse and the output are each clamped so the
	 * state stays bounded.
	 */
	double getNewV(double v, double param1, double param2)
	{
		//Param1 - constructive / destructive multiplier
		//Param2 - destructive / constructive multiplier
		double _kCur = _k * 0.5 * (param1 * 10.0);

		double returnV;
		double effectiveV = _I + v;
		double relV = effectiveV - _pendulum;
		if (relV > 800)
			relV = 800;
		if (relV < -800)
			relV = -800;
		double vv = _kCur * relV * relV; //F - required energy
		if (relV < 0)
		{
			vv = - vv;
			if (vv < -5000)
				vv = -5000;
		}
		else
		{
			if (vv > 5000)
				vv = 5000;
		}
		
		returnV = effectiveV - vv; //F
		double excess = v - returnV;
		
		if (excess > 1000)
			excess = 1000;
		if (excess < -1000)
			excess = -1000;
		_I = _m * excess * excess * (10.0 * param2); //Collect Energy
		if (excess < 0)
		{
			_I = - _I;
			if (_I < -5000)
				_I = -5000;
		}
		else
		if (_I > 5000)
			_I = 5000;
		
		if (returnV > _maxV)
			returnV = _maxV;
		if (returnV < - _maxV)
			returnV = - _maxV;

		_pendulum = v;

		_h3 = _h2;
		_h2 = _h1;
		_h1 = returnV;
		
		if (_delay == 0)
		{
			return returnV;
		}

		if (_delay == 1)
		{
			return _h2;
		}

		return _h3;
	}
}
