/*
 * Tests the certificate manager screen, KeyManagerAct, against a PKCS#12 file made for each test.
 * It covers choosing a certificate for MainActivity, installing from storage or from a URL through
 * password and alias prompts, and the details dialog with its saved-password and remove actions.
 * Checking a password or storing a certificate runs off the main thread and posts back. The tests
 * therefore wait on dialogs and list contents rather than asserting at once, and idle the main
 * looper after clicks whose listeners post work.
 */
package net.zenlevik.vpn.cert;

import static net.zenlevik.vpn.TestSupport.PASS;
import static net.zenlevik.vpn.TestSupport.text;
import static net.zenlevik.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import net.zenlevik.vpn.TestSupport;
import net.zenlevik.vpn.app.MainActivity;
import net.zenlevik.vpn.standalone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyManagerActTest {
	/**
	 * Keystore file created in setUp; it holds an entry under the alias client, whose certificate
	 * the details test reads.
	 */
	private File p12;

	@Before
	public void setUp() throws Exception {
		// Mounted so the install-from-storage path can list files there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		p12 = TestSupport.keystore("client");
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Installs the test keystore directly through KeyManager under the given alias and password,
	 * without the UI.
	 */
	private void install(String alias) throws Exception {
		CertInfo cert = KeyManager.getInstance().loadPKCS12(p12.getPath(), PASS);
		cert.setAlias(alias);
		KeyManager.getInstance().installPKCS12(cert, p12.getPath(), true, PASS);
	}

	private static KeyManagerAct chooser(Intent intent) throws Exception {
		KeyManagerAct act = Robolectric.buildActivity(KeyManagerAct.class, intent).setup().get();
		ListView list = (ListView) act.findViewById(R.id.listCerts);
		// The adapter is set once the list is loaded, which can happen after setup returns.
		waitFor(() -> list.getAdapter() != null);
		// populateItems makes the shadow ListView create child views, so getChildAt can reach
		// rows.
		shadowOf(list).populateItems();
		return act;
	}

	/** The list row of a certificate; row 0 is the header. */
	private static View row(KeyManagerAct act, int index) {
		ListView list = (ListView) act.findViewById(R.id.listCerts);
		// Repopulated on each call so rows reflect the current data and checked state.
		shadowOf(list).populateItems();
		return list.getChildAt(index + 1);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Presses the OK button; its listener runs on the main looper. */
	private static void pressOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fills the password dialog and ticks save-password, so the installed certificate's password
	 * is stored too.
	 */
	private static void answerPassword(String password) {
		((EditText) dialog().findViewById(R.id.edtPwd)).setText(password);
		((CheckBox) dialog().findViewById(R.id.chkSavePassword)).setChecked(true);
		pressOk(dialog());
	}

	/** Waits for the alias dialog of the install. */
	private static AlertDialog aliasDialog() throws Exception {
		// The alias dialog comes only after the password has been checked, so this waits for a
		// dialog that has the alias field.
		waitFor(() -> dialog() != null && dialog().findViewById(R.id.edtAlias) != null);
		return dialog();
	}

	private static void answerAlias(AlertDialog aliasDialog, String alias) {
		((EditText) aliasDialog.findViewById(R.id.edtAlias)).setText(alias);
		pressOk(aliasDialog);
	}

	@Test
	public void chooserReturnsCheckedAliasOrClearsIt() throws Exception {
		install("one");
		install("two");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((TextView) main.findViewById(R.id.txtCertVal)).setText("one");
		main.findViewById(R.id.btnCert).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		KeyManagerAct act = chooser(request);
		assertEquals("one", text(act, R.id.txtAlias));
		// MainActivity's field held "one" when the chooser was opened; row 0 is that certificate
		// and starts checked because it matches.
		assertTrue(((RadioButton) row(act, 0).findViewById(R.id.radChoose)).isChecked());
		row(act, 1).findViewById(R.id.radChoose).performClick();
		// Choices are exclusive: checking row 1 unchecks row 0.
		assertFalse(((RadioButton) row(act, 0).findViewById(R.id.radChoose)).isChecked());
		act.findViewById(R.id.txtConfirm).performClick();
		// Robolectric does not deliver results between activities, so the chooser's result is
		// handed to MainActivity by hand.
		shadowOf(main).receiveResult(request, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		assertEquals("two", text(main, R.id.txtCertVal));

		KeyManagerAct denied = chooser(request);
		denied.findViewById(R.id.txtCancel).performClick();
		shadowOf(main).receiveResult(request, shadowOf(denied).getResultCode(), shadowOf(denied).getResultIntent());
		// Cancel yields a result that clears the field rather than keeping the old alias.
		assertEquals("", text(main, R.id.txtCertVal));
	}

	@Test
	public void installFromStorageRefusesBadAliases() throws Exception {
		install("one");
		// An upper-case .PFX extension is still found by the storage listing.
		File src = new File(Environment.getExternalStorageDirectory(), "Mine.PFX");
		Files.copy(p12.toPath(), src.toPath());
		KeyManagerAct act = chooser(new Intent());
		act.findViewById(R.id.btnInstall).performClick();
		// Installing from storage first lists the files found; item 0 is Mine.PFX, the only one.
		shadowOf(dialog()).clickOnItem(0);
		answerPassword(PASS);
		AlertDialog aliasDialog = aliasDialog();
		answerAlias(aliasDialog, "my cert");
		// A space makes the alias invalid; the error shows inside the dialog, which stays open.
		assertEquals(View.VISIBLE, aliasDialog.findViewById(R.id.txtErrmsg).getVisibility());
		answerAlias(aliasDialog, "one");
		// A taken alias is refused with an alert instead.
		assertEquals(act.getString(R.string.alias_used), message());
		// The worker waits for the store while the dialog closes; then it hands the new row to the main
		// thread, and until that has run, the list's data is unchanged.
		synchronized (Global.getInstance()) {
			answerAlias(aliasDialog, "mine");
		}
		// Waits up to 20 seconds (2000 × 10 ms) for the worker to post to the main looper, which
		// stays idle until then.
		for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10);
		assertEquals(3, ((ListView) act.findViewById(R.id.listCerts)).getAdapter().getCount());
		// The list's own count changes only when the activity's notifyDataSetChanged has run.
		waitFor(() -> ((ListView) act.findViewById(R.id.listCerts)).getCount() == 4);
		// The new certificate shows as the second certificate row, after one.
		assertEquals("mine", ((TextView) row(act, 1).findViewById(R.id.txtAlias)).getText().toString());
		String file = Global.getInstance().getCertFile("mine");
		assertTrue(new File(KeyManager.getInstance().getDirectory(), file).exists());
		assertEquals(PASS, Global.getInstance().getCertPassword("mine"));
		// The source file in storage is removed once installed.
		assertFalse(src.exists());
	}

	@Test
	public void storageWithoutFilesOrWithWrongPassword() throws Exception {
		KeyManagerAct act = chooser(new Intent());
		act.findViewById(R.id.btnInstall).performClick();
		// With no keystore files in storage, only a toast is shown.
		assertEquals(act.getString(R.string.no_cert_found), ShadowToast.getTextOfLatestToast());

		Files.copy(p12.toPath(), new File(Environment.getExternalStorageDirectory(), "a.p12").toPath());
		act.findViewById(R.id.btnInstall).performClick();
		shadowOf(dialog()).clickOnItem(0);
		AlertDialog password = dialog();
		answerPassword("wrong");
		// A wrong password replaces the password dialog with an error alert that has a neutral
		// button, and nothing is installed.
		waitFor(() -> dialog() != password);
		assertNotNull(dialog().getButton(DialogInterface.BUTTON_NEUTRAL));
		assertEquals(act.getString(R.string.error), shadowOf(dialog()).getTitle().toString());
		assertTrue(Global.getInstance().getAllCertInfos().isEmpty());
	}

	@Test
	public void installFromUrl() throws Exception {
		// Local HTTP server on a free port serving the keystore at /client.p12; other paths get
		// the server's 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/client.p12", exchange -> {
			byte[] body = Files.readAllBytes(p12.toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			KeyManagerAct act = chooser(new Intent());
			act.findViewById(R.id.radInternet).performClick();
			assertEquals(View.VISIBLE, act.findViewById(R.id.layoutUrl).getVisibility());
			((EditText) act.findViewById(R.id.edtUrl)).setText(base + "/missing.p12");
			act.findViewById(R.id.btnInstall).performClick();
			waitFor(() -> dialog() != null);
			assertEquals(act.getString(R.string.download_failed), message());
			// Clears the recorded dialog so the next wait only sees a newly shown one.
			ShadowAlertDialog.reset();
			((EditText) act.findViewById(R.id.edtUrl)).setText(p12.toURI().toString());
			// A file: URL is refused with the same message as a failed download.
			act.findViewById(R.id.btnInstall).performClick();
			waitFor(() -> dialog() != null);
			assertEquals(act.getString(R.string.download_failed), message());

			((EditText) act.findViewById(R.id.edtUrl)).setText(base + "/client.p12");
			act.findViewById(R.id.btnInstall).performClick();
			waitFor(() -> dialog().findViewById(R.id.edtPwd) != null);
			answerPassword(PASS);
			answerAlias(aliasDialog(), "web");
			// The install finishes on a worker, so this waits until Global knows the alias.
			waitFor(() -> Global.getInstance().getCertFile("web") != null);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Hex digest of the DER-encoded certificate, upper-case bytes joined by colons; for example,
	 * bytes 0x0A and 0xFF give "0A:FF".
	 */
	private static String fingerprint(X509Certificate cert, String algorithm) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(cert.getEncoded()))
			sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
		return sb.toString();
	}

	@Test
	public void detailsShowCertificateAndManagePasswordAndRemoval() throws Exception {
		install("mine");
		// The certificate is read from the keystore directly to compute the expected fingerprints.
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(Files.newInputStream(p12.toPath()), PASS.toCharArray());
		X509Certificate cert = (X509Certificate) store.getCertificate("client");
		KeyManagerAct act = chooser(new Intent());
		// Clicking a certificate row opens its details dialog.
		row(act, 0).performClick();
		AlertDialog details = dialog();
		assertEquals("client", ((TextView) details.findViewById(R.id.to_common)).getText().toString());
		assertEquals("Test Org", ((TextView) details.findViewById(R.id.by_org)).getText().toString());
		assertEquals(fingerprint(cert, "SHA-256"), ((TextView) details.findViewById(R.id.sha256_fingerprint)).getText().toString());
		assertEquals(fingerprint(cert, "SHA-1"), ((TextView) details.findViewById(R.id.sha1_fingerprint)).getText().toString());
		assertTrue(((TextView) details.findViewById(R.id.serial_number)).getText().length() > 0);
		assertTrue(((TextView) details.findViewById(R.id.expires_on)).getText().length() > 0);

		CheckBox save = (CheckBox) details.findViewById(R.id.chkSavePassword);
		// Checked because install saved the password.
		assertTrue(save.isChecked());
		// Unticking asks for confirmation, and OK forgets the stored password.
		save.performClick();
		pressOk(dialog());
		assertNull(Global.getInstance().getCertPassword("mine"));
		// Ticking again asks for the password before saving it.
		save.performClick();
		waitFor(() -> dialog().findViewById(R.id.edtPwd) != null);
		answerPassword(PASS);
		assertEquals(PASS, Global.getInstance().getCertPassword("mine"));

		details.findViewById(R.id.btnRemove).performClick();
		// Removal is confirmed by OK; afterwards the alias has no file, the password no longer
		// checks and the list shrinks.
		pressOk(dialog());
		assertNull(Global.getInstance().getCertFile("mine"));
		assertFalse(KeyManager.getInstance().isPasswordRight(act, "mine", PASS));
		assertEquals(2, ((ListView) act.findViewById(R.id.listCerts)).getAdapter().getCount());
	}
}
