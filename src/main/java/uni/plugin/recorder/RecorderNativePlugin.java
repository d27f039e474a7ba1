/*
 * Bridges a uni-app JS front end to native recording, file and PCM playback handlers. A JS call to
 * request is dispatched by its "action" field to Recorder.actions or PcmPlayer, and each handler
 * replies through a Request object. Log lines from logger always go to Logcat, and also to a
 * kept-alive JS callback once one is registered. Runtime permission requests park a Runnable that
 * onRequestPermissionsResult completes. A notification service publishes itself in static state
 * and fires one-shot create and destroy Runnables that other code sets beforehand.
 */
package uni.plugin.recorder;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class RecorderNativePlugin extends UniModule {
	/**
	 * Filled from the first request's context while still empty, so it stays the same for the
	 * process afterwards.
	 */
	public static String PackageName = "";
	
	//日志
	private static long logN = 0;
	/**
	 * Set only by the "jsCall" action; while null, log lines reach Logcat only.
	 */
	public static UniJSCallback jsCallOrNull;
	public static Recorder.Logger logger = new Recorder.Logger() {
		// logN counts only lines sent while a callback exists. On the first one, the nested info
		// call makes logN 2 before this line's own message is sent, so PluginInfo arrives first
		// and is never sent twice.
		private void send(boolean isError, String tag, String message) {
			if (jsCallOrNull != null) {
				logN++;
				if (logN == 1) { //第一条日志：发送插件信息
					info("PluginInfo", Recorder.info().toJSONString());
				}
				JSONObject logObj = new JSONObject();
				logObj.put("action", "onLog");
				logObj.put("info", "RecorderNativePlugin/LM:2025-03-30");
				logObj.put("isError", isError);
				logObj.put("tag", tag);
				logObj.put("message", message);
				try {
					// Keep-alive lets the same callback carry many messages; failures are
					// swallowed so logging never throws into the caller.
					jsCallOrNull.invokeAndKeepAlive(logObj);
				}catch (Exception ignored) {}
			}
		}
		@Override
		public final void info(String tag, String message) {
			Log.i(tag, message);
			send(false, tag, message);
		}
		@Override
		public final void error(String tag, String message) {
			Log.e(tag, message);
			send(true, tag, message);
		}
	};
	/**
	 * The old callback gets a final "noop" through plain invoke before it is dropped, so the JS
	 * side can tell it was replaced.
	 */
	private static void SetJsCallOrNull(UniJSCallback jcon) {
		if (jsCallOrNull != null) { //取消旧Callback
			JSONObject noopObj = new JSONObject();
			noopObj.put("action", "noop");
			try { jsCallOrNull.invoke(noopObj); } catch (Exception ignored) {}
		}
		jsCallOrNull = jcon;
	}
	
	//申请权限
    private static final int ReqCode = 441257570;
    /**
     * PermissionCall holds the pending request. HasPermission is written by the result handler
     * just before PermissionCall runs.
     */
    private Runnable PermissionCall;
    private boolean HasPermission;
    private Recorder.PermissionRequester permissionReq = new Recorder.PermissionRequester() {
        @Override
        public final void request(String[] permissions, Runnable grantCall, Runnable denyCall) {
            Context context = mUniSDKInstance.getContext();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasPermissionCount = 0;
                int permissionsLength = 1;
                for(int i = 0; i < permissionsLength; i++) {
                    if(context.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED) {
                        hasPermissionCount++;
                    }
                }
                // When already granted, grantCall runs at once on the calling thread and no dialog
                // is shown.
                if(hasPermissionCount == permissionsLength) { //有权限
                    grantCall.run();
                }else{ //无权限，申请权限
                    // HasPermission is read only when this runs, after the result handler has set
                    // it. A second request before the result arrives replaces the first pending
                    // one.
                    PermissionCall = new Runnable() {
						public final void run() {
							(HasPermission ? grantCall : denyCall).run();
						}
					};
                    if(context instanceof Activity) {
                        ((Activity)context).requestPermissions(permissions, ReqCode);
                    }else{
                        // Without an Activity no system dialog can be shown, so the request is
                        // denied at once.
                        logger.error("permissionReq", "当前Context不是Activity");
                        denyCall.run();
                    }
                }
            }else{ //系统小于6.0直接申请成功
                grantCall.run();
            }
        }
    };
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // ReqCode keeps out results of other modules' permission requests. Denied names are joined
        // with commas, e.g. for [A, B] with B denied the builder holds "B" and HasPermission
        // becomes false. An empty permissions array counts as granted.
        if (requestCode == ReqCode && PermissionCall != null) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					if (builder.length() > 0) {
						builder.append(",");
					}
					builder.append(permission);
				}
            }
			HasPermission = (builder.length() == 0);
			PermissionCall.run();
			// Cleared after running so a repeated result delivery cannot fire grant or deny twice.
			PermissionCall = null;
        }
    }
	
	private static RecorderNativePlugin contextInstance;
	/**
	 * Returns null until some request call has stored an instance and its SDK instance is still
	 * present.
	 */
	public static Context GetContextOrNull() {
		if (contextInstance == null || contextInstance.mUniSDKInstance == null) {
			return null;
		}else{
			return contextInstance.mUniSDKInstance.getContext();
		}
	}
	
	//开放方法
	@UniJSMethod(uiThread = true)
	public void request(final JSONObject objInfo, final UniJSCallback call) {
        Context context = mUniSDKInstance.getContext();
		// Overwritten on every call, so GetContextOrNull follows the module that called most
		// recently.
		contextInstance = this;
		if (PackageName.length() == 0) {
			PackageName = context.getPackageName();
		}
		// "jsCall" only registers the log channel and sends no reply of its own.
		if ("jsCall".equals(objInfo.getString("action"))) {
			SetJsCallOrNull(call);
			return;
		}
		// A fresh Recorder is built per call; the Request is an inner instance tied to that
		// Recorder and its permission bridge.
		Recorder recorder = new Recorder(context, permissionReq);
		Recorder.Request req = recorder.new Request(objInfo, call);
		try {
			switch(req.action) {
				case "getInfo": //原生对接信息
					req.reply(Recorder.info());
					break;
				//文件操作
				case "writeFile":
					Recorder.actions.writeFile(req);
					break;
				case "readFile":
					Recorder.actions.readFile(req);
					break;
				case "deleteFile":
					Recorder.actions.deleteFile(req);
					break;
				case "moveFile":
					Recorder.actions.moveFile(req);
					break;
				case "copyFile":
					Recorder.actions.copyFile(req);
					break;
				case "resolvePath":
					Recorder.actions.resolvePath(req);
					break;
				case "listPath":
					Recorder.actions.listPath(req);
					break;
				case "androidStoragePermission__limited":
					Recorder.actions.storagePermission(req);
					break;
				case "androidNotifyService":
					Recorder.actions.notifyService(req);
					break;
				case "setSpeakerOff":
					Recorder.actions.setSpeakerOff(req);
					break;
				case "recordPermission":
					Recorder.actions.recordPermission(req);
					break;
				case "recordStart":
					Recorder.actions.recordStart(req);
					break;
				case "recordStop":
					Recorder.actions.recordStop(req);
					break;
				case "recordAlive":
					Recorder.actions.recordAlive(req);
					break;
				case "pcmPlayer_create": //创建播放器
					PcmPlayer.create(req);
					break;
				case "pcmPlayer_destroy": //销毁播放器
					PcmPlayer.destroy(req);
					break;
				case "pcmPlayer_input": //输入PCM数据
					PcmPlayer.input(req);
					break;
				case "pcmPlayer_clearInput": //清除未播放的PCM数据
					PcmPlayer.clearInput(req);
					break;
				case "pcmPlayer_pause": //暂停播放
					PcmPlayer.pause(req);
					break;
				case "pcmPlayer_resume": //恢复播放
					PcmPlayer.resume(req);
					break;
				case "pcmPlayer_setVolume": //设置播放音量
					PcmPlayer.setVolume(req);
					break;
				case "debugInfo": //调试信息
					Recorder.actions.debugInfo(req);
					break;
				default:
					// An unknown action is answered with an error reply rather than ignored, so
					// the JS side always gets a response.
					RecorderLog.error("request", "request." + req.action + "不存在");
					req.response.put("message", "request." + req.action + "不存在");
					req.send(true);
					break;
			}
		}catch (Exception e) {
			// A handler failure is logged and sent back as an error; a failure while replying is
			// dropped.
			try {
				RecorderLog.error("request", "request." + req.action + "执行出错: " + e.toString());
				req.response.put("message", "request." + req.action + "执行出错: " + e.getMessage());
				req.send(true);
			}catch (Exception ignored) {
			}
		}
	}
	
	//录音通知栏服务
	public static Runnable RNS_CreateCall; //创建服务时被调用的方法
	public static Runnable RNS_DestroyCall; //销毁服务时被调用的方法
	public static RecNotifyService CurrentRNS; //当前通知栏服务实例
    /**
     * Only one instance is tracked at a time, through CurrentRNS, which is set in onCreate and
     * cleared on stop or destroy.
     */
    public static class RecNotifyService extends Service {
		
        private static final String Tag = "RecNotifyService";
		/**
		 * From O onward startForegroundService is tried first and startService is the fallback. A
		 * null result from startService is reported as an undeclared service and thrown. If an
		 * instance already exists, the pending create callback runs at once.
		 */
		public static void StartService(Context context) throws Exception {
			if (CurrentRNS == null) {
				Intent intent = new Intent(context, RecNotifyService.class);
				//启动服务
				isUseNew = false;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // isNew only marks that the O path was tried; onCreate uses it to label a
                    // fallback start.
                    isNew = true;
                    try {
                        if(context.startForegroundService(intent) != null) {
							isUseNew = true;
						}
                    }catch(Exception e) {
                        logger.error(Tag, "startForegroundService出错(已忽略)：" + e.toString());
                    }
                }
                if(!isUseNew) {
                    if(context.startService(intent) == null) {
						String errMsg = "AndroidManifest.xml中未声明" + RecNotifyService.class.getName() + "服务";
                        logger.error(Tag, errMsg);
                        throw new Exception(errMsg);
                    }
                }
                logger.info(Tag, "正在启动服务...");
			}else{
				if (RNS_CreateCall != null) { //服务已启动
					RNS_CreateCall.run();
					RNS_CreateCall = null;
				}
			}
		}
		public static void StopService() {
			// CurrentRNS is cleared before stopSelf. With no running instance, the destroy
			// callback runs directly, which cancels a start still in progress.
			RecNotifyService rns = CurrentRNS;
			CurrentRNS = null;
			if (rns != null) { //服务已启动：关闭服务
				rns.stopSelf();
			}else{
				if (RNS_DestroyCall != null) { //服务未启动或启动中：直接调用销毁事件（取消早期请求）
					RNS_DestroyCall.run();
					RNS_DestroyCall = null;
				}
			}
		}
		public boolean isForeground = false;
		private static boolean isNew, isUseNew;
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
        @Override
        public void onCreate() {
            super.onCreate();
            logger.info(Tag, "onCreate " + (isUseNew ? "startForegroundService" : "startService" + (isNew ? "(降级)" : "")));
			// Publishing the instance before firing RNS_CreateCall lets the callback find it; each
			// callback is nulled after one run.
			CurrentRNS = this;
			if (RNS_CreateCall != null) {
				RNS_CreateCall.run();
				RNS_CreateCall = null;
			}
        }
        @Override
        public void onDestroy() {
            super.onDestroy();
            logger.info(Tag, "onDestroy");
			CurrentRNS = null;
			if (RNS_DestroyCall != null) {
				RNS_DestroyCall.run();
				RNS_DestroyCall = null;
			}
        }
    }
}
