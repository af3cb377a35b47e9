/*
 * Same allpass cascade as AllPassFilterLine, with one shared coefficient k=(1-v)/(1+v). It adds
 * null checks, so process passes the input through unchanged when the arrays are missing.
 */
package com.velmevel.guitartabs;

class AllPassFilterLineSpeaker
{
	double[]	_innerV = null;
	double[]	_k		= null;

	int					_lineSize;

	AllPassFilterLineSpeaker(int lSize)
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

	/**
	 * Zeroing k turns each section into a one-sample delay until setDelay is called again.
	 */
	void	clear()
	{
		if (_innerV == null)
			return;
		
		int s = _innerV.length;
		
		for (int i=0; i<s; i++)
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

	double	process(double v)
	{
		if ((_innerV == null) || (_k == null))
			return v;

		double p = v;
		double k;

		int l = _innerV.length;
		
		for (int i=0; i<l; i++)
		{
			k = _k[i];
			p = _innerV[i] - v*k;
			_innerV[i] = v + p*k;
			v = p;
		}
		
		return v;
	}
}
