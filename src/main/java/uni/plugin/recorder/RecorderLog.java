package uni.plugin.recorder;

public class RecorderLog {
	//错误日志：经RecorderNativePlugin.logger发给jsCall注册的JS监听
	public static void error(String tag, String message) {
		RecorderNativePlugin.logger.error(tag, message);
	}
}
