/*
 * Switches the app's playback source, kept in WhistleApplication.currentSource, by first stopping
 * whatever the old source is doing and then storing the new one. Leaving source 0 kills the
 * packages named by an app-manager service reached over AIDL. Leaving 1 pauses PlaybackService,
 * leaving 2 broadcasts a DLNA pause, and leaving 3 broadcasts an airaudio stop. Afterwards the new
 * source is stored, isCurrentSourceNative is set, and for any source except 0 the media session is
 * re-initialised. The package list comes from binding to ApkListService, waiting briefly, and
 * parsing the JSON its AIDL call returns.
 */
package org.videolan.vlc.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.elvishew.xlog.XLog;

import fm.whistle.ApkListAIDL;
import fm.whistle.PlaybackService;
import fm.whistle.WhistleApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaSourceUtils {
	/**
	 * A single static connection is shared by every call to getPackageList. Its callbacks are the
	 * only code that sets or clears aidl.
	 */
	private static ServiceConnection serviceConnection= new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			aidl = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			aidl = ApkListAIDL.Stub.asInterface(service);
		}
	};
	/**
	 * Holds the proxy from the last onServiceConnected and stays null until the first connection
	 * arrives.
	 */
	private static ApkListAIDL aidl;

	public static void switchWithSource(Context context, int src) {
        // Asking for the current source again does nothing: there is no stop step and no session
        // re-init.
        if (WhistleApplication.currentSource != src) {
            Log.i("MediaSourceUtils", "===========>switching to source:"
                    + src);
            try {
                // Stop steps are chosen by the old source, and all of them run before
                // currentSource is overwritten.
                if (WhistleApplication.currentSource == 2) stopDLNA();
                if (WhistleApplication.currentSource == 0) {
                	kill3rdPartyApp(context);
                }
                if (WhistleApplication.currentSource == 1) {
                    try {
                    	PlaybackService service = PlaybackService.getService();
                    	if (service != null) {
                    		service.pause();
                    	}
                    } catch (Exception e) {
                    	Log.e("MediaSourceUtils", "pause whistle player failed:" + e.toString());
                    }
                }
                if (WhistleApplication.currentSource == 2) stopDLNA();
                if(WhistleApplication.currentSource == 3){
                    Intent intent = new Intent("fm.whistle.airaudio.STOP");
                    WhistleApplication.getAppContext().sendBroadcast(intent);
                }
                // Any exception escaping the stop steps jumps to the catch below, so currentSource
                // keeps its old value and no re-init runs.
                WhistleApplication.currentSource = src;
                // Every source other than 0 is marked native, and only those re-initialise the
                // media session after switching.
                if (src != 0) {
                    WhistleApplication.isCurrentSourceNative = true;
                    //更新media
					if(PlaybackService.getService() != null)
						PlaybackService.getService().initMediaSession();// 媒体切换后需要init一下播放控制
                } else {
                    WhistleApplication.isCurrentSourceNative = false;
                }
            } catch (Exception e){
                Log.e("MediaSourceUtils", "switchWithSource: "+Log.getStackTraceString(e));
            }
        }
    }

    /**
     * For each listed package three stops are tried in turn. An exception ends the attempts for
     * that package only, and the loop goes on to the next one. The finally block logs every
     * package, whether or not its attempts failed.
     */
    private static void kill3rdPartyApp(Context context) {
        ArrayList<String> proList = getPackageList(context);
        XLog.i(proList);
        ActivityManager aManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (int i = 0; i < proList.size(); i++) {
            try {
                aManager.killBackgroundProcesses(proList.get(i));
                aManager.restartPackage(proList.get(i));
                // forceStopPackage is looked up by reflection on every iteration. If the lookup or
                // the invoke fails, the catch above logs it.
                Method method = Class.forName("android.app.ActivityManager").getMethod("forceStopPackage", String.class);
                method.setAccessible(true);
                method.invoke(aManager, proList.get(i));
            } catch (Exception e){
                Log.i("Proccess", "try to kill process failed:"+e.getMessage());
            } finally {
                Log.i("Proccess", "try to kill process:"+proList.get(i));
            }

        }
    }


    private static void stopDLNA() {
        Intent i = new Intent("fm.whistle.droiddlna.action.dmr");
        i.putExtra("helpAction", "fm.whistle.droiddlna.action.pause");
        WhistleApplication.getAppContext().sendBroadcast(i);
    }

    /**
     * Returns an empty list, or only the entries gathered before an error, whenever the bind, the
     * AIDL call or the JSON parsing throws.
     */
    private static ArrayList<String> getPackageList(Context context){

        ArrayList<String> packageList=new ArrayList<>();
        Intent intent = new Intent();

        // The service is addressed by explicit package and class name, so the call depends on that
        // app being installed.
        intent.setComponent(new ComponentName("fm.whistle.appmanager", "fm.whistle.appmanager.aidl.ApkListService"));
        try {
            context.startService(intent);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            String apkList;
            try {
                // aidl is assigned only in onServiceConnected. If it is still null here, the call
                // throws and the catch returns, the binding undone.
                Thread.sleep(100);
                apkList = aidl.getApkList();
            } finally {
                // Unbinding sits in finally, so the binding made above is released even when
                // getApkList throws.
                context.unbindService(serviceConnection);
            }
            XLog.i(apkList);

            // Expects a JSON array of objects. For example,
            // [{"installed":1,"packageName":"a.b"},{"installed":0,"packageName":"c.d"}] yields
            // ["a.b"].
            JSONArray jsonArray = new JSONArray(apkList);
            for(int i=0;i<jsonArray.length();i++){
                // optJSONObject gives null for an entry that is not an object. The next line then
                // throws, and the catch returns the packages gathered so far.
                JSONObject app=jsonArray.optJSONObject(i);
                int installed=app.optInt("installed");
                String packageName=app.optString("packageName");
                // optInt defaults to 0 and optString to "", so an entry missing either key is left
                // out.
                if(installed>0 && ! packageName.equals("") ) {
                    packageList.add(packageName);
                }
            }
        } catch (Exception e ){
            XLog.e("get package list failed:" + Log.getStackTraceString(e));
        }
        return packageList;
    }
}
