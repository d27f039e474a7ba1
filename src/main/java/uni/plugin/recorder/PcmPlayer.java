/*
 * Plays mono 16-bit PCM that arrives from JS, with one AudioTrack per player kept in a static map
 * of ids. create opens and starts a track and starts a worker thread. input decodes base64 and
 * queues the chunk. The worker waits on the player's monitor and writes queued chunks to the track
 * in arrival order. pause, resume and clearInput change the shared paused flag or the queue under
 * that same monitor, and destroy wakes the worker so it exits before the track is released.
 */
package uni.plugin.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Base64;

import java.util.ArrayDeque;
import java.util.HashMap;

import uni.plugin.recorder.Recorder.Request;

//PCM播放器：每个播放器一个AudioTrack，由自己的线程从队列取数据播放，输入不阻塞调用方
public class PcmPlayer {
	/**
	 * Holds every live player under the id that create returned; get looks players up here and
	 * destroy removes them.
	 */
	static final HashMap<Integer, PcmPlayer> players = new HashMap<>();
	private static int lastId;

	final AudioTrack track;
	private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
	private final Thread thread = new Thread(this::run);
	private boolean paused, destroyed;

	private PcmPlayer(int sampleRate) {
		int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The track buffer is the larger of the platform minimum and sampleRate / 5 bytes; at
		// 16000 Hz that is 3200 bytes, or 1600 samples, which is 100 ms.
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, sampleRate / 5), AudioTrack.MODE_STREAM);
		track.play();
		thread.start();
	}
	private void run() {
		try {
			while (true) {
				byte[] data;
				synchronized (this) {
					// destroyed is checked before paused and empty, so destroy ends the loop even
					// while paused or with chunks still queued.
					while (!destroyed && (paused || queue.isEmpty())) {
						wait();
					}
					if (destroyed) {
						return;
					}
					data = queue.poll();
				}
				// The write runs outside the lock, so input and pause callers never wait behind a
				// blocking track write.
				track.write(data, 0, data.length);
			}
		} catch (InterruptedException ignored) {
		}
	}
	private static PcmPlayer get(Request req) {
		PcmPlayer player = players.get(req.args.getIntValue("id"));
		if (player == null) {
			throw new IllegalArgumentException("播放器" + req.args.get("id") + "不存在");
		}
		return player;
	}

	public static void create(Request req) {
		PcmPlayer player = new PcmPlayer(req.intArg("sampleRate", 16000));
		// Ids start at 1 and only increase, so a destroyed id is never handed out again.
		players.put(++lastId, player);
		req.reply(lastId);
	}
	public static void destroy(Request req) throws InterruptedException {
		PcmPlayer player = get(req);
		players.remove(req.args.getIntValue("id"));
		synchronized (player) {
			player.destroyed = true;
			player.notifyAll();
		}
		player.track.stop();
		// Joining before release means the worker's last write has finished before the track is
		// released.
		player.thread.join();
		player.track.release();
		req.send(false);
	}
	public static void input(Request req) {
		PcmPlayer player = get(req);
		synchronized (player) {
			player.queue.add(Base64.decode(req.args.getString("pcmDataBase64"), Base64.DEFAULT));
			player.notifyAll();
		}
		req.send(false);
	}
	//清除未播放的PCM数据
	public static void clearInput(Request req) {
		PcmPlayer player = get(req);
		synchronized (player) {
			player.queue.clear();
		}
		// pause plus flush drops the audio the worker already handed to the track, and play is
		// called again only when not paused, so a paused player stays paused.
		player.track.pause();
		player.track.flush();
		if (!player.paused) {
			player.track.play();
		}
		req.send(false);
	}
	public static void pause(Request req) {
		PcmPlayer player = get(req);
		synchronized (player) {
			player.paused = true;
		}
		player.track.pause();
		req.send(false);
	}
	public static void resume(Request req) {
		PcmPlayer player = get(req);
		// The track plays before the flag clears, so the worker's next write lands on a playing
		// track.
		player.track.play();
		synchronized (player) {
			player.paused = false;
			player.notifyAll();
		}
		req.send(false);
	}
	//设置播放音量 0-1
	public static void setVolume(Request req) {
		get(req).track.setVolume(req.args.getFloatValue("volume"));
		req.send(false);
	}
}
