/*
 * Drives one VPN session between the app and the native engine. bindVPNServiceAndStartL3VPN keeps
 * the account and starts the engine with the shared Callback, at once when the service is already
 * bound, otherwise from onServiceConnected after binding. The engine then calls back into
 * Callback: configuration and socket-protect requests go to the bound L3VpnService, status changes
 * go through report, which updates mStatus and posts to the handler, and login or registration
 * requests block the calling thread in waitForLogin until loginWithMethod or stopVPN wakes it
 * through mLoginLock.
 */
package net.zenlevik.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;

import java.util.Arrays;

/**
 * Process-wide front of the VPN engine. It binds the VPN service, starts and stops the engine, and
 * turns the engine's callbacks into a status (0 idle, 1 connecting, 2 connected, 3 disconnecting,
 * 4 reconnecting) and into messages to the last handler set (1 connecting, 2 connected,
 * 3 disconnecting, 4 disconnected, 5 connect failed, 7 reconnecting, 9 login needed, 10 device
 * registration needed), each with "error" in its data.
 */
public class VPNManager {
	private static VPNManager gInstance = null;

	/**
	 * A login method the gateway offers: its name and prompts, and the user name, answers and
	 * device name filled in for it.
	 */
	public static class AAAMethod {
		private String mName;
		private String[] mPrompts;
		private String mUserName;
		private String[] mAnswers = new String[0];
		private String mDeviceName;

		AAAMethod(String name, String[] prompts) {
			mName = name;
			mPrompts = prompts;
		}

		public String getName() {
			return mName;
		}

		public String[] getPrompts() {
			return mPrompts;
		}

		public void setUserName(String userName) {
			mUserName = userName;
		}

		public void setAnswers(String[] answers) {
			mAnswers = answers;
		}

		public void setDeviceName(String deviceName) {
			mDeviceName = deviceName;
		}
	}

	private Context mContext;
	private Handler mHandler;
	private volatile int mStatus = 0;
	/**
	 * Updated only with nonzero errors, so it keeps the last failure across later successes;
	 * waitForLogin posts it with each login request, e.g. 37 after a wrong password.
	 */
	private volatile int mLastError = 0;
	private int mDeviceIdType;
	private volatile String mResources = "";
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the callbacks copy it into a
	 * local first so a disconnect between the check and the call cannot leave them calling on
	 * null.
	 */
	private volatile L3VpnService mService;
	private VPNAccount mAccount;
	private final Callback mCallback = new Callback();

	/**
	 * Guards the three fields below, which form the handshake between waitForLogin, which waits,
	 * and loginWithMethod or stopVPN, which set mLoginDone and notify.
	 */
	private final Object mLoginLock = new Object();
	private boolean mLoginDone;
	private boolean mLoginStopped;
	private AAAMethod mLoginMethod;

	private VPNManager(Context context) {
		mContext = context;
	}

	public static void initialize(Context context) {
		if (gInstance == null)
			gInstance = new VPNManager(context);
	}

	public static VPNManager getInstance() {
		return gInstance;
	}

	public synchronized void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setLogLevel(int level, int type) {
		NativeLib.setLogLevel(level, type);
	}

	/**
	 * 3: the device is identified by Settings.Secure.ANDROID_ID when it registers.
	 */
	public void setDeviceIdType(int type) {
		// Only 3 changes anything: getDeviceId returns an empty id for every other value.
		mDeviceIdType = type;
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * The configuration the gateway assigned, as text.
	 */
	public String getL3VpnResources() {
		return mResources;
	}

	/**
	 * Returns {error, suggestion} for an error code; both are empty for 0.
	 */
	public String[] getErrorInfo(int error) {
		// The checks run in order, so 75, 76 and 77 get their own texts before the 73 to 78 range
		// catches 73, 74 and 78; an unlisted code such as 72 falls through to "The connection
		// failed (error 72)."
		if (error == 0)
			return new String[] { "", "" };
		if (error == 1)
			return new String[] { "The gateway cannot be reached, or the connection to it was lost.",
					"Check the gateway address, the port and the network." };
		if (error == 37)
			return new String[] { "The user name or the password is wrong.", "Enter them again." };
		if (error == 41)
			return new String[] { "The connection was canceled by the user.", "" };
		if (61 <= error && error <= 65)
			return new String[] { "The gateway refused to register this device.",
					"Check the device name, or ask the gateway's administrator." };
		if (error == 67)
			return new String[] { "The gateway requires a client certificate.", "Choose a certificate." };
		if (error == 69)
			return new String[] { "The gateway does not trust the client certificate.", "Choose another certificate." };
		if (error == 70)
			return new String[] { "The client certificate has expired.", "Choose another certificate." };
		if (error == 71)
			return new String[] { "The client certificate cannot be read.", "Check the certificate and its password." };
		if (error == 75)
			return new String[] { "The gateway's certificate is not trusted.", "Connect only if you trust this gateway." };
		if (error == 76)
			return new String[] { "The gateway's certificate has expired.", "Connect only if you trust this gateway." };
		if (error == 77)
			return new String[] { "The gateway's certificate does not match its address.",
					"Check the gateway address." };
		if (73 <= error && error <= 78)
			return new String[] { "The gateway's certificate failed the check.", "Connect only if you trust this gateway." };
		return new String[] { "The connection failed (error " + error + ").",
				"Try again, or ask the gateway's administrator." };
	}

	/**
	 * Answers the pending login or registration request; null when no method can be chosen.
	 */
	public void loginWithMethod(AAAMethod method) {
		// Only a wait already in progress sees this answer: waitForLogin clears mLoginDone before
		// it posts, so a call made before the request arrives is ignored and the next request
		// waits for a new call.
		synchronized (mLoginLock) {
			mLoginMethod = method;
			mLoginDone = true;
			mLoginLock.notifyAll();
		}
	}

	public void stopVPN() {
		// The engine is told to stop first; then the stopped flag makes a pending waitForLogin
		// return null instead of a reply.
		NativeLib.stopVPN();
		synchronized (mLoginLock) {
			mLoginStopped = true;
			mLoginDone = true;
			mLoginLock.notifyAll();
		}
	}

	/**
	 * Binds the VPN service that answers the action in this package, then starts the engine with
	 * the account.
	 */
	public void bindVPNServiceAndStartL3VPN(String action, VPNAccount account) {
		mAccount = account;
		if (mService != null) {
			NativeLib.startVPN(account, mCallback);
			return;
		}
		Intent intent = new Intent(action).setPackage(mContext.getPackageName());
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast holds because L3VpnService.onBind returns its LocalBinder for any action
			// other than VpnService.SERVICE_INTERFACE.
			mService = ((L3VpnService.LocalBinder) binder).getService();
			NativeLib.startVPN(mAccount, mCallback);
		}

		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	/**
	 * Synchronized with setHandler so the handler cannot be swapped mid-post; with no handler the
	 * event is dropped, not queued.
	 */
	private synchronized void post(int what, int error, Object obj) {
		if (mHandler == null)
			return;
		Message msg = mHandler.obtainMessage(what, obj);
		Bundle data = new Bundle();
		data.putInt("error", error);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	private int report(int status, int what, int error) {
		mStatus = status;
		if (error != 0)
			mLastError = error;
		post(what, error, null);
		return 0;
	}

	/**
	 * Posts the offered methods ("LOGIN\tname|prompt|prompt\t...") and waits for loginWithMethod
	 * or stopVPN; returns the reply for the gateway, or null when stopped.
	 */
	private String waitForLogin(int what, String request, boolean register) {
		// For "LOGIN<tab>Local|Password" the first field is skipped and one method results, named
		// Local with the prompts ["Password"]; the pipe is escaped because split takes a regular
		// expression.
		String[] offers = request.split("\t");
		AAAMethod[] methods = new AAAMethod[offers.length - 1];
		for (int i = 1; i < offers.length; i++) {
			String[] parts = offers[i].split("\\|");
			methods[i - 1] = new AAAMethod(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
		}
		AAAMethod method;
		synchronized (mLoginLock) {
			mLoginDone = false;
			mLoginStopped = false;
			// Posting while holding the lock means loginWithMethod, which needs the same lock,
			// cannot mark the answer done before this thread is inside wait.
			post(what, mLastError, methods);
			try {
				while (!mLoginDone)
					mLoginLock.wait();
			} catch (InterruptedException e) {
				return null;
			}
			if (mLoginStopped)
				return null;
			method = mLoginMethod;
		}
		// E.g. AUTH, Local, alice, pw1 joined by tabs; a registration adds the device name and
		// getDeviceId after the user name, and a null method leaves only AUTH or REG.
		StringBuilder reply = new StringBuilder(register ? "REG" : "AUTH");
		if (method != null) {
			reply.append('\t').append(method.mName).append('\t').append(method.mUserName);
			if (register)
				reply.append('\t').append(method.mDeviceName).append('\t').append(getDeviceId());
			for (String answer : method.mAnswers)
				reply.append('\t').append(answer);
		}
		return reply.toString();
	}

	private String getDeviceId() {
		if (mDeviceIdType == 3)
			return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return "";
	}

	private class Callback extends NativeCallback {
		String onVpnLogin(String request) {
			return waitForLogin(9, request, false);
		}

		String onVpnDevReg(String request) {
			return waitForLogin(10, request, true);
		}

		/**
		 * The text is kept for getL3VpnResources even when no service is bound; the engine then
		 * gets -1 instead of a descriptor.
		 */
		int onVpnConfigRequest(String request) {
			mResources = request;
			L3VpnService service = mService;
			return service == null ? -1 : service.establish(request);
		}

		int onVpnConnected() {
			return report(2, 2, 0);
		}

		int onVpnDisconnected(int reason) {
			// The interface is closed before the status drops to idle, so a reader seeing status 0
			// finds no interface left open.
			L3VpnService service = mService;
			if (service != null)
				service.closeInterface();
			return report(0, 4, reason);
		}

		int onVpnConnecting() {
			return report(1, 1, 0);
		}

		int onVpnReconnecting() {
			return report(4, 7, 0);
		}

		int onVpnDisconnecting() {
			return report(3, 3, 0);
		}

		int onVpnConnectFailed(int reason) {
			return report(0, 5, reason);
		}

		int onVpnProtect(int socket) {
			L3VpnService service = mService;
			// VpnService.protect keeps the engine's own socket out of the tunnel so its traffic is
			// not routed back into the VPN; 0 means done, -1 failed or no service.
			return service != null && service.protect(socket) ? 0 : -1;
		}
	}
}
