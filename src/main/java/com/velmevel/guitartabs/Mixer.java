package com.velmevel.guitartabs;

/**
 * Output stage of the SoundPlayer. The bus holds the interleaved stereo sum of the string voices;
 * it is coloured by the distortion and cabinet, the acoustic resonator (ukulele and cigar box) or
 * the speaker, given the delayed speakers' reverb, faded in and out and limited to 16 bits.
 */
public class Mixer {

	protected static final double BUS_SCALE = 0.25;
	protected static final double REVERB_WET = 0.2;
	protected static final int REVERB_MS = 40;

	public boolean _isUke = false;
	public boolean _distON = false;

	protected double[] _bus;
	protected double[] _work;
	protected short[] _audio;
	protected short[] _zero;
	protected int _attack = 1;
	protected int _release = 1;
	protected double _fade = 0.0;
	protected int _fadeDir = 0;
	protected boolean _out = true;
	protected double _limit = 1.0;

	protected DistortionBall _distortion = new DistortionBall();
	protected SpeakerVirtual _cabinet = new SpeakerVirtual();
	protected SpeakerHiVirtual _speaker = new SpeakerHiVirtual();
	protected SmallResonator _resonator = new SmallResonator();
	protected AddSpeakers _reverb = new AddSpeakers();

	public Mixer(int size){
		int len = size*2;
		_bus = new double[len];
		_work = new double[len];
		_audio = new short[len];
		_zero = new short[len];
		_distortion.set(len);
		_cabinet.set(2, SoundPlayer.SAMPLE_RATE);
		_speaker.set(2, SoundPlayer.SAMPLE_RATE);
		_resonator.setSense(1.0);
		_reverb.set(2, SoundPlayer.SAMPLE_RATE);
		_reverb.setTime(REVERB_MS);
	}

	public void setAttack(int frames){
		_attack = Math.max(1, frames);
	}

	public void setRelease(int frames){
		_release = Math.max(1, frames);
	}

	public int getBusLen(){
		return _bus.length;
	}

	public double[] getBus(){
		return _bus;
	}

	public short[] getZeroAudio(){
		return _zero;
	}

	public void clearBus(){
		java.util.Arrays.fill(_bus, 0.0);
	}

	public short[] getAudioDataCleanAndReverb(){
		getAudioDataCleanAndReverb(_audio, 0);
		return _audio;
	}

	public void getAudioDataCleanAndReverb(short[] dst, int off){
		int len = _bus.length;
		for(int i = 0; i < len; i++)
			_work[i] = _bus[i]*BUS_SCALE;
		if(_distON){
			_distortion.distBufs(_work, len);
			_cabinet.process(_work, len);
		}else if(_isUke){
			_resonator.process(_work, len);
		}else{
			_speaker.process(_work, len);
		}
		_reverb.process(_work, _work, len, REVERB_WET);
		for(int i = 0; i + 1 < len; i += 2){
			if(_fadeDir > 0){
				_fade += 1.0/_attack;
				if(_fade >= 1.0){
					_fade = 1.0;
					_fadeDir = 0;
				}
			}else if(_fadeDir < 0){
				_fade -= 1.0/_release;
				if(_fade <= 0.0){
					_fade = 0.0;
					_fadeDir = 0;
					_out = true;
				}
			}
			dst[off + i] = limit(_work[i]*_fade);
			dst[off + i + 1] = limit(_work[i + 1]*_fade);
		}
	}

	/** A sample past full scale lowers the gain until resetLimit, so the peak just fits. */
	protected short limit(double v){
		v *= _limit;
		double a = Math.abs(v);
		if(a > 32767.0){
			_limit *= 32767.0/a;
			v = v > 0 ? 32767.0 : -32767.0;
		}
		return (short)v;
	}

	public boolean isOut(){
		return _out;
	}

	public void start(){
		_out = false;
		_fade = 0.0;
		_fadeDir = 1;
	}

	public void stop(){
		if(_out || _fadeDir < 0)return;
		_fadeDir = -1;
	}

	public void resetLimit(){
		_limit = 1.0;
	}
}
