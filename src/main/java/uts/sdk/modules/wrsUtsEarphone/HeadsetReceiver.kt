/*
 * Turns headset-related system broadcasts into a JSON message tagged "onEarphone" and hands it to
 * the callback that UTSEarphone.onCallback assigns. The message carries the intent action, the
 * adapter's current HEADSET profile state for Bluetooth connection changes, and the state and
 * microphone extras when the intent has them.
 */
package uts.sdk.modules.wrsUtsEarphone

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import io.dcloud.uts.UTSJSONObject

open class HeadsetReceiver: BroadcastReceiver() {
	@SuppressLint("WrongConstant")
	override fun onReceive(context: Context, intent: Intent) {
		val resp = UTSJSONObject();
		resp.set("opt", "onEarphone");
		val action = intent.getAction();
		resp.set("action", action);
		if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED == action) {
			// For Bluetooth headset changes, the HEADSET profile state is read from the adapter
			// when the broadcast arrives, not from the intent's extras.
			resp.set("profileConnectionState", BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET));
		} else if (Intent.ACTION_HEADSET_PLUG == action) {
		} else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == action) {
		}
		// An extra is copied only when present, so a missing value leaves its key out of the
		// message instead of reporting the default 0.
		if (intent.hasExtra("state")) {
			resp.set("state", intent.getIntExtra("state", 0)); // 0表示拔出，1表示插入
		}
		if (intent.hasExtra("microphone")) {
			resp.set("microphone", intent.getIntExtra("microphone", 0)); // 1表示耳机中包含麦克风
		}
		
		// Until a callback is set, each event is built and then dropped.
		this.callback?.invoke(resp);
	}

	public var callback: ((resp: UTSJSONObject) -> Unit)? = null;
}
