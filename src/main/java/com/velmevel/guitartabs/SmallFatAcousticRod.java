/*
 * Works like the thinner rod chain but smoother: each call pushes one sample through the first
 * three of ten elements. Every element averages its input with its own last three outputs before
 * the stiffness and mass steps. Each element keeps momentum and a three-deep output history
 * between calls. Left and right instances differ in elements 2 and 4, including which one is
 * delayed.
 */
package com.velmevel.guitartabs;

// ====================================================
//       Virtual fatRod   
// ====================================================
class SmallFatAcousticRod
{
  SmallFatAcousticRod(boolean isLeft)
  {
      _count = 10;
      _rodLen = 3;
      _maxV = 1.2 * 32767;
      _k = new double[_count];
      _m = new double[_count];
      _I= new double[_count];
      _pendulum= new double[_count];

      _h1 = new double[_count];
      _h2 = new double[_count];
      _h3 = new double[_count];
      _delay = new short[_count];

      for(int i = 0; i < _count; ++i) {
          _k[i] = 0.0001;
          _m[i] = 0.0001;
          _delay[i] = 0;
      }

      
      if(isLeft) { // left
          _k[2] = 0.0001*0.991;
          _k[4] = 0.00009;

          _m[2] = 0.0001*0.991;
          _m[4] = 0.0001*0.93;
          
          _delay[4] = 1;
      } else { // right
          _k[2] = 0.000094;
          _k[4] = 0.000096;

          _m[2] = 0.00009;
          _m[4] = 0.0001*0.99;
          
          _delay[2] = 1;
      }
  }
   
  //       Virtual fatRod Next Step   
  double getNewVFat(double v, double kParam, double mParam)
  {
     double newV = v;
     // The resonator's kParam 0.16 and mParam 0.2 give k = 8.16 and m = 10.
     double k = 51 * kParam;
     double m = 50 * mParam;
     double k_x;
     double dX, dX_m;
     for(int i = 0; i < _rodLen; ++i) {
        // F = kx - stiffness of rod
        k_x = _k[i] * k;

        // average of the input and the last three outputs of this element
        double pos = ((_h1[i] + newV + _h2[i] + _h3[i]) / 4.0);

        // Example: input 400 with history 100, 0, 0 averages to 125 before momentum is added, so
        // sharp steps are damped.
        pos += _I[i];

        dX = pos - _pendulum[i];
        // Displacements are divided by 2.2 and clamped to ±1000 here, narrower than the thin rod's
        // limits.
        dX /= 2.2;
        if (dX > 1000)
            dX = 1000;
        if (dX < -1000)
            dX = -1000;
        double force = k_x * dX * dX;
        if(dX < 0) {
          force = -force;
          if(force < -8000) {
            force = -8000;
          }
        } else {
          if(force > 8000) {
            force = 8000;
          }
        }
        pos -= force;

        // F=ma
        dX_m = newV - pos;
        dX_m /= 2.2;
        if (dX_m > 1000)
            dX_m = 1000;
        if (dX_m < -1000)
            dX_m = -1000;
        double f_m = _m[i] * dX_m * dX_m;

        f_m = f_m * m;
        
        if(dX_m < 0) {
          _I[i] = -f_m;
          if(_I[i] < -8000) {
            _I[i] = -8000;
          }
        } else {
          _I[i] = f_m;
          if(_I[i] > 8000) {
            _I[i] = 8000;
          }
        }
              
        if (pos > _maxV)
            pos = _maxV;
        else if (pos < -_maxV)
            pos = -_maxV;
                      
        // Later elements compare against the mean of the previous element's three stored outputs.
        // That history was shifted earlier in this same call, so it already includes the previous
        // element's current output.
        if(i == 0)
          _pendulum[i] = v;
        else
          _pendulum[i] = ((_h1[i - 1] + _h2[i - 1] + _h3[i - 1]) / 3.0);

        // Shifting after pos is clamped keeps the history within ±_maxV, which bounds the next
        // call's average.
        _h3[i] = _h2[i];
        _h2[i] = _h1[i];
        _h1[i] = pos;

        // delayed elements pass on their previous output
        newV = (_delay[i] != 0 ? _h2[i] : pos);
     }
     return newV;
  }
   
  int _count;
  int _rodLen;
  double _maxV;
  double[] _k;
  double[] _m;
  double[] _I;
  double[] _pendulum;
  double[] _h1;
  double[] _h2;
  double[] _h3;
  short[] _delay;
}
