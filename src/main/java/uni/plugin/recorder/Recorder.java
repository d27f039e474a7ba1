/*
 * Implements the recorder plug-in's native actions: files under the app's files folder, permission
 * requests, a foreground notification service, speaker routing and microphone capture. Each JS
 * call becomes a Request whose arguments sit in the same JSON object as the action. It answers
 * through the callback with isError plus a value or message. Actions handlers take a Request and
 * reply themselves, sometimes later from a permission or service callback. Capture state is
 * static, so a later request can stop a capture an earlier one started; frames go out on a
 * separate thread through RecorderNativePlugin.jsCallOrNull.
 */
package uni.plugin.recorder;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

//录音插件核心：每次请求一个新的Recorder，跨请求的录音状态为静态
public class Recorder {
	//日志
	public interface Logger {
		void info(String tag, String message); //信息
		void error(String tag, String message); //错误
	}
	//申请权限
	public interface PermissionRequester {
		/**
		 * Exactly one of grantCall and denyCall is expected to run; Request.permission turns them
		 * into a success reply or a refusal error.
		 */
		void request(String[] permissions, Runnable grantCall, Runnable denyCall);
	}

	private final Context context;
	private final PermissionRequester permissionReq;
	/**
	 * Request is an inner class, so each request needs a Recorder to supply its context and
	 * permission requester.
	 */
	public Recorder(Context context, PermissionRequester permissionReq) {
		this.context = context;
		this.permissionReq = permissionReq;
	}

	//原生对接信息
	public static JSONObject info() {
		JSONObject info = new JSONObject();
		info.put("platform", "android");
		info.put("sdkInt", Build.VERSION.SDK_INT);
		info.put("packageName", RecorderNativePlugin.PackageName);
		return info;
	}

	//一次JS调用：action以外的key为参数，response为要回复的对象
	public class Request {
		public final String action;
		/**
		 * reply fills value and error fills message before send adds isError, so the whole object
		 * reaches JS in one callback.
		 */
		public final JSONObject response = new JSONObject();
		final JSONObject args;
		private final UniJSCallback call;
		public Request(JSONObject objInfo, UniJSCallback call) {
			this.args = objInfo;
			this.action = objInfo.getString("action");
			this.call = call;
		}
		//成功回复value
		public void reply(Object value) {
			response.put("value", value);
			send(false);
		}
		public void send(boolean isError) {
			response.put("isError", isError);
			call.invoke(response);
		}
		/**
		 * The failure is logged under the action name before the error reply goes out.
		 */
		void error(String message) {
			RecorderLog.error(action, message);
			response.put("message", message);
			send(true);
		}
		Context context() {
			return context;
		}
		int intArg(String key, int defaultValue) {
			// A missing or null key yields the default: with {sampleRate:8000} this returns 8000,
			// and without the key it returns the given default.
			Integer value = args.getInteger(key);
			return value == null ? defaultValue : value;
		}
		//以/开头的路径原样使用，其他的相对于App的files文件夹
		File file(String key) {
			String path = args.getString(key);
			// For example "a/b.txt" resolves to filesDir/a/b.txt, while "/x/y" is kept as is; a
			// missing key leaves path null and startsWith throws.
			return path.startsWith("/") ? new File(path) : new File(context.getFilesDir(), path);
		}
		void permission(String name, String... permissions) {
			// Nothing is sent here; the grant or deny runnable sends the one reply once the user
			// answers.
			permissionReq.request(permissions, () -> send(false), () -> error("用户拒绝了" + name + "权限"));
		}
	}

	//录音
	private static volatile AudioRecord recorder;
	private static Thread recordThread;
	/**
	 * The field is cleared first so the capture thread stops sending, then the record is stopped
	 * and the thread joined before release, so no read runs on a released record; with no capture
	 * this does nothing.
	 */
	private static void stopRecord() throws InterruptedException {
		AudioRecord record = recorder;
		recorder = null;
		if (record != null) {
			record.stop();
			recordThread.join();
			record.release();
		}
	}

	private static void copy(InputStream from, OutputStream to) throws IOException {
		// Both streams are closed even when read or write throws, so callers hand in freshly
		// opened streams and never close them.
		try (InputStream in = from; OutputStream out = to) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
	}
	private static void delete(File file) {
		// listFiles gives null for plain files and missing paths, which ends the recursion;
		// deleting a missing path just does nothing.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public static final Actions actions = new Actions();
	public static final class Actions {
		public void writeFile(Request req) throws IOException {
			File file = req.file("path");
			// Parent folders are created first; append false truncates an existing file.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file, req.args.getBooleanValue("append"))) {
				out.write(Base64.decode(req.args.getString("dataBase64"), Base64.DEFAULT));
			}
			req.reply(file.getAbsolutePath());
		}
		public void copyFile(Request req) throws IOException {
			File to = req.file("path");
			to.getParentFile().mkdirs();
			copy(new FileInputStream(req.file("fromPath")), new FileOutputStream(to));
			req.reply(to.getAbsolutePath());
		}
		//移动文件：不能重命名时复制后删除
		public void moveFile(Request req) throws IOException {
			File from = req.file("fromPath"), to = req.file("path");
			to.getParentFile().mkdirs();
			// When renameTo fails, for example across file systems, the data is copied and the
			// source deleted instead.
			if (!from.renameTo(to)) {
				copy(new FileInputStream(from), new FileOutputStream(to));
				from.delete();
			}
			req.reply(to.getAbsolutePath());
		}
		//删除文件或文件夹，不存在不算错误
		public void deleteFile(Request req) {
			delete(req.file("path"));
			req.send(false);
		}
		//读取文件，返回base64
		public void readFile(Request req) throws IOException {
			// The whole file is buffered in memory; NO_WRAP yields a single-line base64 string,
			// and a missing file throws from FileInputStream.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			copy(new FileInputStream(req.file("path")), data);
			req.reply(Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP));
		}
		public void resolvePath(Request req) {
			req.reply(req.file("path").getAbsolutePath());
		}
		public void listPath(Request req) {
			File[] files = req.file("path").listFiles();
			// listFiles returns null when the path is not a readable folder, which is reported as
			// an error rather than an empty list.
			if (files == null) {
				req.error("文件夹不存在：" + req.args.getString("path"));
				return;
			}
			JSONArray list = new JSONArray();
			for (File file : files) {
				JSONObject item = new JSONObject();
				item.put("name", file.getName());
				item.put("isDir", file.isDirectory());
				item.put("size", file.length());
				item.put("lastModified", file.lastModified());
				list.add(item);
			}
			req.reply(list);
		}
		public void storagePermission(Request req) {
			req.permission("存储", Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		public void debugInfo(Request req) {
			// The service is read once, so both notifyService fields describe the same instance.
			RecorderNativePlugin.RecNotifyService rns = RecorderNativePlugin.CurrentRNS;
			JSONObject info = new JSONObject();
			info.put("info", info());
			info.put("recording", recorder != null);
			info.put("pcmPlayers", PcmPlayer.players.size());
			info.put("notifyService", rns != null);
			info.put("notifyServiceForeground", rns != null && rns.isForeground);
			req.reply(info);
		}
		public void notifyService(Request req) throws Exception {
			if (req.args.getBooleanValue("close")) {
				// Clearing the create call keeps a pending start from going foreground; the reply
				// comes only from the destroy call, once the service is gone.
				RecorderNativePlugin.RNS_CreateCall = null;
				RecorderNativePlugin.RNS_DestroyCall = () -> req.send(false);
				RecorderNativePlugin.RecNotifyService.StopService();
				return;
			}
			String title = req.args.getString("title"), content = req.args.getString("content");
			// Runs once the service is created; from Android O onward a notification needs a
			// channel, and the reply is sent only after startForeground succeeds.
			RecorderNativePlugin.RNS_CreateCall = () -> {
				RecorderNativePlugin.RecNotifyService rns = RecorderNativePlugin.CurrentRNS;
				Notification.Builder builder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationChannel channel = new NotificationChannel("RecNotifyService", title, NotificationManager.IMPORTANCE_LOW);
					rns.getSystemService(NotificationManager.class).createNotificationChannel(channel);
					builder = new Notification.Builder(rns, channel.getId());
				} else {
					builder = new Notification.Builder(rns);
				}
				builder.setSmallIcon(rns.getApplicationInfo().icon).setContentTitle(title).setContentText(content);
				rns.startForeground(1, builder.build());
				rns.isForeground = true;
				req.send(false);
			};
			RecorderNativePlugin.RecNotifyService.StartService(req.context());
		}
		//听筒播放（off=true）或扬声器播放
		public void setSpeakerOff(Request req) {
			boolean off = req.args.getBooleanValue("off");
			AudioManager audioManager = (AudioManager) req.context().getSystemService(Context.AUDIO_SERVICE);
			// Communication mode with the speaker off sends sound to the earpiece; normal mode
			// with the speaker on is the other choice.
			audioManager.setMode(off ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(!off);
			req.send(false);
		}
		public void recordPermission(Request req) {
			req.permission("录音", Manifest.permission.RECORD_AUDIO);
		}
		public void recordAlive(Request req) {
			req.reply(recorder != null);
		}
		//开始录音：每约100ms的PCM经jsCall的监听以onRecFrame发给JS
		public void recordStart(Request req) throws InterruptedException {
			// Any earlier capture is stopped first, so at most one AudioRecord is running.
			stopRecord();
			int sampleRate = req.intArg("sampleRate", 16000);
			// One frame is 100 ms of 16-bit mono, sampleRate / 10 samples at 2 bytes each: 16000
			// Hz gives 3200 bytes, and 8000 Hz gives 1600.
			int frameBytes = sampleRate / 10 * 2;
			int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord record = new AudioRecord(req.intArg("audioSource", MediaRecorder.AudioSource.MIC), sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, frameBytes * 2));
			// On a failed init the record is released and the field stays unset, so recordAlive
			// still reports false.
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				record.release();
				req.error("录音初始化失败");
				return;
			}
			record.startRecording();
			recorder = record;
			recordThread = new Thread(() -> {
				byte[] buffer = new byte[frameBytes];
				while (recorder == record) {
					int size = record.read(buffer, 0, frameBytes);
					UniJSCallback jsCall = RecorderNativePlugin.jsCallOrNull;
					// recorder is checked again after the blocking read so a frame read during
					// stopping is not sent; frames read while no listener is set are dropped.
					if (size > 0 && jsCall != null && recorder == record) {
						JSONObject frame = new JSONObject();
						frame.put("action", "onRecFrame");
						frame.put("sampleRate", sampleRate);
						// Only the size bytes actually read are encoded, not the whole buffer.
						frame.put("pcmDataBase64", Base64.encodeToString(buffer, 0, size, Base64.NO_WRAP));
						jsCall.invokeAndKeepAlive(frame);
					}
				}
			});
			recordThread.start();
			req.send(false);
		}
		public void recordStop(Request req) throws InterruptedException {
			stopRecord();
			req.send(false);
		}
	}
}
