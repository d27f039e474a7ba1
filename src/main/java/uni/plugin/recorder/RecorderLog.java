package uni.plugin.recorder;

//日志
public class a {
	//错误日志：经RecorderNativePlugin.logger发给jsCall注册的JS监听
	public static void b(String tag, String message) {
		RecorderNativePlugin.logger.b(tag, message);
	}
}
