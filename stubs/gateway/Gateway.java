/*
 * Stand-in for the VPN gateway, which can't be had here: a program of its own.
 *   java stubs/gateway/Gateway.java gateway.properties
 * Config (a properties file):
 *   port       listening port on bind (default 127.0.0.1); 0 takes a free one, which is printed
 *   keystore, storepass   the PKCS#12 keystore (made with keytool) holding the TLS key
 *   users      name:answer[:answer...],...  the answers to the prompts, in order (the first is the password)
 *   methods    name|prompt[|prompt...];...  the login methods offered; empty offers none
 *   devreg     true: a user's first login registers a device first
 *   clientca   an X.509 certificate file: a client certificate signed by it is required
 *   pool, dns, routes   first address of the pool with its prefix (10.8.0.2/24), DNS server, routes
 * One line each way, fields split by tabs:
 *   gateway: LOGIN method..., DEVREG method..., CONFIG text, FAIL code    (method: name|prompt|prompt)
 *   client:  AUTH method user answer..., REG method user device-name device-id answer...
 */
package gateway;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Gateway {
	static final int NO_METHOD = 2, BAD_LOGIN = 37, DEVICE_REFUSED = 61;
	static final int CERT_REQUIRED = 67, CERT_UNTRUSTED = 69, CERT_EXPIRED = 70;

	private final Properties conf;
	private final SSLContext context;
	private final ServerSocket server;
	private final X509Certificate clientCa;
	private final Map<String, String[]> users = new LinkedHashMap<>();
	private final Map<String, String[]> methods = new LinkedHashMap<>();
	private final String offer;
	private final Map<String, String> devices = new ConcurrentHashMap<>();
	private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
	private final Set<Integer> leases = ConcurrentHashMap.newKeySet();

	public Gateway(Properties conf) throws Exception {
		this.conf = conf;
		for (String user : conf.getProperty("users", "").split(",")) {
			String[] parts = user.split(":");
			users.put(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
		}
		StringBuilder text = new StringBuilder();
		for (String method : conf.getProperty("methods", "").split(";")) {
			if (method.isEmpty())
				continue;
			String[] parts = method.split("\\|");
			methods.put(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
			text.append('\t').append(method);
		}
		offer = text.toString();
		String ca = conf.getProperty("clientca");
		if (ca != null) {
			try (InputStream in = new FileInputStream(ca)) {
				clientCa = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			}
		} else {
			clientCa = null;
		}
		char[] pass = conf.getProperty("storepass", "").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(conf.getProperty("keystore"))) {
			store.load(in, pass);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, pass);
		// Any client certificate passes the handshake; serve() checks it and answers with a code.
		TrustManager anyClient = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), new TrustManager[] { anyClient }, null);
		server = new ServerSocket(Integer.parseInt(conf.getProperty("port", "0")), 50,
				InetAddress.getByName(conf.getProperty("bind", "127.0.0.1")));
		Thread acceptor = new Thread(this::accept, "gateway");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The registered devices: user name to device name. */
	public Map<String, String> getDevices() {
		return devices;
	}

	/** How many client connections are open. */
	public int getSessionCount() {
		return sessions.size();
	}

	/** Closes the listening socket and every session. */
	public void stop() throws Exception {
		server.close();
		for (Socket session : sessions)
			session.close();
	}

	private void accept() {
		try {
			while (true) {
				Socket plain = server.accept();
				sessions.add(plain);
				Thread t = new Thread(() -> serve(plain), "gateway session");
				t.setDaemon(true);
				t.start();
			}
		} catch (Exception e) {
			// closed by stop()
		}
	}

	private void serve(Socket plain) {
		Integer lease = null;
		try (plain) {
			SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, null, plain.getPort(), true);
			socket.setUseClientMode(false);
			socket.setWantClientAuth(clientCa != null);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			int refusal = checkClient(socket);
			if (refusal != 0) {
				out.println("FAIL\t" + refusal);
				return;
			}
			out.println("LOGIN" + offer);
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.split("\t", -1);
				boolean register = f[0].equals("REG");
				if (f.length < 3 || !methods.containsKey(f[1])) {
					out.println("FAIL\t" + NO_METHOD);
					return;
				}
				String[] answers = Arrays.copyOfRange(f, Math.min(f.length, register ? 5 : 3), f.length);
				String[] prompts = methods.get(f[1]);
				String[] secrets = users.get(f[2]);
				if (secrets == null || secrets.length < prompts.length
						|| !Arrays.equals(answers, Arrays.copyOf(secrets, prompts.length))) {
					out.println("FAIL\t" + BAD_LOGIN);
					return;
				}
				if (register) {
					if (f.length < 5 || !f[3].matches("[\\w-]+")) {
						out.println("FAIL\t" + DEVICE_REFUSED);
						return;
					}
					devices.put(f[2], f[3]);
					out.println("LOGIN" + offer);
				} else if (Boolean.parseBoolean(conf.getProperty("devreg")) && !devices.containsKey(f[2])) {
					out.println("DEVREG" + offer);
				} else {
					lease = lease();
					out.println("CONFIG\t" + configuration(lease));
					while (in.read() != -1)
						;
					return;
				}
			}
		} catch (Exception e) {
			// the client or stop() closed the session
		} finally {
			sessions.remove(plain);
			if (lease != null)
				leases.remove(lease);
		}
	}

	private int checkClient(SSLSocket socket) {
		if (clientCa == null)
			return 0;
		X509Certificate cert;
		try {
			cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
		} catch (SSLPeerUnverifiedException e) {
			return CERT_REQUIRED;
		}
		try {
			cert.verify(clientCa.getPublicKey());
		} catch (Exception e) {
			return CERT_UNTRUSTED;
		}
		try {
			cert.checkValidity();
		} catch (Exception e) {
			return CERT_EXPIRED;
		}
		return 0;
	}

	/** The first free offset into the address pool. */
	private synchronized int lease() {
		int i = 0;
		while (!leases.add(i))
			i++;
		return i;
	}

	private String configuration(int lease) throws Exception {
		String[] pool = conf.getProperty("pool", "10.8.0.2/24").split("/");
		int first = ByteBuffer.wrap(InetAddress.getByName(pool[0]).getAddress()).getInt();
		String ip = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(first + lease).array()).getHostAddress();
		StringBuilder text = new StringBuilder("ip=" + ip + "/" + pool[1]);
		text.append(" dns=").append(conf.getProperty("dns", "10.8.0.1"));
		for (String route : conf.getProperty("routes", "10.8.0.0/24").split(","))
			text.append(" route=").append(route);
		return text.toString();
	}

	public static void main(String[] args) throws Exception {
		Properties conf = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			conf.load(in);
		}
		Gateway gateway = new Gateway(conf);
		System.out.println("gateway listening on port " + gateway.getPort());
		Thread.currentThread().join();
	}
}
