/*
 * Watches earphones on Android and controls audio output. One handler, set by onCallback, is
 * shared by the headset receiver, the media button receiver and the media session callback, so it
 * should be set before listening starts. startListen and stopListen register and unregister the
 * headset receiver on the app context. startKeyListen pairs an active MediaSession with a media
 * button receiver, and stopKeyListen tears both down together. getCurState reads the Bluetooth
 * adapter and AudioManager, setAudio switches between speaker and headset output, and sendKey
 * injects a key press.
 */
package uts.sdk.modules.wrsUtsEarphone

import android.annotation.SuppressLint
import android.app.Instrumentation
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.session.MediaSession
import android.os.Build
import androidx.annotation.RequiresApi
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString_number_nullable

open class UTSEarphone {
	public var callback: ((UTSJSONObject) -> Unit)? = null;

	public var mediaSession: MediaSession? = null;
	public var mediaButtonReceiver: MediaButtonReceiver = MediaButtonReceiver();
	public var headsetReceiver: HeadsetReceiver = HeadsetReceiver();
	public var mediaSessionCallback: UTSMediaSessionCallback = UTSMediaSessionCallback();
	
	/**
	 * Calling this again replaces the handler on all four holders at once.
	 */
	fun onCallback(handle: ((UTSJSONObject) -> Unit)) {
		this.callback = handle;
		this.mediaSessionCallback.callback = handle;
		this.mediaButtonReceiver.callback = handle;
		this.headsetReceiver.callback = handle;
	}
	
	// 开始监听插拔耳机
	fun startListen() {
		// Without an app context nothing is registered and no error is reported.
		val context = UTSAndroid.appContext;
		if (context != null) {
			val filter = IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			
			context.registerReceiver(this.headsetReceiver, filter);
		}
	}
	
	// 停止监听耳机
	fun stopListen() {
		val context = UTSAndroid.appContext;
		if (context != null) {
			// Needs a prior startListen, because unregisterReceiver throws
			// IllegalArgumentException for a receiver that is not registered.
			context.unregisterReceiver(this.headsetReceiver);
		}
	}
	
	// 监听耳机按键事件
	@SuppressLint("WrongConstant")
	open fun startKeyListen() {
		// Releasing any earlier session first means repeated calls never leave two sessions alive
		// or register the receiver twice.
		this.stopKeyListen();
		
		val context = UTSAndroid.appContext;
		if (context != null) {
			val sessionName = "MediaSession";
			val session = MediaSession(context, sessionName);
			// The media-buttons flag plus an active session lets the system route button presses
			// to mediaSessionCallback.
			session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
			session.setActive(true);
			session.setCallback(this.mediaSessionCallback);
			this.mediaSession = session;
			context.registerReceiver(this.mediaButtonReceiver, IntentFilter(Intent.ACTION_MEDIA_BUTTON));
		}
	}
	
	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	open fun callbackOnMediaButtonEvent(mediaButtonIntent: Intent) {
		val message = UTSJSONObject();
		message.set("opt", "onEarphoneKey");
		this.callback?.invoke(message);
	}
	
	// 停止监听耳机事件
	fun stopKeyListen() {
		// The session doubles as the "listening" marker: the receiver is unregistered only when a
		// session exists, matching startKeyListen, which registers it only after creating one.
		if (this.mediaSession != null) {
			this.mediaSession!!.release();
			this.mediaSession = null;
			UTSAndroid.appContext?.unregisterReceiver(this.mediaButtonReceiver);
		}
	}
	
	open fun beginReceivingRemoteControlEvents() {
		
	}
	
	// 耳机状态
	@SuppressLint("WrongConstant")
	fun getCurState(): UTSJSONObject {
		// Without an app context the returned object is empty, so callers cannot tell "no context"
		// from missing keys.
		var state = UTSJSONObject();
		val context = UTSAndroid.appContext;
		if (context != null) {
			val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager;
			// Without Bluetooth hardware there is no adapter: the headset counts as not connected.
			val headsetState = bluetoothAdapter?.getProfileConnectionState(BluetoothProfile.HEADSET) ?: BluetoothProfile.STATE_DISCONNECTED;
			val isWiredHeadsetOn = audioManager.isWiredHeadsetOn();
			val isBluetoothScoOn = audioManager.isBluetoothScoOn();
			val isBluetoothA2dpOn = audioManager.isBluetoothA2dpOn();

			state.set("profileConnectionState", headsetState); // 耳机的连接状态 0：未连接 1：正在连接 2：已连接 3：正在断开连接
			state.set("isWiredHeadsetOn", isWiredHeadsetOn); // 是否插入有线耳机
			state.set("isBluetoothScoOn", isBluetoothScoOn); // 是否开启蓝牙SCO
			state.set("isBluetoothA2dpOn", isBluetoothA2dpOn); // 是否连接蓝牙A2DP设备
		}
		
		return state;
	}
	
	//设置音频输出到耳机或扬声器
	fun setAudio(params: UTSJSONObject, 
		callback: (r: UTSJSONObject) -> Unit) {
		val context = UTSAndroid.appContext;
		if (context != null) {
			var output = params.get("output");
			if (output != null) {
				// The output value is converted to a base-10 string and parsed, so 1 becomes 1; 0
				// turns the speaker off in normal mode, 1 turns it on in communication mode, and
				// any other number leaves audio untouched.
				val outputType: Int = ("" + toString_number_nullable(output, 10)).toInt();
				if (0 == outputType) { // 音频输出到耳机
					val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager;
					audioManager.setSpeakerphoneOn(false);
					audioManager.setMode(AudioManager.MODE_NORMAL);
				} else if (1 == outputType) { // 音频输出到扬声器
					val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager;
					audioManager.setSpeakerphoneOn(true);
					audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				}
			}
		}
		// The callback runs every time, even when no context or output was given, and the result
		// says nothing about whether audio changed.
		val result = UTSJSONObject();
		result.set("opt", "setAudio");
		callback(result);
	}
	
	fun sendKey(params: UTSJSONObject) {
		var keyCode = params.get("keyCode");
		if (keyCode != null) {
			val instrumentation = Instrumentation();
			// keyCode is parsed the same way as output; the key is sent as a down-then-up pair and
			// the call waits until it has been delivered.
			instrumentation.sendKeyDownUpSync(("" + toString_number_nullable(keyCode, 10)).toInt());
		}
	}
}
