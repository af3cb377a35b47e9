/*
 * Reshapes one channel's sample stream one value per call by passing it through a chain of
 * elements, each with a stiffness step and a mass step. The constructor fills per-element
 * stiffness, mass and delay tables. The left and right instances get different tweaks so the two
 * channels do not behave identically. getNewV runs the input through the first _rodLen elements in
 * order, each output feeding the next element. Momentum, previous input and output history stay in
 * fields, so every result depends on all earlier calls.
 */
package com.velmevel.guitartabs;

// ====================================================
//       Virtual Rod
// ====================================================
class SmallAcousticRod
{
   SmallAcousticRod(boolean isLeft)
   {
       _count = 20;
       _rodLen = 6;
       // Output clamp of 39320.4, 20% above the 16-bit peak, so elements may briefly exceed full
       // scale.
       _maxV = 1.2 * 32767;
       // Tables are sized for 20 elements, but getNewV only reads the first _rodLen entries, 6 by
       // default.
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
          _k[5] = 0.0001*0.991;
           _k[6] = 0.00009;
          _k[7] = 0.000097;
          _k[8] = 0.000091;
           _k[15] = 0.00009;
          _k[17] = 0.0001*0.93;
          _k[19] = 0.0001*0.99;

          _delay[4] = 1;
          _delay[9] = 1;
          _delay[11] = 1;
          _delay[16] = 1;

          _m[5] = 0.0001*0.991;
           _m[6] = 0.0001*0.93;
          _m[7] = 0.000097;
          _m[8] = 0.000098;

           _m[15] = 0.00009;
           _m[16] = 0.000094;
           _m[19] = 0.0001*0.99;
       } else { // right
          _k[5] = 0.000094;
          _k[6] = 0.000096;
          _k[7] = 0.0001*0.93;
           _k[13] = 0.0001*0.99;
           _k[14] = 0.000098;
           _k[16] = 0.000091;
           _k[19] = 0.000097;

           _m[5] = 0.00009;
           _m[6] = 0.0001*0.99;
           _m[7] = 0.0001*0.92;
          _m[8] = 0.000091;
           _m[15] = 0.000098;
           _m[16] = 0.000091;
           _m[19] = 0.0001*0.93;

          _delay[5] = 1;
          _delay[7] = 1;
          _delay[8] = 1;
          _delay[16] = 1;
       }
   }
   
   //       Virtual Rod Next Step
   double getNewV(double v, double kParam, double mParam)
   {
       double newV = v;
       // With the resonator's kParam 0.46, k is 23.46, so an element with _k 0.0001 gets k_x
       // 0.002346 and a scaled displacement of 100 yields a force of about 23.5.
       double k = 51 * kParam;
       double m = 50 * mParam;
       double k_x;
       double dX, dX_m;
       for(int i = 0; i < _rodLen; ++i) {
           // F = kx
           k_x = _k[i] * k;
           // Adds the momentum left by this element's previous call; _pendulum holds that call's
           // input, so dX measures how far the input moved since then.
           double pos = (_I[i] + newV);
           dX = pos - _pendulum[i];
           dX /= 3.2;
           if (dX > 1200)
               dX = 1200;
           if (dX < -1500)
               dX = -1500;
           // Force grows with the square of the displacement, and its sign is restored from dX
           // just below.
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
           dX_m /= 3.2;
           if (dX_m > 2000)
               dX_m = 2000;
           if (dX_m < -2000)
               dX_m = -2000;
           double f_m = _m[i] * dX_m * dX_m;

           f_m = f_m * m;
                      
           // Momentum keeps the sign of dX_m and is clamped to ±8000. It is stored for the next
           // call, not applied now. With m 22.5 from mParam 0.45, dX_m 100 gives 22.5.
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
           
           // The output clamp comes after _I was computed, so momentum uses the unclamped
           // position.
           if (pos > _maxV)
               pos = _maxV;
           else if (pos < -_maxV)
               pos = -_maxV;
           _pendulum[i] = newV;

           _h2[i] = _h1[i];
           // The two-step history lets a delayed element hand on its output from the previous
           // call, adding one call of latency.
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
