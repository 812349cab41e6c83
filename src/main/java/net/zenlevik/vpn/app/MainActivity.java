/*
 * Collects a server, user name, password and certificate alias, keeps them in default shared
 * preferences, and starts or stops a VPN through the VPNManager singleton. The password field
 * shows only a mask, while the real value lives in a PasswordHolder set as the field's tag, so
 * handlePasswordChanged must run before doSave or a start reads it. mHandler receives numbered
 * messages from the manager, updates the status, button and configuration views, and sends
 * login-method requests to LoginMultiSteps. Failed connects go through showErrorAlert; for
 * server-certificate codes 73–78, a confirm dialog can retry the same mAuthInput with server
 * verification turned off.
 */
package net.zenlevik.vpn.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.zenlevik.vpn.VPNAccount;
import net.zenlevik.vpn.VPNManager;
import net.zenlevik.vpn.cert.ArrayCrypto;
import net.zenlevik.vpn.cert.Global;
import net.zenlevik.vpn.cert.KeyManager;
import net.zenlevik.vpn.cert.KeyManagerAct;
import net.zenlevik.vpn.standalone.R;

public class MainActivity extends Activity {

	/**
	 * Log tag used by every Log call in this activity.
	 */
	private String Tag = "ArrayVpnClient";

	Button mButtonLaunch;
	Button mButtonSettings;
	EditText mEdtServer;
	EditText mEdtUser;
	EditText mEdtPass;
	TextView mStatus;
	TextView mConfiguration;
	VPNManager mVpnManager;
	/**
	 * Filled by initPrefs; doSave and startVpn read it, so initPrefs must run before either of
	 * them.
	 */
	SharedPreferences mPreferences = null;
	
	/**
	 * Account built by the last innerStartVpn; the continue button in dialogConfirm reuses it for
	 * the retry.
	 */
	private VPNAccount mAuthInput;

	/**
	 * True from onCreate until the first onResume, so the keyboard-hiding branch runs only on
	 * later resumes.
	 */
	private boolean mIsCreate = false;
	/**
	 * Marks a start waiting on the certificate confirm dialog. The button listener will not start
	 * again while it is true. It is cleared by either dialog button, by message 4, or by
	 * showErrorAlert for codes outside 73–78.
	 */
	private boolean mIsStarting = false;
	/**
	 * Set when the server offers an empty method list in message 9 or 10. The next showErrorAlert
	 * then reports a server configuration error and resets it; message 1 also resets it.
	 */
	private boolean mNoAAAMethod = false;
	

	/**
	 * Keys in default shared preferences; the PASS entry stores the output of
	 * ArrayCrypto.getEncrypted.
	 */
	private static final String HOST = "host";
	private static final String USER = "user";
	private static final String PASS = "pass";
	private static final String CERT = "cert";
	private TextView mTxtCertAlias;
	/**
	 * Reset to null on each startVpn, then filled from KeyManager or the password dialog before
	 * innerStartVpn reads it.
	 */
	private String mCertPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mIsCreate = true;
		// Views must be looked up before initPrefs writes the saved values into them.
		loadComponents();
		initPrefs();
		// The handler is registered before doInitStatus, so messages that follow the first status
		// read also reach the UI.
		initVPN();
		doInitStatus();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		String alias = mTxtCertAlias.getText().toString().trim();
		// Clears the alias when Global no longer has a certificate file for it, so a stale alias
		// is not shown or saved.
		if(Global.getInstance().getCertFile(alias)==null){
			mTxtCertAlias.setText("");
		}
		if (mIsCreate) {
			mIsCreate = false;
		} else if (getCurrentFocus() != null) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		    mgr.hideSoftInputFromWindow(getCurrentFocus()
		              .getWindowToken(), 0);
		    mgr.hideSoftInputFromInputMethod(getCurrentFocus()
		              .getWindowToken(), 0);
		}
	}

	private void initVPN() {
		mVpnManager = VPNManager.getInstance();
		mVpnManager.setLogLevel(4, 0);
		mVpnManager.setDeviceIdType(3);
		
		mVpnManager.setHandler(this.mHandler);

	}

	private void initPrefs() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String value = mPreferences.getString(HOST, "");
		mEdtServer.setText(value);
		value = mPreferences.getString(USER, "");
		mEdtUser.setText(value);
		value = mPreferences.getString(PASS, "");
		String plain = ArrayCrypto.getDecrypted(value);
		if(plain != null) value = plain; // one saved in clear by an earlier version reads as it is
		// The field only ever holds the fixed mask, or nothing, so the real password is always
		// read from the holder tag.
		if(value!=null && !value.isEmpty()){
			mEdtPass.setText("******");
		}else{
			mEdtPass.setText("");
		}
		// The holder starts with IsChanged false, so handlePasswordChanged leaves the stored
		// password alone until the flag is set.
		mEdtPass.setTag(new PasswordHolder(mEdtServer.getText().toString(), value));
		mEdtPass.addTextChangedListener(new PasswordTextWatcher(mEdtPass));
		mEdtPass.setOnFocusChangeListener(mOnFocus);
		
		value = mPreferences.getString(CERT, "");
		mTxtCertAlias.setText(value);
	}

	private void loadComponents() {
		mButtonLaunch = (Button) findViewById(R.id.buttonVPN);
		mButtonLaunch.setOnClickListener(mButtonListener);
		mButtonSettings = (Button) findViewById(R.id.buttonSettings);
		mButtonSettings.setOnClickListener(mButtonSettingListener);
		mEdtServer = (EditText) findViewById(R.id.edtPortalAddress);
		mEdtUser = (EditText) findViewById(R.id.edtPortalUserName);
		mEdtPass = (EditText) findViewById(R.id.edtPassword);
		mStatus = (TextView) findViewById(R.id.textStatus);
		mConfiguration = (TextView) findViewById(R.id.textConfiguration);
		
		mTxtCertAlias = (TextView) findViewById(R.id.txtCertVal);
	}

	private void doSave() {
		SharedPreferences.Editor editor = mPreferences.edit();
		String value = mEdtServer.getText().toString().trim();
		editor.putString(HOST, value);
		value = mEdtUser.getText().toString().trim();
		editor.putString(USER, value);
		// Taken from the holder rather than the field, because the field text is the mask.
		value = ((PasswordHolder)mEdtPass.getTag()).Password;
		editor.putString(PASS, ArrayCrypto.getEncrypted(value));
		value = mTxtCertAlias.getText().toString();
		editor.putString(CERT, value);
		// commit writes synchronously, so the values are stored before onDestroy continues.
		editor.commit();
	}

	
	@Override
	public void onDestroy(){
		// Captures a password still being edited before it is saved; otherwise typed text would
		// not reach the holder.
		handlePasswordChanged();
		doSave();
		super.onDestroy();
	}


	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_about:
			Intent intent = new Intent(this, AboutAct.class);
			startActivity(intent);
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	private void doInitStatus() {
		// Status values are mapped to the views as the button listener's comment describes. A
		// value outside 0–4 leaves the views unchanged.
		int status = mVpnManager.getStatus();

		// Fetched for every status, but shown only when connected (status 2).
		String res = mVpnManager.getL3VpnResources();
		if (status == 2) {
			mStatus.setText(R.string.vpn_connected);
			mButtonLaunch.setText(R.string.Disconn);
			mConfiguration.setText(res);
		} else if (status == 1) {
			mStatus.setText(R.string.vpn_connecting);
			mButtonLaunch.setText(R.string.Disconn);
			mConfiguration.setText("");
		} else if (status == 3) {
			mStatus.setText(R.string.vpn_disconnecting);
			mButtonLaunch.setText(R.string.Disconn);
			mConfiguration.setText("");
		} else if (status == 0) {
			mStatus.setText("");
			mButtonLaunch.setText(R.string.Conn);
			mConfiguration.setText("");
		} else if (status == 4) {
			mStatus.setText(R.string.vpn_reconnecting);
			mButtonLaunch.setText(R.string.Disconn);
			mConfiguration.setText("");
		}
	}

	private View.OnClickListener mButtonSettingListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, SettingActivity.class);
			MainActivity.this.startActivity(intent);
		}
	};

	/*
	 * Connect or Disconnect button.
	 */
	private View.OnClickListener mButtonListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Same order as onDestroy: commit the edited password into the holder, then save, then
			// act on the status.
			handlePasswordChanged();
			doSave();

			int status = mVpnManager.getStatus();
			Log.i(Tag, "vpn status: " + status);

			// If the password field had focus, this fires mOnFocus with hasFocus false.
			mEdtPass.clearFocus();

			// status: 0 not established; 1 establishing; 2 established;
			// 3 disconnecting; 4 reconnecting
			if (status == 0) {
				// Start the VPN unless a start is already pending
				if(!mIsStarting)
					startVpn();
			} else {
				// Stop the VPN
				mVpnManager.stopVPN();
			}
		}

	};

	/**
	 * New Handler to deal with messages from VPNManager
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Codes handled: 1 connecting, 2 connected, 3 disconnecting, 4 disconnected, 5 connect
			// failed, 7 reconnecting, and 9 and 10 for login-method requests. Any other code goes
			// to the base Handler.
			switch (msg.what) {
			case 1:
				Log.i(Tag, "vpn connecting");
				// A new attempt drops any earlier no-method flag, so it cannot change how a later
				// failure is reported.
				mNoAAAMethod = false;
				mStatus.setText(R.string.vpn_connecting);
				mButtonLaunch.setText(R.string.Disconn);
				mConfiguration.setText("");
				break;
			case 2:
				Log.i(Tag, "vpn connected ");

				mStatus.setText(R.string.vpn_connected);
				mButtonLaunch.setText(R.string.Disconn);
				// Retrieve VPN configuration parameter in string format
				String res = mVpnManager.getL3VpnResources();
				mConfiguration.setText(res);
				break;
			case 3:
				Log.i(Tag, "vpn disconnecting ");
				// The button label is left as it was, so it still reads Disconn.
				mStatus.setText(R.string.vpn_disconnecting);
				mConfiguration.setText("");
				break;
			case 4: {
				Log.i(Tag, "vpn disconnected");
				mStatus.setText("");
				mButtonLaunch.setText(R.string.Conn);
				mConfiguration.setText("");
				try{
					Bundle data = msg.getData();
					// The error code travels in the message bundle under "error".
					int error = data.getInt("error");
					Log.i(Tag, "error "+error);
					String []errInfo = mVpnManager.getErrorInfo(error);
					String info = "";
					// errInfo[0] is the error text and errInfo[1] the suggestion; an empty part is
					// left out. If both are empty, the configuration view ends up blank.
					if (errInfo[0].length()>0) {
						info += ("Error:             "+errInfo[0]);
					}
					if (errInfo[1].length()>0) {
						info +=("\nSuggestion: "+errInfo[1]);
					}
	
					mConfiguration.setText(info);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after the try block whether or not it threw, so a disconnect always frees
				// the next button press to start again.
				mIsStarting = false;
				break;
			}
			case 9: {
				// Records the error, then checks for a method saved in VpnContext. If one is
				// there, it logs in with it once and clears it, so the next request falls through
				// to the method list carried in msg.obj.
				Bundle data = msg.getData();
				int error = data.getInt("error");
				VpnContext.getInstance().setLastError(error);
				VPNManager.AAAMethod method = VpnContext.getInstance().getMethod();
				if(method!=null){
					VPNManager.getInstance().loginWithMethod(method);
					VpnContext.getInstance().setMethod(null);
					break;
				}
				// Login is required
				VPNManager.AAAMethod[] methods = (VPNManager.AAAMethod[]) msg.obj;
				// With an empty list, login goes ahead with a null method. mNoAAAMethod makes a
				// following failure show the server configuration error.
				if (methods.length<1) {
					mNoAAAMethod = true;
					VPNManager.getInstance().loginWithMethod(null);
				}
				else {
					VpnContext.getInstance().setMethods(methods);
					Intent intent = new Intent(MainActivity.this, LoginMultiSteps.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// DEVICE_REG false here; message 10 takes the same path with true.
					intent.putExtra("DEVICE_REG", false);
					startActivity(intent);
				}
				break;
			}
			case 10: {
				// Same as the list branch of message 9, but without the saved-method shortcut and
				// without recording the error.
				VPNManager.AAAMethod[] methods = (VPNManager.AAAMethod[]) msg.obj;
				if (methods.length<1) {
					mNoAAAMethod = true;
					VPNManager.getInstance().loginWithMethod(null);
				}
				else {
					VpnContext.getInstance().setMethods(methods);
					Intent intent = new Intent(MainActivity.this, LoginMultiSteps.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("DEVICE_REG", true);
					startActivity(intent);
				}
				break;
			}
			case 5: {

				Bundle data = msg.getData();
				int error = data.getInt("error");
				Log.i(Tag, "vpn connect failed "+error);
				// Resets the views as message 4 does, shows the error text, stores the code, and
				// then lets showErrorAlert pick a dialog. mIsStarting is set there rather than
				// here.
				mStatus.setText("");
				mButtonLaunch.setText(R.string.Conn);
				mConfiguration.setText("");
				try{
					String []errInfo = mVpnManager.getErrorInfo(error);
					String info = "";
					if (errInfo[0].length()>0) {
						info += ("Error:             "+errInfo[0]);
					}
					if (errInfo[1].length()>0) {
						info +=("\nSuggestion: "+errInfo[1]);
					}
	
					mConfiguration.setText(info);
				}catch (Exception e) {
					e.printStackTrace();
				}
				//save current error
				VpnContext.getInstance().setLastError(error);
				//notify the user according to the error code
				showErrorAlert(error);
				break;
			}
			case 7:
				Log.i(Tag, "vpn reconnecting");
				// The button label is left unchanged here.
				mStatus.setText(R.string.vpn_reconnecting);
				mConfiguration.setText("");
				break;

			default:
				super.handleMessage(msg);
			}
		};
	};
	
	private View.OnFocusChangeListener mOnFocus = new View.OnFocusChangeListener() {
		
		public void onFocusChange(View v, boolean hasFocus) {
			// Attached only to the password field. Gaining focus clears the mask so a fresh
			// password is typed; losing focus commits it through handlePasswordChanged.
			if(v instanceof EditText){
				EditText edit = (EditText)v;
				if(hasFocus){
					edit.setText("");
					//get the focus InputMethodManager
		        	InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					//show the keyboard
					imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT); 
				}else{
					handlePasswordChanged();
				}
			}
		}
	};
	
	/**
	 * Start the VPN
	 */
	protected void startVpn() {

		boolean fudpEnable = false;
		boolean fudpEncrypt = false;

		String value;
		if (mPreferences.getString("speed_tunnel",
				SettingActivity.DEF_UDP).compareTo("true") == 0) {
			fudpEnable = true;
			// The encrypt option is read only when speed_tunnel is exactly "true"; any other
			// string leaves both flags false.
			if (mPreferences.getString("speed_tunnel_encrypt", SettingActivity.DEF_ENCRYPT).compareTo("true") == 0) {
				fudpEncrypt = true;
			}
		}

		value = mPreferences.getString("disp",
				SettingActivity.DEF_DISP);
		if (value.compareTo("1") == 0) {
		} else if (value.compareTo("2") == 0) {
		} else if (value.compareTo("3") == 0) {
		}

		value = mPreferences.getString("reconn_count", "0");
		if (value.length() == 0) {
			value = "0";
		}
		Integer.parseInt(value);

		value = mPreferences.getString("reconn_time", "0");
		if (value.length() == 0) {
			value = "0";
		}
		Integer.parseInt(value);

		value = mPreferences.getString("port",
				SettingActivity.DEF_PORT);
		// An empty port falls back to DEF_PORT. Non-numeric text makes parseInt throw
		// NumberFormatException.
		if (value.length() == 0) {
			value = SettingActivity.DEF_PORT;
		}
		
		final int fport = Integer.parseInt(value);

		// Removes every space, not just the ends; for example "a b.c" becomes "ab.c".
		final String fserver = mEdtServer.getText().toString().replace(" ", "");
		// Final copies so the password callback below can capture them.
		final boolean fudpEnable1 = fudpEnable;
		final boolean fudpEncrypt1 = fudpEncrypt;
		
		// Cleared so a password from an earlier start is never sent with a different alias.
		mCertPassword = null;
		
		final String alias = mTxtCertAlias.getText().toString();
		final String certPath = KeyManager.getCertFilePath(this, alias);
		// A null path means no certificate is used, and the start goes ahead directly.
		if(certPath!=null){
			mCertPassword = KeyManager.getInstance().getCertPassword(alias);
			if(mCertPassword==null){
				// With no stored password, a dialog asks for one and this method returns. The
				// start resumes in the callback, and a null password abandons it.
				KeyManager.getInstance().showGetPwdDialog(this, alias, new KeyManager.OnGetPassword() {
					
					@Override
					public void onGetPassword(String password) {
						if(password == null) return;
						mCertPassword = password;
						innerStartVpn(fserver, fport, certPath, fudpEnable1, fudpEncrypt1);
					}
				});
				return;
			}
		}
		innerStartVpn(fserver, fport, certPath, fudpEnable1, fudpEncrypt1);
	}
	
	private void innerStartVpn(String server, int port, String certPath, boolean udpEnable, boolean udpEncrypt){
		// Clears the cancel flag and last error so that showErrorAlert and later reads reflect
		// only this attempt.
		VpnContext.getInstance().setCanceled(false);
		VpnContext.getInstance().setLastError(0);
		String username = mEdtUser.getText().toString().trim();
		mAuthInput = new VPNAccount();
		mAuthInput.setUsername(username);
		mAuthInput.setHost(server);
		mAuthInput.setPort(port);
		PasswordHolder sp = (PasswordHolder)mEdtPass.getTag();
		// The real password comes from the holder, not from the masked field.
		mAuthInput.setPassword(sp.Password);
		mAuthInput.setCertPath(certPath);
		mAuthInput.setCertPass(mCertPassword);
		
		mAuthInput.setEnableUdp(udpEnable);
		mAuthInput.setEncryptUdp(udpEncrypt);
		//verify the server certificate by default
		mAuthInput.setVerifySvrCert(true);
		
		//remember the last user name
		VpnContext.getInstance().setUserName(username);
		//Bind VPN Service, and start VPN connections
		mVpnManager.bindVPNServiceAndStartL3VPN(
				"net.zenlevik.vpn.IVpnService", mAuthInput);
	}
	
	/**
	 * Copies the field text into the holder only when IsChanged is set, then re-masks the field
	 * and clears the flag. For example, typing "abc" stores "abc" and leaves "******" showing; an
	 * empty entry stores "" and leaves the field empty.
	 */
	private synchronized void handlePasswordChanged(){
		PasswordHolder sp = (PasswordHolder)mEdtPass.getTag();
		if(sp.IsChanged){
			sp.Password = mEdtPass.getText().toString();
			if(sp.Password==null || sp.Password.isEmpty()){
				mEdtPass.setText("");
			}else{
				mEdtPass.setText("******");
			}
			sp.IsChanged = false;
		}
	}
	
	public void clickCertificate(View view){
		Intent intent = new Intent(this, KeyManagerAct.class);
		// Passes the current alias; the chosen one comes back in onActivityResult under
		// REQUEST_ALIAS.
		intent.putExtra(KeyManagerAct.ALIAS, mTxtCertAlias.getText().toString().trim());
		this.startActivityForResult(intent, KeyManagerAct.REQUEST_ALIAS);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==KeyManagerAct.REQUEST_ALIAS){
			// RESULT_ALLOW takes the returned alias, and RESULT_DENY clears it; any other result
			// code keeps the current alias.
			if(resultCode==KeyManagerAct.RESULT_ALLOW){
				String alias = data.getStringExtra(KeyManagerAct.ALIAS);
				mTxtCertAlias.setText(alias);
			}
			if(resultCode==KeyManagerAct.RESULT_DENY){
				mTxtCertAlias.setText("");
			}
		}
	};
	
	private void errorAlert(String title, String msg){
		// Shows nothing unless both strings are non-empty. Nothing is shown once the activity is
		// finishing, because its window is going away.
		if(title.isEmpty() || msg.isEmpty()) return;
		if(isFinishing()) return;
		
		new AlertDialog.Builder(this).setTitle(title)
			.setMessage(msg)
			.setIcon(android.R.drawable.ic_dialog_info)
	        .setNeutralButton(R.string.ok, null).show();
	}
	private void showErrorAlert(int msgcode){
		
		// A missing-method failure takes priority over the code; the flag is consumed here.
		if(mNoAAAMethod){
			mNoAAAMethod = false;
			errorAlert(getString(R.string.error), getString(R.string.server_config_error));
		}else{
			// Codes 73–78 leave a start pending until the confirm dialog is answered; any other
			// code clears it.
			if(73<=msgcode && msgcode<=78)
			{
				mIsStarting = true;
			}
			else
				mIsStarting = false;
			
			// A canceled attempt gets no dialog, though mIsStarting has already been updated
			// above.
			if(VpnContext.getInstance().getCanceled())
				return;
			
			// 37 shows the user/password error; 41 shows nothing. For 61–65 the title is msg[1]
			// and the message msg[0], the reverse of the certificate cases. 67–72 show a
			// certificate alert, and everything else shows the generic network error.
			if(37 == msgcode){
				errorAlert(getString(R.string.error), getString(R.string.user_pwd_error));
			}else if(41 == msgcode){
				
			}else if(61 == msgcode ||
					 62 == msgcode ||
					 63 == msgcode ||
					 64 == msgcode ||
					 65 == msgcode	){
				String[] msg = getErrorInfoByLocale(msgcode);
				errorAlert(msg[1], msg[0]);
			}else if(73<=msgcode && msgcode<=78){//server certificate validation failed, ask whether to continue
				String[] msg = getErrorInfoByLocale(msgcode);
				dialogConfirm(msg[0], msg[1]);
			}
			else if(67<=msgcode && msgcode<=72) {//user certificate failed, a certificate should be chosen again.
				String[] msg = getErrorInfoByLocale(msgcode);
				errorAlert(msg[0], msg[1]);
			}
			else{
				//generic network error.
				errorAlert(getString(R.string.error), getString(R.string.network_error));
			}
		}
	}
	
	
	/**
	 * Needs the same non-empty and not-finishing checks as errorAlert. The dialog cannot be
	 * dismissed without a choice.
	 */
	private void dialogConfirm(String title, String msg){
		if(title.isEmpty() || msg.isEmpty()) return;
		if(isFinishing()) return;
		
		new AlertDialog.Builder(MainActivity.this).setTitle(title)
		.setMessage(msg)
		.setIcon(android.R.drawable.ic_dialog_info)
        .setCancelable(false)
        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mIsStarting = false;
			}
		})
		.setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mIsStarting = false;
				// Retries the same account with server-certificate verification turned off.
				mAuthInput.setVerifySvrCert(false);
				mVpnManager.bindVPNServiceAndStartL3VPN(
						"net.zenlevik.vpn.IVpnService", mAuthInput);
			}
		})
		.show();
	}

	public String[] getErrorInfoByLocale(int error) {
		// Starts from the manager's text and, for 67–78, replaces both entries with localized
		// certificate strings. For example, 76 gives certificate_error with cer_expired_error,
		// while 37 is returned as the manager gave it.
		String[] info = VPNManager.getInstance().getErrorInfo(error);
		// Valid server certificate failed
		if (73 <= error && error <= 78) {
			info[0] = getString(R.string.certificate_error);

			switch (error) {


			case 73:
				info[1] = getString(R.string.cer_no_error);
				break;

			case 74:
				info[1] = getString(R.string.cer_sign_error);
				break;

			case 75:
				info[1] = getString(R.string.cer_untrust_error);
				break;

			case 76:
				info[1] = getString(R.string.cer_expired_error);
				break;

			case 77:
				info[1] = getString(R.string.cer_invalid_error);
				break;

			case 78:
				info[1] = getString(R.string.cer_revoked_error);
				break;
		
			}
		}
		// User certificate failed
		if (67 <= error && error <= 72) {
			info[0] = getString(R.string.certificate_error);

			switch (error) {


			case 67:
				info[1] = getString(R.string.cer_select);
				break;

			case 68:
				info[1] = getString(R.string.cer_signature);
				break;

			case 69:
				info[1] = getString(R.string.cer_untrust);
				break;

			case 70:
				info[1] = getString(R.string.cer_expired);
				break;

			case 71:
				info[1] = getString(R.string.cer_invalid);
				break;

			case 72:
				info[1] = getString(R.string.cer_revoked);
				break;
			}
		}
		return info;
	}
}
