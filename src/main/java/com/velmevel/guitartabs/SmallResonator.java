/*
 * Colors an interleaved stereo block in place, treating even indices as left and odd as right.
 * Each sample is scaled by the sense and combined with three earlier outputs of its channel from a
 * 220-entry ring. It then runs through a thin and a fat rod, is mixed and stored back into that
 * ring. After that it is amplified, soft-clipped, rescaled and high-passed against a 1400-entry
 * moving average. Rings, offsets and rod state persist across calls, so each block must start on a
 * left sample, since parity comes from the index within the block.
 */
package com.velmevel.guitartabs;

public class SmallResonator
{
   SmallResonator() {
       _k = 0.46;
       _m = 0.45;
       _resonance = 0.32;
       _xK = 0.33;
       _octaveUpK = 0.2;
       _bassK = 0.0;
       _rodL = new SmallAcousticRod(true);
       _rodR = new SmallAcousticRod(false);
       _fatrodL = new SmallFatAcousticRod(true);
       _fatrodR = new SmallFatAcousticRod(false);

       _hLOffset = 0;
       _hROffset = 0;
       // Default feedback delay of 190 frames per channel; setResonanceF replaces it.
       _resonanceIndex = 190;
       // This starts below the 0.2 floor that setSense enforces, so getSense reports 0 until
       // setSense runs.
       _sense = 0.05;
       _lowPassOffsetL = 0;
       _lowPassOffsetR = 0;
       _lowPassSumL = 0;
       _lowPassSumR = 0;
       _lowPassK = 1.0;
      _smoothK = 0.998;
       _hR = new double[220];
       _hL = new double[220];
       _lowPassL = new double[1400];
       _lowPassR = new double[1400];
   }
   
   /**
    * Sets how many thin-rod elements run. Values below 10 become 10 and values above the rod's 20
    * elements become 20, so setLen(4) gives 10 and setLen(30) gives 20. The fat rods keep their
    * length.
    */
   void setLen(int len) {
       if (len < 10) {
           len = 10;
       }

       if (len > _rodR._count) {
           len = _rodR._count;
       }
       _rodL._rodLen = len;
       _rodR._rodLen = len;
   }

   void setSense(double sense) {
       // Min Sense = 0.2
       if (sense < 0.0)
           sense = 0.0;
       if (sense > 1.0)
           sense = 1.0;
       // Maps 0..1 onto 0.2..1.0; for example, 0.5 becomes 0.6.
       sense = (sense * 0.8) + 0.2;
       _sense = sense;
   }
   
   double getSense() {
       double sense = _sense;
       // Inverts setSense, so a stored 0.6 reads back as 0.5.
       sense = (sense - 0.2) / 0.8;
       if (sense < 0.0)
           sense = 0.0;
       if (sense > 1.0)
           sense = 1.0;
       
       return sense;
   }

   void setResonanceF(double freq) {
       if (freq < 0.0)
           freq = 0.0;
       if (freq > 1.0)
           freq = 1.0;

       // Delay in frames as a share of the 220-entry ring: 0.5 gives 110, and 0 gives 0, which is
       // raised to 2.
       _resonanceIndex = (int)(_hL.length * freq);
       if (_resonanceIndex < 2) {
           _resonanceIndex = 2;
       }

   }

   void process(double[] data, int count)
   {
      double smoothing = 1.0 - _smoothK;
      if (count > 0) {
          double val;
          double rodV;
          double fatRodV;
          int hL = _hL.length;
          // Added to the next write slot, these point back _resonanceIndex frames and half that
          // many. With 190 they are 30 and 125, reaching values written 190 and 95 frames ago.
          int rIdx1 = hL - _resonanceIndex;
          int rIdx2 = hL - _resonanceIndex / 2;
          for (int i = 0; i < count; ++i) {
              val = data[i];
              // Input is scaled by sense here and divided by it again after clipping, so sense
              // mainly sets how hard the rods and clipper are driven.
              val *= (_sense * 0.55);
              if (i % 2 == 0) {    
                 int index;
                 index = rIdx1 + _hLOffset;
                 if (index >= hL) {
                     index -= hL;
                 }
                 // octave up
                 int index2 = rIdx2 + _hLOffset;
                 if (index2>= hL) {
                     index2 -= hL;
                 }
                 // bass
                 int index3 = 10 + _hLOffset;
                 if (index3 >= hL) {
                    index3 -= hL;
                 }

                 // Earlier outputs are subtracted at the main and half delays and added at the
                 // fixed one. The ring write happens after this read, so the slot at the offset
                 // still holds its oldest value.
                 val = val - _resonance * _hL[index] - _resonance * _octaveUpK * _hL[index2] + _resonance * _bassK * _hL[index3];
                 rodV = _rodL.getNewV(val, 0.46, 0.45);
                 fatRodV = _fatrodL.getNewVFat(val, 0.16, 0.2);

              } else {
                  int index;
                  index = rIdx1 + _hROffset;
                  if (index >= hL) {
                      index -= hL;
                  }
                  // octave up
                  int index2 = rIdx2 + _hROffset;
                  if (index2>= hL) {
                      index2 -= hL;
                  }
                  // bass
                  int index3 = 10 + _hROffset;
                  if (index3 >= hL) {
                      index3 -= hL;
                  }

                  val = val - _resonance * _hR[index] - _resonance * 0.2 * _hR[index2] + _resonance * _bassK * _hR[index3];
                  rodV = _rodR.getNewV(val, 0.46, 0.45);
                  fatRodV = _fatrodR.getNewVFat(val, 0.16, 0.2);
              }
              // With _xK 0.33 the output is 67% thin rod and 33% fat rod.
              val = (1.0 - _xK) * rodV + _xK * fatRodV;
              if (i % 2 == 0) {
                  // The ring stores the value before gain and clipping, so the feedback path sees
                  // the raw mix.
                  _hL[_hLOffset] = val;
                  ++_hLOffset;
                  if (_hLOffset >= hL)
                      _hLOffset = 0;
              } else {
                  _hR[_hROffset] = val;
                  ++_hROffset;
                  if (_hROffset >= hL)
                      _hROffset = 0;
              }
              val *= 2.7;
              // soft clipping above 10% of full scale
              if (val < 0) {
                  if (-val > 0.1 * 32767) {
                      double p = -val - (0.1 * 32767);
                      // The multiply and divide by 29490.3 cancel, leaving p = (|val| - 3276.7) /
                      // 42597.1, which reaches full arctangent blending at 45873.8. Example:
                      // 24576.7 gives p 0.5 and an arctangent value of about 21086, so val becomes
                      // about 22832.
                      p *= 29490.3;
                      p /= 42597.1;
                      p /= 29490.3;
                      if (p > 1.0)
                          p = 1.0;
                      double p1 = (Math.atan(val / 32767) * 32767);
                      val += (p1 - val) * p;
                  }
                  // Arctangent scaled by 32767 can reach about 51470, so the hard limit is still
                  // needed.
                  if (val < -32767) {
                    val = -32767;
                  }
              } else {
                  if (val > 0.1 * 32767) {
                      double p = val - (0.1 * 32767);
                      p *= 29490.3;
                      p /= 42597.1;
                      p /= 29490.3;
                      if (p > 1.0)
                        p = 1.0;
                      double p1 = (Math.atan(val / 32767) * 32767);
                      val += (p1 - val) * p;
                  }
                  if (val > 32767) {
                    val = 32767;
                  }
              }
              // Normalize data
              val *= (1.0 / _sense);
    
              // ---- Lowpassfilter ----
              if (_lowPassK > 0.1) {
                 double[] lowPass;
                 int lowPassLen;
                 double avg;
                 if (i % 2 == 0) {
                     lowPass = _lowPassL;
                     lowPassLen = lowPass.length;
                     // The sum counts every stored sample twice. After dropping the sample from
                     // 1400 frames back, adding the current value once gives 1399 double-weighted
                     // samples plus one, matching the divisor of 2799 below.
                     _lowPassSumL += (-2.0 * lowPass[_lowPassOffsetL]);
                     avg = _lowPassSumL + val;
                     _lowPassSumL += (2.0 * val);
                     lowPass[_lowPassOffsetL] = val;
                     ++_lowPassOffsetL;
                     if (_lowPassOffsetL >= lowPassLen) {
                        _lowPassOffsetL = 0;
                     }
                 } else {
                     lowPass = _lowPassR;
                     lowPassLen = lowPass.length;
                     _lowPassSumR += (-2.0 * lowPass[_lowPassOffsetR]);
                     avg = _lowPassSumR + val;
                     _lowPassSumR += (2.0 * val);
                     lowPass[_lowPassOffsetR] = val;
                     ++_lowPassOffsetR;
                     if (_lowPassOffsetR >= lowPassLen) {
                        _lowPassOffsetR = 0;
                     }
                 }
                 avg /= ((lowPassLen - 1) * 2 + 1);
                 // Subtracting the low-passed value leaves a high-pass. With _smoothK = 0.998,
                 // only 0.2% of the current deviation is folded back into that average.
                 val -= ((avg + (val - avg) * smoothing) * _lowPassK);
             }
          
              data[i] = val;
          
          }
      }
  }
   
   double _k;
   double _m;
   double _resonance;
   double _xK;
   double _octaveUpK;
   double _bassK;
   double _sense;
   SmallAcousticRod _rodL;
   SmallAcousticRod _rodR;
   SmallFatAcousticRod _fatrodL;
   SmallFatAcousticRod _fatrodR;
   int _hLOffset;
   int _hROffset;
   int _resonanceIndex;
   double[] _hL;
   double[] _hR;
   private double[] _lowPassL;
   private double[] _lowPassR;
   private int _lowPassOffsetL;
   private int _lowPassOffsetR;
   private double _lowPassSumL;
   private double _lowPassSumR;
   double _lowPassK;
   double _smoothK;
}
