package net.zenlevik.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import gateway.Gateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import net.zenlevik.vpn.app.MainActivity;
import net.zenlevik.vpn.app.VPNHandler;
import net.zenlevik.vpn.app.VpnContext;
import net.zenlevik.vpn.cert.Global;
import net.zenlevik.vpn.cert.KeyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared test helpers: keys made with keytool, the gateway stand-in, the host's part, waiting. */
public final class TestSupport {
	public static final String PASS = "changeit";
	private static final File KEYS = new File("target/test-keys");
	private static final List<Gateway> GATEWAYS = new ArrayList<>();

	private TestSupport() {
	}

	/** A self-signed PKCS#12 key made once with keytool, password PASS. */
	public static synchronized File keystore(String name) throws Exception {
		File file = new File(KEYS, name + ".p12");
		if (!file.exists()) {
			KEYS.mkdirs();
			Process p = new ProcessBuilder("keytool", "-genkeypair", "-keystore", file.getPath(), "-storetype",
					"PKCS12", "-storepass", PASS, "-keypass", PASS, "-alias", name, "-keyalg", "RSA", "-dname",
					"CN=" + name + ",O=Test Org,OU=Test Unit", "-validity", "365").inheritIO().start();
			if (p.waitFor() != 0)
				fail("keytool failed");
		}
		return file;
	}

	/** The certificate of a keystore, written as a DER file. */
	public static File certificate(String name) throws Exception {
		File file = new File(KEYS, name + ".cer");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore(name)); OutputStream out = new FileOutputStream(file)) {
			store.load(in, PASS.toCharArray());
			out.write(store.getCertificate(name).getEncoded());
		}
		return file;
	}

	/**
	 * Starts the gateway stand-in on a free loopback port with the key "gateway", which the tests
	 * trust, the user alice (password pw1, PIN 1234) and one method of one prompt, each overridable
	 * as key=value; and does the host's part of binding the VPN service.
	 */
	public static Gateway gateway(String... settings) throws Exception {
		System.setProperty("javax.net.ssl.trustStore", keystore("gateway").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		Properties conf = new Properties();
		conf.setProperty("keystore", keystore("gateway").getPath());
		conf.setProperty("storepass", PASS);
		conf.setProperty("users", "alice:pw1:1234");
		conf.setProperty("methods", "Local|Password");
		for (String setting : settings) {
			String[] pair = setting.split("=", 2);
			conf.setProperty(pair[0], pair[1]);
		}
		Gateway gateway = new Gateway(conf);
		GATEWAYS.add(gateway);

		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("net.zenlevik.vpn.IVpnService").setPackage(app.getPackageName());
		IBinder binder = Robolectric.buildService(L3VpnService.class, intent).create().get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, L3VpnService.class), binder);
		return gateway;
	}

	/** MainActivity with the saved host, port, user and password. */
	public static MainActivity mainScreen(int port, String user, String password) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("host", "127.0.0.1").putString("port", "" + port).putString("user", user)
				.putString("pass", password).commit();
		return Robolectric.setupActivity(MainActivity.class);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	/** The process outlives each test's app: stop the engine and gateways, drop the singletons. */
	public static void reset() throws Exception {
		VPNManager manager = VPNManager.getInstance();
		if (manager != null) {
			manager.setHandler(null);
			manager.stopVPN();
			for (int i = 0; i < 100 && manager.getStatus() != 0; i++)
				Thread.sleep(50);
		}
		for (Gateway gateway : GATEWAYS)
			gateway.stop();
		GATEWAYS.clear();
		for (Class<?> c : new Class<?>[] { Global.class, VPNHandler.class, KeyManager.class, VPNManager.class,
				VpnContext.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("gInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}
}
