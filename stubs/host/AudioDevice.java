/*
 * Stand-in for the device's audio output: a Robolectric shadow of android.media.AudioTrack, registered
 * for every run in robolectric.properties. It takes the 16-bit PCM frames written to a track, plays
 * them at once (the playback head advances by every frame written), calls the position listener
 * through its handler each time the head passes a notification period, and writes what was played
 * to the WAV file named by the system property host.audio.wav (one file a track, made anew when a
 * track is created), so that a run can be listened to or measured.
 */
package host;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.RandomAccessFile;

@Implements(AudioTrack.class)
public class AudioDevice {

	public static final String WAV_PROPERTY = "host.audio.wav";

	@RealObject private AudioTrack _track;
	private int _channels = 2;
	private int _head = 0;
	private int _period = 0;
	private AudioTrack.OnPlaybackPositionUpdateListener _listener;
	private Handler _handler;
	private RandomAccessFile _wav;
	private int _dataBytes = 0;

	@Implementation
	protected static int native_get_min_buff_size(int sampleRate, int channelConfig, int audioFormat) {
		// 50 ms of 16-bit stereo
		return sampleRate / 20 * 4;
	}

	@Implementation
	protected int native_setup(Object track, Object attributes, int[] sampleRate, int channelMask,
			int channelIndexMask, int audioFormat, int buffSizeInBytes, int mode, int[] sessionId,
			Parcel attributionSource, long nativeAudioTrack, boolean offload, int encapsulationMode,
			Object tunerConfiguration, String opPackageName) {
		if (audioFormat != AudioFormat.ENCODING_PCM_16BIT) return AudioTrack.ERROR_BAD_VALUE;
		_channels = Integer.bitCount(channelMask);
		String path = System.getProperty(WAV_PROPERTY);
		if (path != null) {
			try {
				_wav = new RandomAccessFile(path, "rw");
				_wav.setLength(0);
				_wav.write(header(sampleRate[0], _channels, 0));
			} catch (IOException e) {
				_wav = null;
			}
		}
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		int frames = size / _channels;
		if (_wav != null) {
			byte[] bytes = new byte[frames * _channels * 2];
			for (int i = 0; i < bytes.length / 2; i++) {
				short s = data[offset + i];
				bytes[2 * i] = (byte) s;
				bytes[2 * i + 1] = (byte) (s >> 8);
			}
			try {
				_wav.seek(44 + _dataBytes);
				_wav.write(bytes);
				_dataBytes += bytes.length;
				_wav.seek(0);
				_wav.write(header(_track.getSampleRate(), _channels, _dataBytes));
			} catch (IOException e) {
				_wav = null;
			}
		}
		int before = _head;
		_head += frames;
		if (_period > 0 && _listener != null) {
			for (int n = before / _period; n < _head / _period; n++) {
				Handler handler = _handler != null ? _handler : new Handler(Looper.getMainLooper());
				AudioTrack.OnPlaybackPositionUpdateListener listener = _listener;
				handler.post(() -> listener.onPeriodicNotification(_track));
			}
		}
		return frames * _channels;
	}

	@Implementation
	protected void setPlaybackPositionUpdateListener(AudioTrack.OnPlaybackPositionUpdateListener listener, Handler handler) {
		_listener = listener;
		_handler = handler;
	}

	@Implementation
	protected int native_set_pos_update_period(int period) {
		_period = period;
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected int native_get_position() {
		return _head;
	}

	@Implementation
	protected void native_release() {
		_listener = null;
		try {
			if (_wav != null) _wav.close();
		} catch (IOException e) {
		}
		_wav = null;
	}

	private static byte[] header(int rate, int channels, int dataBytes) {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
				.putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
		b.put("data".getBytes()).putInt(dataBytes);
		return b.array();
	}
}
