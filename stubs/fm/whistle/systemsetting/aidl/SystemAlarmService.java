// Stand-in for the SystemAlarmService of the system settings app (package fm.whistle.systemsetting): its sleep timer.
package fm.whistle.systemsetting.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import fm.whistle.SystemAlarmAIDL;

/**
 * setSleepSeconds starts a sleep timer of that many seconds (0 or less cancels it);
 * getRemainingSeconds answers the whole seconds left, "0" when none runs.
 */
public class SystemAlarmService extends Service {
    private long mSleepAt = 0;

    private final SystemAlarmAIDL.Stub mBinder = new SystemAlarmAIDL.Stub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public String getRemainingSeconds() {
            synchronized (SystemAlarmService.this) {
                long left = mSleepAt - SystemClock.elapsedRealtime();
                return String.valueOf(left > 0 ? (left + 999) / 1000 : 0);
            }
        }

        @Override
        public boolean setSleepSeconds(int seconds) {
            synchronized (SystemAlarmService.this) {
                mSleepAt = seconds > 0 ? SystemClock.elapsedRealtime() + seconds * 1000L : 0;
                return true;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
