/*
 * Keeps PKCS#12 certificate files in one directory and their records in the shared Global alias
 * table. installPKCS12 copies a source file in under a random name and registers its alias, DNs
 * and optional password. loadPKCS12 and isPasswordRight open such files into two separate PKCS12
 * KeyStore objects, so a password check does not disturb what an install-time load holds. The
 * delete methods drop the record and the file. initialize must run before getInstance returns
 * anything but null, and showGetPwdDialog ties the password check to Global's saved-password
 * entries.
 */
package net.zenlevik.vpn.cert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.UUID;

import net.zenlevik.vpn.standalone.R;

public class KeyManager {
	private final static String Tag = "KeyManager";
	
	public static interface OnGetPassword {
		public void onGetPassword(String password);
	}
	
	/**
	 * Opened by loadPKCS12 through innerLoadPKCS12; each load replaces its previous contents.
	 */
	private KeyStore mKSForInstall; //used in loadPKCS12
	private KeyStore mKSForLoad; //used in isPasswordRight
	private Global mGlobal;
	private String mDirectory;
	
	
	public String getDirectory() {
		return mDirectory;
	}
	
	/**
	 * Takes the first 8 characters of a random UUID string, which are 8 hex digits such as
	 * "3f2a9c1b".
	 */
	public static String genRandomName() {
		return UUID.randomUUID().toString().substring(0,8);
	}
	
	private static KeyManager gInstance = null;
	/**
	 * Only the first call creates the instance; later calls with another directory are ignored.
	 */
	public static void initialize(String dir) {
		if(gInstance == null)
			gInstance = new KeyManager(dir);
	}
	public static KeyManager getInstance() {
		return gInstance;
	}
	
	private KeyManager(String dir) {
		mDirectory = dir;
		
		// Missing parent directories are created too.
		File certDirFile = new File(mDirectory);
		if(!certDirFile.exists()) {
			certDirFile.mkdirs();
		}
		
		try {
			mKSForInstall = KeyStore.getInstance("PKCS12");
			mKSForLoad = KeyStore.getInstance("PKCS12");
		} catch (KeyStoreException e) {
			Log.e(Tag, "init KeyManager " + e.getMessage());
		}
		
		mGlobal = Global.getInstance();
	}
	
	/*
	 * Copy the cert into the cert directory and register its alias
	 */
	public void installPKCS12(CertInfo certInfo, 
			String srcFile,  
			boolean savePassword, String password) throws Exception {
		/* dest file */
		File srcf = new File(srcFile);
		String destName = genRandomName();
		// Names are appended with no separator, so mDirectory is expected to end with a path
		// separator.
		String pathName = mDirectory + destName;

		File destf = new File(pathName);
		// Draws new random names until the path is free, so an existing file is never overwritten.
		while( destf.exists() ) {
			pathName = mDirectory + genRandomName();
			destf = new File(pathName);
		}
		
		try {
			destf.createNewFile();
		} catch (IOException e1) {	
			Log.e(Tag, "Create new file failed " + e1.getMessage());
			throw(e1);
		}
		
		/* copy */
		InputStream inStream = null;
		OutputStream fs = null;
		
		try {
			inStream = new FileInputStream(srcf);
			fs = new FileOutputStream(destf);  
			byte[] buffer =new byte[1024];  
			int length;  
			// read returns -1 at end of stream; only length bytes are written, so a 2500-byte file
			// goes out as 1024, 1024 and 452.
			while ( (length =inStream.read(buffer)) != -1){
				fs.write(buffer, 0, length);  
			}
			fs.flush();
			
			// The record is added only after the whole copy succeeded; an exception during the
			// copy leaves Global unchanged.
			mGlobal.addCertificate(certInfo.getAlias(), destName, 
					certInfo.getSubjectDN(), certInfo.getIssuerDN(), savePassword, password);
			
			Log.i(Tag, "installPKCS12 " + certInfo.getAlias());
		} catch (Exception  e) {
			throw(e);
		}
		finally{
			if(inStream != null) {
				try { inStream.close(); } 
				catch (IOException e) {Log.e(Tag, "installPKCS12 " + e.getMessage());}
			}
			
			if(fs != null) {
				try { fs.close(); } 
				catch (IOException e) {Log.e(Tag, "installPKCS12 " + e.getMessage());}
			}
		}
	}

	private CertInfo innerLoadPKCS12(File certfile, KeyStore keyStore, String passPhrase) 
			throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
		CertInfo certInfo = null;
		// A null pass phrase is loaded as an empty char array.
		if(null == passPhrase) {
			passPhrase = "";
		}
		
		try (InputStream pkcs12stream = new FileInputStream(certfile)) {
			keyStore.load(pkcs12stream, passPhrase.toCharArray());
		}
		
		Enumeration<String> ena = keyStore.aliases();
		// Only the first alias in the store is read; a store with no aliases yields null.
		if(ena.hasMoreElements()) {
			String alias = ena.nextElement();
			
			X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);
			
			// The user-visible alias comes from Global, keyed by the stored file's name rather
			// than the alias inside the PKCS#12.
			String userDefinedAlias = mGlobal.getCertAlias(certfile.getName());
			certInfo = new CertInfo(userDefinedAlias, cert);
			certInfo.setIssuerDN(cert.getIssuerDN().getName());
			certInfo.setSubjectDN(cert.getSubjectDN().getName());
		}	
		
		return certInfo;
	}
	
	public CertInfo loadPKCS12(String srcFile, String passPhrase) throws Exception {
		String filename = null;
		try {
			File f = new File(srcFile);
			filename = f.getName();
			return innerLoadPKCS12(f, mKSForInstall, passPhrase);
		} catch(Exception e) {	
			String errmsg = e.getMessage();
			Log.e(Tag, "readKey failed " + errmsg);
			
			String alias = mGlobal.getCertAlias(filename);
			if(alias != null) {
				Log.e(Tag, "set cert password null " + alias);
				mGlobal.setCertPassword(alias, null);
			}
			
			throw(e);
		}
	}
	
	/**
	 * True only when the registered file loads with this pass phrase; false when no file is
	 * registered for the alias or the load throws one of the caught exceptions.
	 */
	public boolean isPasswordRight(Context context, String certAlias, String passPhrase) {
		boolean ret = false;
		String srcFile = getCertFilePath(context, certAlias);
		if(srcFile == null) {
			return ret;
		}
		File f = new File(srcFile);
		if(passPhrase == null) {
			passPhrase = "";
		}
		
		try (InputStream pkcs12stream = new FileInputStream(f)) {
			mKSForLoad.load(pkcs12stream, passPhrase.toCharArray());
			
			ret = true;
		} catch ( FileNotFoundException e) {
			Log.e(Tag, "isPasswordRight FileNotFoundException " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.e(Tag, "isPasswordRight NoSuchAlgorithmException " + e.getMessage());
		} catch (CertificateException e) {
			Log.e(Tag, "isPasswordRight CertificateException " + e.getMessage());
		} catch (IOException e) {
			Log.e(Tag, "isPasswordRight IOException " + e.getMessage());
		}	
		
		return ret;
	}
	
	public void deletePKCS12(String alias) {
		// The file name must be read before the record is deleted, since the lookup goes through
		// that record.
		String filename = mGlobal.getCertFile(alias);
		mGlobal.deleteCertificate(alias);
		
		File file = new File(mDirectory + filename);
		if(file.exists() ) {
			file.delete();
		}
		
		Log.i(Tag, "deletePKCS12 " + alias);
	}

	//@return true if deleted
	public boolean deleteAliasIfCertNotExist(String alias) {
		boolean ret  = false;
		// Null or empty aliases return false without touching Global.
		if(alias == null || alias.length() <=  0 ) {
			return ret;
		}
		
		String filename = mGlobal.getCertFile(alias);
		File file = new File(mDirectory + filename);
		// Only the record is removed here; there is no file left to delete.
		if(!file.exists()) {
			Log.e(Tag, "deleteAliasIfCertNotExist alias " + alias + " file " + filename);
			mGlobal.deleteCertificate(alias);
			ret = true;
		}
		
		return ret;
	}
	
	public boolean aliasExists(String alias) {
		String certFile = mGlobal.getCertFile(alias);
		// An alias counts as present when Global maps it to a non-empty file name.
		if(certFile != null && certFile.length() > 0) {
			return true;
		}

		return false;
	}
	/**
	 * Builds the path from the app's files directory plus "/Certs/", not from mDirectory; returns
	 * null when the alias has no file name.
	 */
	public static String getCertFilePath(Context context, String alias) {
		String ret = null;
		Global g = Global.getInstance();
		String filename = g.getCertFile(alias);
		if(filename != null && filename.length() > 0) {
			ret = context.getFilesDir().getAbsolutePath() + "/Certs/" + filename;
		}
		return ret;
	}

	public String getCertPassword(String alias) {
		return mGlobal.getCertPassword(alias);
	}
	
	public void showGetPwdDialog(final Activity activity, final String alias, final OnGetPassword getPassword) {
		final View content = View.inflate(activity, R.layout.extract_password, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.input_password));
		builder.setView(content);
		// Not cancelable, so only the two buttons close the dialog.
		builder.setCancelable(false);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText edtPwd = (EditText)content.findViewById(R.id.edtPwd);
				CheckBox chkSavePassword = (CheckBox)content.findViewById(R.id.chkSavePassword);
				
				String password = edtPwd.getText().toString();
				// The dialog is dismissed before the check; a wrong password shows a separate
				// error dialog and the callback is not called.
				dialog.dismiss();
				if(KeyManager.this.isPasswordRight(activity, alias, password) )  {
					// The checkbox decides whether the checked password is saved or any saved one
					// is cleared.
					if(chkSavePassword.isChecked() ) {
						Global.getInstance().setCertPassword(alias, password);
					}
					else {
						Global.getInstance().setCertPassword(alias, null);
					}
					
					if(getPassword != null) {
						getPassword.onGetPassword(password);
					}
				} else {
					new AlertDialog.Builder(activity)
					.setTitle(R.string.error)
					.setMessage(R.string.wrong_cert_pwd)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setNeutralButton(R.string.ok, null)
					.show();
				}
				
			}
		});
		
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				// Cancel reports null to the callback, so callers can tell it apart from a checked
				// password.
				if(getPassword != null) {
					getPassword.onGetPassword(null);
				} 
				dialog.dismiss();
			}
		});
		
		final Dialog dialog = builder.create();
		// The dialog is shown on the UI thread, so this method may be called from other threads;
		// when called on the UI thread it is shown at once.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dialog.show();
			}
		});
	}
}
