/*
 * Sends error logs to the plugin's static logger.
 */
package uni.plugin.recorder;

public class RecorderLog {
	public static void error(String tag, String message) {
		RecorderNativePlugin.logger.error(tag, message);
	}
}
