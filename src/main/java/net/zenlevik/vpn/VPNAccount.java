/*
 * Carries one connection's settings as plain fields with no checks: each setter stores its value
 * as given, and VPNManager passes the whole object to the engine when it starts a session.
 */
package net.zenlevik.vpn;

/**
 * What one connection needs: the gateway, the credentials, the client certificate and the flags of
 * the speed tunnel and of the server certificate check.
 */
public class VPNAccount {
	/**
	 * Fields never set stay null, 0 or false; nothing here supplies defaults, so an account
	 * without setPort reaches the engine with port 0.
	 */
	private String mUsername;
	private String mHost;
	private int mPort;
	private String mPassword;
	private String mCertPath;
	private String mCertPass;
	private boolean mEnableUdp;
	private boolean mEncryptUdp;
	private boolean mVerifySvrCert;

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getHost() {
		return mHost;
	}

	public void setHost(String host) {
		mHost = host;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		mPort = port;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getCertPath() {
		return mCertPath;
	}

	public void setCertPath(String certPath) {
		mCertPath = certPath;
	}

	public String getCertPass() {
		return mCertPass;
	}

	public void setCertPass(String certPass) {
		mCertPass = certPass;
	}

	public boolean getEnableUdp() {
		return mEnableUdp;
	}

	public void setEnableUdp(boolean enableUdp) {
		mEnableUdp = enableUdp;
	}

	public boolean getEncryptUdp() {
		return mEncryptUdp;
	}

	public void setEncryptUdp(boolean encryptUdp) {
		mEncryptUdp = encryptUdp;
	}

	public boolean getVerifySvrCert() {
		return mVerifySvrCert;
	}

	public void setVerifySvrCert(boolean verifySvrCert) {
		mVerifySvrCert = verifySvrCert;
	}
}
