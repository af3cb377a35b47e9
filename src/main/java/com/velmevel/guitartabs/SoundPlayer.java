/*
 * Turns a loaded song into 16-bit stereo PCM at 32000 frames per second and streams it to an
 * AudioTrack, synthesizing plucked strings with bends, slides, vibrato, ties and repeats. loadSong
 * lays the bars out as PlayTakt objects on one sample timeline. play then builds or restarts the
 * track and a FeedThread, whose looper calls generate once and then feed on every periodic
 * position notification. Each buffer is rendered by loadAudioBuffer: it walks _framePos through
 * the current bar and event, starts and fades six ComplexGenerator voices, and lets BendController
 * retune them step by step. When play passes the last bar, or the mixer reports it is out, stopPrv
 * releases the track, ends the feed loop and notifies the listeners.
 */
package com.velmevel.guitartabs;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.velmevel.guitartabs.tabs.Cvant;
import com.velmevel.guitartabs.tabs.RepeatManager;
import com.velmevel.guitartabs.tabs.Song;
import com.velmevel.guitartabs.tabs.Takt;

import java.util.ArrayList;

/**
 * Holds the track, the feed thread, the song timeline and all playback position state. generate,
 * feed, feedStream, feedZero and the two track builders are synchronized on this object, so none
 * of them runs while another is running.
 */
public class SoundPlayer {
    protected static final String TEST_NAME = "GeneratedTrack";
    protected static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    /**
     * Every sample position here counts frames at this rate: PlayTakt bounds, note starts and the
     * envelope lengths. 32000 frames make one second, so a 6400-frame release lasts 0.2 s.
     */
    protected static final int SAMPLE_RATE = 32000;
    /**
     * A frame has two channels. loadAudioBuffer writes the same value into both slots of each
     * pair, so both channels carry the same signal.
     */
    protected static final int CONF = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
    protected static final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * In streaming mode the track holds only _bufSize bytes, and generate and feed must keep
     * refilling it with write calls while it plays.
     */
    protected static final int MODE = AudioTrack.MODE_STREAM;
    protected static final double ZERO = 0.001;
    public static final double PI2 = Math.PI*2.0;

    /**
     * Null before the first track is built and after stopPrv or finalize has released it. play
     * tests this to choose between building a new track and restarting the feed thread on the
     * existing one.
     */
    private AudioTrack _audio = null;
    private FeedThread _feeder = null;
    /**
     * Replaced in initAudio by AudioTrack.getMinBufferSize, which is a byte count, and then used
     * as the track's buffer size.
     */
    private int _bufSize = 100;
    /**
     * Makes stopPrv tear playback down only once per playback. generate clears it after the
     * priming buffers have been queued.
     */
    private boolean _stopped = false;

    /**
     * Six voices, one per string. loadAudioBuffer maps event frequency _g1Frequency to index 0 and
     * so on up to _g6Frequency at index 5.
     */
    private ComplexGenerator[] _generators = null;
    /**
     * Each ComplexGenerator hands only this first settings object to its inner Generator. The
     * other two are configured, saved and loaded alongside it.
     */
    private GeneratorSettings _oscillator1 = new GeneratorSettings();
    private GeneratorSettings _oscillator2 = new GeneratorSettings();
    private GeneratorSettings _oscillator3 = new GeneratorSettings();
    private Mixer _mixer = null;
    /**
     * Threshold for the sign tests of the square waveforms and the lower clamp in
     * GeneratorSettings.setPhase.
     */
    protected static double DOUBLE_PRECISION = 0.00001;

    private boolean _isPlaying = false;
    /**
     * Song position in frames on the loadSong timeline. Note starts are found by exact equality
     * with an event's start sample, so this must advance one frame at a time or be set exactly
     * onto an event start.
     */
    protected long _framePos = 0;
    protected int _headPos = 0;

    /**
     * Bounds that map the 0 to 1 attack and release values of setAttack and setRelease onto frame
     * counts. createGenerators replaces these starting values.
     */
    protected int _minAttack = 100;
    protected int _maxAttack = 200;
    protected int _minRelease = 100;
    protected int _maxRelease = 200;

    /**
     * Index into _playTakts of the bar being played, and index of the current event inside that
     * bar. loadSong sets the bar to start from, and loadAudioBuffer advances both as frames pass.
     */
    protected int _playTaktIndex = 0;
    protected int _playEventIndex = 0;
    protected StopListener _stopListener = null;

    /**
     * Bars of the loaded song in stored order. Each bar's events carry absolute start and end
     * samples on one shared timeline.
     */
    protected ArrayList<PlayTakt> _playTakts = new ArrayList<>();
    protected SelectionPlayListener _selectionPlayListener = null;

    /**
     * Holds at most one planned effect at a time. It is replanned whenever a note with any effect
     * starts and switched off when a plain note starts.
     */
    private BendController _bendController = new BendController();        //контроллер эффектов

    /**
     * Non-null while a chain of tied events is sounding. Strings are then faded at this event's
     * end sample instead of the current event's end.
     */
    private PlayTakt.Event _tieEndEvent = null;         //нота, на которой заканчивается завязка
    private boolean _wasTie = false;                    //была ли нота с завязкой

    /**
     * Gets the repeat start and end marks of each bar the first time play reaches it. At every bar
     * end it is asked for the next bar index.
     */
    private RepeatManager _repeatManager = new RepeatManager();     //менеджер повторов

    /**
     * Preference keys. Attack, sustain and release are stored as 0 to 1 positions; the oscillator
     * keys hold the raw setting values.
     */
    private static final String P_ATTACK = "attack";
    private static final String P_SUSTAIN = "sustain";
    private static final String P_RELEASE = "release";
    private static final String OSC1_WAVE = "OSC1_WAVE";
    private static final String OSC2_WAVE = "OSC2_WAVE";
    private static final String OSC3_WAVE = "OSC3_WAVE";
    private static final String OSC1_ON = "OSC1_ON";
    private static final String OSC2_ON = "OSC2_ON";
    private static final String OSC3_ON = "OSC3_ON";
    private static final String OSC1_VOLUME = "OSC1_VOLUME";
    private static final String OSC2_VOLUME = "OSC2_VOLUME";
    private static final String OSC3_VOLUME = "OSC3_VOLUME";
    private static final String OSC1_MODULATION = "OSC1_MOD";
    private static final String OSC2_MODULATION = "OSC2_MOD";
    private static final String OSC3_MODULATION = "OSC3_MOD";
    private static final String OSC1_TONE = "OSC1_TONE";
    private static final String OSC2_TONE = "OSC2_TONE";
    private static final String OSC3_TONE = "OSC3_TONE";
    private static final String OSC1_DETUNE = "OSC1_DETUNE";
    private static final String OSC2_DETUNE = "OSC2_DETUNE";
    private static final String OSC3_DETUNE = "OSC3_DETUNE";

    /**
     * Base volumes for the three oscillators. setVolume multiplies them by each note's own volume.
     */
    private static final double OSCILLATOR1_VOLUME = 0.7;
    private static final double OSCILLATOR2_VOLUME = 0.56;
    private static final double OSCILLATOR3_VOLUME = 0.45;

    /**
     * The order of these calls matters. initAudio starts the feed thread, which renders
     * immediately through loadAudioBuffer, and that reads _generators, so createGenerators must
     * run before it.
     */
    public SoundPlayer(Context context)
    {
        createGenerators();
        initOscillators();
        initAudio();
    }

    /**
     * saveSelection is called at play start. setPlaySelection is called from loadAudioBuffer on
     * the rendering thread after any buffer in which a note started. restoreSelection is called
     * once when stopPrv tears playback down.
     */
    public static interface SelectionPlayListener
    {
        public void saveSelection();
        public void setPlaySelection(int taktIndex, int baseNote, int cvant);
        public void restoreSelection();
    }

    public void setSelectionPlayListener(SelectionPlayListener listener)
    {
        _selectionPlayListener = listener;
    }

    /**
     * onStop runs inside stopPrv after the track is released, on the thread that reached stopPrv,
     * such as the feed thread when it comes through feed().
     */
    static public interface StopListener
    {
        public void onStop();
    }

    public void setStopListener(StopListener listener)
    {
        _stopListener = listener;
    }

    /**
     * Pitch effect state for the note that started last. set() plans the steps over the note's
     * frames, loadAudioBuffer calls nextStep whenever _framePos passes _nextChangeFrame, and
     * getNextFGenerator1 to 6 return each string's frequency for the current step.
     */
    protected static class BendController
    {
        protected boolean _bOn = false;
        /**
         * Absolute frame after which the next step or vibrato substep begins. loadAudioBuffer
         * compares it with a strict greater-than.
         */
        protected long _nextChangeFrame = 0;
        protected double _f1 = 0.0;      //заданная частота 1
        protected double _f2 = 0.0;      //заданная частота 2
        protected double _f3 = 0.0;      //заданная частота 3
        protected double _f4 = 0.0;      //заданная частота 4
        protected double _f5 = 0.0;      //заданная частота 5
        protected double _f6 = 0.0;      //заданная частота 6

        protected double _upf1 = 0.0;      //приподнятая частота  1
        protected double _upf2 = 0.0;      //приподнятая частота  2
        protected double _upf3 = 0.0;      //приподнятая частота  3
        protected double _upf4 = 0.0;      //приподнятая частота  4
        protected double _upf5 = 0.0;      //приподнятая частота  5
        protected double _upf6 = 0.0;      //приподнятая частота  6

        protected double _vf1 = 0.0;      //вибрируемая частота  1
        protected double _vf2 = 0.0;      //вибрируемая частота  2
        protected double _vf3 = 0.0;      //вибрируемая частота  3
        protected double _vf4 = 0.0;      //вибрируемая частота  4
        protected double _vf5 = 0.0;      //вибрируемая частота  5
        protected double _vf6 = 0.0;      //вибрируемая частота  6

        protected int _stepsUp = 0;         //сколько шагов подниматься
        protected int _stepsDown = 0;         //сколько шагов опускаться
        protected int _stepsStay = 0;         //сколько шагов стоять
        /**
         * Number of three-substep ramps in the vibrato. Even-numbered ramps rise toward _vf and
         * odd ones fall back, so 8 ramps make 4 full swings.
         */
        protected int _vibratoCycles = 0;
        /**
         * Current position in the up, stay and down phases, counted in units of _stepFrames.
         */
        protected int _step = 0;
        /**
         * Vibrato substeps taken so far; each one lasts _vibratoStepFrames frames.
         */
        protected int _vibratoStep = 0;
        /**
         * Frames per step and per vibrato substep. set() never leaves either at 0: a zero falls
         * back to the other value or to 20 frames.
         */
        protected int _stepFrames = 0;
        protected int _vibratoStepFrames = 0;

        protected boolean _bendUp = false;
        protected boolean _bendDown = false;
        protected boolean _slideUp = false;
        protected boolean _slideDown = false;

        protected boolean _vibrato = false;

        /**
         * The effect's span in absolute frames. When a tie end event is given, the end comes from
         * that event.
         */
        protected long _startFrame = 0;
        protected long _endFrame = 0;
        /**
         * Number of table notes a slide travels, taken from the event's slide amount.
         */
        protected int _slideSteps = 0;
        protected int _slideNote1 = -1;      //сдвинутая нота 1
        protected int _slideNote2 = -1;      //сдвинутая нота 2
        protected int _slideNote3 = -1;      //сдвинутая нота 3
        protected int _slideNote4 = -1;      //сдвинутая нота 4
        protected int _slideNote5 = -1;      //сдвинутая нота 5
        protected int _slideNote6 = -1;      //сдвинутая нота 6


        /**
         * Substeps in each vibrato ramp. The pitch moves a third of the way between the base and
         * the peak per substep.
         */
        private static int VIBRATO_STEPS_IN_CYCLE = 3;

        public BendController()
        {
            clear();
        }

        /**
         * Puts every field back to its idle value. clearSong calls this when a song is unloaded,
         * so no effect carries over into the next song.
         */
        public void clear()
        {
            _bOn = false;
            _nextChangeFrame = 0;
            _f1 = 0.0;
            _f2 = 0.0;
            _f3 = 0.0;
            _f4 = 0.0;
            _f5 = 0.0;
            _f6 = 0.0;
            _upf1 = 0.0;
            _upf2 = 0.0;
            _upf3 = 0.0;
            _upf4 = 0.0;
            _upf5 = 0.0;
            _upf6 = 0.0;
            _vf1 = 0.0;
            _vf2 = 0.0;
            _vf3 = 0.0;
            _vf4 = 0.0;
            _vf5 = 0.0;
            _vf6 = 0.0;

            _slideSteps = 0;
            _slideNote1 = -1;
            _slideNote2 = -1;
            _slideNote3 = -1;
            _slideNote4 = -1;
            _slideNote5 = -1;
            _slideNote6 = -1;

            _stepsUp = 0;
            _stepsDown = 0;
            _stepsStay = 0;
            _vibratoCycles = 0;
            _bendUp = false;
            _bendDown = false;
            _slideUp = false;
            _slideDown = false;
            _vibrato = false;
            _step = 0;

            _startFrame = 0;
            _endFrame = 0;

            _stepFrames = 0;
            _vibratoStepFrames = 0;
            _vibratoStep = 0;
        }

        /**
         * Plans the effect for event, and only when the event has vibrato, a bend up, a bend down,
         * a slide up or a slide down. With tieEndEvent given, the effect spans the whole tied
         * chain. A bend wins over a slide, and a slide up wins over a slide down.
         */
        public void set(PlayTakt.Event event, PlayTakt.Event tieEndEvent)
        {
            _bOn = false;
            if (event == null)
                return;
            if (!(event._vibrato || event._bendUp > 0 || event._bendDown > 0 || event._slideUp > 0 || event._slideDown > 0))
                return;
            _bOn = true;
            _stepsUp = 0;
            _stepsDown = 0;
            _stepsStay = 0;
            _vibratoCycles = 0;
            _stepFrames = 0;

            _f1 = event._g1Frequency;
            _f2 = event._g2Frequency;
            _f3 = event._g3Frequency;
            _f4 = event._g4Frequency;
            _f5 = event._g5Frequency;
            _f6 = event._g6Frequency;
            // With a tie the effect stretches to the chain's last end sample, so every step length
            // computed below grows with the chain.
            _startFrame = event._startSample;
            _endFrame = event._endSample;
            if (tieEndEvent != null)
                _endFrame = tieEndEvent._endSample;
            _step = 0;
            _vibratoStep = 0;
            _stepFrames = 0;
            _bendUp = false;
            _bendDown = false;
            _slideUp = false;
            _slideDown = false;
            _vibrato = false;
            _slideNote1 = -1;
            _slideNote2 = -1;
            _slideNote3 = -1;
            _slideNote4 = -1;
            _slideNote5 = -1;
            _slideNote6 = -1;
            _slideSteps = 0;

            // Both bend kinds use _upf as the raised pitch. Bend up rises to it, bend down starts
            // there and falls to the written pitch, and when both are set the bend-up amount
            // decides _upf.
            if(event._bendUp > 0 || event._bendDown > 0)
            {
                if(event._bendUp > 0)
                {
                    _bendUp = true;
                    _upf1 = getUpFrequency(_f1, event._bendUp);
                    _upf2 = getUpFrequency(_f2, event._bendUp);
                    _upf3 = getUpFrequency(_f3, event._bendUp);
                    _upf4 = getUpFrequency(_f4, event._bendUp);
                    _upf5 = getUpFrequency(_f5, event._bendUp);
                    _upf6 = getUpFrequency(_f6, event._bendUp);
                }
                if(event._bendDown > 0)
                {
                    _bendDown = true;
                    if(!_bendUp)
                    {
                        _upf1 = getUpFrequency(_f1, event._bendDown);
                        _upf2 = getUpFrequency(_f2, event._bendDown);
                        _upf3 = getUpFrequency(_f3, event._bendDown);
                        _upf4 = getUpFrequency(_f4, event._bendDown);
                        _upf5 = getUpFrequency(_f5, event._bendDown);
                        _upf6 = getUpFrequency(_f6, event._bendDown);
                    }
                }
            }
            else if(event._slideUp > 0)
            {
                // The slide target is the table index of the written pitch. getNextF walks
                // _slideSteps table entries toward it, one entry per step.
                _slideUp = true;
                _slideSteps = event._slideUp;
                _slideNote1 = getNoteByFrequency(_f1);
                _slideNote2 = getNoteByFrequency(_f2);
                _slideNote3 = getNoteByFrequency(_f3);
                _slideNote4 = getNoteByFrequency(_f4);
                _slideNote5 = getNoteByFrequency(_f5);
                _slideNote6 = getNoteByFrequency(_f6);
            }
            else if(event._slideDown > 0)
            {
                _slideDown = true;
                _slideSteps = event._slideDown;
                _slideNote1 = getNoteByFrequency(_f1);
                _slideNote2 = getNoteByFrequency(_f2);
                _slideNote3 = getNoteByFrequency(_f3);
                _slideNote4 = getNoteByFrequency(_f4);
                _slideNote5 = getNoteByFrequency(_f5);
                _slideNote6 = getNoteByFrequency(_f6);
            }
            // Vibrato swings between the held pitch and a point a quarter of the way to the next
            // table entry; with a bend up, the held pitch is the raised one. Example: held 200 Hz
            // and next entry 212 Hz give a peak of 200 + 12/4 = 203 Hz.
            if(event._vibrato)
            {
                _vibrato = true;
                if(!_bendUp)
                {
                    _vf1 = getUpFrequency(_f1, 1);
                    _vf2 = getUpFrequency(_f2, 1);
                    _vf3 = getUpFrequency(_f3, 1);
                    _vf4 = getUpFrequency(_f4, 1);
                    _vf5 = getUpFrequency(_f5, 1);
                    _vf6 = getUpFrequency(_f6, 1);
                    _vf1 = _f1 + (_vf1 - _f1)/4;
                    _vf2 = _f2 + (_vf2 - _f2)/4;
                    _vf3 = _f3 + (_vf3 - _f3)/4;
                    _vf4 = _f4 + (_vf4 - _f4)/4;
                    _vf5 = _f5 + (_vf5 - _f5)/4;
                    _vf6 = _f6 + (_vf6 - _f6)/4;
                }
                else
                {
                    _vf1 = getUpFrequency(_upf1, 1);
                    _vf2 = getUpFrequency(_upf2, 1);
                    _vf3 = getUpFrequency(_upf3, 1);
                    _vf4 = getUpFrequency(_upf4, 1);
                    _vf5 = getUpFrequency(_upf5, 1);
                    _vf6 = getUpFrequency(_upf6, 1);
                    _vf1 = _upf1 + (_vf1 - _upf1)/4;
                    _vf2 = _upf2 + (_vf2 - _upf2)/4;
                    _vf3 = _upf3 + (_vf3 - _upf3)/4;
                    _vf4 = _upf4 + (_vf4 - _upf4)/4;
                    _vf5 = _upf5 + (_vf5 - _upf5)/4;
                    _vf6 = _upf6 + (_vf6 - _upf6)/4;
                }
            }

            // len is the effect's length in frames; 10666 frames is a third of a second at 32000
            // frames per second.
            long len = _endFrame - _startFrame;
            if(len > 10666)           //больше 333мСекунд
            {
                // Above that length a one-way bend uses 15 steps (5 moving, 10 held), and
                // up-and-back uses 14 (5 up, 4 held, 5 down). At or below it they use 12 and 10,
                // so a short note spends a larger share of its length moving.
                if(_bendUp)
                {
                    if(!_bendDown)
                    {
                        _stepsUp = 5;
                        _stepsStay = 10;
                    }
                    else
                    {
                        _stepsUp = 5;
                        _stepsDown = 5;
                        _stepsStay = 4;
                    }
                }
                else if(_bendDown)
                {
                    _stepsDown = 5;
                    _stepsStay = 10;
                }
                else if(_slideUp || _slideDown)
                {
                    if(_slideDown)
                    {
                        _stepsUp = 0;
                        _stepsDown = _slideSteps;
                    }
                    else
                    {
                        _stepsDown = 0;
                        _stepsUp = _slideSteps;
                    }
                    // Slides always hold for 3 steps, so a slide of n notes divides len into n + 3
                    // equal steps.
                    _stepsStay = 3;
                }
            }
            else            //не больше 333мСекунд
            {
                if(_bendUp)
                {
                    if(!_bendDown)
                    {
                        _stepsUp = 6;
                        _stepsStay = 6;
                    }
                    else
                    {
                        _stepsUp = 4;
                        _stepsDown = 4;
                        _stepsStay = 2;
                    }
                }
                else if(_bendDown)
                {
                    _stepsDown = 6;
                    _stepsStay = 6;
                }
                else if(_slideUp || _slideDown)
                {
                    if(_slideDown)
                    {
                        _stepsUp = 0;
                        _stepsDown = _slideSteps;
                    }
                    else
                    {
                        _stepsDown = 0;
                        _stepsUp = _slideSteps;
                    }
                    _stepsStay = 3;
                }
            }
            // Steps split the whole effect evenly. Example: len 16000 with bend up only gives
            // 16000/(5 + 0 + 10) = 1066 frames per step.
            if(_stepsUp > 0 || _stepsDown > 0)
                _stepFrames = (int)(len/(_stepsUp + _stepsDown + _stepsStay));
            _vibratoStepFrames = 0;
            _nextChangeFrame = _startFrame + _stepFrames;
            // Combined with a bend or slide, the vibrato fills only the stay phase, so its ramps
            // are halved and share _stepsStay*_stepFrames frames. Example: 16000 frames with bend
            // up: 8 ramps halve to 4, and 10*1066/(4*3) = 888 frames per substep.
            if(_vibrato)
            {
                _vibratoCycles = 8;
                if(len < 2000)
                    _vibratoCycles = 4;
                if(_bendDown || _bendUp)
                {
                    _vibratoCycles /= 2;
                    _vibratoStepFrames = _stepsStay*_stepFrames/(_vibratoCycles*VIBRATO_STEPS_IN_CYCLE);
                    _nextChangeFrame = _startFrame + _stepFrames;
                }
                else if(_slideDown || _slideUp)
                {
                    _vibratoCycles /= 2;
                    _vibratoStepFrames = _stepsStay*_stepFrames/(_vibratoCycles*VIBRATO_STEPS_IN_CYCLE);
                    // For a slide the first change is due at the start frame itself, so the first
                    // slide step fires one frame into the note.
                    _nextChangeFrame = _startFrame;
                }
                else
                {
                    // Plain vibrato spreads its ramps over the whole note: 16000 frames give
                    // 16000/(8*3) = 666 frames per substep. Notes under 2000 frames use only 4
                    // ramps.
                    _vibratoStepFrames = (int)(len/(_vibratoCycles*VIBRATO_STEPS_IN_CYCLE));
                    _nextChangeFrame = _startFrame + _vibratoStepFrames;
                }
            }

            // These fallbacks make sure nextStep always moves _nextChangeFrame forward. For plain
            // vibrato _stepFrames ends up equal to the substep length, and nextStep divides by it.
            if(_stepFrames == 0)
                _stepFrames = _vibratoStepFrames;
            if(_stepFrames == 0)
                _stepFrames = 20;
            if(_vibratoStepFrames == 0)
                _vibratoStepFrames = 20;
        }

        /**
         * Returns the first index whose table value is no more than 0.005 below f. A zero
         * frequency, or one above every entry, gives -1, and the slide then keeps the written
         * pitch.
         */
        private int getNoteByFrequency(double f)                    //получить ноту с заданной частотой
        {
            if(f == 0.0)
                return -1;
            int i, iNotes = PlayTakt._notes.length;
            for(i=0; i<iNotes; i++)
            {
                if(PlayTakt._notes[i] + 0.005 >= f)
                    return i;
            }
            return -1;
        }

        /**
         * Clamps out-of-range indexes to the first or last entry, so a slide that runs past either
         * end of the table holds the end note.
         */
        private double getNoteFrequency(int iNote)                    //получить частоту ноты
        {
            int iNotes = PlayTakt._notes.length;
            if(iNote >= iNotes)
                iNote = iNotes - 1;
            if(iNote < 0)
                iNote = 0;
            return PlayTakt._notes[iNote];
        }

        /**
         * Finds f's index the same way as getNoteByFrequency, moves iSteps entries along and
         * clamps to the table. A zero frequency returns 0, so a string that is not sounding stays
         * at 0.
         */
        private double getUpFrequency(double f, int iSteps)         //на заданое количество шагов вверх
        {
            if(f == 0.0)
                return 0;
            int i, iNotes = PlayTakt._notes.length;
            int iNote = -1;
            for(i=0; i<iNotes; i++)
            {
                if(PlayTakt._notes[i] + 0.005 >= f)
                {
                    iNote = i;
                    break;
                }
            }
            // When no entry reaches f, iNote stays -1 here, so one step up lands on index 0.
            iNote += iSteps;
            if(iNote >= iNotes)
                iNote = iNotes - 1;
            if(iNote < 0)
                iNote = 0;
            return PlayTakt._notes[iNote];
        }

        /**
         * Returns one string's frequency at the current _step and _vibratoStep. f is the written
         * pitch, upf the bent pitch, vf the vibrato peak and iSlideNote the slide target index. A
         * zero f means the string is not in the chord and gives 0, which loadAudioBuffer skips;
         * any exception gives f.
         */
        private double getNextF(double f, double upf, double vf, int iSlideNote)
        {
            if(f == 0)
                return 0.0;
            try
            {
                double result = f;
                if(_bendUp && _bendDown)
                {
                    // Rises linearly. With f 200, upf 240 and 5 up steps, step 2 gives 200 +
                    // 40*2/5 = 216.
                    if (_step < _stepsUp)
                    {
                        result = f + (upf - f) * _step / _stepsUp;
                    }
                    else if (_step >= _stepsUp && _step < _stepsUp + _stepsStay)
                    {
                        if (_vibrato)
                        {
                            // Each ramp has three substeps: even ramps go base, base + 1/3, base +
                            // 2/3 of the way to vf, and odd ramps come back from vf. Example with
                            // base 200 and vf 203: substeps 0 to 5 give 200, 201, 202, 203, 202,
                            // 201.
                            int iCycle = _vibratoStep / VIBRATO_STEPS_IN_CYCLE;
                            int iPhase = _vibratoStep - iCycle * VIBRATO_STEPS_IN_CYCLE;
                            if (iCycle % 2 == 0)
                            {
                                result = upf + (vf - upf) * iPhase / VIBRATO_STEPS_IN_CYCLE;
                            }
                            else
                            {
                                result = vf - (vf - upf) * iPhase / VIBRATO_STEPS_IN_CYCLE;
                            }
                        }
                        else
                            result = upf;
                    }
                    else
                    {
                        // Counts the steps since the stay phase ended. After _stepsDown of them
                        // the pitch rests at f for the rest of the note.
                        int iDown = _step - (_stepsUp + _stepsStay);
                        if (iDown < _stepsDown)
                            result = upf - (upf - f) * iDown / _stepsDown;             //убываем
                        else
                            result = f;
                    }
                }
                else if(_bendUp)
                {
                    if (_step < _stepsUp)
                    {
                        result = f + (upf - f) * _step / _stepsUp;
                    }
                    else
                    {
                        if(_vibrato)
                        {
                            int iCycle = _vibratoStep / VIBRATO_STEPS_IN_CYCLE;
                            int iPhase = _vibratoStep - iCycle*VIBRATO_STEPS_IN_CYCLE;
                            if(iCycle % 2 == 0)
                            {
                                result = upf + (vf - upf)*iPhase/VIBRATO_STEPS_IN_CYCLE;
                            }
                            else
                            {
                                result = vf - (vf - upf)*iPhase/VIBRATO_STEPS_IN_CYCLE;
                            }
                        }
                        else
                            result = upf;
                    }
                }
                else if(_bendDown)
                {
                    if (_step < _stepsDown)
                    {
                        // Starts at upf and reaches f after _stepsDown steps. With f 200, upf 240
                        // and 5 steps, step 1 gives 200 + 40*4/5 = 232.
                        result = f +(upf - f) * (_stepsDown - _step) / _stepsDown;             //убываем
                    }
                    else
                    {
                        if(_vibrato)
                        {
                            int iCycle = _vibratoStep / VIBRATO_STEPS_IN_CYCLE;
                            int iPhase = _vibratoStep - iCycle*VIBRATO_STEPS_IN_CYCLE;
                            if(iCycle % 2 == 0)
                            {
                                result = f + (vf - f)*iPhase/VIBRATO_STEPS_IN_CYCLE;
                            }
                            else
                            {
                                result = vf - (vf - f)*iPhase/VIBRATO_STEPS_IN_CYCLE;
                            }
                        }
                        else
                            result = f;
                    }
                }
                else if(_slideUp)
                {
                    if (_step < _stepsUp)
                    {
                        if(iSlideNote < 0)
                            result = f;
                        else
                        {
                            // Starts _stepsUp table entries before the target and moves one entry
                            // per step. With 3 steps, steps 0, 1 and 2 play target-3, target-2 and
                            // target-1, and step 3 plays f.
                            result = getNoteFrequency(iSlideNote - (_stepsUp - _step));
                        }
                    }
                    else
                    {
                        if(_vibrato)
                        {
                            int iCycle = _vibratoStep / VIBRATO_STEPS_IN_CYCLE;
                            int iPhase = _vibratoStep - iCycle*VIBRATO_STEPS_IN_CYCLE;
                            if(iCycle % 2 == 0)
                            {
                                result = f + (vf - f)*iPhase/VIBRATO_STEPS_IN_CYCLE;
                            }
                            else
                            {
                                result = vf - (vf - f)*iPhase/VIBRATO_STEPS_IN_CYCLE;
                            }
                        }
                        else
                            result = f;
                    }
                }
                else if(_slideDown)
                {
                    if (_step < _stepsDown)
                    {
                        if(iSlideNote < 0)
                            result = f;
                        else
                        {
                            // Mirror of the slide up: starts _stepsDown entries after the target
                            // index and moves one entry per step back toward it.
                            result = getNoteFrequency(iSlideNote + (_stepsDown - _step));             //убываем
                        }
                    }
                    else
                    {
                        if(_vibrato)
                        {
                            int iCycle = _vibratoStep / VIBRATO_STEPS_IN_CYCLE;
                            int iPhase = _vibratoStep - iCycle*VIBRATO_STEPS_IN_CYCLE;
                            if(iCycle % 2 == 0)
                            {
                                result = f + (vf - f)*iPhase/VIBRATO_STEPS_IN_CYCLE;
                            }
                            else
                            {
                                result = vf - (vf - f)*iPhase/VIBRATO_STEPS_IN_CYCLE;
                            }
                        }
                        else
                            result = f;
                    }
                }
                else
                {
                    // Vibrato alone oscillates around the written pitch for the whole note.
                    if(_vibrato)
                    {
                        int iCycle = _vibratoStep / VIBRATO_STEPS_IN_CYCLE;
                        int iPhase = _vibratoStep - iCycle*VIBRATO_STEPS_IN_CYCLE;
                        if(iCycle % 2 == 0)
                        {
                            result = f + (vf - f)*iPhase/VIBRATO_STEPS_IN_CYCLE;
                        }
                        else
                        {
                            result = vf - (vf - f)*iPhase/VIBRATO_STEPS_IN_CYCLE;
                        }
                    }
                    else
                        result = f;
                }

                return result;
            }
            catch(Throwable tr)
            {

            }

            return f;
        }

        protected double getNextFGenerator1()
        {
            return getNextF(_f1, _upf1, _vf1, _slideNote1);
        }

        protected double getNextFGenerator2()
        {
            return getNextF(_f2, _upf2, _vf2, _slideNote2);
        }

        protected double getNextFGenerator3()
        {
            return getNextF(_f3, _upf3, _vf3, _slideNote3);
        }

        protected double getNextFGenerator4()
        {
            return getNextF(_f4, _upf4, _vf4, _slideNote4);
        }

        protected double getNextFGenerator5()
        {
            return getNextF(_f5, _upf5, _vf5, _slideNote5);
        }

        protected double getNextFGenerator6()
        {
            return getNextF(_f6, _upf6, _vf6, _slideNote6);
        }

        /**
         * Advances the effect by one change and sets the frame of the next. Without vibrato, step
         * k runs from start + k*_stepFrames to start + (k+1)*_stepFrames. Inside a vibrato phase
         * it counts _vibratoStep instead and rebuilds _step from elapsed vibrato frames, so the
         * phase still ends after its planned share of steps.
         */
        protected void nextStep()
        {
            try
            {
                if (!_vibrato)
                {
                    _nextChangeFrame = _startFrame + (++_step + 1) * _stepFrames;
                    return;
                }
                if(_bendUp && _bendDown)
                {
                    if (_step < _stepsUp || _step >= _stepsUp + _stepsStay)
                    {
                        ++_step;
                        _nextChangeFrame = _startFrame + (_step + 1) * _stepFrames;
                    }
                    else
                    {
                        ++_vibratoStep;
                        // Example: with 1066 frames per step and 888 per substep, after 6 substeps
                        // _step = 5 + 6*888/1066 = 5 + 4 = 9, still inside a stay phase that ends
                        // at step 9 only once the integer part grows past it.
                        _step = _stepsUp + _vibratoStep * _vibratoStepFrames / _stepFrames;
                        _nextChangeFrame += _vibratoStepFrames;
                    }
                }
                else if(_bendUp)
                {
                    if (_step < _stepsUp)
                    {
                        ++_step;
                        _nextChangeFrame = _startFrame + (_step + 1) * _stepFrames;
                    }
                    else
                    {
                        ++_vibratoStep;
                        _step = _stepsUp + _vibratoStep * _vibratoStepFrames / _stepFrames;
                        _nextChangeFrame += _vibratoStepFrames;
                    }
                }
                else if(_bendDown)
                {
                    if (_step < _stepsDown)
                    {
                        ++_step;
                        _nextChangeFrame = _startFrame + (_step + 1) * _stepFrames;
                    }
                    else
                    {
                        ++_vibratoStep;
                        _step = _stepsDown + _vibratoStep * _vibratoStepFrames / _stepFrames;
                        _nextChangeFrame += _vibratoStepFrames;
                    }
                }
                else if(_slideUp)
                {
                    if (_step < _stepsUp)
                    {
                        ++_step;
                        _nextChangeFrame = _startFrame + (_step + 1) * _stepFrames;
                    }
                    else
                    {
                        ++_vibratoStep;
                        _step = _stepsUp + _vibratoStep * _vibratoStepFrames / _stepFrames;
                        _nextChangeFrame += _vibratoStepFrames;
                    }
                }
                else if(_slideDown)
                {
                    if (_step < _stepsDown)
                    {
                        ++_step;
                        _nextChangeFrame = _startFrame + (_step + 1) * _stepFrames;
                    }
                    else
                    {
                        ++_vibratoStep;
                        _step = _stepsDown + _vibratoStep * _vibratoStepFrames / _stepFrames;
                        _nextChangeFrame += _vibratoStepFrames;
                    }
                }
                else
                {
                    ++_vibratoStep;
                    // For plain vibrato _stepFrames equals _vibratoStepFrames, so _step simply
                    // tracks _vibratoStep.
                    _step = _vibratoStep * _vibratoStepFrames / _stepFrames;
                    _nextChangeFrame += _vibratoStepFrames;
                }
            }
            catch(Throwable tr)
            {

            }
        }
    }

    /**
     * Restores oscillator defaults and the envelope. Oscillator 1 gets sustain 0.6 here, while
     * createGenerators gives it 0.8.
     */
    public void resetAll()
    {
        // These envelope values are frame counts written straight into the settings; they do not
        // go through the _minAttack to _maxAttack mapping of setAttack and setRelease.
        try
        {
            initOscillators();                         //установить настройки генератора по умолчанию
            _oscillator1.setRelease(6400);
            _oscillator1.setAttack(160);
            _oscillator1.setSustain(0.6);
            _oscillator2.setRelease(6400);
            _oscillator2.setAttack(160);
            _oscillator2.setSustain(0.7);
            _oscillator3.setRelease(6400);
            _oscillator3.setAttack(160);
            _oscillator3.setSustain(0.7);

        } catch(Throwable tr){}
    }

    /**
     * Sets only the waveform defaults (on, detune, modulation, volume, type and tone); the
     * envelope fields are left alone. Oscillator 1's tone is not assigned here, so it keeps its
     * current value.
     */
    protected void initOscillators()
    {
        _oscillator1.setOn(true);
        _oscillator1.setDetune(0);
        _oscillator1.setModulation(1.0);
        _oscillator1.setVolume(OSCILLATOR1_VOLUME);
        _oscillator1.setType(GeneratorSettings.TYPE_UP);

        _oscillator2.setOn(true);
        _oscillator2.setDetune(0);
        _oscillator2.setModulation(0);
        _oscillator2.setVolume(OSCILLATOR2_VOLUME);
        _oscillator2.setTone(-7);
        _oscillator2.setType(GeneratorSettings.TYPE_SINE);

        _oscillator3.setOn(true);
        _oscillator3.setDetune(-5);
        _oscillator3.setModulation(0);
        _oscillator3.setVolume(OSCILLATOR3_VOLUME);
        _oscillator3.setTone(24);
        _oscillator3.setType(GeneratorSettings.TYPE_SINE);
    }

    /**
     * Called at every note start with that event's volume, so the oscillator volumes always follow
     * the last note. Example: 0.5 gives 0.35, 0.28 and 0.225. A volume loaded by loadFromPref is
     * overwritten at the first note.
     */
    protected void setVolume(double dVolume)
    {
        _oscillator1.setVolume(dVolume*OSCILLATOR1_VOLUME);
        _oscillator2.setVolume(dVolume*OSCILLATOR2_VOLUME);
        _oscillator3.setVolume(dVolume*OSCILLATOR3_VOLUME);
    }

    //сохранить настройки в преференсы
    public void saveToPrefs(SharedPreferences.Editor editor)
    {
        // Only writes into the editor; the caller must still commit or apply it. Envelope values
        // are saved as 0 to 1 positions read from oscillator 1, in the same form loadFromPref
        // passes back through setAttack, setSustain and setRelease.
        if(editor == null)
            return;
        try
        {
            editor.putBoolean(OSC1_ON, _oscillator1._bOn);
            editor.putFloat(OSC1_VOLUME, (float)_oscillator1.getVolume());
            editor.putFloat(OSC1_MODULATION, (float)_oscillator1.getModulation());
            editor.putInt(OSC1_WAVE, _oscillator1.getWaveType());
            editor.putInt(OSC1_TONE, _oscillator1.getTone());
            editor.putInt(OSC1_DETUNE, _oscillator1.getDetune());

            editor.putBoolean(OSC2_ON, _oscillator2._bOn);
            editor.putFloat(OSC2_VOLUME, (float)_oscillator2.getVolume());
            editor.putFloat(OSC2_MODULATION, (float)_oscillator2.getModulation());
            editor.putInt(OSC2_WAVE, _oscillator2.getWaveType());
            editor.putInt(OSC2_TONE, _oscillator2.getTone());
            editor.putInt(OSC2_DETUNE, _oscillator2.getDetune());

            editor.putBoolean(OSC3_ON, _oscillator3._bOn);
            editor.putFloat(OSC3_VOLUME, (float)_oscillator3.getVolume());
            editor.putFloat(OSC3_MODULATION, (float)_oscillator3.getModulation());
            editor.putInt(OSC3_WAVE, _oscillator3.getWaveType());
            editor.putInt(OSC3_TONE, _oscillator3.getTone());
            editor.putInt(OSC3_DETUNE, _oscillator3.getDetune());

            editor.putFloat(P_ATTACK, (float)getAttack());
            editor.putFloat(P_SUSTAIN, (float)getSustain());
            editor.putFloat(P_RELEASE, (float)getRelease());
        }
        catch(Throwable tr)
        {

        }
    }

    //загрузить настройки генераторов из преференсов
    public void loadFromPref(SharedPreferences prefs)
    {
        // Missing keys fall back to defaults that differ from initOscillators, such as volume 0.5
        // for every oscillator and tone -12 for oscillator 2. A key stored with another type makes
        // the getter throw ClassCastException, which lands in the catch below.
        if(prefs == null)
            return;
        try
        {
            _oscillator1.setOn(prefs.getBoolean(OSC1_ON, true));
            _oscillator1.setVolume((double)prefs.getFloat(OSC1_VOLUME, 0.5f));
            _oscillator1.setModulation((double)prefs.getFloat(OSC1_MODULATION, 1.0f));
            _oscillator1.setType(prefs.getInt(OSC1_WAVE, GeneratorSettings.TYPE_UP));
            _oscillator1.setTone(prefs.getInt(OSC1_TONE, 0));
            _oscillator1.setDetune(prefs.getInt(OSC1_DETUNE, 0));

            _oscillator2.setOn(prefs.getBoolean(OSC2_ON, true));
            _oscillator2.setVolume((double)prefs.getFloat(OSC2_VOLUME, 0.5f));
            _oscillator2.setModulation((double)prefs.getFloat(OSC2_MODULATION, 0.0f));
            _oscillator2.setType(prefs.getInt(OSC2_WAVE, GeneratorSettings.TYPE_SINE));
            _oscillator2.setTone(prefs.getInt(OSC2_TONE, -12));
            _oscillator2.setDetune(prefs.getInt(OSC2_DETUNE, 0));

            _oscillator3.setOn(prefs.getBoolean(OSC3_ON, true));
            _oscillator3.setVolume((double)prefs.getFloat(OSC3_VOLUME, 0.5f));
            _oscillator3.setModulation((double)prefs.getFloat(OSC3_MODULATION, 0.0f));
            _oscillator3.setType(prefs.getInt(OSC3_WAVE, GeneratorSettings.TYPE_SINE));
            _oscillator3.setTone(prefs.getInt(OSC3_TONE, 24));
            _oscillator3.setDetune(prefs.getInt(OSC3_DETUNE, 0));

            // Attack, sustain and release are stored as 0 to 1 positions, so they must be loaded
            // after the generators' ranges are set in createGenerators.
            setAttack((double)prefs.getFloat(P_ATTACK, 0.05f));
            // Each 0 to 1 value is clamped and then mapped through the current ranges, so a
            // sustain outside 0 to 1 is cut to the nearest end.
            setSustain((double)prefs.getFloat(P_SUSTAIN, 1.0f));
            setRelease((double)prefs.getFloat(P_RELEASE, 0.1f));
        }
        catch(Throwable tr)
        {
            // On any failure the waveform defaults come back. Envelope values already loaded
            // before the failure are kept.
            initOscillators();                         //установить настройки генератора по умолчанию
        }
    }

    //создать генераторы
    public void createGenerators()
    {
        // Sets attack to 106 to 16000 frames and release to 1600 to 16000 frames. All six voices
        // are built on the same settings objects, so a later change to an oscillator reaches every
        // string at once.
        int i;
        _generators = new ComplexGenerator[6];
        _minAttack = 106;
        _maxAttack = 16000;
        _minRelease = 1600;
        _maxRelease = 16000;
        _oscillator1.setRelease(6400);
        _oscillator1.setAttack(160);
        _oscillator1.setSustain(0.8);
        _oscillator2.setRelease(6400);
        _oscillator2.setAttack(160);
        _oscillator2.setSustain(0.7);
        _oscillator3.setRelease(6400);
        _oscillator3.setAttack(160);
        _oscillator3.setSustain(0.7);
        // Each new voice starts off; a note's setOn turns it on.
        for(i=0; i<_generators.length; i++)
        {
            _generators[i] = new ComplexGenerator(_oscillator1, _oscillator2, _oscillator3);
        }
    }

    //проверить, звучат ли сейчас какие-то ноты
    public boolean isAnyGeneratorOn()
    {
        // A voice stays on through its release fade and turns off when the fade ends. This
        // therefore reports true until every string has died away.
        if(_generators == null)
            return false;
        int i;
        for(i=0; i<_generators.length; i++)
        {
            if(_generators[i] != null && _generators[i]._bOn)
                return true;
        }
        return false;
    }

    //получить настройки осциллятора по индексу
    public GeneratorSettings getOscillator(int iIndex)
    {
        // Indexes 0 to 2 return the shared settings object itself, so edits made through it act on
        // the next samples. Any other index gives null.
        if(iIndex == 0)
            return _oscillator1;
        if(iIndex == 1)
            return _oscillator2;
        if(iIndex == 2)
            return _oscillator3;
        return null;
    }

    //получить генератор по индексу
    public Generator getGenerator(int iIndex)
    {
        // Returns null for a negative index, an index of 6 or more, or before createGenerators has
        // run.
        if(_generators == null)
            return null;
        if(iIndex < 0)
            return null;
        if(iIndex >= _generators.length)
            return null;
        return _generators[iIndex];
    }

    //сброс всех генераторов
    public void resetGenerators()
    {
        // reset applies any pending frequency change and zeroes the phase offset; on/off state and
        // envelope counters are left alone. An exception is printed and ends the loop at that
        // voice.
        try
        {
            int i;
            for (i = 0; i < _generators.length; i++)
            {
                _generators[i].reset();
            }
        }
        catch(Throwable tr)
        {
            tr.printStackTrace();
        }
    }

    //инициализация звуковой части
    public void initAudio()
    {
        try
        {
            // getMinBufferSize returns bytes. A 16-bit stereo frame is 4 bytes, so _bufSize/4 is
            // the minimum buffer length in frames, and that is what the Mixer receives.
            _bufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CONF, FORMAT);
            _mixer = new Mixer(_bufSize / 4);
            _mixer.setRelease(320);
            _mixer.setAttack(160);

            // Half the bus length is passed here and FeedThread doubles it back, so notifications
            // arrive once per bus length in frames, rounded down to an even number.
            createAudioTrack(_mixer.getBusLen() / 2);
        }
        catch(Throwable tr)
        {
            tr.printStackTrace();
        }
    }

    /**
     * Builds a streaming music track with the class's format constants and _bufSize. If the track
     * does not reach STATE_INITIALIZED, no feed thread starts and nothing plays.
     */
    protected synchronized void createAudioTrack(int notifyPeriod)
    {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        AudioFormat.Builder builder = new AudioFormat.Builder();
        builder.setEncoding(FORMAT);
        builder.setChannelMask(CONF);
        builder.setSampleRate(SAMPLE_RATE);
        AudioFormat audioFormat = builder.build();
        _audio = new AudioTrack(audioAttributes, audioFormat, _bufSize, MODE, 0);
        if(_audio.getState() != AudioTrack.STATE_INITIALIZED)
            return;
        // Starting the feed thread also starts playback, because its run calls doStartAudioPlay.
        _feeder = new FeedThread(notifyPeriod*2);
        _feeder.setPriority(Thread.NORM_PRIORITY);
        _feeder.start();                        //запускаем поток для генерации
    }

    /**
     * Reuses the existing track and starts a new feed thread on it, ending the old one's loop. The
     * track must still be initialized.
     */
    protected synchronized void restartAudioTrack(int notifyPeriod)
    {
        if(_audio.getState() != AudioTrack.STATE_INITIALIZED)
            return;
        // Quitting the old looper ends that thread's loop, so it stops running feed. The new
        // thread then registers its own handler on the same track, replacing the old listener.
        if(_feeder != null && _feeder._handler != null)
            _feeder._handler.getLooper().quit();
        _feeder = new FeedThread(notifyPeriod*2);
        _feeder.start();                        //запускаем поток для генерации
    }

    /**
     * Callbacks arrive on the handler passed to initAudioFeed, so feed runs on the feed thread
     * once per notification period.
     */
    protected class AudioPosListener implements AudioTrack.OnPlaybackPositionUpdateListener{
        public AudioPosListener(){}
        @Override
        public void onMarkerReached(AudioTrack track)
        {

        }
        @Override
        public void onPeriodicNotification(AudioTrack track)
        {
            feed();        //заливаем новыми данными
        }
    }

    //вызывается в потоке подачи данных
    protected void initAudioFeed(Handler handler, int notifyPeriod)
    {
        // Must run on the thread whose looper owns handler. The period is counted in frames of
        // playback.
        _audio.setPlaybackPositionUpdateListener(new AudioPosListener(), handler);
        _audio.setPositionNotificationPeriod(notifyPeriod);
    }

    /**
     * Primes the track for a new playback: it places _framePos, queues six buffers, and starts the
     * track after the first one so the queue is already filling when sound begins. Does nothing
     * when no track exists.
     */
    public synchronized void generate()
    {
        if(_audio == null)
            return;

        try
        {
            // A start bar other than the first moves _framePos onto its first event's start
            // sample, because loadAudioBuffer only triggers a note when _framePos equals its start
            // exactly. For bar 0 the position stays at the 0 set by doStartAudioPlay, ten frames
            // before the first bar loadSong adds.
            if(_playTaktIndex > 0)
            {
                int taktsCount = _playTakts.size();
                PlayTakt takt = null;
                if (_playTaktIndex < taktsCount)
                    takt = _playTakts.get(_playTaktIndex);
                PlayTakt.Event event = null;
                if(takt != null)
                    event = takt.getEvent(_playEventIndex);
                if(event != null)
                    _framePos = event._startSample;
            }

            //заливаем 6 буферов, запуская аудио трек после первого
            loadAudioBuffer();
            short[] buf = getAudio();
            _audio.play();
            _audio.write(buf, 0, buf.length);
            loadAudioBuffer();
            buf = getAudio();
            _audio.write(buf, 0, buf.length);
            loadAudioBuffer();
            buf = getAudio();
            _audio.write(buf, 0, buf.length);
            loadAudioBuffer();
            buf = getAudio();
            _audio.write(buf, 0, buf.length);
            loadAudioBuffer();
            buf = getAudio();
            _audio.write(buf, 0, buf.length);
            loadAudioBuffer();
            buf = getAudio();
            _audio.write(buf, 0, buf.length);
            // Cleared here so that the stopPrv reached at the end of this playback runs its
            // teardown.
            _stopped = false;
        }
        catch(Throwable tr){
            tr.printStackTrace();
        }
    }

    /**
     * Queues four buffers of the mixer's silent data without advancing the song.
     */
    protected synchronized void feedZero()
    {
        short[] buf = _mixer.getZeroAudio();
        _audio.write(buf, 0, buf.length);
        _audio.write(buf, 0, buf.length);
        _audio.write(buf, 0, buf.length);
        _audio.write(buf, 0, buf.length);
    }

    protected synchronized void feed()
    {
        // The song may end inside one of these buffers, and stopPrv then drops _audio.
        AudioTrack audio = _audio;
        if(audio == null)
            return;

        loadAudioBuffer();
        short[] buf = getAudio();
        audio.write(buf, 0, buf.length);
        loadAudioBuffer();
        buf = getAudio();
        audio.write(buf, 0, buf.length);
        loadAudioBuffer();
        buf = getAudio();
        audio.write(buf, 0, buf.length);
        loadAudioBuffer();
        buf = getAudio();
        audio.write(buf, 0, buf.length);
        // Checked after all four buffers are written; stopPrv then releases the track and ends the
        // feed loop.
        if(_mixer.isOut())
        {
            stopPrv();
            return;
        }
    }

    /**
     * Same as feed, but returns false once playback is over, which ends StreamAllThread's loop. In
     * streaming mode each write blocks until the track has room, so the loop runs at the pace of
     * playback.
     */
    protected synchronized boolean feedStream()
    {
        AudioTrack audio = _audio;
        if(audio == null)
            return false;
        loadAudioBuffer();
        short[] buf = getAudio();
        audio.write(buf, 0, buf.length);
        loadAudioBuffer();
        buf = getAudio();
        audio.write(buf, 0, buf.length);
        loadAudioBuffer();
        buf = getAudio();
        audio.write(buf, 0, buf.length);
        loadAudioBuffer();
        buf = getAudio();
        audio.write(buf, 0, buf.length);
        if(_mixer.isOut())
        {
            stopPrv();
            return false;
        }
        return true;
    }

    /**
     * Reads back from the mixer, as PCM shorts, the bus that loadAudioBuffer has just filled.
     */
    private short[] getAudio(){
        return _mixer.getAudioDataCleanAndReverb();
    }

    private void getAudio(short[] dst, int iDstOffset){
        _mixer.getAudioDataCleanAndReverb(dst, iDstOffset);
    }

    /**
     * Starts the release fade on every sounding voice. Calling it again on later frames changes
     * nothing, because Generator.stop returns early once a fade is running.
     */
    protected void stopGenerators()
    {
        int i;
        for(i=0; i<_generators.length; i++)
        {
            if(_generators[i]._bOn)
                _generators[i].stop();
        }
    }

    /**
     * Silences every voice at once, with no release, and readies a fresh fade-in for each voice's
     * next note.
     */
    protected void restartGenerators()
    {
        int i;
        for(i=0; i<_generators.length; i++)
        {
            _generators[i].restart();
        }
    }

    /**
     * Registers the repeat marks of bars 0 up to the start bar before playback, so the repeat
     * manager has seen every mark before the start point. loadAudioBuffer registers the later bars
     * as play reaches them, using the same _lastTaktIndex guard.
     */
    protected void loadLoopsToIndex()
    {
        try
        {
            int taktsCount = _playTakts.size();
            if(_playTaktIndex >= taktsCount)
                return;
            int i;
            for(i=0; i<=_playTaktIndex; i++)
            {
                PlayTakt takt = _playTakts.get(i);
                if(takt == null)
                    continue;
                if(_repeatManager._lastTaktIndex < i)
                {
                    if(takt._startRepeat)
                        _repeatManager.addStart(i);
                    if(takt._endRepeat)
                        _repeatManager.addEnd(i);
                }
            }
        }
        catch (Throwable tr)
        {

        }
    }

    /**
     * Renders one bus. For each stereo pair it starts any note whose start sample is reached,
     * fades strings at note or tie ends, sums the sounding voices, advances bend steps, and moves
     * on to the next event or bar. Bar changes go through the repeat manager, and running past the
     * last bar ends playback through stopPrv.
     */
    protected void loadAudioBuffer()
    {
        double[] buf = _mixer.getBus();
        int bufLen = buf.length;
        int i;
        // beforeAdd copies the current volume into each sounding generator. A volume set later in
        // this buffer takes effect only from the next buffer.
        int generatorsCount = _generators.length;
        for(i=0; i<generatorsCount; i++)
        {
            if(_generators[i]._bOn)
                _generators[i].beforeAdd();
        }
        // Remember the last note started in this buffer, for the selection callback after the
        // loop.
        int selBaseNote = -1;
        int selCvant = -1;
        PlayTakt takt;
        // Reached when an earlier buffer has already moved past the last bar. The mixer is
        // stopped, and with no bar this buffer only renders voices that are still fading.
        if(_playTaktIndex >= _playTakts.size())
        {
            stop();
            takt = null;
        }
        else
            takt = _playTakts.get(_playTaktIndex);
        PlayTakt.Event event = null;
        if(takt!=null)
            event = takt.getEvent(_playEventIndex);
        // A tied note that is current at the start of a buffer needs its chain end before the
        // frame loop tests note ends.
        if(_tieEndEvent == null && event != null && event._tie)
            _tieEndEvent = getTieEndEvent(event, _playTaktIndex, _playEventIndex);
        // i steps over interleaved left and right pairs; an odd trailing slot is left untouched.
        for(i=0; i+1<bufLen; i+=2)
        {

            if(event != null)
            {
                // _wasTie keeps an event that continues a tie from plucking again, so the strings
                // ring on from the previous event.
                if(_framePos == event._startSample && !event.isEmpty() && !_wasTie)
                {
                    selBaseNote = event._baseNoteIndex;
                    selCvant = event._cvantIndex;
                    setVolume(event._volume);
                    // On even cvant indexes the string starts are staggered from string 6 toward
                    // string 1. Each further sounding string waits one more step of
                    // SAMPLE_RATE/140 = 228 frames, capped at 4 steps. On odd indexes no delay is
                    // set.
                    boolean bPickSide = event._cvantIndex % 2 == 0;
                    boolean bPMPick = event._pm;
                    // Any effect replans the controller for this note. A plain note switches it
                    // off, so an earlier effect does not retune this note.
                    boolean isBend = event._vibrato || event._bendUp > 0 || event._bendDown > 0 || event._slideUp > 0 || event._slideDown > 0;
                    if(!isBend)
                    {
                        _bendController._bOn = false;
                    }
                    else
                    {
                        _bendController.set(event, _tieEndEvent);
                    }
                    // Counts the sounding strings already given a delay, which sets the next
                    // string's delay step.
                    int iPhase = 0;

                    if(event._g6Frequency > 0.001)
                    {
                        double f = event._g6Frequency;
                        ComplexGenerator generator = _generators[5];
                        // With an effect the string starts at the controller's step-0 frequency,
                        // such as the raised pitch of a bend down or the first note of a slide.
                        if(_bendController._bOn)
                            f = _bendController.getNextFGenerator6();
                        // setFrequencyForced applies the pitch at once and rewinds the waveform,
                        // unlike the deferred setFrequency used for later bend steps.
                        generator.setFrequencyForced(f);
                        if(bPickSide)
                        {
                            generator.setStartDelay(0);
                            ++iPhase;
                        }
                        // The palm mute flag has to be set before setOn, because nextSample reads
                        // it on the very next frame.
                        generator._pm = bPMPick;
                        // Turning a voice on restarts its fade-in, so every plucked note begins
                        // with the _pickSound3 values.
                        generator.setOn(true, _framePos);
                    }
                    if(event._g5Frequency > 0.001)
                    {
                        double f = event._g5Frequency;
                        ComplexGenerator generator = _generators[4];
                        if(_bendController._bOn)
                            f = _bendController.getNextFGenerator5();
                        generator.setFrequencyForced(f);
                        if(bPickSide)
                        {
                            generator.setStartDelay(iPhase);
                            ++iPhase;
                        }
                        generator._pm = bPMPick;
                        generator.setOn(true, _framePos);
                    }
                    if(event._g4Frequency > 0.001)
                    {
                        double f = event._g4Frequency;
                        ComplexGenerator generator = _generators[3];
                        if(_bendController._bOn)
                            f = _bendController.getNextFGenerator4();
                        generator.setFrequencyForced(f);
                        if(bPickSide)
                        {
                            generator.setStartDelay(iPhase);
                            ++iPhase;
                        }
                        generator._pm = bPMPick;
                        generator.setOn(true, _framePos);
                    }
                    if(event._g3Frequency > 0.001)
                    {
                        double f = event._g3Frequency;
                        ComplexGenerator generator = _generators[2];
                        if(_bendController._bOn)
                            f = _bendController.getNextFGenerator3();
                        generator.setFrequencyForced(f);
                        if(bPickSide)
                        {
                            generator.setStartDelay(iPhase);
                            ++iPhase;
                        }
                        generator._pm = bPMPick;
                        generator.setOn(true, _framePos);
                    }
                    if(event._g2Frequency > 0.001)
                    {
                        double f = event._g2Frequency;
                        ComplexGenerator generator = _generators[1];
                        if(_bendController._bOn)
                            f = _bendController.getNextFGenerator2();
                        generator.setFrequencyForced(f);
                        if(bPickSide)
                        {
                            generator.setStartDelay(iPhase);
                            ++iPhase;
                        }
                        generator._pm = bPMPick;
                        generator.setOn(true, _framePos);
                    }
                    if(event._g1Frequency > 0.001)
                    {
                        double f = event._g1Frequency;
                        ComplexGenerator generator = _generators[0];
                        if(_bendController._bOn)
                            f = _bendController.getNextFGenerator1();
                        generator.setFrequencyForced(f);
                        if(bPickSide)
                            generator.setStartDelay(iPhase);
                        generator._pm = bPMPick;
                        generator.setOn(true, _framePos);
                    }
                }

                // During a tie the strings are held until the chain's last event ends, not the
                // current one.
                if(_tieEndEvent == null)
                {
                    if(_framePos >= event._endSample)
                    {
                        stopGenerators();
                    }
                }
                else
                {
                    if(_framePos >= _tieEndEvent._endSample)
                    {
                        stopGenerators();
                    }
                }
            }
            // Voices are summed as ints with no clipping here; the bus stores doubles.
            int result = 0;
            for(int j=0; j<_generators.length; j++)
            {
                if (_generators[j]._bOn)
                {
                    int iValue = (int)_generators[j].nextSample();
                    result += iValue;
                }
            }
            // The same value goes to the left and right slots.
            buf[i+1] = buf[i] = result;
            _framePos++;
            _headPos++;

            if(_bendController._bOn)
            {
                // The comparison is strict, so a change due at frame N takes effect one frame
                // after it.
                if(_framePos > _bendController._nextChangeFrame)
                {
                    _bendController.nextStep();
                    double d = _bendController.getNextFGenerator1();
                    // setFrequency waits until the voice's reference sine has gone negative and
                    // come back to zero or above. Only strings with a nonzero step frequency are
                    // retuned.
                    if(d > 0.001)
                        _generators[0].setFrequency(d);
                    d = _bendController.getNextFGenerator2();
                    if(d > 0.001)
                        _generators[1].setFrequency(d);
                    d = _bendController.getNextFGenerator3();
                    if(d > 0.001)
                        _generators[2].setFrequency(d);
                    d = _bendController.getNextFGenerator4();
                    if(d > 0.001)
                        _generators[3].setFrequency(d);
                    d = _bendController.getNextFGenerator5();
                    if(d > 0.001)
                        _generators[4].setFrequency(d);
                    d = _bendController.getNextFGenerator6();
                    if(d > 0.001)
                        _generators[5].setFrequency(d);
                }
            }

            if(takt != null)
            {
                // At a bar end the next bar comes from the repeat manager, so a repeat can send
                // play backward.
                if(_framePos >= takt._endSample)
                {
                    int iTakt = _playTaktIndex;
                    long lTaktEndSample = takt._endSample;
                    _playTaktIndex = _repeatManager.getNextTakt(_playTaktIndex);
                    _playEventIndex = 0;
                    // Cleared at every bar change, then set again below if a tie carries over into
                    // the new bar.
                    _wasTie = false;
                    // Past the last bar, the strings start fading and stopPrv tears playback down.
                    if(_playTaktIndex >= _playTakts.size())
                    {
                        stopGenerators();
                        stopPrv();
                    }
                    else
                    {
                        // A note that ends exactly at the bar end is handled here, because the
                        // mid-bar branch below is skipped on this frame. With a tie open, _wasTie
                        // keeps the next bar's first event from plucking again.
                        if(event != null && _framePos >= event._endSample)
                        {
                            if(_tieEndEvent == null)
                            {
                                stopGenerators();
                            }
                            else
                            {
                                _wasTie = true;
                            }
                        }
                        takt = _playTakts.get(_playTaktIndex);
                    }
                    if(takt!=null)
                    {
                        // A jump back, caused by a repeat, silences the strings, ends any tie and
                        // rebases the frame counter onto the target bar. The overshoot past the old
                        // end is kept. Example: old end 64000, position 64001, target start 10 gives
                        // 11.
                        if(_playTaktIndex <= iTakt)
                        {
                            stopGenerators();
                            _framePos = takt._startSample + (_framePos - lTaktEndSample);
                            _wasTie = false;
                            _tieEndEvent = null;
                        }
                        // Repeat marks are registered only the first time play reaches a bar.
                        if(_repeatManager._lastTaktIndex < _playTaktIndex)
                        {
                            if(takt._startRepeat)
                                _repeatManager.addStart(_playTaktIndex);
                            if(takt._endRepeat)
                                _repeatManager.addEnd(_playTaktIndex);
                        }
                        // The new bar starts at its first event. If that event closes the open
                        // tie, the tie is cleared, yet _wasTie still stops it from plucking.
                        event = takt.getEvent(_playEventIndex);
                        if(event == _tieEndEvent)
                            _tieEndEvent = null;
                        if(_tieEndEvent == null)
                        {
                            if(event != null && event._tie)
                                _tieEndEvent = getTieEndEvent(event, _playTaktIndex, _playEventIndex);
                            else
                                _tieEndEvent = null;
                        }
                    }
                    else
                        event = null;
                }
                else if(event != null && _framePos >= event._endSample){
                    // A note ended inside the bar. Without a tie the strings fade; with one,
                    // _wasTie carries the sound into the next event.
                    _wasTie = false;
                    if(_tieEndEvent == null)
                    {
                        stopGenerators();
                    }
                    else
                    {
                        _wasTie = true;
                    }
                    // Example chain A(tie), B(tie), C. At A's end B becomes current and the tie
                    // stays open. At B's end C is reached, matches the tie end and clears it, yet
                    // _wasTie stops C from plucking. C's end then fades the strings.
                    event = takt.getEvent(++_playEventIndex);
                    if(event == _tieEndEvent)
                        _tieEndEvent = null;
                    if(_tieEndEvent == null)
                    {
                        if(event != null && event._tie)
                            _tieEndEvent = getTieEndEvent(event, _playTaktIndex, _playEventIndex);
                        else
                            _tieEndEvent = null;
                    }
                }
            }
        }
        // Reports only the last note started in this buffer, together with the bar index as it
        // stands after the buffer.
        if(_selectionPlayListener != null && selBaseNote >= 0 && selCvant >= 0)
            _selectionPlayListener.setPlaySelection(_playTaktIndex, selBaseNote, selCvant);
    }

    //найти последнюю ноту цепочки завязок, начинающейся с event0
    private PlayTakt.Event getTieEndEvent(PlayTakt.Event event0, int iTakt, int iEvent)
    {
        // Walks forward from the event after event0 in stored bar order, without following
        // repeats, over events for which event0.isSameNotes is true. The first such event without
        // a tie ends the chain and is returned. If the chain breaks first, the last tied match is
        // returned, or null when the very next event does not match. Example: A(tie), B(tie), C
        // gives C.
        PlayTakt.Event lastEvent = null;
        if(event0 == null)
            return null;
        if(!event0._tie)
            return null;
        int i = iEvent + 1;
        int iTaktsCount = _playTakts.size();
        PlayTakt takt = _playTakts.get(iTakt);
        if(takt == null)
            return null;
        while(iTakt < iTaktsCount)
        {
            if(i >= takt.getEventsCount())
            {
                iTakt++;
                if(iTakt >= iTaktsCount)
                    return lastEvent;
                takt = _playTakts.get(iTakt);
                if(takt == null)
                    return lastEvent;
                i = 0;
            }
            PlayTakt.Event event = takt.getEvent(i);
            // A missing event or a change of notes ends the chain at the last tied match.
            if(event == null || !event0.isSameNotes(event))
                break;
            if(!event._tie)
                return event;
            i += 1;
            lastEvent = event;
        }
        return lastEvent;
    }

    /**
     * Order matters here. The selection is saved first, then the repeat state is cleared and
     * rebuilt up to the start bar, and only then is the track built or restarted, because the new
     * feed thread starts rendering at once. An empty song returns after resetting the voices.
     */
    public void play()
    {
        if(_selectionPlayListener != null)
            _selectionPlayListener.saveSelection();
        _repeatManager.clear();
        resetGenerators();
        int taktsCount = _playTakts.size();
        if(taktsCount <= 0)
            return;
        loadLoopsToIndex();
        AudioTrack audio = _audio;
        try
        {
            // _audio is null after stopPrv has released it, so a new track is built; otherwise the
            // feed thread is replaced on the existing track.
            if(audio == null)
            {
                createAudioTrack(_mixer.getBusLen() / 2);
            }
            else
                restartAudioTrack(_mixer.getBusLen() / 2);
        }
        catch(Throwable tr)
        {

        }
    }

    /**
     * Looper thread that receives the track's position notifications. run registers the handler,
     * primes playback, and then loops until its looper is quit.
     */
    protected class FeedThread extends Thread {

        protected Handler _handler = null;
        protected int _notifyPeriod;

        public FeedThread(int periodHor)
        {
            super();
            _notifyPeriod = periodHor;
        }

        /**
         * Quits the looper of the calling thread, not of this object. Called from stopPrv inside
         * feed, that caller is this thread; a caller without a looper gets an exception, which is
         * swallowed.
         */
        public void stopLoop()
        {
            try
            {
                Looper.myLooper().quit();
            }
            catch(Throwable tr)
            {

            }
        }

        @Override
        public void run(){
            try
            {
                // A negative value raises this thread's scheduling priority above the default.
                android.os.Process.setThreadPriority(-16);
                Looper.prepare();
                _handler = new Handler();
                // The handler must exist before initAudioFeed registers it, and generate must
                // queue data before Looper.loop starts delivering notifications.
                initAudioFeed(_handler, _notifyPeriod);
                doStartAudioPlay();
                Looper.loop();
            }
            catch(Throwable e){}
        }
    }

    /**
     * Feeder that works without notifications: after priming it keeps calling feedStream until
     * playback ends or stopLoop is called.
     */
    protected class StreamAllThread extends Thread {

        protected boolean _stop = false;

        public StreamAllThread(){}

        public void stopLoop()
        {
            _stop = true;
        }

        @Override
        public void run(){
            try
            {
                _stop = false;
                doStartAudioPlay();
                // Each pass writes four buffers, and the blocking writes set the pace.
                while(!_stop)
                {
                    if(!feedStream())
                        _stop = true;
                }
            }
            catch(Throwable e){}
        }
    }

    /**
     * Resets the position to 0 and starts the mixer before generate, which may then move the
     * position onto the start bar's first event.
     */
    protected void doStartAudioPlay() {
        _framePos = 0;
        _isPlaying = true;
        _mixer.start();
        generate();
    }

    /**
     * If the object is collected while it still holds a track, this releases the track and quits
     * the feed loop. Errors are swallowed.
     */
    @Override
    public void finalize(){
        try
        {
            if(_audio!=null)
            {
                _isPlaying = false;
                _audio.pause();
                _audio.flush();
                _audio.stop();
                _audio.release();
                _audio = null;
                if(_feeder != null)
                {
                    _feeder.stopLoop();
                    _feeder = null;
                }
            }
        }
        catch(Throwable tr)
        {

        }
    }

    /**
     * Only stops the mixer and clears _isPlaying. The track stays until stopPrv runs, which feed
     * does once the mixer reports it is out.
     */
    public void stop(){
        _mixer.stop();
        _mixer.resetLimit();
        _isPlaying = false;
    }

    public long framePos(){return _framePos;}

    /**
     * Tears playback down once: it restores the selection, rewinds the position, stops and
     * releases the track, ends the feed loop and notifies the stop listener. It is reached from
     * loadAudioBuffer at the song end, and from feed and feedStream.
     */
    private void stopPrv(){
        try
        {
            if(!_stopped)
            {
                if(_selectionPlayListener != null)
                    _selectionPlayListener.restoreSelection();
                _framePos = 0;
                _stopped = true;
                _isPlaying = false;
                if(_audio != null)
                {
                    _audio.pause();
                    _audio.flush();
                    _audio.stop();
                    _audio.release();
                    if(_feeder != null)
                    {
                        _feeder.stopLoop();
                        _feeder = null;
                    }
                    // Cleared so that the next play builds a new track instead of restarting this
                    // released one.
                    _audio = null;
                    if(_stopListener != null)
                        _stopListener.onStop();
                    System.gc();
                }
            }
        }
        catch(Throwable tr)
        {

        }

    }

    /**
     * True from doStartAudioPlay until stop, stopPrv or finalize.
     */
    public boolean isPlaying(){return _isPlaying;}

    /**
     * Does nothing while no mixer exists.
     */
    public void onGeneratorStopped()
    {
        if(_mixer == null)
            return;
        _mixer.resetLimit();
    }

    /**
     * Voice used for each string. It wraps one inner Generator on the first settings object and
     * always renders it with the string waveforms, using the palm mute form when _pm is set. Its
     * own _bOn stays true through the release and drops when the inner voice ends its fade, so
     * loadAudioBuffer keeps summing it until then.
     */
    public static class ComplexGenerator extends Generator {

        protected Generator _generator1 = null;
        /**
         * Set for each note from the event's palm mute flag, before setOn.
         */
        public boolean _pm = false;

        public ComplexGenerator(GeneratorSettings settings1, GeneratorSettings settings2, GeneratorSettings settings3)
        {
            super(settings1);
            // The outer Generator state is used only for _bOn and _fadeOut; pitch, phase and
            // envelope live in this inner voice.
            _generator1 = new Generator(settings1);
        }

        @Override
        public void setFrequencyForced(double dFrequency)
        {
            _generator1.setFrequencyForced(dFrequency);
        }

        @Override
        public void setStartDelay(int iStep)
        {
            _generator1.setStartDelay(iStep);
        }

        @Override
        public void setFrequency(double dFrequency)
        {
            _generator1.setFrequency(dFrequency);
        }

        @Override
        public void reset()
        {
            _generator1.reset();
        }

        @Override
        public void addToBuf(double[] buf)
        {
            if(!_bOn)
                return;
            _generator1.addToBuf(buf);
            // Once a release has started and the inner voice has finished it, the wrapper turns
            // off as well.
            if(_fadeOut && !_generator1._bOn)
                _bOn = false;
        }

        /**
         * Copies the current volume into the inner voice's amplitude, which the string waveforms
         * read on each sample.
         */
        public void beforeAdd()
        {
            _generator1.setCurrentMaxA();
        }

        @Override
        public int nextSample()
        {
            // The oscillator's waveform type is not consulted; every string uses one of the two
            // string waveforms.
            short result = _pm ? _generator1.nextFastStringSamplePM() : _generator1.nextFastStringSample();
            if(_fadeOut && !_generator1._bOn)
                _bOn = false;
            return result;
        }

        /**
         * When turned on the release flag is cleared. When turned off the inner voice is reset
         * too, which applies any pending pitch.
         */
        @Override
        public void setOn(boolean bOn, long startFrame)
        {
            _bOn = bOn;
            _generator1.setOn(bOn, startFrame);
            if(_bOn)
            {
                _fadeOut = false;
                return;
            }
            reset();
        }

        /**
         * Marks the wrapper as releasing, so it turns off when the inner voice's release ends.
         */
        @Override
        public void stop()
        {
            _fadeOut = true;
            _generator1.stop();
        }

        /**
         * Turns the voice off with no release, ready for a fresh fade-in.
         */
        @Override
        public void restart()
        {
            _bOn = false;
            _generator1.restart();
        }
    }

    /**
     * Oscillator parameters shared by every Generator built on them and read on each sample:
     * on/off, waveform type, volume, envelope lengths in frames, sustain level, phase, modulation
     * depth, tone offset and detune.
     */
    public static class GeneratorSettings
    {
        protected boolean _bOn = false;
        protected double _volume = 0.5;    //при 1 равна максимуму
        protected int _type = TYPE_SINE;   //тип(0 - синус)
        /**
         * Frame counts. A release fade lasts _release frames, and the square, saw and sine
         * waveforms fade in over _attack frames.
         */
        protected int _release = 100;
        protected int _attack = 100;
        protected int _attackStart = 100;
        protected int _attackEnd = 100;
        /**
         * Level from 0 to 1 that the waveforms multiply by once the fade-in is over.
         */
        protected double _sustain = 1.0;
        /**
         * Phase offset in radians, from 0 up to 2π.
         */
        protected double _phase = 0;
        /**
         * At 0 the waveforms are plain. A nonzero value changes the square duty, the saw length
         * and the quantization of the saw and sine. In the string waveform, 1 removes the scaling
         * that cycles every 10 periods.
         */
        protected double _modulation = 0.0;
        /**
         * Offset in semitones applied by getFrequencyByTone; only the eight values used by
         * setToneByIndex change the pitch.
         */
        protected int _tone = 0;
        /**
         * Detune units, clamped to the range DETUNE_MIN to DETUNE_MAX.
         */
        protected int _detune = 0;
        public static final int TYPE_SINE = 0;
        public static final int TYPE_SQUARE = 1;
        public static final int TYPE_UP = 2;
        public static final int DETUNE_MAX = 50;
        public static final int DETUNE_MIN = DETUNE_MAX*-1;

        protected GeneratorSettings(){}

        public void setOn(boolean bOn)
        {
            _bOn = bOn;
        }

        public void setType(int iType){_type = iType;};
        public void setVolume(double volume){_volume = volume;};
        public double getModulation(){return _modulation;};
        public void setModulation(double modulation){_modulation = modulation;};
        public double getVolume(){return _volume;};
        public int getWaveType(){return _type;};

        /**
         * Clamps to plus or minus 50 units.
         */
        public void setDetune(int iDetune)
        {
            _detune = iDetune;
            if(_detune < DETUNE_MIN)
                _detune = DETUNE_MIN;
            if(_detune > DETUNE_MAX)
                _detune = DETUNE_MAX;
        }

        public int getDetune(){return _detune;};

        /**
         * Each detune unit shifts the frequency by 1/1600 of itself, so the full range of plus or
         * minus 50 spans plus or minus 1/32. Example: 440 Hz at detune -5 gives 440 - 5*440/1600 =
         * 438.625 Hz.
         */
        public double detuneFrequency(double dFrequency)
        {
            double k = 1.0/(2.0*16.0);
            double d = dFrequency*k/DETUNE_MAX;
            dFrequency += d*_detune;
            return dFrequency;
        }

        /**
         * Indexes 0 to 7 pick tones -12, -7, -4, 0, 5, 7, 12 and 24; any other index leaves the
         * tone unchanged.
         */
        public void setToneByIndex(int iIndex)
        {
            switch (iIndex)
            {
                case 0:
                    setTone(-12);
                    break;
                case 1:
                    setTone(-7);
                    break;
                case 2:
                    setTone(-4);
                    break;
                case 3:
                    setTone(0);
                    break;
                case 4:
                    setTone(5);
                    break;
                case 5:
                    setTone(7);
                    break;
                case 6:
                    setTone(12);
                    break;
                case 7:
                    setTone(24);
                    break;
            }
        }

        /**
         * Must match the number of cases in setToneByIndex.
         */
        public int getToneVariations()
        {
            return 8;
        }

        protected void setTone(int iTone)
        {
            _tone = iTone;
        }

        public int getTone()
        {
            return _tone;
        }

        /**
         * Inverse of setToneByIndex; a tone outside the eight values maps to 0.
         */
        public int getToneIndex()
        {
            switch (_tone)
            {
                case -12:
                    return 0;
                case -7:
                    return 1;
                case -4:
                    return 2;
                case 0:
                    return 3;
                case 5:
                    return 4;
                case 7:
                    return 5;
                case 12:
                    return 6;
                case 24:
                    return 7;
            }
            return 0;
        }

        /**
         * Applies the tone as a simple frequency ratio: -12 halves, -7 gives 2/3, -4 gives 4/5, 5
         * gives 4/3, 7 gives 3/2, 12 doubles and 24 quadruples; any other tone keeps the
         * frequency. Detune is applied afterwards. Example: 300 Hz at tone -7 gives 200 Hz before
         * detune.
         */
        public double getFrequencyByTone(double dFrequency)
        {
            switch (_tone)
            {
                case -12:
                    dFrequency /= 2.0;
                    break;
                case -7:
                    dFrequency *= 2.0;
                    dFrequency /= 3.0;
                    break;
                case -4:
                    dFrequency *= 4.0;
                    dFrequency /= 5.0;
                    break;
                case 0:
                    break;
                case 5:
                    dFrequency *= 4.0;
                    dFrequency /= 3.0;
                    break;
                case 7:
                    dFrequency *= 3.0;
                    dFrequency /= 2.0;
                    break;
                case 12:
                    dFrequency *= 2.0;
                    break;
                case 24:
                    dFrequency *= 4.0;
                    break;
            }
            dFrequency = detuneFrequency(dFrequency);
            return dFrequency;
        }

        /**
         * Phases below DOUBLE_PRECISION, including negative ones, and phases above 2π are stored
         * as 0.
         */
        public void setPhase(double phase)
        {
            if(phase < DOUBLE_PRECISION)
                phase = 0;
            if(phase > PI2)
                phase = 0;
            _phase = phase;
        }

        public double getPhase()
        {
            return _phase;
        }

        public void setRelease(int iTime)
        {
            _release = iTime;
        }

        /**
         * Also splits the attack into two halves, with the odd frame going to the end half: 161
         * gives 80 and 81.
         */
        public void setAttack(int iTime)
        {
            _attack = iTime;
            _attackStart = _attack/2;
            _attackEnd = _attack - (_attackStart);
        }

        /**
         * Clamps to the range 0 to 1.
         */
        public void setSustain(double sustain)
        {
            if(sustain < 0.0)
                sustain = 0.0;
            if(sustain > 1.0)
                sustain = 1.0;
            _sustain = sustain;
        }
    }

    /**
     * Single oscillator voice that produces one sample per call from its own frame counter and
     * frequency. A pitch set with setFrequency is held back until a zero crossing of a reference
     * sine, and the phase offset is then chosen so the waveform continues. setOn starts a fade-in;
     * stop starts a release of _settings._release frames, after which the voice turns itself off.
     */
    public static class Generator {

        protected boolean _bOn = false;
        /**
         * Frames since this voice's waveform was last rewound; this is not the song position.
         */
        protected long _framePos = 0;
        protected static final short _maxA = 32767;
        protected short _ATop = _maxA*3/4;
        protected short _currentMaxA = _maxA;
        protected double _mainfrequency = 220.0;
        /**
         * _mainfrequency is the written pitch, _frequency that pitch after tone and detune, and
         * _newfrequency a pending pitch, used while _changeF is set.
         */
        protected double _frequency = 220.0;
        protected double _newfrequency = 220.0;
        protected boolean _changeF = false;
        protected boolean _wasNegative = false;
        /**
         * Phase offset in radians that keeps the waveform continuous after a deferred frequency
         * change.
         */
        protected double _alphaError = 0.0;
        /**
         * Seconds per frame, 1/32000.
         */
        protected static final double F_SAMPLE_RATE = 1.0 / (double)SAMPLE_RATE;
        private int _fadeInCounter = 0;
        private boolean _fadeIn = true;
        private int _fadeOutCounter = 0;
        protected boolean _fadeOut = false;
        /**
         * Frame from which the string waveforms count periods for their decay.
         */
        protected long _startFrame = 0;
        protected long _lastWaveNum = 0;
        /**
         * Frames of silence before the string waveform starts; set per note by setStartDelay.
         */
        protected long _startDelay = 0;
        /**
         * 32000/140 = 228 frames, about 7 ms, per delay step.
         */
        protected long _startDelayStep = SAMPLE_RATE/140;

        public void setStartDelay(int iStep)
        {
            // Capped at 4 steps, which is 912 frames.
            if(iStep > 4)
                iStep = 4;
            _startDelay = _startDelayStep * iStep;
        }

        /**
         * Peak heights of the parabola pieces in the string waveforms, as fractions of the
         * amplitude.
         */
        protected static final double dP1 = 1.0/5.5;
        protected static final double dP2 = 1.0/20.0;
        protected static final double dP3 = 1.0/20.0;
        protected static final double dP4 = 1.0/30.0;
        protected static final double dP5 = 1.0/30.0;
        protected static final double dP6 = 1.0/40.0;
        protected static final double dP7 = 1.0/30.0;
        protected static final double dP8 = 2.0/3.0;
        protected static final double dP9 = 1.0/15.0;
        protected static final double dP10 = 1.0/2.2;

        /**
         * Shared settings object; changes to it act on this voice's next sample.
         */
        protected GeneratorSettings _settings;

        protected static final short[] _pickSound1a ={
                8,18,26,34,38,42,45,44,43,37,30,18,6,-9,-25,-40,
                -58,-74,-89,-103,-117,-126,-137,-143,-146,-146,-143,-135,-126,-110,-90,-67,
                -41,-11,20,55,86,115,-113,-86,-65,-50,-39,-31,-27,-28,-32,-41,
                -52,-66,-80,-99,-119,119,99,80,61,43,29,16,9,5,1,5,
                11,19,30,44,58,72,88,102,120,-118,-105,-89,-74,-63,-50,-42,
                -39,-36,-38,-44,-51,-62,-74,-88,-106,-118,121,106,92,77,64,53,
                40,30,18,7,-3,-16,-24,-35,-48,-59,-71,-84,-95,-101,
                -108,-111,-111,-110,-103,-94,-82,-64,-46,-26,-7,13,32,53,66,83,
                98,107,115,122,-127,-124,-125,-125,-125,124,122,115,108,100,89,80,67,54,
                44,30,18,9,-2,-9,-12,-11,-2,7,27,49,76,108,-112,-73,-32,
                260,299,335,364,-124,-110,-99,-98,-104,-115,379,358,334,307,279,-6,-35,-60,-84,-104,
                -119,123,113,107,105,107,111,118,-128,-117,-104,-91,-74,-59,-47,-35,
                -24,-15,-8,-7,-4,-8,-11,-13,-20,-27,-34,-45,-57,-67,-78,-95,
                -108,-124,119,104,92,82,73,66,61,62,61,67,73,80,93,105,
                116,127,-120,-112,-106,-103,-102,-105,-110,-117,-125,119,106,92,76,61,47,33,21,
                16,13,13,17,24,34,45,56,67,76,81,83,81,76,67,57,
                42,28,14,-1,-13,-22,-29,-34,-33,-31,-20,-3,13,35,63,90,124,-99,-63,
                -28,263,291,322,346,368,-127,-111,-101,-94,-86,-83,-81,-81,-83,-87,-96,-108,
                -120,374,353,333,308,285,265,-11,-27,-38,-43,-43,-35,-23,-6,273,
                301,330,362,-117,-83,-53,-23,517,537,553,568,578,582,584,582,574,564,
                549,532,512,-22,-48,-75,-103,382,354,330,305,288,273,265,264,270,285,
                307,334,369,-104,-61,-13,551,603,-109,-52,775,832,889,-80,-25,1046,1089,
                1132,-110,-72,-32,1286,1332,1380,-102,-43,1560,1636,-74,1808,1908,-34,2133,
                -45,2396,-13,-99,2906,3115,3351,3606,3855,-34,4201,-93,4216,-45,-92,-21,
                -60,2127,-83,773,116,-493,-10,-1496,-82,-112,-66,-2512,-38,-76,-83,
                -69,-41,-11,-2541,-2518,-2502,-2500,-2519,-2555,-53,-128,-2785,-83,-3028,-96,
                -3317,-3471,-35,-3772,-94,-4088,-4228,-10,-4504,-55,-4839,-5034,-121,-73,-11,
                -5806,-18,-36,-5830,-5616,-5279,-4825,-4283,-95,-3042,-104,-9,-1249,-763,-99,-33
        };
        /**
         * Raw values that the string waveforms output one per frame, unscaled by volume or
         * sustain, before their periodic waveform begins.
         */
        protected static final short[] _pickSound3={
                7,34,62,90,117,-111,-86,-62,-38,-16,
                256,271,285,297,306,310,305,299,289,271,
                -7,-35,-63,-96,126,96,65,40,19,4,
                -4,-6,-5,3,13,25,39,55,68,81,
                92,101,106,105,102,93,79,64,44,22,
                2,-17,-35,-50,-61,-73,-79,-83,-84,-82,
                -80,-74,-66,-56,-47,-30,-17,0,21,38,
                58,77,95,113,-123,-106,-80,-55,-24,262,
                300,339,377,-98,-65,-39,-19,-8,-3,-4,
                -14,-29,-49,-70,-96,-123,357,325,292,-3,
                -41,-80,-113,112,88,73,65,72,87,115,
                -105,-60,-9,296,346,-121,-85,-54,-36,-24,
                -25,-31,-42,-60,-77,-102,-123,364,336,306,
                271,-21,-60,-100,116,76,40,10,-16,-36,
                -47,-55,-58,-52,-45,-34,-19,-2,14,30,
                50,66,80,96,107,120,-123,-112,-98,-86,
                -76,-66,-60,-55,-55,-57,-62,-71,-80,-90,
                -100,-107,-110,-110,-107,-100,-92,-81,-69,-57,
                -46,-33,-19,-7,260,269,274,274,274,263,
                -9,-33,-67,-101,111,65,16,-37,-88,-141,
                -191,-237,-24,-59,-91,-115,-387,-398,-397,-391,
                -119,-99,-72,-36,-254,-209,-164,-116,-67,-15,
                32,73,112,-111,-85,-65,-55,-52,-60,-79,
                -102,124,89,53,12,-25,-60,-91,-118,-143,
                -163,-178,-193,-204,-211,-218,-215,-209,-195,-174,
                -143,-108,-66,-18,32,84,-123,-76,-35,258,
                285,307,322,329,330,322,314,297,280,258,
                -21,-47,-68,-90,-106,-120,125,118,116,116,
                116,118,120,121,122,122,121,120,118,115,
                108,102,96,88,77,65,54,44,34,32,
                34,40,51,66,89,110,-118,-90,-64,-39,
                -18,256,271,279,282,278,264,-9,-32,-58,
                -87,-114,118,98,90,89,97,113,-116,-86,
                -54,-21,265,288,310,324,334,340,342,345,
                346,348,347,345,343,336,326,309,290,264,
                -18,-43,-70,-93,-112,127,117,110,107,107,
                111,119,125,-123,-114,-108,-101,-93,-87,-77,
                -67,-53,-37,-18,261,282,304,328,348,361,
                371,373,367,357,338,317,290,261,-28,-57,
                -91,-126,94,56,18,-22,-57,-95,-126,-153,
                -168,-174,-174,-161,-140,-116,-83,-44,-6,35,
                73,109,-116,-88,-67,-50,-41,-39,-46,-59,
                -78,-103,123,89,57,23,-8,-35,-54,-71,
                -75,-74,-61,-41,-8,33,81,-118,-52,273,
                344,-95,-31,540,590,627,-116,-105,-103,-115,
                634,605,571,537,-14,-51,-90,383,344,309,
                274,-15,-45,-76,-104,-125,112,99,93,92,
                98,110,-126,-104,-76,-42,-8,286,322,356,
                -124,-96,-71,-52,-33,-19,-4,521,536,549,
                560,571,577,580,578,565,546,517,-28,-68,
                -111,363,327,300,277,265,261,263,272,284,
                298,310,328,342,356,376,-115,-87,-56,-18,
                534,578,624,-103,-64,-34,-13,770,777,775,
                768,-9,-22,-36,-48,-56,-66,-71,-69,-63,
                -53,-33,-6,798,846,-121,-53,1044,1128,-64,
                1309,1406,-24,1629,-31,1910,2080,-30,-65,-71,
                -45,-2,3592,-74,-42,3666,-2,-70,1919,865
        };

        public Generator(GeneratorSettings settings)
        {
            _settings  = settings;
        }

        /**
         * Reads the volume live, unlike the snapshot _currentMaxA; used by the add-to-buffer
         * paths.
         */
        private short getMaxA(){
            return (short)(_settings._volume*32767);
        }

        /**
         * Applies a pitch at once: it cancels any pending change, rewinds the waveform to frame 0
         * and clears the phase offset.
         */
        public void setFrequencyForced(double dFrequency) {
            _mainfrequency = dFrequency;
            _newfrequency = dFrequency;
            _changeF = false;
            _wasNegative = false;
            _frequency = _settings.getFrequencyByTone(dFrequency);
            _framePos = 0;
            _alphaError = 0;
        }

        /**
         * Only records the pitch. The sample methods switch to it at the next crossing of the
         * reference sine from negative to zero or above.
         */
        public void setFrequency(double dFrequency){
            _newfrequency = dFrequency;
            _wasNegative = false;
            _changeF = true;
        }

        /**
         * Switches to the pending pitch in the middle of a note. The frame counter and _startFrame
         * both restart at 1, which also restarts the string decay count.
         */
        private void changeFrequency(double dCurrentSinValue){
            _mainfrequency = _newfrequency;
            _frequency = _settings.getFrequencyByTone(_mainfrequency);
            // The offset is asin of the value passed in minus the settings phase, chosen so the
            // new waveform starts at that value.
            _alphaError = Math.asin(dCurrentSinValue) - _settings._phase;
            if(_alphaError > PI2)
                _alphaError -= PI2;
            _framePos = 1;
            _startFrame = 1;
            _wasNegative = false;
            _changeF = false;
        }

        /**
         * Applies a pending pitch, then rewinds the waveform and clears the phase offset. On/off
         * state and envelope counters are kept.
         */
        public void reset()
        {
            if(_changeF)
                setFrequencyForced(_newfrequency);
            _framePos = 0;
            _alphaError = 0;
            _changeF = false;
            _wasNegative = false;
        }

        /**
         * Adds this voice's raw waveform, with no envelope or sustain, into both slots of each
         * pair of an interleaved stereo buffer. Only ComplexGenerator.addToBuf calls it;
         * loadAudioBuffer uses nextSample.
         */
        public void addToBuf(double[] buf){
            if(!_bOn || !_settings._bOn)
                return;
            if(_settings._type == GeneratorSettings.TYPE_SQUARE)
                addSquareToBuf(buf);
            else if(_settings._type == GeneratorSettings.TYPE_UP)
                addUpToBuf(buf);
            else
                addSinToBuf(buf);
        }

        /**
         * Dispatches on the waveform type. ComplexGenerator overrides this and calls the string
         * waveforms directly.
         */
        public int nextSample()
        {
            if(!_settings._bOn)
                return 0;
            if(!_bOn)
                return 0;
            if(_settings._type == GeneratorSettings.TYPE_SQUARE)
                return nextSquareSample();
            else if(_settings._type == GeneratorSettings.TYPE_UP)
                return nextUpSample();
            return nextSinSample();
        }

        /**
         * Turns the volume into an amplitude: volume 0.7 gives (short)(32767*0.7) = 22936.
         */
        protected void setCurrentMaxA()
        {
            _currentMaxA = (short)(_maxA*_settings._volume);
        }

        //струнный сэмпл: звук щипка, затем периодическая форма волны из кусков парабол
        public short nextFastStringSample()
        {
            // One frame of the string voice. It returns zeros while the start delay runs, then the
            // _pickSound3 values, then a periodic wave whose body decays with the number of
            // periods played. The release and any pending frequency change are handled at the end.
            if(!_settings._bOn)
                return 0;
            if(!_bOn)
                return 0;
            // The delay counts frames on _framePos. When it runs out, the counter and _startFrame
            // are rewound so the periodic wave starts from frame 0.
            if(_startDelay > 0)
            {
                if(_framePos < _startDelay)
                {
                    ++_framePos;
                    return 0;
                }
                else
                {
                    _startDelay = 0;
                    _framePos = _startFrame = 0;
                }
            }
            // Table values are returned as they are, so the start of a note is not scaled by
            // volume or sustain, and _settings._attack plays no part here.
            if(_fadeIn && _fadeInCounter < _pickSound3.length)
            {
                short iMaxA = _pickSound3[_fadeInCounter];
                ++_fadeInCounter;
                ++_framePos;
                double d = iMaxA;
                return (short)(d);
            }
            else
                _fadeIn = false;

            // Amplitude snapshot taken by beforeAdd at the start of the buffer.
            short iMaxA = _currentMaxA;
            double d = _frequency;
            double dT = 1.0/d;
            // dP is elapsed seconds, dPoss elapsed periods, and dex the time inside the current
            // period shifted by the phase offset. Example: 200 Hz at frame 400 gives dP 0.0125 s
            // and dPoss 2.5, so dex is half of the 0.005 s period, 0.0025 s.
            double dP = _framePos*F_SAMPLE_RATE;
            double dBodyPart = (_framePos - _startFrame)*F_SAMPLE_RATE;
            double dPoss = dP/dT;
            long lTDiff = (long)(dPoss);
            double dtdif = dPoss - (double)lTDiff;
            double dex = dtdif*dT + _alphaError*dT/PI2;
            double dSin = Math.sin(dP*PI2*d + _alphaError);
            int iTie = ((int)(lTDiff))%10;
            // Scales one piece by a factor that cycles every 10 periods. With modulation 0, period
            // 13 gives 1 + 3*0.0888 = 1.2664; with modulation 1 the factor stays at 1.
            double dTieM = 1.0 - -iTie*0.0888*(1.0 - _settings._modulation);
            double dBodyM = 1.0;
            // After 3 periods the body of the wave shrinks by 0.003 per period, for example to 0.7
            // at 100 periods, and it is 0.1 from 310 periods on.
            if(dBodyPart > 0)
            {
                long lTDiff1 = (long)(dBodyPart/dT);
                if(lTDiff1 > 3)
                {
                    if(lTDiff1 < 310)
                        dBodyM = 1.0 - lTDiff1*0.003;
                    else
                        dBodyM = 0.1;
                }
            }

            // Each branch below is one parabola piece, chosen by dex as a fraction of the period.
            // Near each boundary the code averages the neighbouring pieces to smooth the join.
            double x = dT/4.9;
            double dSample;
            if(dex < x)
            {
                // Roots at 0 and 2T/9 give a minimum of 54/T² * (-T/9) * (T/9) = -2/3 of the
                // amplitude at T/9.
                dSample = 54.0/(dT*dT)*(dex - dT*2.0/9.0)*dex;
            }
            else if(dex < dT/3.55)
            {
                double w = dT/12.0;
                double dx = dex - x;
                dSample = dP1/(w*w)*dx*dx - dP1;
                if(dex < dT/4.85)
                    dSample = (54.0/(dT*dT)*(dex - dT*2.0/9.0)*dex + dSample)/2.0;
            }
            else if(dex < dT/2.85)
            {
                double w = dT/20.0;
                double dx = dex - dT/3.0;
                dSample = dP2 - dP2/(w*w)*dx*dx;
                if(dex < dT/3.5)
                {
                    double w1 = dT/12.0;
                    double dx1 = dex - x;
                    dSample = (dP1/(w1*w1)*dx1*dx1 - dP1 + dSample)/2.0;
                }
            }
            else if(dex < dT/2.55)
            {
                double w = dT/20.0;
                double k = dP3/(w*w);
                double dx = dex - dT/2.6;
                dSample = dx*(k*dx);
                if(dex < dT/2.8)
                {
                    double dx1 = dex - dT/3.0;
                    dSample = (dP3 - k*dx1*dx1 + dSample)/2.0;
                }
            }
            else if(dex < dT/2.3)
            {
                double w = dT/20.0;
                double w2 = w*w;
                double dx = dex - dT/2.35;
                dSample = dP4 - dP4/w2*dx*dx;
                if(dex < dT/2.5)
                {
                    double dx1 = dex - dT/2.6;
                    dSample = (dP3/w2*dx1*dx1 + dSample)/2.0;
                }
            }
            else
            {
                double x1 = dT/2.15;
                if(dex < x1)
                {
                    double w = dT/20.0;
                    double w2 = w*w;
                    double dx = dex - x1;
                    dSample = dTieM*dP4/w2*dx*dx;
                    if(dex < dT/2.25)
                    {
                        double dx1 = dex - dT/2.35;
                        dSample = (dP4 - dP4/w2*dx1*dx1 + dSample)/2.0;
                    }
                }
                else
                {
                    double x2 = dT/1.9;
                    if(dex < x2)
                    {
                        double w = dT/20.0;
                        double w2 = w*w;
                        double dx = dex - dT/2.0;
                        dSample = dP6 - dP6/w2*dx*dx;
                        if(dex < dT/2.1)
                        {
                            double dx1 = dex - x1;
                            dSample = (dP5/w2*dx1*dx1 + dSample)/2.0;
                        }
                    }
                    else if(dex < dT/1.6)
                    {
                        double w = dT/20.0;
                        double w2 = w*w;
                        double dx = dex - x2;
                        dSample = dP5/w2*dx*dx;
                        if(dex < dT/1.85)
                        {
                            double dx1 = dex - dT/2.0;
                            dSample = (dP6 - dP6/w2*dx1*dx1 + dSample)/2.0;
                        }
                    }
                    else if(dex < dT/1.4)
                    {
                        double w = dT/20.0;
                        double w2 = w*w;
                        double dx = dex - dT/1.48;
                        dSample = dP8 - dP8/w2*dx*dx;
                        if(dex < dT/1.55)
                        {
                            double dx1 = dex - x2;
                            dSample = (dP5/w2*dx1*dx1 + dSample)/2.0;
                        }
                        else
                            dSample *= dBodyM;
                    }
                    else if(dex < dT/1.15)
                    {
                        double w = dT/20.0;
                        double w2 = w*w;
                        double dx = dex - dT/1.25;
                        double dSample1 = dP9/w2*dx*dx + dP9;
                        if(dex < dT/1.38)
                        {
                            double dx1 = dex - dT/1.48;
                            dSample = (dP8 - dP8/w2*dx1*dx1 + dSample1)/2.0*dBodyM;
                        }
                        else
                            dSample = dSample1*dBodyM;
                    }
                    else if(dex < dT/1.02)
                    {
                        double w = dT/16.0;
                        double dx = dex - dT/1.086;
                        dSample = dP10 - dP10/(w*w)*dx*dx;
                        if(dex < dT/1.1)
                        {
                            double w1 = dT/20.0;
                            double dx1 = dex - dT/1.25;
                            dSample = ((dP9/(w1*w1)*dx1*dx1 + dP9)*dBodyM + dSample)/2.0;
                        }
                        else if(dSample < 0.0)
                            dSample = 0.0;
                    }
                    else
                    {
                        double w = dT/16.0;
                        double dx = dex - dT/1.086;
                        dSample = (dP10 - dP10/(w*w)*dx*dx + 0.0)/2.0;
                        if(dSample < 0.0)
                            dSample = 0.0;
                    }
                }
            }

            double s;
            double dFader;
            // The release starts only once the fade-in table is done. The fader falls linearly
            // from 1 to 0 over _release frames, and then the voice turns itself off. Example: with
            // release 6400, the fader is 0.5 after 3200 frames.
            if(_fadeOut && !_fadeIn)            //возможно заглушить
            {
                if(_fadeOutCounter >= _settings._release)
                {
                    _bOn = false;
                    dFader = 0.0;
                }
                else
                    dFader = 1.0 - (double)_fadeOutCounter/(double)_settings._release;
                _fadeOutCounter++;
                s = iMaxA*dSample*_settings._sustain;
            }
            else
            {
                s = iMaxA*dSample;
                dFader = _settings._sustain;
            }
            // Sustain enters once, either inside s or as dFader, and dBodyM scales the whole
            // output.
            short result = (short)(s*dFader*dBodyM);
            _framePos++;
            // A pending pitch waits for dSin to go negative and then reach zero or above; that
            // rising crossing switches the pitch.
            if(_changeF)
            {
                if(dSin < 0)
                {
                    _wasNegative = true;
                    return result;
                }
                if(_wasNegative)
                    changeFrequency(dSample);
            }
            return result;
        }

        //струнный сэмпл для игры с приглушением (palm mute)
        public short nextFastStringSamplePM()
        {
            // Palm mute form of the string voice. It has the same delay, fade-in table and
            // frequency handling, but a different period shape and a much faster decay.
            if(!_settings._bOn)
                return 0;
            if(!_bOn)
                return 0;
            if(_startDelay > 0)
            {
                if(_framePos < _startDelay)
                {
                    ++_framePos;
                    return 0;
                }
                else
                {
                    _startDelay = 0;
                    _framePos = _startFrame = 0;
                }
            }
            if(_fadeIn && _fadeInCounter < _pickSound3.length)
            {
                short iMaxA = _pickSound3[_fadeInCounter];
                ++_fadeInCounter;
                ++_framePos;
                double d = iMaxA;
                return (short)(d);
            }
            else
                _fadeIn = false;

            short iMaxA = _currentMaxA;
            double d = _frequency;
            double dT = 1.0/d;
            double dP = _framePos*F_SAMPLE_RATE;
            double dBodyPart = (_framePos - _startFrame)*F_SAMPLE_RATE;
            double dPoss = dP/dT;
            long lTDiff = (long)(dPoss);
            double dtdif = dPoss - (double)lTDiff;
            double dex = dtdif*dT + _alphaError*dT/PI2;
            double dSin = Math.sin(dP*PI2*d + _alphaError);
            double dBodyM = 1.0;
            double dEndBodyM = 1.0;
            // After 3 periods the output scale falls by 0.021 per period to a floor of 0.02: 20
            // periods give 0.58, and from 47 periods on it stays at 0.02, as it does from 310 on.
            // dBodyM here shapes only one piece.
            if(dBodyPart > 0)
            {
                long lTDiff1 = (long)(dBodyPart/dT);
                if(lTDiff1 > 3)
                {
                    dEndBodyM = 0.02;
                    if(lTDiff1 < 310)
                    {
                        dBodyM = 1.0 - 0.003*lTDiff1;
                        double dEnd = 1.0 - lTDiff1*0.021;
                        if(!(dEnd < 0.02))
                            dEndBodyM = dEnd;
                    }
                    else
                    {
                        dBodyM = 0.1;
                    }
                }
            }

            //куски парабол k*(x - x1)*(x - x2) между соседними точками периода
            double dSample;
            // A piece k*(x - a)*(x - b) reaches -k*(b - a)²/4 at its midpoint. So the coefficients
            // below give peaks of -0.5, 0.25, -0.12, 0.2, -0.15, 0.001, -0.1 and 0.4 of the
            // amplitude in turn.
            if(dex < 0.134*dT)
            {
                double x1 = dT*0.167;
                double w = x1 - 0.0;
                double k = 2.0/(w*w);
                dSample = k*dex*dex - (x1 + 0.0)*k*dex + k*x1*0.0;
            }
            else
            {
                double x2 = 0.333*dT;
                if(dex < x2)
                {
                    double x1 = dT*0.167;
                    double w = x2 - x1;
                    double k = -1.0/(w*w);
                    dSample = k*dex*dex - (x2 + x1)*k*dex + k*x2*x1;
                    if(dex < x1)
                    {
                        double w1 = x1 - 0.0;
                        double k1 = 2.0/(w1*w1);
                        dSample = (k1*dex*dex - (x1 + 0.0)*k1*dex + k1*x1*0.0 + dSample)/2.0;
                    }
                }
                else
                {
                    double x3 = 0.433*dT;
                    if(dex < x3)
                    {
                        double w = x3 - x2;
                        double k = 0.48/(w*w);
                        dSample = k*dex*dex - (x3 + x2)*k*dex + k*x3*x2;
                        if(dex < 0.34*dT)
                        {
                            double x1 = dT*0.167;
                            double w1 = x2 - x1;
                            double k1 = -1.0/(w1*w1);
                            dSample = (k1*dex*dex - (x2 + x1)*k1*dex + k1*x2*x1 + dSample)/2.0;
                        }
                    }
                    else
                    {
                        double x4 = 0.533*dT;
                        if(dex < x4)
                        {
                            double w = x4 - x3;
                            double k = -0.8/(w*w);
                            dSample = k*dex*dex - (x4 + x3)*k*dex + k*x4*x3;
                            if(dex < dT*0.45)
                            {
                                double w1 = x3 - x2;
                                double k1 = 0.48/(w1*w1);
                                dSample = (k1*dex*dex - (x3 + x2)*k1*dex + k1*x3*x2 + dSample)/2.0;
                            }
                        }
                        else
                        {
                            double x5 = 0.633*dT;
                            if(dex < x5)
                            {
                                double w = x5 - x4;
                                double k = 0.6/(w*w);
                                dSample = k*dex*dex - (x5 + x4)*k*dex + k*x5*x4;
                                if(dex < dT*0.55)
                                {
                                    double w1 = x4 - x3;
                                    double k1 = -0.8/(w1*w1);
                                    dSample = (k1*dex*dex - (x4 + x3)*k1*dex + k1*x4*x3 + dSample)/2.0;
                                }
                            }
                            else
                            {
                                double x6 = 0.733*dT;
                                if(dex < x6)
                                {
                                    double w = x6 - x5;
                                    double k = -0.004/(w*w);
                                    dSample = k*dex*dex - (x6 + x5)*k*dex + k*x6*x5;
                                    if(dex < dT*0.65)
                                    {
                                        double w1 = x5 - x4;
                                        double k1 = 0.6/(w1*w1);
                                        dSample = (k1*dex*dex - (x5 + x4)*k1*dex + k1*x5*x4 + dSample)/2.0;
                                    }
                                }
                                else
                                {
                                    double x7 = 0.833*dT;
                                    if(dex < x7)
                                    {
                                        double w = x7 - x6;
                                        double k = 0.4/(w*w);
                                        double dSample1 = k*dex*dex - (x7 + x6)*k*dex + k*x7*x6;
                                        if(dex < dT*0.75)
                                        {
                                            double w1 = x6 - x5;
                                            double k1 = -0.004/(w1*w1);
                                            dSample = (k1*dex*dex - (x6 + x5)*k1*dex + k1*x6*x5 + dSample1)/2.0;
                                        }
                                        else
                                            dSample = dSample1*dBodyM;
                                    }
                                    else
                                    {
                                        double w = dT - x7;
                                        double k = -1.6/(w*w);
                                        dSample = k*dex*dex - (dT + x7)*k*dex + k*dT*x7;
                                        if(dex < dT*0.85)
                                        {
                                            double w1 = x7 - x6;
                                            double k1 = 0.4/(w1*w1);
                                            dSample = ((k1*dex*dex - (x7 + x6)*k1*dex + k1*x7*x6)*dBodyM + dSample)/2.0;
                                        }
                                        // The last piece is clamped so it never goes below zero.
                                        if(dSample < 0.0)
                                            dSample = 0.0;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            double s;
            double dFader;
            if(_fadeOut && !_fadeIn)            //возможно заглушить
            {
                if(_fadeOutCounter >= _settings._release)
                {
                    _bOn = false;
                    dFader = 0.0;
                }
                else
                    dFader = 1.0 - (double)_fadeOutCounter/(double)_settings._release;
                _fadeOutCounter++;
                s = iMaxA*dSample*_settings._sustain;
            }
            else
            {
                s = iMaxA*dSample;
                dFader = _settings._sustain;
            }
            // The output uses the fast decay dEndBodyM rather than dBodyM.
            short result = (short)(s*dFader*dEndBodyM);
            _framePos++;
            if(_changeF)
            {
                if(dSin < 0)
                {
                    _wasNegative = true;
                    return result;
                }
                if(_wasNegative)
                    changeFrequency(dSample);
            }
            return result;
        }

        /**
         * Square, saw (TYPE_UP) and sine voices in one method. Each has a fade-in over _attack
         * frames, sustain while held, and a release over _release frames.
         */
        public short nextFastSample()
        {
            if(!_settings._bOn)
                return 0;
            if(!_bOn)
                return 0;
            if(_settings._type == GeneratorSettings.TYPE_SQUARE)
            {
                short iMaxA = _currentMaxA;
                double dP = _framePos*F_SAMPLE_RATE;
                double dSin = Math.sin(PI2*dP*_frequency + _alphaError + _settings._phase);
                _framePos++;
                short result;
                if(_changeF)
                {
                    if(dSin < 0)
                    {
                        _wasNegative = true;
                    }
                    else if(_wasNegative)
                    {
                        changeFrequency(dSin);
                    }
                }
                if(_fadeOut && !_fadeIn)            //возможно заглушить
                {
                    double dFader = 0;
                    if(_fadeOutCounter >= _settings._release)
                        _bOn = false;
                    else
                    {
                        dFader = 1.0 - (double)_fadeOutCounter/(double)_settings._release;
                    }
                    _fadeOutCounter++;
                    if(dSin > DOUBLE_PRECISION)
                    {
                        result = (short)(iMaxA*dFader*_settings._sustain);
                    }
                    else if (dSin < DOUBLE_PRECISION)
                    {
                        result = (short)(-(short)(iMaxA*dFader*_settings._sustain));
                    }
                    else
                        return 0;
                }
                else if (!_fadeIn)
                {
                    double dValue;
                    if(_settings._modulation != 0.0)
                    {
                        double dT = 1.0/_frequency;
                        double dT0 = dT/2.0;
                        // With modulation the high part lasts half a period plus a quarter of a
                        // period times the modulation, so modulation 1 gives 75% high and 25% low.
                        if(dP - (long)(dP/dT)*dT < dT0 + _settings._modulation*dT0/2.0)
                            dValue = iMaxA*_settings._sustain;
                        else
                            dValue = -(iMaxA*_settings._sustain);
                    }
                    else if(dSin > DOUBLE_PRECISION)
                    {
                        dValue = iMaxA*_settings._sustain;
                    }
                    else if (dSin < DOUBLE_PRECISION)
                    {
                        dValue = -(iMaxA*_settings._sustain);
                    }
                    else
                        return 0;
                    result = (short)dValue;
                }
                else
                {
                    double dFader = 1.0;
                    if(_fadeInCounter >= _settings._attack)
                    {
                        _fadeIn = false;
                    }
                    else
                    {
                        dFader = (double)_fadeInCounter/(double)_settings._attack;
                    }
                    _fadeInCounter++;
                    if(dSin > DOUBLE_PRECISION)
                    {
                        result = (short)(iMaxA*dFader);
                    }
                    else if (dSin < DOUBLE_PRECISION)
                    {
                        result = (short)(-(short)(iMaxA*dFader));
                    }
                    else
                        return 0;
                }

                return result;
            }
            else if(_settings._type == GeneratorSettings.TYPE_UP)
            {
                short iMaxA = _currentMaxA;
                double dT = 1.0/_frequency;
                double dPhase = _settings._phase*dT/PI2;
                double dP = _framePos*F_SAMPLE_RATE;
                double dSin = Math.sin(dP*PI2*_frequency + _alphaError);
                // dSquareT is the fractional position in the period plus the phase share, mapped
                // to a ramp from -iMaxA to +iMaxA; a quarter period gives -0.5*iMaxA.
                double dSquareT = dP/dT + dPhase;
                dSquareT = dSquareT - (long)dSquareT;
                int iValue;
                if(_fadeOut && !_fadeIn)            //возможно заглушить
                {
                    double dFader;
                    if(_fadeOutCounter >= _settings._release)
                    {
                        _bOn = false;
                        dFader = 0.0;
                    }
                    else
                        dFader = 1.0 - (double)_fadeOutCounter/(double)_settings._release;
                    _fadeOutCounter++;
                    iValue = (int)((dSquareT*2.0*iMaxA - iMaxA)*dFader*_settings._sustain);
                }
                else if (_fadeIn)
                {
                    double dFader;
                    if(_fadeInCounter >= _settings._attack)
                    {
                        _fadeIn = false;
                        dFader = 1.0;
                    }
                    else
                        dFader = (double)_fadeInCounter/(double)_settings._attack;
                    _fadeInCounter++;
                    iValue = (int)((dSquareT*2.0*iMaxA - iMaxA)*dFader);
                }
                else if(_settings._modulation != 0.0)
                {
                    // Modulation squeezes the ramp into the first 1 - m/2 of the period and holds
                    // 0 for the rest, so m = 1 ramps over half a period.
                    double dSquareT2 = dSquareT/(1.0 - _settings._modulation/2.0);
                    double dValue;
                    if(dSquareT2 >= 1.0)
                        dValue = 0.0;
                    else
                        dValue = (dSquareT2*2.0*iMaxA - iMaxA)*_settings._sustain;
                    //шаг квантования (целочисленное деление)
                    double dW = iMaxA*2/(int)(26.0 - _settings._modulation*20.0);
                    // Values are truncated toward zero to whole multiples of dW. Example: iMaxA
                    // 22936 and modulation 1 give dW = 45872/6 = 7645.
                    iValue = (int)((int)(dValue/dW)*dW);
                }
                else
                    iValue = (int)((dSquareT*2.0*iMaxA - iMaxA)*_settings._sustain);
                short result = (short)iValue;

                _framePos++;
                if(!_changeF)
                    return result;
                if(dSin < 0)
                {
                    _wasNegative = true;
                    return result;
                }
                if(!_wasNegative)
                    return result;
                // The sample at a switch is recomputed at the new pitch for the same time point,
                // so the ramp continues.
                changeFrequency(dSin);
                dT = 1.0/_frequency;
                dSquareT = dP/dT + _settings._phase*dT/PI2;
                return (short)(((dSquareT - (long)dSquareT)*2.0*iMaxA - iMaxA)*_settings._sustain);
            }
            else
            {
                short iMaxA = _currentMaxA;
                double dSin = Math.sin(_framePos*F_SAMPLE_RATE*PI2*_frequency + _alphaError + _settings._phase);
                if(_settings._modulation != 0.0)
                {
                    // Rounds toward zero to steps of 1/(int)(60 - 50*m) and shrinks the negative
                    // half by 0.5 + m/2. Example: m = 0.5 gives steps of 1/35 and scales negative
                    // values by 0.75.
                    double dQ = 1.0/(int)(60.0 - _settings._modulation*50.0);
                    dSin = (int)(dSin/dQ)*dQ;
                    if(dSin < 0)
                        dSin *= _settings._modulation/2.0 + 0.5;
                }
                double dValue;
                if(_fadeOut && !_fadeIn)            //возможно заглушить
                {
                    double dFader = 0;
                    if(_fadeOutCounter >= _settings._release)
                        _bOn = false;
                    else
                        dFader = 1.0 - (double)_fadeOutCounter/(double)_settings._release;
                    _fadeOutCounter++;
                    dValue = iMaxA*dSin*_settings._sustain*dFader;
                }
                else if (_fadeIn)
                {
                    double dFader = 1.0;
                    if(_fadeInCounter >= _settings._attack)
                    {
                        _fadeIn = false;
                    }
                    else
                        dFader = (double)_fadeInCounter/(double)_settings._attack;
                    _fadeInCounter++;
                    dValue = iMaxA*dSin*dFader;
                }
                else
                    dValue = iMaxA*dSin*_settings._sustain;
                short result = (short)dValue;
                _framePos++;
                if(_changeF)
                {
                    if(result < 0)
                    {
                        _wasNegative = true;
                        return result;
                    }
                    if(_wasNegative)
                        changeFrequency(dSin);
                }
                return result;
            }
        }

        /**
         * A voice whose settings are switched off never turns on. Turning on applies any pending
         * pitch, rewinds the waveform and restarts the fade-in with no release pending.
         */
        public void setOn(boolean bOn, long startFrame)
        {
            if(!_settings._bOn)
                bOn = false;
            _bOn = bOn;
            if(!_bOn)
            {
                reset();
            }
            else
            {
                if(_changeF)
                    setFrequencyForced(_newfrequency);
                _framePos = 0;
                _startFrame = 0;
                _lastWaveNum = 0;
                _fadeIn = true;
                _fadeOut = false;
                _fadeOutCounter = 0;
                _fadeInCounter = 0;
                _alphaError = 0;
                _changeF = false;
                _wasNegative = false;
            }
        }

        /**
         * A second call would restart the fade, so a release that is already running is left
         * alone.
         */
        public void stop()
        {
            if(_fadeOut)
                return;
            _fadeOut = true;
            _fadeOutCounter = 0;
        }

        /**
         * Turns the voice off with no release and resets the fade counters for the next note.
         */
        public void restart()
        {
            _bOn = false;
            reset();
            _fadeInCounter = 0;
            _fadeIn = true;
            _fadeOutCounter = 0;
            _fadeOut = false;
        }

        /**
         * Plain sine at the amplitude of the current volume, with no envelope or sustain, added
         * into both slots of each pair.
         */
        private void addSinToBuf(double[] buf)
        {
            int bufLen = buf.length;
            int i;
            double d;
            double dSin;
            short iMaxA = getMaxA();
            short sSample;
            for(i=0; i+1<bufLen; i+=2)
            {
                d = _framePos;
                d = d*F_SAMPLE_RATE;
                dSin = Math.sin(PI2*d*_frequency + _alphaError + _settings._phase);
                sSample = (short)(iMaxA*dSin);
                _framePos++;
                if(_changeF)
                {
                    if(sSample < 0)
                    {
                        _wasNegative = true;
                    }
                    else if(_wasNegative)
                    {
                        changeFrequency(dSin);
                    }
                }

                buf[i] += sSample;
                buf[i+1] += sSample;
            }
        }

        /**
         * String waveform variant with a linear fade-in over _attack frames and a constant offset
         * dConst that steps down once per period over a 10-period cycle.
         */
        private short nextStringSample()
        {
            short iMaxA = _currentMaxA;
            double d = _frequency;
            double dT = 1.0/d;
            double dP = _framePos*F_SAMPLE_RATE;
            double dBodyPart = (_framePos - _startFrame)*F_SAMPLE_RATE;
            double dPoss = dP/dT;
            long lTDiff = (long)(dPoss);
            double dtdif = dPoss - (double)lTDiff;
            double dex = dtdif*dT;
            double dSin = Math.sin(dP*PI2*d + _alphaError);
            // Example: iMaxA 22936 gives steps of 22936/60 = 382, so the offset runs 0, -382 and
            // so on down to -3438 before returning to 0.
            double dConst = -(((int)lTDiff)%10*(iMaxA/60));
            double dBodyM = 1.0;
            if(dBodyPart > 0)
                dBodyM = 1.0 - (long)dtdif*0.1;
            double x = dT/3.0;
            double dSample;
            if(dex < x)
            {
                dSample = 54.0/(dT*dT)*(dex - dT*2.0/9.0)*dex;
            }
            else if(dex < dT/3.75)
            {
                double dx = dex - dT/4.3;
                dSample = x*dx*dx - 1.0/3.0;
                if(dex < dT/3.1)
                    dSample = (54.0/(dT*dT)*(dex - dT*2.0/9.0)*dex + dSample)/2.0;
            }
            else if(dex < dT/2.8)
            {
                double dx = dex - x;
                dSample = dP2 - x*dx*dx;
                if(dex < dT/3.65)
                {
                    double dx1 = dex - dT/4.3;
                    dSample = (x*dx1*dx1 - 1.0/3.0 + dSample)/2.0;
                }
            }
            else if(dex < dT/2.5)
            {
                double dx = dex - dT/2.67;
                dSample = x*dx*dx;
                if(dex < dT/2.75)
                {
                    double dx1 = dex - x;
                    dSample = (dP2 - x*dx1*dx1 + dSample)/2.0;
                }
            }
            else if(dex < dT/2.3)
            {
                double dx = dex - dT/2.35;
                dSample = dP4 - x*dx*dx;
                if(dex < dT/2.45)
                {
                    double dx1 = dex - dT/2.67;
                    dSample = (x*dx1*dx1 + dSample)/2.0;
                }
            }
            else
            {
                double x1 = dT/2.15;
                if(dex < x1)
                {
                    double dx = dex - x1;
                    dSample = x*dx*dx;
                    if(dex < dT/2.25)
                    {
                        double dx1 = dex - dT/2.35;
                        dSample = (dP4 - x*dx1*dx1 + dSample)/2.0;
                    }
                }
                else
                {
                    double x2 = dT/1.9;
                    if(dex < x2)
                    {
                        double dx = dex - dT/2.0;
                        dSample = dP6 - x*dx*dx;
                        if(dex < dT/2.1)
                        {
                            double dx1 = dex - x1;
                            dSample = (x*dx1*dx1 + dSample)/2.0;
                        }
                    }
                    else if(dex < dT/1.75)
                    {
                        double dx = dex - x2;
                        dSample = x*dx*dx;
                        if(dex < dT/1.85)
                        {
                            double dx1 = dex - dT/2.0;
                            dSample = (dP6 - x*dx1*dx1 + dSample)/2.0;
                        }
                    }
                    else if(dex < dT/1.3)
                    {
                        double dx = dex - dT/1.5;
                        double dSample1 = dP8 - x*dx*dx;
                        if(dex < dT/1.7)
                        {
                            double dx1 = dex - x2;
                            dSample = (x*dx1*dx1 + dSample1)/2.0;
                        }
                        else
                            dSample = dSample1*dBodyM;
                    }
                    else if(dex < dT/1.15)
                    {
                        double dx = dex - dT/1.25;
                        double dSample1 = x*dx*dx;
                        if(dex < dT/1.28)
                        {
                            double dx1 = dex - dT/1.5;
                            dSample = (dP8 - x*dx1*dx1 + dSample1)/2.0*dBodyM;
                        }
                        else
                            dSample = dSample1*dBodyM;
                    }
                    else
                    {
                        double x3 = dT/1.1;
                        double dx = dex - x3;
                        dSample = dP10 - x*dx*dx;
                        if(dex < x3)
                        {
                            double dx1 = dex - dT/1.25;
                            dSample = (x*dx1*dx1*dBodyM + dSample)/2.0;
                        }
                        else if(dSample < 0.0)
                            dSample = 0.0;
                    }
                }
            }

            int iValue;
            if(_fadeOut && !_fadeIn)            //возможно заглушить
            {
                double dFader;
                if(_fadeOutCounter >= _settings._release)
                {
                    _bOn = false;
                    dFader = 0.0;
                }
                else
                    dFader = 1.0 - (double)_fadeOutCounter/(double)_settings._release;
                _fadeOutCounter++;
                double dValue = (short)(iMaxA*dSample*_settings._sustain*dFader);
                dConst *= _settings._sustain;
                iValue = (int)(dValue + dConst*dFader);
            }
            else if (!_fadeIn)
            {
                iValue = (int)((short)(iMaxA*dSample*_settings._sustain) + dConst*_settings._sustain);
            }
            else
            {
                double dFader;
                if(_fadeInCounter >= _settings._attack)
                {
                    _fadeIn = false;
                    dFader = 1.0;
                }
                else
                    dFader = (double)_fadeInCounter/(double)_settings._attack;
                _fadeInCounter++;
                double dValue = (short)(iMaxA*dSample*dFader);
                iValue = (int)(dValue + dConst*dFader);
            }
            short result = (short)iValue;
            _framePos++;
            if(_changeF)
            {
                if(dSin < 0)
                {
                    _wasNegative = true;
                    return result;
                }
                if(_wasNegative)
                    changeFrequency(dSample);
            }
            return result;
        }

        /**
         * Sine voice. It optionally quantizes, then applies the release, the fade-in over _attack
         * frames or sustain, and switches a pending pitch when the rounded sample turns from
         * negative to zero or above.
         */
        private short nextSinSample()
        {
            short iMaxA = _currentMaxA;
            double result = Math.sin(_framePos*F_SAMPLE_RATE*PI2*_frequency + _alphaError + _settings._phase);
            // With modulation 1 there are (int)(60 - 50) = 10 levels per half wave, and negative
            // values are kept at full size.
            if(_settings._modulation != 0.0)
            {
                double dQ = (int)(60.0 - _settings._modulation*50.0);
                double dQuant = (int)(result/(1.0/dQ));
                result = dQuant*(1.0/dQ);
                if(result < 0)
                    result = result*(0.5 + _settings._modulation/2.0);
            }
            short r = 0;
            if(_fadeOut && !_fadeIn)            //возможно заглушить
            {
                double dFader = 0;
                if(_fadeOutCounter >= _settings._release)
                    _bOn = false;
                else
                    dFader = 1.0 - (double)_fadeOutCounter/(double)_settings._release;
                _fadeOutCounter++;
                r = (short)(iMaxA*result*_settings._sustain*dFader);
            }
            else if (_fadeIn)
            {
                double dFader = 1.0;
                if(_fadeInCounter >= _settings._attack)
                {
                    _fadeIn = false;
                }
                else
                    dFader = (double)_fadeInCounter/(double)_settings._attack;
                _fadeInCounter++;
                r = (short)(iMaxA*result*dFader);
            }
            else
                r = (short)(iMaxA*result*_settings._sustain);
            _framePos++;
            if(_changeF)
            {

                if(r < 0)
                {
                    _wasNegative = true;
                }
                else if(_wasNegative)
                {
                    changeFrequency(result);
                }
            }
            return r;
        }

        /**
         * Square wave taken from the sign of a sine, with no envelope. A pending pitch switch
         * happens before the sign test, which still uses the sine computed before the switch.
         */
        private void addSquareToBuf(double[] buf)
        {
            int bufLen = buf.length;
            int i;
            double d;
            double dSin;
            short iMaxA = getMaxA();
            short sSample;
            for(i=0; i+1<bufLen; i+=2)
            {
                d = _framePos;
                d = d*F_SAMPLE_RATE;
                dSin = Math.sin(PI2*d*_frequency + _alphaError + _settings._phase);
                sSample = (short)(iMaxA*dSin);
                _framePos++;
                if(_changeF)
                {
                    if(sSample < 0)
                    {
                        _wasNegative = true;
                    }
                    else if(_wasNegative)
                    {
                        changeFrequency(dSin);
                    }
                }

                // Values above DOUBLE_PRECISION give +iMaxA, and values below it give -iMaxA.
                if(dSin > DOUBLE_PRECISION)
                {
                    sSample = iMaxA;
                }
                else if (dSin < DOUBLE_PRECISION)
                {
                    sSample = (short)(-iMaxA);
                }
                else
                    sSample = 0;

                buf[i] += sSample;
                buf[i+1] += sSample;
            }
        }

        /**
         * Square voice. While sustaining it uses the snapshot _currentMaxA; during fade-in and
         * release it reads _settings._volume directly.
         */
        private short nextSquareSample()
        {
            short result;
            short iMaxA = _currentMaxA;
            double d = (double)_framePos;
            d = d*F_SAMPLE_RATE;
            double dSin = Math.sin(PI2*d*_frequency + _alphaError + _settings._phase);
            _framePos = _framePos + 1;
            if(_changeF)
            {
                if(dSin < 0)
                {
                    _wasNegative = true;
                }
                else if(_wasNegative)
                {
                    changeFrequency(dSin);
                }
            }

            double d2;
            if(_fadeOut && !_fadeIn)            //возможно заглушить
            {
                double dFader = 0;
                if(_fadeOutCounter >= _settings._release)
                    _bOn = false;
                else
                {
                    dFader = 1.0 - (double)_fadeOutCounter/(double)_settings._release;
                }
                _fadeOutCounter++;
                if(dSin > DOUBLE_PRECISION)
                {
                    d2 = _settings._volume*32767.0*dFader*_settings._sustain;
                    result = (short)d2;
                }
                else if (dSin < DOUBLE_PRECISION)
                {
                    d2 = _settings._volume*32767.0*dFader*_settings._sustain;
                    result = (short)(-d2);
                }
                else
                    return 0;
            }
            else if (!_fadeIn)
            {
                if(_settings._modulation != 0.0)
                {
                    double dT = 1.0/_frequency;
                    double dT0 = dT/2.0;
                    // dT0 grows by a factor of m/2, so modulation 1 keeps the wave high for 75% of
                    // each period.
                    dT0 += dT0*_settings._modulation/2.0;
                    if(d  - (long)(d/dT)*dT < dT0)
                    {
                        d2 = iMaxA*_settings._sustain;
                        result = (short)d2;
                    }
                    else
                    {
                        d2 = iMaxA*_settings._sustain;
                        result = (short)(-d2);
                    }
                }
                else if(dSin > DOUBLE_PRECISION)
                {
                    d2 = iMaxA*_settings._sustain;
                    result = (short)d2;
                }
                else if (dSin < DOUBLE_PRECISION)
                {
                    d2 = iMaxA*_settings._sustain;
                    result = (short)(-d2);
                }
                else
                    return 0;
            }
            else
            {
                double dFader = 1.0;
                if(_fadeInCounter >= _settings._attack)
                {
                    _fadeIn = false;
                }
                else
                {
                    dFader = (double)_fadeInCounter/(double)_settings._attack;
                }
                _fadeInCounter++;
                if(dSin > DOUBLE_PRECISION)
                {
                    d2 = _settings._volume*32767.0*dFader;
                    result = (short)d2;
                }
                else if (dSin < DOUBLE_PRECISION)
                {
                    d2 = _settings._volume*32767.0*dFader;
                    result = (short)(-d2);
                }
                else
                    return 0;
            }
            return result;
        }

        /**
         * Saw ramp from -iMaxA to +iMaxA over each period, with no envelope. At a pitch switch the
         * period and phase share are recomputed and the sample is redone at the new pitch.
         */
        private void addUpToBuf(double[] buf)
        {
            int bufLen = buf.length;
            int i;
            short iMaxA = getMaxA();
            double dT = 1.0/_frequency;
            double dPhase = _settings._phase*dT/PI2;
            for(i=0; i+1<bufLen; i+=2)
            {
                double d = _framePos*F_SAMPLE_RATE;
                double dSin = Math.sin(d*PI2*_frequency + _alphaError);
                double dSquareT = d/dT + dPhase;
                short sSample = (short)((dSquareT - (long)dSquareT)*2.0*iMaxA - iMaxA);
                _framePos++;
                if(_changeF)
                {
                    if(dSin < 0)
                    {
                        _wasNegative = true;
                    }
                    else if(_wasNegative)
                    {
                        changeFrequency(dSin);
                        dT = 1.0/_frequency;
                        dPhase = _settings._phase*dT/PI2;
                        dSquareT = d/dT + dPhase;
                        sSample = (short)((dSquareT - (long)dSquareT)*2.0*iMaxA - iMaxA);
                    }
                }

                buf[i] += sSample;
                buf[i+1] += sSample;
            }
        }

        /**
         * Saw voice with the same envelope rules as the other waveforms. In the modulation branch,
         * dMul holds the quantization step and dValue the step count, so their product is the
         * quantized value.
         */
        private short nextUpSample()
        {
            short iMaxA = _currentMaxA;
            double dT = 1.0/_frequency;
            double dPhase = _settings._phase*dT/PI2;
            double d = _framePos*F_SAMPLE_RATE;
            double dSin = Math.sin(d*PI2*_frequency + _alphaError);
            double dSquareT = d/dT + dPhase;
            dSquareT = dSquareT - (long)dSquareT;
            double dValue;
            double dMul;
            if(_fadeOut && !_fadeIn)            //возможно заглушить
            {
                double dFader;
                if(_fadeOutCounter >= _settings._release)
                {
                    _bOn = false;
                    dFader = 0.0;
                }
                else
                    dFader = 1.0 - (double)_fadeOutCounter/(double)_settings._release;
                _fadeOutCounter++;
                dValue = (dSquareT*2.0*iMaxA - iMaxA)*dFader;
                dMul = _settings._sustain;
            }
            else if (_fadeIn)
            {
                if(_fadeInCounter >= _settings._attack)
                {
                    _fadeIn = false;
                    dMul = 1.0;
                }
                else
                    dMul = (double)_fadeInCounter/(double)_settings._attack;
                _fadeInCounter++;
                dValue = dSquareT*2.0*iMaxA - iMaxA;
            }
            else if(_settings._modulation != 0.0)
            {
                double dSquareT2 = dSquareT/(1.0 - _settings._modulation/2.0);
                double dValue2;
                if(dSquareT2 >= 1.0)
                    dValue2 = 0.0;
                else
                    dValue2 = (dSquareT2*2.0*iMaxA - iMaxA)*_settings._sustain;
                //шаг квантования (целочисленное деление)
                dMul = iMaxA*2/(int)(26.0 - _settings._modulation*20.0);
                // Example: a level of 20000 with a step of 7645 gives 2 steps, or 15290.
                dValue = (int)(dValue2/dMul);
            }
            else
            {
                dValue = dSquareT*2.0*iMaxA - iMaxA;
                dMul = _settings._sustain;
            }
            short result = (short)(dValue*dMul);
            _framePos++;
            if(_changeF)
            {
                if(dSin < 0)
                {
                    _wasNegative = true;
                    return result;
                }
                // The sample at a switch is recomputed at the new pitch with full sustain and no
                // envelope.
                if(_wasNegative)
                {
                    changeFrequency(dSin);
                    dT = 1.0/_frequency;
                    dSquareT = d/dT + _settings._phase*dT/PI2;
                    return (short)(((dSquareT - (long)dSquareT)*2.0*iMaxA - iMaxA)*_settings._sustain);
                }
            }
            return result;
        }

    }

    /**
     * Maps 0 to 1 linearly onto _minAttack to _maxAttack frames for all three oscillators.
     * Example: 0.05 with the range 106 to 16000 gives (int)(15894*0.05) + 106 = 900.
     */
    public void setAttack(double dAttack)
    {
        if(dAttack < 0)
            dAttack = 0;
        if(dAttack > 1)
            dAttack = 1;
        int rez = _maxAttack - _minAttack;
        rez = (int)(rez * dAttack) + _minAttack;
        _oscillator1.setAttack(rez);
        _oscillator2.setAttack(rez);
        _oscillator3.setAttack(rez);
    }

    /**
     * Inverse of setAttack, read from oscillator 1. Truncation lets a round trip drift slightly:
     * 900 reads back as 794/15894, about 0.04996.
     */
    public double getAttack()
    {
        return (double)(_oscillator1._attack - _minAttack)/(double)(_maxAttack - _minAttack);
    }

    /**
     * Example: 0.1 with the range 1600 to 16000 gives 1440 + 1600 = 3040 frames, about 95 ms.
     */
    public void setRelease(double dRelease)
    {
        if(dRelease < 0)
            dRelease = 0;
        if(dRelease > 1)
            dRelease = 1;
        int rez = _maxRelease - _minRelease;
        rez = (int)(rez * dRelease) + _minRelease;
        _oscillator1.setRelease(rez);
        _oscillator2.setRelease(rez);
        _oscillator3.setRelease(rez);
    }

    /**
     * Inverse of setRelease, read from oscillator 1.
     */
    public double getRelease()
    {
        return (double)(_oscillator1._release - _minRelease)/(double)(_maxRelease - _minRelease);
    }

    /**
     * Sets the same level on all three oscillators after clamping it to 0 to 1.
     */
    public void setSustain(double sustain)
    {
        if(sustain < 0.0)
            sustain = 0.0;
        if(sustain > 1.0)
            sustain = 1.0;
        _oscillator1.setSustain(sustain);
        _oscillator2.setSustain(sustain);
        _oscillator3.setSustain(sustain);
    }

    /**
     * Oscillator 1's value, which is the one saveToPrefs stores.
     */
    public double getSustain()
    {
        return _oscillator1._sustain;
    }

    /**
     * Drops the loaded bars and all position, tie, bend and repeat state, and silences every voice
     * at once. loadSong calls this before building a new timeline.
     */
    public void clearSong()
    {
        try
        {
            if(_playTakts != null)
                _playTakts.clear();
            _playTaktIndex = 0;
            _playEventIndex = 0;
            _bendController.clear();
            _tieEndEvent = null;
            _wasTie = false;
            _repeatManager.clear();
            // Voices are cut with no release fade.
            restartGenerators();
        }
        catch(Throwable tr){}
        System.gc();
    }

    /**
     * Converts the song into play bars laid end to end in samples, starting at sample 10. Each bar
     * begins one sample after the previous bar ends. Empty or missing bars are not added, so play
     * starts at the first bar added from startTakt on. Any exception leaves what was loaded so far.
     */
    public void loadSong(Song song, int startTakt)
    {
        try
        {
            // The mixer bus and the old song are cleared before the new timeline is built.
            _mixer.clearBus();
            clearSong();
            setDistOn(song._dist);
            _mixer._isUke = false;
            int iInstrument = song.getInstrument();
            // Instrument codes 2 and 4 set the mixer's _isUke flag; any other code leaves it
            // cleared.
            if(iInstrument == 2 || iInstrument == 4)
                _mixer._isUke = true;
            int iTakt, iTaktsCount = song.getTaktsCount();
            double bpm = song.getBPM();
            long startSample = 10;
            _playTaktIndex = 0;
            int iTunning = song.getTunning();
            Cvant lastCvant = null;
            for (iTakt = 0; iTakt < iTaktsCount; iTakt++) {
                // _playTaktIndex counts the bars already added, so skipped bars shift the index:
                // with bar 0 empty, startTakt 2 maps to index 1. A startTakt at or beyond the bar
                // count leaves it at 0.
                if(iTakt == startTakt)
                    _playTaktIndex = _playTakts.size();
                Takt takt = song.getTakt(iTakt);
                if(takt == null)
                    continue;
                PlayTakt playTakt = new PlayTakt();
                // createEvents receives the Cvant that the previous bar's call returned, and its
                // return value is passed on to the next bar.
                lastCvant = playTakt.createEvents(bpm, startSample, SAMPLE_RATE, takt, lastCvant, iTunning);
                if(playTakt.isEmpty())
                    continue;
                startSample = playTakt._endSample + 1;
                _playTakts.add(playTakt);
            }
        }
        catch(Throwable tr){}
    }

    /**
     * Sets the mixer's _distON flag from the song's _dist setting.
     */
    void setDistOn(boolean bDistOn)
    {
        _mixer._distON = bDistOn;
    }

    /**
     * Thread that runs generate once, through AudioRunnable.
     */
    protected class AudioThread extends Thread {
        public AudioThread(){
            super(new AudioRunnable());
        }
    }

    /**
     * Runs generate on the thread that executes it.
     */
    protected class AudioRunnable implements Runnable{
        @Override
        public void run(){
            generate();
        }
    }
}
