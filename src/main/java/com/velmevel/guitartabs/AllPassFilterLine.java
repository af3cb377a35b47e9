/*
 * Cascade of first-order allpass sections that all share one coefficient k=(1-v)/(1+v), so v=0.5
 * gives k=1/3.
 */
package com.velmevel.guitartabs;

class AllPassFilterLine
{
	double[]	_innerV = null;
	double[]	_k		= null;

	int					_lineSize;

	AllPassFilterLine(int lSize)
	{
		_lineSize = lSize;
		_innerV = new double[_lineSize];
		_k		= new double[_lineSize];
	}

	/**
	 * Because k is also zeroed, each section acts as a one-sample delay until setDelay runs again.
	 */
	void	clear()
	{
		int s = _innerV.length;
		
		for (int i=0; i<s; i++)
		{
			_innerV[i] = 0;
			_k[i] = 0;
		}
	}
	
	void	setDelay(double v)
	{
		double k = 1 - v;
		k /= (1 + v);
		
		int l = _k.length;
		for (int i=0; i<l; i++)
			_k[i] = k;
	}

	double	process(double v)
	{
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
