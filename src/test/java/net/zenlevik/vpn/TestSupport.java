package net.zenlevik.vpn;

import net.zenlevik.vpn.app.VPNHandler;
import net.zenlevik.vpn.app.VpnContext;
import net.zenlevik.vpn.cert.Global;
import net.zenlevik.vpn.cert.KeyManager;

/** Shared test helpers: a fresh app per test, keys, the gateway stand-in, waiting. */
public final class TestSupport {
	private TestSupport() {
	}

	/** The process outlives each test's app: stop the engine and drop the singletons. */
	public static void reset() throws Exception {
		if (VPNManager.getInstance() != null)
			VPNManager.getInstance().stopVPN();
		for (Class<?> c : new Class<?>[] { Global.class, VPNHandler.class, KeyManager.class, VPNManager.class,
				VpnContext.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("gInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}
}
