/*
 * Allpass cascade like AllPassFilterLine, with feedback added: before filtering, process subtracts
 * saturationEffect times the previous output of the same channel. Even speakers use innerL and odd
 * speakers use innerR.
 */
package com.velmevel.guitartabs;

class AllPassFilterSpeaker
{
	double[]	_innerV = null;
	double[]	_k		= null;

	int					_lineSize;
	double				innerL = 0, innerR = 0;

	AllPassFilterSpeaker(int lSize)
	{
		_lineSize = lSize;
		_innerV = new double[_lineSize];
		_k		= new double[_lineSize];
		
		for (int i=0; i<_lineSize; i++)
		{
			_innerV[i] = 0;
			_k[i] = 0;
		}
	}

	void	clear()
	{
		if (_innerV == null)
			return;
		
		int s = _innerV.length;
		
		for (int i = 0; i<s; i++)
		{
			_innerV[i] = 0;
			_k[i] = 0;
		}
	}
	
	void	setDelay(double v)
	{
		if (_k == null)
			return;
		
		double k = 1 - v;
		k /= (1 + v);
		
		int l = _k.length;
		for (int i=0; i<l; i++)
			_k[i] = k;
	}

	double	process(double v, int speaker, double saturationEffect)
	{
		if ((_innerV == null) || (_k == null))
			return v;

		double p = v;
		double k;

		int l = _innerV.length;

		// The two channels keep separate feedback values but share the section state in _innerV,
		// so calls for both channels run through one filter.
		int pos = speaker % 2;
		
		if (pos == 0)
		{
			v -= innerL*saturationEffect;
			pos = 1;
		}
		else
		{
			v -= innerR*saturationEffect;
			pos = 0;
		}

		for (int i=0; i<l; i++)
		{
			k = _k[i];
			p = _innerV[i] - v*k;
			_innerV[i] = v + p*k;
			v = p;
		}

		if (pos != 0)
		{
			innerL = v;
		}
		else
		{
			innerR = v;
		}
		
		return v;
	}
}
