/*
 * Holds per-connection state shared across the app in one lazily created instance: the user name,
 * last error code, cancel flag, the offered AAAMethod list and the chosen method. It only stores
 * and returns values, and VPNHandler.startVpn resets the name, flag and error at each start.
 */
package net.zenlevik.vpn.app;

import net.zenlevik.vpn.VPNManager;

public class VpnContext {
	private static VpnContext gInstance=null;
	private String mUserName;
	private int mLastError;
	private VPNManager.AAAMethod[] mMethods;
	private VPNManager.AAAMethod mMethod;
	private boolean mCanceled;
	private VpnContext(){
		
	}
	
	public static VpnContext getInstance(){
		if (gInstance==null) {
			gInstance=new VpnContext();
		}
		
		return gInstance;
	}

	public String getUserName() {
		return mUserName;
	}

	public int getLastError() {
		return mLastError;
	}

	public VPNManager.AAAMethod[] getMethods() {
		return mMethods;
	}

	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public void setLastError(int mLastError) {
		this.mLastError = mLastError;
	}

	public void setMethods(VPNManager.AAAMethod[] mMethods) {
		this.mMethods = mMethods;
	}
	
	public void setCanceled(boolean canceled) {
		mCanceled = canceled;
	}
	
	public boolean getCanceled() {
		return mCanceled;
	}
	
	public VPNManager.AAAMethod getMethod() {
		return mMethod;
	}

	public void setMethod(VPNManager.AAAMethod method) {
		mMethod = method;
	}
	
	
}
