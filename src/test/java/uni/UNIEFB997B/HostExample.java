/*
 * Hosts both plug-ins under Robolectric and feeds them one JSON line at a time. Each input and
 * every callback, reply, played chunk and newly shown notification is printed to stdout. A line
 * with action goes to the recorder plug-in, and a line with earphone calls the matching ByJs
 * method on a dedicated JS handler thread. Any other line is a host event: a permission answer, a
 * broadcast, a media key, a simulated microphone tone or a pause. After each line the notification
 * service is stepped, so starts and self-stops behave as on a device. The unit tests reuse
 * serviceStep and mediaButton.
 */
package uni.UNIEFB997B;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;
import uni.plugin.recorder.RecorderNativePlugin;
import uni.plugin.recorder.RecorderNativePlugin.RecNotifyService;
import uts.sdk.modules.wrsUtsEarphone.UTSEarphoneByJs;

/** The uni-app runtime's part, under Robolectric: hosts both plug-ins and feeds them the lines of -Dhost.input (see README). */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	private final RecorderNativePlugin recorder = new RecorderNativePlugin();
	private final UTSEarphoneByJs earphone = new UTSEarphoneByJs();
	private Activity activity;
	/**
	 * Handler for the "js" HandlerThread; onJs posts calls here and blocks until they finish.
	 */
	private Handler jsThread;
	private ServiceController<RecNotifyService> service;

	private final UniJSCallback callback = new UniJSCallback() {
		public void invoke(Object data) {
			System.out.println("invoke " + data);
		}
		public void invokeAndKeepAlive(Object data) {
			System.out.println("keepAlive " + data);
		}
	};
	private final UTSCallback utsCallback = new UTSCallback() {
		public void invoke(Object... args) {
			System.out.println("callback " + args[0]);
		}
	};

	@Test
	public void run() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		recorder.mUniSDKInstance = new UniSDKInstance(activity);
		UTSAndroid.INSTANCE.setAppContext(activity.getApplicationContext());
		HandlerThread thread = new HandlerThread("js");
		thread.start();
		jsThread = new Handler(thread.getLooper());
		// The earphone callback is registered on the JS thread before any input, so every earphone
		// report prints through utsCallback.
		onJs(() -> { earphone.onCallbackByJs(utsCallback); return null; });
		// Every write to any AudioTrack is printed as base64 after "speaker".
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> System.out.println("speaker " + Base64.encodeToString(data, Base64.NO_WRAP)));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("host.input")))) {
			if (line.isBlank()) {
				continue;
			}
			System.out.println("> " + line);
			JSONObject input = JSON.parseObject(line);
			// Exceptions are printed instead of ending the run, so later input lines still
			// execute.
			try {
				if (input.containsKey("action")) {
					recorder.request(input, callback);
				} else if (input.containsKey("earphone")) {
					callEarphone(input);
				} else {
					host(input);
				}
			} catch (Exception e) {
				System.out.println("error " + e);
			}
			// The foreground state is captured before stepping, so a notification prints only on
			// the step where the service becomes foreground.
			boolean wasShown = service != null && service.get().isForeground;
			service = serviceStep(service);
			if (!wasShown && service != null && service.get().isForeground) {
				Notification shown = shadowOf(service.get()).getLastForegroundNotification();
				System.out.println("notification " + shown.extras.get(Notification.EXTRA_TITLE) + ": " + shown.extras.get(Notification.EXTRA_TEXT));
			}
		}
	}

	/** What Android does with the notification service: a started one is created, one that stopped itself is destroyed. */
	public static ServiceController<RecNotifyService> serviceStep(ServiceController<RecNotifyService> running) {
		// Takes the next start intent; a service is built only when none is running, and a start
		// while one runs is consumed without effect.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (started != null && running == null) {
			running = Robolectric.buildService(RecNotifyService.class, started).create();
		}
		// After the service stops itself it is destroyed and null is returned, so the next start
		// builds a fresh one.
		if (running != null && shadowOf(running.get()).isStoppedBySelf()) {
			running.destroy();
			return null;
		}
		return running;
	}

	/** Hands a key event to a MediaSession's callback as the system does. */
	public static void mediaButton(MediaSession session, int keyCode) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// dispatchMediaButton is hidden, so it is called by reflection with a remote user from
		// package "android".
		ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton", ClassParameter.from(RemoteUserInfo.class,
				new RemoteUserInfo("android", 0, 0)), ClassParameter.from(Intent.class, intent));
	}

	private Object onJs(Callable<Object> call) throws Exception {
		// The handler runs the task; get blocks until it finishes and rethrows its failure wrapped
		// in ExecutionException.
		FutureTask<Object> task = new FutureTask<>(call);
		jsThread.post(task);
		return task.get();
	}

	private void callEarphone(JSONObject input) throws Exception {
		UTSJSONObject params = new UTSJSONObject();
		if (input.containsKey("params")) {
			input.getJSONObject("params").forEach(params::set);
		}
		// The method is picked by name plus "ByJs"; without a match, get throws
		// NoSuchElementException.
		Method method = Arrays.stream(UTSEarphoneByJs.class.getMethods())
				.filter(m -> m.getName().equals(input.getString("earphone") + "ByJs")).findFirst().get();
		// Arguments are chosen by parameter type: UTSJSONObject gets params, Intent gets a bare
		// media-button intent, and any other type gets the UTS callback.
		Object[] args = Arrays.stream(method.getParameterTypes()).map(type -> type == UTSJSONObject.class ? params
				: type == Intent.class ? new Intent(Intent.ACTION_MEDIA_BUTTON) : utsCallback).toArray();
		Object result = onJs(() -> method.invoke(earphone, args));
		if (result != null) {
			System.out.println("return " + result);
		}
	}

	private void host(JSONObject input) throws Exception {
		switch (input.getString("host")) {
			case "grant":
			case "deny":
				// Answers the most recent permission request, giving the same result to every
				// permission in it; on grant the shadow app also holds them, so later checks pass.
				var request = shadowOf(activity).getLastRequestedPermission();
				boolean grant = input.getString("host").equals("grant");
				int[] results = new int[request.requestedPermissions.length];
				Arrays.fill(results, grant ? 0 : -1); //PERMISSION_GRANTED : PERMISSION_DENIED
				if (grant) {
					shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
				}
				recorder.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
				break;
			case "broadcast":
				Intent intent = new Intent(input.getString("intent"));
				if (input.containsKey("extras")) {
					// The cast needs an Integer, so these extras must be JSON integers.
					input.getJSONObject("extras").forEach((key, value) -> intent.putExtra(key, (int) value)); //state, microphone
				}
				if (input.containsKey("keyCode")) {
					intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, input.getIntValue("keyCode")));
				}
				activity.sendBroadcast(intent);
				break;
			case "mediaButton":
				if (earphone.getMediaSession() != null) {
					mediaButton(earphone.getMediaSession(), input.getIntValue("keyCode"));
				}
				// The handler runs tasks in order, so this empty task finishes only after anything
				// the key posted before it.
				onJs(() -> null); //the session's callback runs on the JS thread
				break;
			case "mic":
				double hz = input.getDoubleValue("hz");
				// Produces a sine tone at hz with amplitude 8000, written as little-endian 16-bit
				// samples.
				ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
					private long sample;
					public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
						// The i + 1 bound leaves a trailing odd byte untouched.
						for (int i = offset; i + 1 < offset + size; i += 2) {
							short value = (short) (8000 * Math.sin(2 * Math.PI * hz * sample++ / record.getSampleRate()));
							data[i] = (byte) value;
							data[i + 1] = (byte) (value >> 8);
						}
						try {
							// For example 3200 bytes at 16000 Hz is 1600 samples and sleeps 3200 *
							// 500 / 16000 = 100 ms.
							Thread.sleep(size * 500L / record.getSampleRate()); //real time: size / 2 samples
						} catch (InterruptedException ignored) {
						}
						return size;
					}
				});
				break;
			case "wait":
				Thread.sleep(input.getLongValue("ms"));
				break;
		}
		// Idling the main looper lets broadcasts and main-thread work finish before the next line
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
