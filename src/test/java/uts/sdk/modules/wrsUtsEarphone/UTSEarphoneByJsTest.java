/*
 * Tests the earphone UTS module under Robolectric. They cover plug and media-key reports through
 * the registered callback, replacing that callback, the state fields, audio routing, and sending a
 * key off the main thread. Reports are collected through into, which adds each callback's first
 * argument to a list. setUp sets the app context and registers reported before each test.
 */
package uts.sdk.modules.wrsUtsEarphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;
import uni.UNIEFB997B.HostExample;

@RunWith(RobolectricTestRunner.class)
public class UTSEarphoneByJsTest {
	private final UTSEarphoneByJs earphone = new UTSEarphoneByJs();
	private final List<UTSJSONObject> reported = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();

	private static UTSCallback into(List<UTSJSONObject> list) {
		return new UTSCallback() {
			public void invoke(Object... args) {
				// Each report is the callback's first argument, cast to UTSJSONObject.
				list.add((UTSJSONObject) args[0]);
			}
		};
	}

	@Before
	public void setUp() {
		UTSAndroid.INSTANCE.setAppContext(app);
		earphone.onCallbackByJs(into(reported));
	}

	/** A plug broadcast, a key through the media session and a media-button broadcast. */
	private void plugAndKeys(MediaSession session) {
		// A headset plug with state 1 and microphone 1; the later idle delivers it to the
		// registered receivers.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		HostExample.mediaButton(session, KeyEvent.KEYCODE_HEADSETHOOK);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_NEXT)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listenersReportUntilStopped() {
		earphone.startListenByJs();
		earphone.startKeyListenByJs();
		MediaSession session = earphone.getMediaSession();
		plugAndKeys(session);
		// Reports come in delivery order: plug, session key, then the broadcast key.
		assertEquals("onEarphone", reported.get(0).get("opt"));
		assertEquals(1, reported.get(0).get("state"));
		assertEquals(1, reported.get(0).get("microphone"));
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, reported.get(1).get("keyCode"));
		assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, reported.get(2).get("keyCode"));
		earphone.stopListenByJs();
		earphone.stopKeyListenByJs();
		// Stopping the key listener a second time must not throw.
		earphone.stopKeyListenByJs();
		plugAndKeys(session);
		// With both listeners stopped, the repeated events add no reports.
		assertEquals(3, reported.size());
	}

	@Test
	public void handlerSetAgainReplacesTheOldOneOnEveryListener() {
		List<UTSJSONObject> second = new ArrayList<>();
		earphone.onCallbackByJs(into(second));
		earphone.startListenByJs();
		earphone.startKeyListenByJs();
		plugAndKeys(earphone.getMediaSession());
		// The test expects this direct call to add a fourth report to the new callback.
		earphone.callbackOnMediaButtonEventByJs(new Intent());
		// All reports go to the newest callback and none to the first one.
		assertEquals(4, second.size());
		assertTrue(reported.isEmpty());
	}

	@Test
	public void getCurStateHasItsFields() {
		// The keys must appear in exactly this order.
		assertEquals("[profileConnectionState, isWiredHeadsetOn, isBluetoothScoOn, isBluetoothA2dpOn]",
				earphone.getCurStateByJs().getMap().keySet().toString());
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// With Bluetooth unsupported, the profile connection state reads 0.
		assertEquals(0, earphone.getCurStateByJs().get("profileConnectionState"));
	}

	@Test
	public void setAudioRoutesToEarphoneOrSpeaker() {
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		UTSJSONObject params = new UTSJSONObject();
		params.set("output", 1);
		earphone.setAudioByJs(params, into(reported));
		assertTrue(audioManager.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
		// A double 0.0 must also count as off, not only an integer 0.
		params.set("output", 0.0);
		earphone.setAudioByJs(params, into(reported));
		assertFalse(audioManager.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
		// The second report is the reply from the second setAudio call.
		assertEquals("setAudio", reported.get(1).get("opt"));
	}

	@Test
	public void sendKeyRunsOffTheMainThread() throws Exception {
		UTSJSONObject params = new UTSJSONObject();
		params.set("keyCode", KeyEvent.KEYCODE_VOLUME_UP);
		Throwable[] failure = new Throwable[1];
		// sendKeyByJs runs on a plain thread; any throwable is kept and asserted null after join.
		Thread thread = new Thread(() -> {
			try {
				earphone.sendKeyByJs(params);
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		thread.start();
		thread.join();
		assertNull(failure[0]);
	}
}
