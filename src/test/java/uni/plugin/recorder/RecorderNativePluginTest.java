/*
 * Unit tests for the recorder plug-in under Robolectric. They send JSON requests through
 * RecorderNativePlugin.request and check what a fake callback collects. Replies through invoke and
 * events through invokeAndKeepAlive go into separate lists. Capture and playback threads add to
 * those lists while the test thread reads them. Static plug-in state is reset in setUp, and
 * tearDown stops recording and destroys every player because those live in static fields shared by
 * all tests.
 */
package uni.plugin.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import uni.UNIEFB997B.HostExample;

@RunWith(RobolectricTestRunner.class)
public class RecorderNativePluginTest {
	/**
	 * Copy-on-write lists let background threads append while assertions read without locking.
	 */
	private final List<JSONObject> replies = new CopyOnWriteArrayList<>(), events = new CopyOnWriteArrayList<>();
	private final UniJSCallback js = new UniJSCallback() {
		public void invoke(Object data) {
			replies.add((JSONObject) data);
		}
		public void invokeAndKeepAlive(Object data) {
			events.add((JSONObject) data);
		}
	};
	private final RecorderNativePlugin plugin = new RecorderNativePlugin();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Before
	public void setUp() {
		plugin.mUniSDKInstance = new UniSDKInstance(activity);
		// Clears the static listener so a jsCall from an earlier test does not receive this test's
		// events.
		RecorderNativePlugin.jsCallOrNull = null;
		// Resets the static field logN by reflection so every test starts with it at 0.
		ReflectionHelpers.setStaticField(RecorderNativePlugin.class, "logN", 0L);
	}

	@After
	public void tearDown() {
		request("{action:'recordStop'}");
		// The ids are copied first because each destroy removes an entry from the map being
		// iterated.
		new ArrayList<>(PcmPlayer.players.keySet()).forEach(id -> request("{action:'pcmPlayer_destroy',id:" + id + "}"));
	}

	/** The reply to this request, or null when none came yet. */
	private JSONObject request(String json) {
		// The reply is taken by index from the count before the call, so a reply that only arrives
		// later, after a permission answer or a service start, gives null here.
		int count = replies.size();
		plugin.request(JSON.parseObject(json), js);
		return replies.size() > count ? replies.get(count) : null;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times every 10 ms, about 3 seconds, and then asserts, so a condition
		// that never holds fails instead of hanging.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Every permission of the last request gets the same result: 0 for granted, -1 for denied.
	 */
	private void answerPermission(int result) {
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[asked.requestedPermissions.length];
		Arrays.fill(results, result);
		plugin.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
	}

	@Test
	public void getInfoAndUnknownAction() {
		JSONObject value = request("{action:'getInfo'}").getJSONObject("value");
		assertEquals("android", value.getString("platform"));
		assertEquals("uni.UNIEFB997B", value.getString("packageName"));
		// An unknown action gets an error reply whose message names the action.
		JSONObject reply = request("{action:'nope'}");
		assertTrue(reply.getBooleanValue("isError"));
		assertEquals("request.nope不存在", reply.getString("message"));
	}

	@Test
	public void jsCallListenerGetsPluginInfoFirstAndNoopWhenReplaced() {
		// jsCall sends no direct reply, and its first event is tagged PluginInfo; errors from
		// later requests also arrive as events, and a second jsCall produces a reply with action
		// noop.
		assertNull(request("{action:'jsCall'}"));
		request("{action:'nope'}");
		assertEquals("PluginInfo", events.get(0).getString("tag"));
		assertEquals("request.nope不存在", events.get(1).getString("message"));
		assertEquals("noop", request("{action:'jsCall'}").getString("action"));
	}

	@Test
	public void filesRoundTrip() {
		request("{action:'writeFile',path:'a/b.txt',dataBase64:'aGVsbG8='}");
		// append:true adds to the existing file, so the read returns the two writes joined.
		request("{action:'writeFile',path:'a/b.txt',dataBase64:'IQ==',append:true}");
		assertEquals("aGVsbG8h", request("{action:'readFile',path:'a/b.txt'}").getString("value"));
		String moved = request("{action:'moveFile',fromPath:'a/b.txt',path:'c/d.txt'}").getString("value");
		request("{action:'copyFile',fromPath:'" + moved + "',path:'a/e.txt'}");
		// After the move, a holds only e.txt, and its size equals the bytes of both writes.
		JSONObject entry = request("{action:'listPath',path:'a'}").getJSONArray("value").getJSONObject(0);
		assertEquals("e.txt", entry.getString("name"));
		assertEquals(6, entry.getIntValue("size"));
		request("{action:'deleteFile',path:'a'}");
		// deleteFile removed the folder with its contents, while the moved file in c was left
		// alone.
		assertFalse(new File(activity.getFilesDir(), "a").exists());
		assertTrue(new File(moved).exists());
	}

	@Test
	public void fileErrorsAndRelativePaths() {
		assertEquals(new File(activity.getFilesDir(), "x/y").getPath(), request("{action:'resolvePath',path:'x/y'}").getString("value"));
		// A missing file makes the handler throw, which is expected to come back as an error reply
		// carrying the asserted text.
		assertTrue(request("{action:'readFile',path:'missing.txt'}").getString("message").contains("执行出错"));
		assertTrue(request("{action:'listPath',path:'missing'}").getBooleanValue("isError"));
	}

	@Test
	public void permissionsGrantedAndDenied() {
		// The reply waits for the permission answer, so none exists yet.
		assertNull(request("{action:'recordPermission'}"));
		answerPermission(0);
		assertFalse(replies.get(0).getBooleanValue("isError"));
		request("{action:'androidStoragePermission__limited'}");
		answerPermission(-1);
		assertEquals("用户拒绝了存储权限", replies.get(1).getString("message"));
	}

	@Test
	public void setSpeakerOffRoutesSound() {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		request("{action:'setSpeakerOff',off:true}");
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
		assertFalse(audioManager.isSpeakerphoneOn());
		request("{action:'setSpeakerOff',off:false}");
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
		assertTrue(audioManager.isSpeakerphoneOn());
	}

	@Test
	public void notifyServiceStartsAndStops() {
		// No reply comes until the service is created and goes foreground; serviceStep creates it,
		// and only then does the count reach 1.
		assertNull(request("{action:'androidNotifyService',title:'录音中',content:'后台录音'}"));
		ServiceController<RecorderNativePlugin.RecNotifyService> service = HostExample.serviceStep(null);
		assertEquals(1, replies.size());
		Notification shown = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("录音中", shown.extras.getString(Notification.EXTRA_TITLE));
		// Closing also replies only after the service stops itself and serviceStep destroys it.
		assertNull(request("{action:'androidNotifyService',close:true}"));
		assertNull(HostExample.serviceStep(service));
		assertFalse(replies.get(1).getBooleanValue("isError"));
	}

	@Test
	public void recordingSendsTheMicrophoneSamples() throws Exception {
		// The source returns consecutive 16-bit little-endian sample values, so frame contents can
		// be checked by number.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private short sample;
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				for (int i = offset; i < offset + size; i += 2, sample++) {
					data[i] = (byte) sample;
					data[i + 1] = (byte) (sample >> 8);
				}
				return size;
			}
		});
		request("{action:'jsCall'}");
		assertFalse(request("{action:'recordAlive'}").getBooleanValue("value"));
		request("{action:'recordStart',sampleRate:8000}");
		assertTrue(request("{action:'recordAlive'}").getBooleanValue("value"));
		// events[0] is the PluginInfo event from jsCall, so at least two events are needed before
		// one frame exists.
		await(() -> events.size() >= 2);
		request("{action:'recordStop'}");
		int frames = events.size();
		assertEquals("onRecFrame", events.get(1).getString("action"));
		byte[] pcm = Base64.decode(events.get(1).getString("pcmDataBase64"), Base64.DEFAULT);
		// At 8000 Hz a frame is 8000 / 10 * 2 = 1600 bytes.
		assertEquals(1600, pcm.length);
		// Bytes 2 and 3 are rebuilt into the frame's second little-endian sample.
		assertEquals(801, (pcm[2] & 0xff) | pcm[3] << 8);
		Thread.sleep(100);
		// recordStop joined the capture thread, so no frame may arrive during the extra 100 ms.
		assertEquals(frames, events.size());
	}

	@Test
	public void pcmPlayerPlaysItsInputInOrder() throws Exception {
		List<String> played = new CopyOnWriteArrayList<>();
		// The listener records every chunk written to any track, in order.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(Base64.encodeToString(data, Base64.NO_WRAP)));
		int created = request("{action:'pcmPlayer_create',sampleRate:8000}").getIntValue("value");
		AudioTrack track = PcmPlayer.players.get(created).track;
		String id = ",id:" + created;
		request("{action:'pcmPlayer_input',pcmDataBase64:'AQACAA=='" + id + "}");
		await(() -> played.size() == 1);
		request("{action:'pcmPlayer_pause'" + id + "}");
		// Pausing the player pauses its track.
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		// This chunk is queued while paused and then cleared, so it must never reach the speaker.
		request("{action:'pcmPlayer_input',pcmDataBase64:'AwAEAA=='" + id + "}");
		request("{action:'pcmPlayer_clearInput'" + id + "}");
		request("{action:'pcmPlayer_resume'" + id + "}");
		request("{action:'pcmPlayer_input',pcmDataBase64:'BQAGAA=='" + id + "}");
		await(() -> played.size() == 2);
		// Only the first and last chunks played, in input order.
		assertEquals(List.of("AQACAA==", "BQAGAA=="), played);
		request("{action:'pcmPlayer_setVolume',volume:0.5" + id + "}");
		// The volume is read back through the track's private mLeftVolume field.
		assertEquals(0.5f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0);
		request("{action:'pcmPlayer_destroy'" + id + "}");
		// destroy released the track.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		// The id was removed, so later calls get an error reply saying the player does not exist.
		assertTrue(request("{action:'pcmPlayer_resume'" + id + "}").getString("message").contains("不存在"));
	}

	@Test
	public void debugInfoReportsState() {
		// With no sampleRate the defaults are used; tearDown stops the recording and destroys the
		// player.
		request("{action:'pcmPlayer_create'}");
		request("{action:'recordStart'}");
		JSONObject value = request("{action:'debugInfo'}").getJSONObject("value");
		assertTrue(value.getBooleanValue("recording"));
		assertEquals(1, value.getIntValue("pcmPlayers"));
		assertFalse(value.getBooleanValue("notifyService"));
	}
}
