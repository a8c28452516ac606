/*
 * Answers GET with the remaining alarm seconds from a system service in another package. It starts
 * and binds that service, then polls until the connection callback supplies the AIDL proxy. It
 * writes the proxy's string as the JSON body and then unbinds.
 */
package fm.whistle.webservice.servlet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import fm.whistle.SystemAlarmAIDL;
import fm.whistle.WhistleApplication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AlarmServlet extends HttpServlet {
	/**
	 * Written by the connection callbacks on the main thread and read by the request thread, hence
	 * volatile.
	 */
	volatile SystemAlarmAIDL aidl;

	@Override
	public final void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
		try {
			resp.setContentType("application/json");
			resp.setCharacterEncoding("utf-8");
			resp.setStatus(HttpServletResponse.SC_OK);
			// aidl get remaining time

			Intent intent = new Intent();
			intent.setComponent(new ComponentName("fm.whistle.systemsetting",
					"fm.whistle.systemsetting.aidl.SystemAlarmService"));
			WhistleApplication.getAppContext().startService(intent);
			WhistleApplication.getAppContext().bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
			try {
				// the binding comes on the main thread: wait for it, up to 5 s
				for (int i = 0; i < 50 && aidl == null; i++) Thread.sleep(100);
				// If no proxy arrived within the wait, this throws NullPointerException and the
				// request ends with status 500.
				String result = aidl.getRemainingSeconds();
				resp.getWriter().write(result);
			} finally {
				// Unbinding runs on every path, including when the call fails.
				WhistleApplication.getAppContext().unbindService(serviceConnection);
			}
		} catch (Exception e) {
			Log.e("Servlet", e.getMessage());
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}	
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			aidl = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			aidl = SystemAlarmAIDL.Stub.asInterface(service);
			
		}
	};

}
