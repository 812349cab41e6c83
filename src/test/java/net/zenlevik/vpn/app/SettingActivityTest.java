/*
 * Exercises SettingActivity's form. Values typed and saved come back in a new instance, and a
 * successful save finishes the activity. A port outside the valid range is refused with an alert
 * and the screen stays open. Sending the log opens a mail chooser carrying a zip of the app log.
 */
package net.zenlevik.vpn.app;

import static net.zenlevik.vpn.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import net.zenlevik.vpn.TestSupport;
import net.zenlevik.vpn.standalone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	private static void type(SettingActivity s, int id, String text) {
		((EditText) s.findViewById(id)).setText(text);
	}


	@Test
	public void fieldsAreSavedAndShownAgain() {
		SettingActivity s = Robolectric.setupActivity(SettingActivity.class);
		type(s, R.id.textPort, "8443");
		type(s, R.id.textAlias, "corp");
		type(s, R.id.textValidcode, "v42");
		type(s, R.id.textReconnCount, "3");
		type(s, R.id.textReconnTime, "5");
		type(s, R.id.textMtu, "1400");
		((RadioButton) s.findViewById(R.id.radioTcpToUdp)).setChecked(true);
		// Save writes every field and finishes; the second instance below reads them back.
		s.findViewById(R.id.buttonSave).performClick();
		assertTrue(s.isFinishing());

		SettingActivity again = Robolectric.setupActivity(SettingActivity.class);
		assertEquals("8443", text(again, R.id.textPort));
		assertEquals("corp", text(again, R.id.textAlias));
		assertEquals("v42", text(again, R.id.textValidcode));
		assertEquals("3", text(again, R.id.textReconnCount));
		assertEquals("5", text(again, R.id.textReconnTime));
		assertEquals("1400", text(again, R.id.textMtu));
		assertTrue(((RadioButton) again.findViewById(R.id.radioTcpToUdp)).isChecked());
		// Encryption is checked even though this test never touches it.
		assertTrue(((CheckBox) again.findViewById(R.id.checkEncrypt)).isChecked());

		// Turning on the speed tunnel clears both encryption and the TCP-to-UDP choice.
		again.findViewById(R.id.checkSpeedTunnel).performClick();
		assertFalse(((CheckBox) again.findViewById(R.id.checkEncrypt)).isChecked());
		assertFalse(((RadioButton) again.findViewById(R.id.radioTcpToUdp)).isChecked());
	}

	@Test
	public void invalidPortShowsErrorAndKeepsScreen() {
		// 0 is below the lowest port, 70000 is above 65535, and "abc" is not a number; each value
		// gets a fresh activity.
		for (String port : new String[] { "0", "70000", "abc" }) {
			SettingActivity s = Robolectric.setupActivity(SettingActivity.class);
			type(s, R.id.textPort, port);
			s.findViewById(R.id.buttonSave).performClick();
			assertEquals(s.getString(R.string.invalid_port),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(s.isFinishing());
		}
	}

	@Test
	public void sendLogMailsZippedLog() throws Exception {
		// With storage mounted, the log zip can be written where the mail intent points.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SettingActivity s = Robolectric.setupActivity(SettingActivity.class);
		s.findViewById(R.id.btnSendLog).performClick();
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("VPN client log, version 2.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The attachment is the first stream Uri, and its path is read directly as a file.
		Uri zip = (Uri) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertEquals("arraylog.zip", new File(zip.getPath()).getName());
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
			assertEquals("array.log", in.getNextEntry().getName());
			// Scanner with the \A delimiter returns the rest of the stream as one token, and
			// ZipInputStream stops at the end of the current entry, so this reads all of
			// array.log. The activity resumed by setupActivity is expected to have logged its
			// onResume.
			assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("ArrayVpnClient: onResume"));
		}
	}
}
