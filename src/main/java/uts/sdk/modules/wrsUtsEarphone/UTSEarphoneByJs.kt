/*
 * Exposes UTSEarphone to JavaScript by forwarding each call to the matching base method. Where a
 * method takes a JS callback, the UTSCallback is turned into a Kotlin function that forwards
 * results back through invoke.
 */
package uts.sdk.modules.wrsUtsEarphone

import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UTSEarphoneByJs: UTSEarphone() {
	fun onCallbackByJs(handle: UTSCallback) {
		// The forwarding lambda is stored in fnJS and reused, so passing the same UTSCallback
		// again hands the listeners the same function instead of a new one.
		this.onCallback((handle.fnJS ?: run {
			handle.fnJS = { resp: UTSJSONObject ->
				handle.invoke(resp);
			};
			handle.fnJS
		}) as ((UTSJSONObject) -> Unit))
	}
	
	open fun beginReceivingRemoteControlEventsByJs() {
		this.beginReceivingRemoteControlEvents();
	}
	
	// 开始监听插拔耳机
	fun startListenByJs() {
		this.startListen();
	}
	
	// 停止监听耳机
	fun stopListenByJs() {
		this.stopListen();
	}
	
	// 监听耳机按键事件
	fun startKeyListenByJs() {
		this.startKeyListen();
	}
	
	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	open fun callbackOnMediaButtonEventByJs(
		mediaButtonIntent: Intent) {
		this.callbackOnMediaButtonEvent(mediaButtonIntent);
	}
	
	// 停止监听耳机事件
	fun stopKeyListenByJs() {
		this.stopKeyListen();
	}
	
	// 耳机状态
	fun getCurStateByJs(): UTSJSONObject {
		return this.getCurState();
	}
	
	//设置音频输出到耳机或扬声器
	fun setAudioByJs(params: UTSJSONObject,
		callback: UTSCallback) {
		// Same caching as in onCallbackByJs: fnJS is built once per UTSCallback and then reused
		// for every later setAudio call.
		this.setAudio(params, (callback.fnJS ?: run {
			callback.fnJS = { result: UTSJSONObject ->
				callback.invoke(result)
			};
			callback.fnJS
		}) as ((UTSJSONObject) -> Unit))
	}
	
	fun sendKeyByJs(params: UTSJSONObject) {
		this.sendKey(params);
	}
}
