/*
 * Robolectric tests that run the whole app against a local test gateway from TestSupport.gateway,
 * either by clicking the main screen's VPN button or by sending ACTION_CONTROL broadcasts. Each
 * test waits with TestSupport.waitFor, which idles the main looper so posted handler messages
 * reach the screen, and then checks texts, alerts, toasts or VPNManager's status. tearDown stops
 * the engine and gateways and drops the singletons, so the next test does not see this one's
 * session.
 */
package net.zenlevik.vpn;

import static net.zenlevik.vpn.TestSupport.gateway;
import static net.zenlevik.vpn.TestSupport.mainScreen;
import static net.zenlevik.vpn.TestSupport.text;
import static net.zenlevik.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import gateway.Gateway;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.zenlevik.vpn.app.MainActivity;
import net.zenlevik.vpn.cert.CertInfo;
import net.zenlevik.vpn.cert.KeyManager;
import net.zenlevik.vpn.standalone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	private static void connect(MainActivity main) {
		// The same button connects and disconnects, its text flipping between Connect and
		// Disconnect.
		main.findViewById(R.id.buttonVPN).performClick();
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void connectShowsConfigurationThenDisconnects() throws Exception {
		// The pool and route settings override the gateway's defaults, so the asserted
		// configuration shows that the assigned address and both routes reach the screen.
		Gateway gw = gateway("pool=10.9.0.5/24", "routes=10.9.0.0/24,192.168.7.0/24");
		MainActivity main = mainScreen(gw.getPort(), "alice", "pw1");
		connect(main);
		waitFor(() -> text(main, R.id.textStatus).equals("Connected"));
		// Same space-separated form that L3VpnService.establish parses; dns keeps the gateway's
		// default 10.8.0.1.
		assertEquals("ip=10.9.0.5/24 dns=10.8.0.1 route=10.9.0.0/24 route=192.168.7.0/24",
				text(main, R.id.textConfiguration));
		assertEquals("Disconnect", text(main, R.id.buttonVPN));

		connect(main);
		waitFor(() -> text(main, R.id.buttonVPN).equals("Connect"));
		assertEquals("", text(main, R.id.textStatus));
		assertEquals(0, VPNManager.getInstance().getStatus());
	}

	@Test
	public void failedConnectsShowTheirAlerts() throws Exception {
		Gateway gw = gateway();
		MainActivity main = mainScreen(gw.getPort(), "alice", "wrong");
		connect(main);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.user_pwd_error), alertMessage());

		// Binding and closing a server socket yields a loopback port with no listener, so the
		// connect is refused and the network_error alert is expected.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		ShadowAlertDialog.reset();
		MainActivity unreachable = mainScreen(closed.getLocalPort(), "alice", "pw1");
		connect(unreachable);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.network_error), alertMessage());

		// An empty methods setting leaves the gateway offering no login method, which must show
		// server_config_error.
		Gateway noMethod = gateway("methods=");
		ShadowAlertDialog.reset();
		MainActivity misconfigured = mainScreen(noMethod.getPort(), "alice", "pw1");
		connect(misconfigured);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.server_config_error), alertMessage());
	}

	@Test
	public void untrustedServerCertificateAsksThenConnects() throws Exception {
		Gateway gw = gateway("keystore=" + TestSupport.keystore("untrusted").getPath());
		MainActivity main = mainScreen(gw.getPort(), "alice", "pw1");
		connect(main);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.cer_untrust_error), alertMessage());
		// Accepting the warning lets the same attempt go on to Connected without another click.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(main, R.id.textStatus).equals("Connected"));
	}

	@Test
	public void droppedGatewayReconnects() throws Exception {
		Gateway gw = gateway();
		MainActivity main = mainScreen(gw.getPort(), "alice", "pw1");
		connect(main);
		waitFor(() -> text(main, R.id.textStatus).equals("Connected"));
		// Stopping the gateway mid-session should bring Reconnecting…, and a new gateway on the
		// same port should bring the session back.
		gw.stop();
		waitFor(() -> text(main, R.id.textStatus).equals("Reconnecting…"));
		Gateway again = gateway("port=" + gw.getPort());
		waitFor(() -> text(main, R.id.textStatus).equals("Connected"));

		again.stop();
		waitFor(() -> text(main, R.id.buttonVPN).equals("Connect"));
		// When the restored gateway goes away too, the session ends and the configuration line
		// shows the message of error 1.
		assertTrue(text(main, R.id.textConfiguration).contains(VPNManager.getInstance().getErrorInfo(1)[0]));
	}

	@Test
	public void clientCertificateIsRequiredAndUsed() throws Exception {
		// clientca makes the gateway trust only client's self-signed certificate, so a connect
		// with none chosen stops at the cer_select alert.
		Gateway gw = gateway("clientca=" + TestSupport.certificate("client").getPath());
		MainActivity main = mainScreen(gw.getPort(), "alice", "pw1");
		connect(main);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.cer_select), alertMessage());

		String p12 = TestSupport.keystore("client").getPath();
		CertInfo cert = KeyManager.getInstance().loadPKCS12(p12, TestSupport.PASS);
		cert.setAlias("mine");
		// The key is installed under the alias mine, and typing that alias into the certificate
		// field selects it for the next connect.
		KeyManager.getInstance().installPKCS12(cert, p12, false, null);
		((TextView) main.findViewById(R.id.txtCertVal)).setText("mine");
		// A wrong key password must bring wrong_cert_pwd; the right one then connects.
		connectWithCertPassword(main, "wrong");
		assertEquals(main.getString(R.string.wrong_cert_pwd), alertMessage());
		connectWithCertPassword(main, TestSupport.PASS);
		waitFor(() -> text(main, R.id.textStatus).equals("Connected"));
	}

	/** Connect, then answer the certificate password dialog. */
	private static void connectWithCertPassword(MainActivity main, String password) {
		connect(main);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((TextView) ask.findViewById(R.id.edtPwd)).setText(password);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static Intent control(int port, String password) {
		return new Intent("net.zenlevik.vpn.ACTION_CONTROL").putExtra("Host", "127.0.0.1").putExtra("Port", port)
				.putExtra("Username", "alice").putExtra("Password", password);
	}

	@Test
	public void broadcastStartsAndStopsTheVpn() throws Exception {
		Gateway gw = gateway();
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(control(gw.getPort(), "pw1"));
		// Sent twice on purpose, while the first start is still under way.
		app.sendBroadcast(control(gw.getPort(), "pw1"));
		waitFor(() -> VPNManager.getInstance().getStatus() == 2);
		assertTrue(VPNManager.getInstance().getL3VpnResources().startsWith("ip=10.8.0.2/24"));
		app.sendBroadcast(new Intent("net.zenlevik.vpn.ACTION_CONTROL").putExtra("STOPVPN", true));
		waitFor(() -> VPNManager.getInstance().getStatus() == 0);
		// The second start while the first session ran started nothing, so no session is left.
		waitFor(() -> gw.getSessionCount() == 0);

		// Without the verify extra the server certificate is still verified.
		app.sendBroadcast(control(gateway("keystore=" + TestSupport.keystore("untrusted").getPath()).getPort(), "pw1"));
		// The failure is shown as a toast joining vpn_con_failed with the suggestion text of error
		// 75.
		String refused = app.getString(R.string.vpn_con_failed) + ": " + VPNManager.getInstance().getErrorInfo(75)[1];
		waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void handlerToastsAndNotifiesWithoutScreen() throws Exception {
		Gateway gw = gateway();
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no screen open, each failure appears as a toast: first the gateway without methods,
		// then a wrong password.
		app.sendBroadcast(control(gateway("methods=").getPort(), "pw1"));
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		app.sendBroadcast(control(gw.getPort(), "wrong"));
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		// Two failures leave one notification, and the latest toast joins the failure text with
		// error 37's suggestion.
		assertEquals(1, shadowOf(nm).size());
		assertEquals("Connection failed: Enter them again.", ShadowToast.getTextOfLatestToast());

		app.sendBroadcast(control(gw.getPort(), "pw1"));
		waitFor(() -> app.getString(R.string.vpn_connected).equals(ShadowToast.getTextOfLatestToast()));
		// A successful connect toasts vpn_connected and leaves no notification.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void socketRedirectsCarryData() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// The redirect targets a port with no listener; the client still connects to the virtual
		// endpoint but reads end-of-stream at once.
		SocketRedirect tcp = SocketRedirect.getTCPSocketRedirect("127.0.0.1", closed.getLocalPort());
		try (Socket refused = new Socket(tcp.getVirtualIp(), tcp.getVirtualPort())) {
			refused.setSoTimeout(5000);
			assertEquals(-1, refused.getInputStream().read());
		}
		// An echo server now takes that same port, so the same redirect object carries a byte
		// there and back.
		ServerSocket echo = new ServerSocket(closed.getLocalPort(), 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = echo.accept()) {
				s.getOutputStream().write(s.getInputStream().read());
			} catch (Exception e) {
			}
		}).start();
		try (Socket s = new Socket(tcp.getVirtualIp(), tcp.getVirtualPort())) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(42);
			assertEquals(42, s.getInputStream().read());
		}

		DatagramSocket udpEcho = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				DatagramPacket p = new DatagramPacket(new byte[16], 16);
				udpEcho.receive(p);
				udpEcho.send(p);
			} catch (Exception e) {
			}
		}).start();
		// The UDP redirect is made after the echo socket exists and must relay one datagram each
		// way.
		SocketRedirect udp = SocketRedirect.getUDPSocketRedirect("127.0.0.1", udpEcho.getLocalPort());
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket("hi".getBytes(), 2, InetAddress.getByName(udp.getVirtualIp()), udp.getVirtualPort()));
			DatagramPacket reply = new DatagramPacket(new byte[16], 16);
			s.setSoTimeout(5000);
			s.receive(reply);
			assertEquals("hi", new String(reply.getData(), 0, reply.getLength()));
		}
	}
}
