/*
 * Abstract hooks a subclass implements: the login and device-registration handlers return strings,
 * while the config, state-change and socket callbacks return int codes.
 */
package net.zenlevik.vpn;

abstract class NativeCallback {
	abstract String onVpnLogin(String request);
	abstract String onVpnDevReg(String request);
	abstract int onVpnConfigRequest(String request);
	abstract int onVpnConnected();
	abstract int onVpnDisconnected(int reason);
	abstract int onVpnConnecting();
	abstract int onVpnReconnecting();
	abstract int onVpnDisconnecting();
	abstract int onVpnConnectFailed(int reason);
	abstract int onVpnProtect(int socket);
}
