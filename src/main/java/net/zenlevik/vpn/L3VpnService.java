package net.zenlevik.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The VPN service that VPNManager binds with the action net.zenlevik.vpn.IVpnService: it builds the
 * VPN interface from the configuration the gateway assigned and protects the engine's sockets.
 */
public class L3VpnService extends VpnService {
	private static final String Tag = "L3VpnService";
	private final IBinder mBinder = new LocalBinder();
	private ParcelFileDescriptor mInterface;

	public class LocalBinder extends Binder {
		L3VpnService getService() {
			return L3VpnService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (SERVICE_INTERFACE.equals(intent.getAction()))
			return super.onBind(intent);
		return mBinder;
	}

	/**
	 * Builds the interface from "ip=10.8.0.2/24 dns=10.8.0.1 route=10.8.0.0/24" and
	 * returns its file descriptor, or -1 when none can be built.
	 */
	synchronized int establish(String config) {
		closeInterface();
		Builder builder = new Builder();
		try {
			for (String item : config.split(" ")) {
				String[] pair = item.split("=", 2);
				String[] address = pair[1].split("/");
				if (pair[0].equals("ip"))
					builder.addAddress(InetAddress.getByName(address[0]), Integer.parseInt(address[1]));
				else if (pair[0].equals("route"))
					builder.addRoute(InetAddress.getByName(address[0]), Integer.parseInt(address[1]));
				else if (pair[0].equals("dns"))
					builder.addDnsServer(InetAddress.getByName(pair[1]));
			}
			mInterface = builder.setSession(getPackageName()).establish();
		} catch (Exception e) {
			Log.e(Tag, "establish " + e.getMessage());
		}
		return mInterface == null ? -1 : mInterface.getFd();
	}

	synchronized void closeInterface() {
		if (mInterface != null) {
			try {
				mInterface.close();
			} catch (IOException e) {
				Log.e(Tag, "closeInterface " + e.getMessage());
			}
			mInterface = null;
		}
	}
}
