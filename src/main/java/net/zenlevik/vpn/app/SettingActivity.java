/*
 * Lets the user edit VPN client settings and stores them as strings in the default
 * SharedPreferences. onResume reads each key into the views, falling back to the DEF_ values. The
 * UDP checkbox listener keeps the encryption box and dispatch radios in line with it. The save
 * listener checks the port, writes every key back and closes the activity only when the port is
 * valid. The dispatch mode is stored as "1", "2" or "3", mapped to the TcpToTcp, TcpToUdp and
 * AllToUdp radios when loading and when saving.
 */
package net.zenlevik.vpn.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.zenlevik.vpn.standalone.R;

public class SettingActivity extends Activity
{
	private String Tag="ArrayVpnClient";
	EditText mTextPort;
	EditText mTextAlias;
	EditText mTextValidcode;
	EditText mTextMtu;
	EditText mTextReconnCount;
	EditText mTextReconnTime;
	RadioButton mTcpToUdp;
	RadioButton mTcpToTcp;
	RadioButton mAllToUdp;
	CheckBox mUdpEnable;
	CheckBox mUdpEncrypt;
	RadioGroup mDisp;
	Button mButtonSave;
	
	/**
	 * Defaults used by onResume when a key is missing; DEF_DISP "3" matches the AllToUdp radio
	 * that the UDP listener also picks.
	 */
	public static String DEF_PORT="443";
	public static int DEF_PORT_INT=443;
	public static String DEF_UDP="true";
	public static String DEF_ENCRYPT="true";
	public static String DEF_DISP="3";
	
	SharedPreferences mPreferences=null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	  
		setContentView(R.layout.setting);
		
		mTextPort=(EditText)findViewById(R.id.textPort);
		mTextAlias=(EditText)findViewById(R.id.textAlias);
		mTextValidcode=(EditText)findViewById(R.id.textValidcode);
		mTextMtu=(EditText)findViewById(R.id.textMtu);
		mTextReconnCount=(EditText)findViewById(R.id.textReconnCount);
		mTextReconnTime=(EditText)findViewById(R.id.textReconnTime);
		
		mAllToUdp=(RadioButton)findViewById(R.id.radioAllToUdp);
		mTcpToUdp=(RadioButton)findViewById(R.id.radioTcpToUdp);
		mTcpToTcp=(RadioButton)findViewById(R.id.radioTcpToTcp);
		mUdpEnable = (CheckBox)findViewById(R.id.checkSpeedTunnel);
		// Wired before onResume restores the checkbox states; setChecked there does not go through
		// this click listener, which runs only on a user click.
		mUdpEnable.setOnClickListener(mButtonUdpListener);
		
		mUdpEncrypt = (CheckBox)findViewById(R.id.checkEncrypt);
		mDisp = (RadioGroup)findViewById(R.id.radioDisp);

		mButtonSave=(Button)findViewById(R.id.buttonSave);
		mButtonSave.setOnClickListener(mButtonSaveListener);		
	}
	
	private void errorAlert(String title, String msg)
	{
		new AlertDialog.Builder(SettingActivity.this)
		.setTitle(title)
		.setMessage(msg)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setNeutralButton(R.string.ok, null)
		.show();
	}	
	
	/**
	 * Turning UDP on with no dispatch radio selected picks AllToUdp, the same mode as DEF_DISP.
	 * Turning it off clears encryption and all three radios, matching what onResume shows when
	 * speed_tunnel is not "true".
	 */
	private View.OnClickListener mButtonUdpListener = new View.OnClickListener() 
	{
        public void onClick(View v)
        {
        	if(mUdpEnable.isChecked()){
        		if(!mTcpToTcp.isChecked()&&
        				!mTcpToUdp.isChecked()&&
        				!mAllToUdp.isChecked()){
	            	mDisp.clearCheck();
	            	mDisp.check(R.id.radioAllToUdp);
        		}        			            	
            }else{
            	mUdpEncrypt.setChecked(false);
            	mTcpToTcp.setChecked(false);
            	mTcpToUdp.setChecked(false);
            	mAllToUdp.setChecked(false);
            }
        }		
	};	
	
	private View.OnClickListener mButtonSaveListener = new View.OnClickListener() 
	{
        public void onClick(View v) 
        {
        	boolean err = false;
        	// mPreferences is assigned in onResume, which runs before the user can reach the save
        	// button.
        	SharedPreferences.Editor editor = mPreferences.edit();  
        	Intent intent = getIntent();
        	Bundle data = new Bundle();
        	String value;
        	
        	// The port must parse as an int from 1 to 65535: "8443" is stored, "0" or "70000" fail
        	// the range test, and "abc" or an empty field throw NumberFormatException. A rejected
        	// port raises an alert and is not written, so the stored port keeps its earlier value.
        	value = mTextPort.getText().toString();
        	int port=DEF_PORT_INT;
        	try{
        		port=Integer.parseInt(value);
        		if(port<1||port>65535){
	        		err=true;
	        		errorAlert(getString(R.string.error), getString(R.string.invalid_port));
        		}else{
        			editor.putString("port", value);
        		}
        	}catch(NumberFormatException e){
        		err=true;
        		errorAlert(getString(R.string.error), getString(R.string.invalid_port));
        	}
        	
        	// Alias, validation code, MTU and reconnect values are stored exactly as typed, with
        	// no checks.
        	value = mTextAlias.getText().toString();
        	editor.putString("alias", value);
        	
        	value = mTextValidcode.getText().toString();
        	editor.putString("validcode", value);
        	        	
        	value = mTextMtu.getText().toString();
        	editor.putString("mtu", value);
        	
        	value = mTextReconnCount.getText().toString();
          	editor.putString("reconn_count", value);
        	
        	value = mTextReconnTime.getText().toString();
          	editor.putString("reconn_time", value);
        	
        	//Enable the udp tunnel.
        	if(mUdpEnable.isChecked()){
        		editor.putString("speed_tunnel", "true");
        		//Enable to encrypt the udp tunnel data
        		if (mUdpEncrypt.isChecked())
        			editor.putString("speed_tunnel_encrypt", "true");
        		else
        			editor.putString("speed_tunnel_encrypt", "false");
        		// If no radio is checked, "disp" is not written and keeps its earlier value.
        		if (mTcpToTcp.isChecked()) {
                 	editor.putString("disp","1");        			
        		} else if (mTcpToUdp.isChecked()) {
                 	editor.putString("disp","2");        			
                } else if (mAllToUdp.isChecked()) {
                 	editor.putString("disp","3");        			
            	}			            	
        	}else{
        		editor.putString("speed_tunnel", "false");
        		editor.putString("speed_tunnel_encrypt", "false");
        	}        	
        	        	        
        	// Commit runs even when the port was rejected, so the other fields are saved while the
        	// activity stays open for the port to be corrected.
        	editor.commit();
        	
        	// Only when the port was valid does the activity hand back its launching intent, with
        	// an added extras bundle, and finish.
        	if(!err){
	          	data.putString("", "");		     
		     	intent.putExtras(data);
	        	setResult(RESULT_CANCELED, intent);
	        	finish();
	        }
        }
	};

	/**
	 * Runs each time the screen comes back to the foreground, so values are reloaded from
	 * preferences and replace any unsaved edits in the fields. It also assigns mPreferences, which
	 * the save listener needs.
	 */
	public void onResume()
	{
		super.onResume();
		Log.d(Tag,"onResume");
		
		String value;
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		value=mPreferences.getString("port", SettingActivity.DEF_PORT);
		mTextPort.setText(value);
		
		value=mPreferences.getString("alias", "");
		mTextAlias.setText(value);
		
		value=mPreferences.getString("validcode", "");
		mTextValidcode.setText(value);
		
		value=mPreferences.getString("mtu", "");
		mTextMtu.setText(value);
		
		value=mPreferences.getString("reconn_count", "");
		mTextReconnCount.setText(value);
		
		value=mPreferences.getString("reconn_time", "");
		mTextReconnTime.setText(value);
		
		// The UDP flags are stored as the strings "true" and "false"; any other value counts as
		// off.
		value=mPreferences.getString("speed_tunnel", SettingActivity.DEF_UDP);
		if (value.compareTo("true")==0){
			mUdpEnable.setChecked(true);
			
			//Encrypt
			value=mPreferences.getString("speed_tunnel_encrypt", SettingActivity.DEF_ENCRYPT);
			if (value.compareTo("true")==0) 
				mUdpEncrypt.setChecked(true);
			else
				mUdpEncrypt.setChecked(false);
			//Disp
			value=mPreferences.getString("disp", SettingActivity.DEF_DISP);
			// Clearing first means a stored disp other than "1", "2" or "3" leaves no radio
			// selected.
			mDisp.clearCheck();
			if (value.compareTo("1")==0) {
				mDisp.check(R.id.radioTcpToTcp);			
			}else if(value.compareTo("2")==0) {
				mDisp.check(R.id.radioTcpToUdp);	
            }else if(value.compareTo("3")==0) {
				mDisp.check(R.id.radioAllToUdp);
            }                
		}else{
			mUdpEnable.setChecked(false);
			mUdpEncrypt.setChecked(false);
			mTcpToUdp.setChecked(false);
			mAllToUdp.setChecked(false);
			mTcpToTcp.setChecked(false);
			
		}
	}

	public void OnPause() 
	{
		super.onPause();
		Log.d(Tag,"OnPause");
	}

	/**
	 * Creates a log through the shared ArrayExceptionHandler instance, then passes this activity
	 * to SendCrashErrorMail, in that order.
	 */
	public void ClickSendLog(View view)
	{
		ArrayExceptionHandler eh;  
		eh = ArrayExceptionHandler.getInstance();
		eh.createLog();  
		eh.SendCrashErrorMail(this,"Array Log"); 
	}
}
