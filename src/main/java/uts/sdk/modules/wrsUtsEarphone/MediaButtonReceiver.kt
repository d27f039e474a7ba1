/*
 * Reports media button broadcasts as "onEarphoneKey" messages, adding the key event's action and
 * key code when the intent carries a KeyEvent. The message goes to the callback that
 * UTSEarphone.onCallback shares with the other listeners.
 */
package uts.sdk.modules.wrsUtsEarphone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

open class MediaButtonReceiver: BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		console.log("MediaButtonReceiver onReceive");
		
		val resp = UTSJSONObject();
		resp.set("opt", "onEarphoneKey");
		val action = intent.getAction();
		resp.set("action", action);
		val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT);
		if (event != null) {
			resp.set("eventAction", event.getAction());
			resp.set("keyCode", event.getKeyCode());
		}
		
		// With no callback set, the message is discarded.
		this.callback?.invoke(resp);
	}
	
	public var callback: ((resp: UTSJSONObject) -> Unit)? = null;
}
