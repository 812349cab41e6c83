/*
 * Drives the multi-step login screen against a local gateway. Connecting from MainActivity starts
 * LoginMultiSteps, and the test fills its fields and presses its buttons. It then checks the
 * warnings shown, the final status on MainActivity and what the gateway recorded. The gateway
 * configuration decides which layout shows: offered methods bring up the method spinner, and
 * device registration brings up the device-name field instead.
 */
package net.zenlevik.vpn.app;

import static net.zenlevik.vpn.TestSupport.gateway;
import static net.zenlevik.vpn.TestSupport.mainScreen;
import static net.zenlevik.vpn.TestSupport.text;
import static net.zenlevik.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import gateway.Gateway;

import net.zenlevik.vpn.TestSupport;
import net.zenlevik.vpn.standalone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginMultiStepsTest {
	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/** Connects from MainActivity and opens the LoginMultiSteps screen that it starts. */
	private static LoginMultiSteps loginScreen(MainActivity main) throws Exception {
		main.findViewById(R.id.buttonVPN).performClick();
		Intent[] started = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so it is saved inside the
		// condition itself; the one-element array gets round the lambda's need for effectively
		// final locals.
		waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(LoginMultiSteps.class, started[0]).setup().get();
	}

	private static void type(LoginMultiSteps login, int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	/**
	 * Message of the newest alert dialog, which is how the screen reports each refused input.
	 */
	private static String warning() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void secondMethodWithTwoPromptsConnects() throws Exception {
		// Two methods: Local asks for a password only, Token for a password and then a PIN.
		Gateway gw = gateway("methods=Local|Password;Token|Password|PIN");
		MainActivity main = mainScreen(gw.getPort(), "alice", "pw1");
		LoginMultiSteps login = loginScreen(main);
		assertEquals(View.VISIBLE, login.findViewById(R.id.layout_spinner).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.layout_device_name).getVisibility());
		assertEquals("alice", text(login, R.id.edtUsernameMultiLoginVal));
		((Spinner) login.findViewById(R.id.spin_methods)).setSelection(1);
		// Index 1 picks Token; idling the main looper lets the selection handling relabel the
		// second field with that method's second prompt.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("PIN", ((EditText) login.findViewById(R.id.multi_login_password2)).getHint().toString());

		type(login, R.id.multi_login_password1, "pw1");
		login.findViewById(R.id.btnMultiStepLogin).performClick();
		// With two prompts, an empty second answer is refused on the screen before anything is
		// sent.
		assertEquals(login.getString(R.string.password_empty), warning());
		type(login, R.id.multi_login_password2, "1234");
		login.findViewById(R.id.btnMultiStepLogin).performClick();
		// The screen finishes at once on click while the connection completes later, hence the
		// wait on the status text.
		assertTrue(login.isFinishing());
		waitFor(() -> text(main, R.id.textStatus).equals("Connected"));
	}

	@Test
	public void cancelEndsTheAttemptWithoutAlert() throws Exception {
		Gateway gw = gateway("methods=Local|Password;Token|Password|PIN");
		MainActivity main = mainScreen(gw.getPort(), "alice", "pw1");
		LoginMultiSteps login = loginScreen(main);
		// Cancel is expected to put the main button back to Connect without any alert.
		login.findViewById(R.id.btnMultiStepCancel).performClick();
		waitFor(() -> text(main, R.id.buttonVPN).equals("Connect"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void deviceRegistrationThenLoginGoesOn() throws Exception {
		// With devreg, the gateway answers the first login with DEVREG until a device name is
		// stored for the user.
		Gateway gw = gateway("devreg=true");
		MainActivity main = mainScreen(gw.getPort(), "alice", "pw1");
		LoginMultiSteps login = loginScreen(main);
		assertEquals(View.VISIBLE, login.findViewById(R.id.layout_device_name).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.layout_spinner).getVisibility());
		type(login, R.id.multi_login_password1, "pw1");
		login.findViewById(R.id.btnMultiStepLogin).performClick();
		assertEquals(login.getString(R.string.device_empty), warning());
		type(login, R.id.edtDEvicenameMultiLoginVal, "my phone");
		login.findViewById(R.id.btnMultiStepLogin).performClick();
		// The space makes the name invalid; the gateway's own rule of letters, digits, underscore
		// and hyphen would refuse it as well.
		assertEquals(login.getString(R.string.device_not_valid), warning());
		type(login, R.id.edtDEvicenameMultiLoginVal, "phone-1");
		login.findViewById(R.id.btnMultiStepLogin).performClick();
		waitFor(() -> text(main, R.id.textStatus).equals("Connected"));
		// The gateway maps user name to device name, so this proves the REG line carried the typed
		// name.
		assertEquals("phone-1", gw.getDevices().get("alice"));
		// Registration alone leaves no login method recorded in the shared context.
		assertNull(VpnContext.getInstance().getMethod());
	}
}
