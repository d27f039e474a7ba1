/*
 * Gets media button presses delivered to the MediaSession that UTSEarphone.startKeyListen creates,
 * and reports each one as an "onEarphoneKey" message with the intent action, the key event action
 * and the key code.
 */
package uts.sdk.modules.wrsUtsEarphone

import android.content.Intent
import android.media.session.MediaSession
import android.view.KeyEvent
import io.dcloud.uts.UTSJSONObject

open class UTSMediaSessionCallback: MediaSession.Callback() {
	public var callback: ((UTSJSONObject) -> Unit)? = null;
	
	public override fun onMediaButtonEvent(intent: Intent): Boolean {
		val message = UTSJSONObject();
		message.set("opt", "onEarphoneKey");
		val action = intent.getAction();
		message.set("action", action);
		val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT);
		if (event != null) {
			message.set("eventAction", event.getAction());
			message.set("keyCode", event.getKeyCode());
		}
		this.callback?.invoke(message);
		
		// Reporting happens before the default handling, which still runs, and its result is
		// returned unchanged.
		return super.onMediaButtonEvent(intent);
	}
}
