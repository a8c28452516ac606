// Stand-in for the ApkListService of the app manager app (fm.whistle.appmanager), which cannot be had.
package fm.whistle.appmanager.aidl;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import fm.whistle.ApkListAIDL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers getApkList with the third-party apps installed on this device, as read from the
 * PackageManager: a JSON array of {"packageName": ..., "installed": 1}. System apps and the
 * Whistle apps themselves (fm.whistle.*) are not listed.
 */
public class ApkListService extends Service {
    private final ApkListAIDL.Stub mBinder = new ApkListAIDL.Stub() {
        @Override
        public String getApkList() {
            JSONArray apps = new JSONArray();
            for (PackageInfo info : getPackageManager().getInstalledPackages(0)) {
                ApplicationInfo app = info.applicationInfo;
                if (info.packageName.startsWith("fm.whistle.")
                        || (app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0))
                    continue;
                try {
                    apps.put(new JSONObject().put("packageName", info.packageName).put("installed", 1));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            return apps.toString();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
