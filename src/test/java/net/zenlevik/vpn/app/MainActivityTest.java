/*
 * Covers MainActivity's form and menu under Robolectric. It checks that saved preferences fill the
 * fields and that the password field hides a typed password while keeping and saving its real
 * value through the activity lifecycle. It also checks that the About entry opens AboutAct. Shared
 * state is reset after each test.
 */
package net.zenlevik.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import gateway.Gateway;

import net.zenlevik.vpn.TestSupport;
import net.zenlevik.vpn.VPNManager;
import net.zenlevik.vpn.cert.ArrayCrypto;
import net.zenlevik.vpn.cert.Global;
import net.zenlevik.vpn.cert.KeyManager;
import net.zenlevik.vpn.standalone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void startShowsSavedForm() {
		// The singletons are expected to exist before any activity is created.
		assertNotNull(Global.getInstance());
		assertNotNull(VPNHandler.getInstance());
		assertNotNull(KeyManager.getInstance());
		assertNotNull(VPNManager.getInstance());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("host", "gw.example").putString("user", "alice").putString("pass", "pw1").commit();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals("gw.example", text(main, R.id.edtPortalAddress));
		assertEquals("alice", text(main, R.id.edtPortalUserName));
		// The stored password is never shown; the field holds a fixed mask of six asterisks.
		assertEquals("******", text(main, R.id.edtPassword));
		assertEquals("Connect", text(main, R.id.buttonVPN));
	}

	@Test
	public void typedPasswordIsKeptMaskedAndSaved() throws Exception {
		Gateway gw = TestSupport.gateway();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The port preference is a string, so the gateway's int port is concatenated into one.
		prefs.edit().putString("host", "127.0.0.1").putString("port", "" + gw.getPort()).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		EditText password = (EditText) controller.get().findViewById(R.id.edtPassword);
		password.setText("typed");
		controller.get().findViewById(R.id.buttonVPN).performClick();
		// Pressing connect stores the typed password encrypted under "pass"; decrypting it gives
		// the typed text back.
		assertEquals("typed", ArrayCrypto.getDecrypted(prefs.getString("pass", null)));
		controller.pause().resume();
		password.setText("secret");
		// Going through destroy after an edit shows the new text is moved out of the field into
		// the PasswordHolder tag, leaving only the mask visible.
		controller.pause().stop().destroy();
		assertEquals("******", password.getText().toString());
		assertEquals("secret", ((PasswordHolder) password.getTag()).Password);
		// A fresh activity shows the mask again and holds "secret" in its tag, so the edit was
		// saved during the lifecycle steps above.
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		assertEquals("******", text(again, R.id.edtPassword));
		assertEquals("secret", ((PasswordHolder) again.findViewById(R.id.edtPassword).getTag()).Password);
	}

	@Test
	public void aboutShowsVersion() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Gives onCreateOptionsMenu a menu to fill, so menu_about can be found and selected.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.menu_about));
		// Robolectric only records the started intent, so AboutAct is built from it by hand.
		Intent started = shadowOf(main).getNextStartedActivity();
		AboutAct about = Robolectric.buildActivity(AboutAct.class, started).setup().get();
		assertEquals("2.0", text(about, R.id.txtVersion));
	}

	/**
	 * Text of a TextView or EditText by id, as a plain string.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
