/*
 * Shows the methods from VpnContext in a spinner, builds one password field per prompt of the
 * chosen method, and on Login checks the input, fills in the method and passes it to
 * VPNManager.loginWithMethod, which releases the engine's waiting login request. Cancel and Back
 * both mark the session canceled and call stopVPN, so the waiting request ends instead of staying
 * blocked.
 */
package net.zenlevik.vpn.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import net.zenlevik.vpn.VPNManager;
import net.zenlevik.vpn.standalone.R;

/**
 * Lets the user choose one of the login methods the gateway offers and answer its prompts; with
 * the extra DEVICE_REG it also asks for the name under which this device is registered.
 */
public class LoginMultiSteps extends Activity {
	/**
	 * Fixed ids for at most five prompt fields; showPrompts drops any prompt beyond the fifth.
	 */
	private static final int[] PASSWORD_IDS = { R.id.multi_login_password1, R.id.multi_login_password2,
			R.id.multi_login_password3, R.id.multi_login_password4, R.id.multi_login_password5 };

	private VPNManager.AAAMethod[] mMethods;
	private boolean mDeviceReg;
	private Spinner mSpinMethods;
	private EditText mEdtUserName;
	private EditText mEdtDeviceName;
	private LinearLayout mLayoutPasswords;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_multi_steps);
		mDeviceReg = getIntent().getBooleanExtra("DEVICE_REG", false);
		mMethods = VpnContext.getInstance().getMethods();

		mSpinMethods = (Spinner) findViewById(R.id.spin_methods);
		mEdtUserName = (EditText) findViewById(R.id.edtUsernameMultiLoginVal);
		mEdtDeviceName = (EditText) findViewById(R.id.edtDEvicenameMultiLoginVal);
		mLayoutPasswords = (LinearLayout) findViewById(R.id.layout_multi_login_pwd);

		String[] names = new String[mMethods.length];
		for (int i = 0; i < mMethods.length; i++)
			names[i] = mMethods[i].getName();
		mSpinMethods.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_method, R.id.spin_item_method, names));
		mSpinMethods.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showPrompts(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The spinner row is shown only when there is a choice; with one method it stays selected
		// at position 0.
		findViewById(R.id.layout_spinner).setVisibility(mMethods.length > 1 ? View.VISIBLE : View.GONE);
		mEdtUserName.setText(VpnContext.getInstance().getUserName());

		int devRegVisibility = mDeviceReg ? View.VISIBLE : View.GONE;
		findViewById(R.id.txtDevRegHint).setVisibility(devRegVisibility);
		findViewById(R.id.viewDevRegHitDivider).setVisibility(devRegVisibility);
		findViewById(R.id.layout_device_name).setVisibility(devRegVisibility);
		// Fills the fields for the first method at once rather than waiting for the spinner's
		// selection callback.
		showPrompts(0);

		findViewById(R.id.btnMultiStepLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.btnMultiStepCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/**
	 * One password field a prompt of the chosen method, the prompt as its hint.
	 */
	private void showPrompts(int position) {
		// Old fields go first, so switching methods discards answers typed for the previous one.
		mLayoutPasswords.removeAllViews();
		String[] prompts = mMethods[position].getPrompts();
		for (int i = 0; i < prompts.length && i < PASSWORD_IDS.length; i++) {
			EditText edit = new EditText(this);
			edit.setId(PASSWORD_IDS[i]);
			edit.setHint(prompts[i]);
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mLayoutPasswords.addView(edit);
		}
	}

	private void login() {
		VPNManager.AAAMethod method = mMethods[mSpinMethods.getSelectedItemPosition()];
		String userName = mEdtUserName.getText().toString().trim();
		if (userName.isEmpty()) {
			warn(R.string.user_empty);
			return;
		}
		// Answers follow the order of the fields, which is the order of the prompts; unlike the
		// user name they are not trimmed, and an empty one stops the login.
		String[] answers = new String[mLayoutPasswords.getChildCount()];
		for (int i = 0; i < answers.length; i++) {
			answers[i] = ((EditText) mLayoutPasswords.getChildAt(i)).getText().toString();
			if (answers[i].isEmpty()) {
				warn(R.string.password_empty);
				return;
			}
		}
		if (mDeviceReg) {
			String deviceName = mEdtDeviceName.getText().toString().trim();
			if (deviceName.isEmpty()) {
				warn(R.string.device_empty);
				return;
			}
			// Letters, digits, underscore and hyphen only: "my-phone_2" passes, "my phone" is
			// rejected.
			if (!deviceName.matches("[\\w-]+")) {
				warn(R.string.device_not_valid);
				return;
			}
			// Nothing is written to the method until every check passes, so a rejected attempt
			// leaves it as it was.
			method.setDeviceName(deviceName);
			// MainActivity logs in with it again when the gateway asks after the registration.
			VpnContext.getInstance().setMethod(method);
		}
		method.setUserName(userName);
		method.setAnswers(answers);
		// The method object itself is the answer; the manager reads its name, user name, answers
		// and device name to build the reply.
		VPNManager.getInstance().loginWithMethod(method);
		finish();
	}

	private void cancel() {
		// stopVPN also wakes the pending login wait with a stop, so the engine gets no answer.
		VpnContext.getInstance().setCanceled(true);
		VPNManager.getInstance().stopVPN();
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back is treated as Cancel, so dismissing the screen with Back does not leave the login
		// request waiting.
		cancel();
	}

	private void warn(int message) {
		new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert).setNeutralButton(R.string.ok, null).show();
	}
}
