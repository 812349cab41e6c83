/*
 * Stand-in for the native VPN engine, which can't be had here: its entry points, written in Java.
 * A worker thread connects over TLS to the gateway (see stubs/gateway/Gateway.java for the lines
 * they exchange), logs in, hands the assigned configuration to onVpnConfigRequest, reports the
 * connection's states and reconnects a few times when the gateway connection drops. The socket
 * redirects relay on loopback straight to the remote host. It carries no packets through the VPN
 * interface, so it has no socket to hand to onVpnProtect.
 */
package net.zenlevik.vpn;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Static entry points share one Session in sSession: startVPN starts its thread, and stopVPN sets
 * its stop flag, closes its socket and interrupts it, so a blocked read or a retry sleep ends
 * early. The session reports onVpnConnecting, then onVpnConnected after each login, and after a
 * dropped gateway connection tries up to RETRIES reconnects RETRY_MS apart before reporting
 * onVpnDisconnected with the last error, or 0 once stopped. If the first connect fails after a
 * stop, onVpnConnectFailed gets 41 instead of the connect error. Each proxy entry runs its relay
 * on daemon threads: TCP pumps each accepted connection both ways on two threads, and UDP sends
 * what the remote host returns to the last other sender. Log lines pass only at or above the level
 * given to setLogLevel.
 */
final class NativeLib {
	private static final String Tag = "NativeLib";
	private static final int RETRIES = 5;
	private static final long RETRY_MS = 1000;
	private static int sLogLevel = Log.INFO;
	private static Session sSession;

	private NativeLib() {
	}

	static void setLogLevel(int level, int type) {
		sLogLevel = level;
	}

	static void log(int priority, String msg) {
		if (priority >= sLogLevel)
			Log.println(priority, Tag, msg);
	}

	/** One session at a time: a start while one runs, until it has reported its end, starts nothing. */
	static synchronized void startVPN(VPNAccount account, NativeCallback callback) {
		if (sSession != null && !sSession.mEnded)
			return;
		sSession = new Session(account, callback);
		sSession.start();
	}

	static synchronized void stopVPN() {
		if (sSession != null)
			sSession.shutdown();
	}

	/** Returns {error, IPv4 address, port} of a loopback relay to host and the byte-swapped port. */
	static int[] tcpProxyEntryCreate(String host, int port) {
		int remotePort = SocketRedirect.portNet2Host(port);
		try {
			ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			daemon(() -> {
				while (true) {
					Socket client = server.accept();
					Socket remote;
					try {
						remote = new Socket(host, remotePort);
					} catch (IOException e) {
						log(Log.ERROR, "tcp proxy " + e);
						client.close();
						continue;
					}
					pump(client, remote);
					pump(remote, client);
				}
			});
			return new int[] { 0, 0x7F000001, server.getLocalPort() };
		} catch (IOException e) {
			log(Log.ERROR, "tcp proxy " + e);
			return new int[] { 1, 0, 0 };
		}
	}

	static int[] udpProxyEntryCreate(String host, int port) {
		InetSocketAddress remote = new InetSocketAddress(host, SocketRedirect.portNet2Host(port));
		try {
			DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			daemon(() -> {
				byte[] buf = new byte[65536];
				SocketAddress client = null;
				while (true) {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);
					if (!packet.getSocketAddress().equals(remote)) {
						client = packet.getSocketAddress();
						socket.send(new DatagramPacket(buf, packet.getLength(), remote));
					} else if (client != null) {
						socket.send(new DatagramPacket(buf, packet.getLength(), client));
					}
				}
			});
			return new int[] { 0, 0x7F000001, socket.getLocalPort() };
		} catch (IOException e) {
			log(Log.ERROR, "udp proxy " + e);
			return new int[] { 1, 0, 0 };
		}
	}

	interface Job {
		void run() throws Exception;
	}

	private static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				log(Log.DEBUG, "relay ended " + e);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static void pump(Socket from, Socket to) {
		daemon(() -> {
			try (InputStream in = from.getInputStream()) {
				OutputStream out = to.getOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;)
					out.write(buf, 0, n);
				to.shutdownOutput();
			}
		});
	}

	private static final TrustManager TRUST_ALL = new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	};

	/** One connection attempt and its reconnects, on its own thread. */
	private static final class Session extends Thread {
		private final VPNAccount mAccount;
		private final NativeCallback mCallback;
		private volatile boolean mStopped;
		private volatile boolean mEnded;
		private volatile Socket mSocket;

		Session(VPNAccount account, NativeCallback callback) {
			mAccount = account;
			mCallback = callback;
		}

		void shutdown() {
			mStopped = true;
			close();
			interrupt();
		}

		private void close() {
			try {
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
				log(Log.DEBUG, "close " + e);
			}
		}

		@Override
		public void run() {
			mCallback.onVpnConnecting();
			int error = connect();
			if (error != 0) {
				close();
				mEnded = true;
				mCallback.onVpnConnectFailed(mStopped ? 41 : error);
				return;
			}
			while (true) {
				mCallback.onVpnConnected();
				try {
					while (mSocket.getInputStream().read() != -1)
						;
				} catch (IOException e) {
					log(Log.DEBUG, "gateway connection " + e);
				}
				close();
				if (mStopped) {
					mCallback.onVpnDisconnecting();
					mEnded = true;
					mCallback.onVpnDisconnected(0);
					return;
				}
				mCallback.onVpnReconnecting();
				error = 1;
				for (int i = 0; i < RETRIES && error != 0 && !mStopped; i++) {
					try {
						Thread.sleep(RETRY_MS);
					} catch (InterruptedException e) {
						break;
					}
					error = connect();
				}
				if (error != 0 || mStopped) {
					close();
					mEnded = true;
					mCallback.onVpnDisconnected(mStopped ? 0 : error);
					return;
				}
			}
		}

		/** Connects and logs in; returns 0 once the configuration is handed on, else an error code. */
		private int connect() {
			String host = mAccount.getHost();
			int port = mAccount.getPort();
			log(Log.INFO, "connect " + host + ":" + port + " udp " + mAccount.getEnableUdp() + " encrypt "
					+ mAccount.getEncryptUdp());
			KeyManager[] keyManagers = null;
			if (mAccount.getCertPath() != null) {
				try (InputStream in = new FileInputStream(mAccount.getCertPath())) {
					char[] pass = mAccount.getCertPass() == null ? new char[0] : mAccount.getCertPass().toCharArray();
					KeyStore store = KeyStore.getInstance("PKCS12");
					store.load(in, pass);
					KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					factory.init(store, pass);
					keyManagers = factory.getKeyManagers();
				} catch (Exception e) {
					log(Log.ERROR, "client certificate " + e);
					return 71;
				}
			}
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(keyManagers, mAccount.getVerifySvrCert() ? null : new TrustManager[] { TRUST_ALL }, null);
				Socket plain = new Socket();
				mSocket = plain;
				plain.connect(new InetSocketAddress(host, port), 10000);
				SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true);
				try {
					socket.startHandshake();
				} catch (SSLHandshakeException e) {
					log(Log.ERROR, "handshake " + e);
					return mAccount.getVerifySvrCert() ? 75 : 1;
				}
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				boolean loggedInAlone = false;
				for (String line; (line = in.readLine()) != null;) {
					String[] fields = line.split("\t");
					String reply = null;
					if (fields[0].equals("CONFIG")) {
						mCallback.onVpnConfigRequest(fields[1]);
						return 0;
					} else if (fields[0].equals("FAIL")) {
						return Integer.parseInt(fields[1]);
					} else if (fields[0].equals("DEVREG")) {
						reply = mCallback.onVpnDevReg(line);
					} else if (!loggedInAlone && fields.length == 2 && fields[1].split("\\|").length == 2) {
						// One method with one prompt: the account's user name and password answer it.
						loggedInAlone = true;
						reply = "AUTH\t" + fields[1].split("\\|")[0] + "\t" + mAccount.getUsername() + "\t"
								+ mAccount.getPassword();
					} else {
						reply = mCallback.onVpnLogin(line);
					}
					if (reply == null || mStopped)
						return 41;
					out.println(reply);
				}
			} catch (Exception e) {
				log(Log.ERROR, "gateway " + e);
			}
			return 1;
		}
	}
}
