/*
 * Lets the user pick, import and name PKCS#12 client certificates, then ends with RESULT_ALLOW
 * (plus the checked alias, if any) or RESULT_DENY for the launching activity. A certificate comes
 * either from a .p12/.pfx file at the root of external storage or from a URL that the inner
 * AsyncTask downloads to a temp file in app storage. Both paths lead to the same password dialog
 * and then to a worker thread that loads the file through KeyManager. That thread blocks on
 * mSyncObj while the UI thread shows the alias dialog, whose buttons set mAlias and notify the
 * lock; only then is the certificate installed, its source file deleted and the list updated on
 * the UI thread.
 */
package net.zenlevik.vpn.cert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import net.zenlevik.vpn.standalone.R;

public class KeyManagerAct extends Activity implements OnSharedPreferenceChangeListener {

	private static final String Tag = "KeyManagerAct";
	/**
	 * Intent extra key used both for the preselected alias passed in and for the alias handed back
	 * by clickAllow.
	 */
	public static final String ALIAS = "alias";
	/**
	 * Preference key for the last URL used; saved on each download and restored into the URL field
	 * at startup.
	 */
	public static final String CERT_URL = "CERT_URL";
	public static final int REQUEST_ALIAS = 99;
	/**
	 * Result code set by clickAllow; RESULT_DENY below is set by clickDeny.
	 */
	public static final int RESULT_ALLOW = 100;
	public static final int RESULT_DENY = 101;

	private CertInfoAdapter mListAdapter;
	private ListView mCertList;
	private KeyManager mKeyManager;
	private EditText mUrl;
	private RadioButton mRadExStorage;
	private LinearLayout mLayoutUrl;
	private ProgressBar mProgressCircle;
	private Button mBtnInstall;
	/**
	 * Replaced by a fresh instance before each download because an AsyncTask can execute only
	 * once; the instance made in onCreate only serves the status check in clickInstall.
	 */
	private DownloadCertFile mDownloadTask;
	private SharedPreferences mPrefs;
	/**
	 * Monitor that the install thread waits on and that the alias dialog's buttons notify.
	 */
	private Object mSyncObj = new Object();
	/**
	 * Starts as the alias from the launching intent, is overwritten by the alias dialog, set to
	 * null on cancel and cleared after an install; the install thread reads it after waking.
	 */
	private String mAlias;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before loadAllP12Certs, which uses it to preselect the matching list entry.
		mAlias = getIntent().getStringExtra(ALIAS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cert_chooser);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Unregistered in onDestroy.
		mPrefs.registerOnSharedPreferenceChangeListener(this);

		// Must follow the mPrefs assignment, since the URL field is filled from preferences.
		loadComponents();

		mKeyManager = KeyManager.getInstance();
		mListAdapter = new CertInfoAdapter(this, mKeyManager);

		// Runs after the adapter exists, because the loader's UI-thread callback fills it and
		// attaches it to the list.
		loadAllP12Certs();

		mDownloadTask = new DownloadCertFile();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private void loadComponents() {
		mCertList = (ListView) findViewById(R.id.listCerts);
		TextView header = (TextView) View.inflate(this, R.layout.cert_chooser_header, null);
		View footer = View.inflate(this, R.layout.cert_chooser_footer, null);
		mCertList.addHeaderView(header);
		mCertList.addFooterView(footer, null, false);
		mUrl = (EditText) findViewById(R.id.edtUrl);
		mRadExStorage = (RadioButton) findViewById(R.id.radExStorage);
		mLayoutUrl = (LinearLayout) findViewById(R.id.layoutUrl);
		mProgressCircle = (ProgressBar) findViewById(R.id.progressCircle);
		mBtnInstall = (Button) findViewById(R.id.btnInstall);
		mUrl.setText(mPrefs.getString(CERT_URL, ""));
	}

	/**
	 * The radio state picks the source: external storage opens the file picker; otherwise the
	 * trimmed URL is saved and downloaded. A click while a download is RUNNING does nothing, so at
	 * most one download runs at a time.
	 */
	public void clickInstall(final View v) {
		if (mRadExStorage.isChecked()) {
			chooseCertFile();
		} else {
			if (AsyncTask.Status.RUNNING != mDownloadTask.getStatus()) {
				mDownloadTask = new DownloadCertFile();
				String url = mUrl.getText().toString().trim();
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString(CERT_URL, url);
				editor.commit();
				mDownloadTask.execute(url);
			}
		}
	}

	public void clickExStorage(View v) {
		mLayoutUrl.setVisibility(View.GONE);
	}

	public void clickInternet(View v) {
		mLayoutUrl.setVisibility(View.VISIBLE);
		// Posting defers the scroll until the list has laid out again after the URL footer became
		// visible, so the newly shown field is scrolled into view.
		mCertList.post(new Runnable() {
			@Override
			public void run() {
				mCertList.setSelection(mListAdapter.getCount() - 1);
			}
		});
	}

	public void clickDeny(View v) {
		Intent returnIntent = new Intent();
		setResult(RESULT_DENY, returnIntent);
		finish();
	}

	public void clickAllow(View v) {
		Intent returnIntent = new Intent();
		// With nothing checked the result is still RESULT_ALLOW, just without the alias extra.
		String alias = mListAdapter.getSelectedCertAlias();
		if (alias != null)
			returnIntent.putExtra(ALIAS, alias);
		setResult(RESULT_ALLOW, returnIntent);
		finish();
	}

	/**
	 * Loads the file with the password on a worker thread, has the UI thread show the alias
	 * dialog, then waits on mSyncObj. After waking, a non-empty mAlias means confirm and null
	 * means cancel, in which case nothing is installed. After a successful install the source file
	 * is deleted, which for a storage pick is the user's own .p12/.pfx file.
	 */
	private void installPKCS12(final String cerFileName, final String password, final boolean savePwd) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				CertInfo certInfo = null;
				try {
					// A load failure shows an error and ends the thread before any alias dialog
					// appears.
					certInfo = mKeyManager.loadPKCS12(cerFileName, password);
				} catch (Exception e) {
					String errmsg = "" + e.getMessage();
					if (errmsg != null) {
						Log.e(Tag, errmsg);
						showError(errmsg);
						return;
					}
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showGetAliasDialog();
					}
				});

				// Block until the alias dialog is confirmed or cancelled
				try {
					synchronized (mSyncObj) {
						mSyncObj.wait();
					}
				} catch (InterruptedException e) {
					Log.e(Tag, "installPKCS12 " + e.getMessage());
				}

				if (mAlias != null && mAlias.length() > 0) {
					try {
						certInfo.setAlias(mAlias);
						// savePwd and the password are passed on so KeyManager can keep the
						// password if the user asked.
						mKeyManager.installPKCS12(certInfo, cerFileName, savePwd, password);
						File delfile = new File(cerFileName);
						delfile.delete();
					} catch (Exception e) {
						String errmsg = "" + e.getMessage();
						Log.e(Tag, errmsg);
						showError(errmsg);
						return;
					}

					if (certInfo != null) {
						certInfo.setAlias(mAlias);
						final CertInfo installed = certInfo;
						// Adapter changes are posted to the UI thread because this code runs on
						// the worker.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mListAdapter.addCertInfo(installed);
								mListAdapter.notifyDataSetChanged();
							}
						});
					}
					// Cleared so the next install does not start with this alias.
					mAlias = null;
				}
			}
		});
		t.start();
	}

	private void showFilesChooserDialog(final String[] filenames) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_certificate);
		builder.setItems(filenames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				dialog.dismiss();
				// The picker holds bare names from chooseCertFile, so the full path is rebuilt,
				// e.g. "vpn.p12" becomes the storage root, a separator, then "vpn.p12".
				String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				String srcPath = new StringBuilder(sdcardPath).append(File.separator).append(filenames[pos]).toString();
				showGetPwdDialog(srcPath, filenames[pos]);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Non-cancelable prompt: OK reads the password and the save checkbox and starts installPKCS12;
	 * Cancel only closes it and the file stays in place.
	 */
	private void showGetPwdDialog(final String srcPath, final String filename) {
		final View content = View.inflate(this, R.layout.extract_password, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.input_password));
		builder.setView(content);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int which) {
				EditText edtPwd = (EditText) content.findViewById(R.id.edtPwd);
				CheckBox chkSavePassword = (CheckBox) content.findViewById(R.id.chkSavePassword);
				String password = edtPwd.getText().toString();
				arg0.dismiss();
				installPKCS12(srcPath, password, chkSavePassword.isChecked());
				arg0.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int which) {
				arg0.dismiss();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * True only for a non-empty mAlias made entirely of word characters (letters, digits,
	 * underscore): "vpn_1" passes, "my cert" and "" fail.
	 */
	private boolean isAliasValid(String alias) {
		return (mAlias.length() > 0 && mAlias.matches("\\w*"));
	}

	private void showGetAliasDialog() {

		final View content = View.inflate(this, R.layout.name_cert, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.name_cert));
		builder.setView(content);
		builder.setCancelable(false);
		// Left null here; the real handler is attached after show() so that a bad alias does not
		// close the dialog.
		builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int which) {
				arg0.dismiss();
				// A null alias tells the waiting install thread to skip installation.
				mAlias = null;
				synchronized (mSyncObj) {
					mSyncObj.notify();
				}
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
		// The positive button is hooked after show() so an invalid alias keeps the dialog open
		Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (btn != null) {
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText edtAlias = (EditText) content.findViewById(R.id.edtAlias);
					TextView txtErrmsg = (TextView) content.findViewById(R.id.txtErrmsg);
					mAlias = edtAlias.getText().toString();
					// An invalid alias shows the inline message and a taken one an error dialog;
					// in both cases the dialog stays open and the install thread keeps waiting.
					if (!isAliasValid(mAlias)) {
						txtErrmsg.setVisibility(View.VISIBLE);
					} else if (mKeyManager.aliasExists(mAlias)) {
						showError(getString(R.string.alias_used));
					} else {
						dialog.dismiss();
						synchronized (mSyncObj) {
							mSyncObj.notify();
						}
					}
				}
			});
		}
	}

	private void chooseCertFile() {
		// Only mounted storage is searched; otherwise the same "no certificate" toast is shown as
		// for an empty folder.
		boolean exStorageReady = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (exStorageReady) {
			File sdcard = Environment.getExternalStorageDirectory();
			// Lists only top-level entries of the storage root, matching the extension
			// case-insensitively, so "Client.P12" and "a.pfx" both match.
			String[] filenames = sdcard.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					String lowerFileName = filename.toLowerCase();
					boolean res = lowerFileName.endsWith(".p12");
					res = res || lowerFileName.endsWith(".pfx");
					return res;
				}
			});

			// list() returns null when the directory cannot be read, which is handled like no
			// matches.
			if (filenames == null || filenames.length == 0) {
				Toast.makeText(this, R.string.no_cert_found, Toast.LENGTH_SHORT).show();
			} else {
				showFilesChooserDialog(filenames);
			}
		} else {
			Toast.makeText(this, R.string.no_cert_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The first 8 characters of a random UUID string are its first group, i.e. 8 hex digits.
	 */
	public static String genRandomName() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * Posts to the UI thread so that worker threads can call it.
	 */
	private void showError(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(KeyManagerAct.this).setTitle(R.string.error).setMessage(message)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setNeutralButton(R.string.ok, null).show();

			}
		});
	}

	/**
	 * Reads all certificate infos from Global off the UI thread, then on the UI thread fills the
	 * adapter and checks mAlias unless deleteAliasIfCertNotExist returns true. Only then is the
	 * adapter attached, so the list never shows an empty adapter first.
	 */
	private void loadAllP12Certs() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<CertInfo> list = Global.getInstance().getAllCertInfos();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mListAdapter.updateData(list);
						if (!mKeyManager.deleteAliasIfCertNotExist(
								mAlias)) {
							mListAdapter.setCheckedByAlias(mAlias);
						}
						mCertList.setAdapter(mListAdapter);
					}
				});

			}
		});
		t.start();
	}

	/**
	 * Downloads the URL into a fixed temp.p12 under the app's files/temp/ folder, showing the
	 * spinner in place of the install button while it runs.
	 */
	private class DownloadCertFile extends AsyncTask<String, Void, Void> {

		private static final String TEMP = "/temp/";
		private static final String Tag = "DownloadCertFile";
		private static final String TEMP_P12 = "temp.p12";
		private File mTempP12File;
		private boolean mDownloadSuccess = false;

		/**
		 * Runs on the UI thread in onCreate and clickInstall, deleting any earlier temp.p12 so a
		 * stale download is never offered.
		 */
		public DownloadCertFile() {
			File dir = new File(getFilesDir().getAbsolutePath() + TEMP);
			if (!dir.exists())
				dir.mkdirs();
			mTempP12File = new File(dir.getAbsoluteFile().getAbsolutePath()
					+ File.separator + TEMP_P12);
			if (mTempP12File.exists())
				mTempP12File.delete();
		}

		@Override
		protected void onPreExecute() {
			mProgressCircle.setVisibility(View.VISIBLE);
			mBtnInstall.setVisibility(View.GONE);
		}

		@Override
		public Void doInBackground(String... values) {
			String url = values[0];
			// Kept in a field because the result type is Void; onPostExecute reads it.
			mDownloadSuccess = downloadFile(url);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressCircle.setVisibility(View.GONE);
			mBtnInstall.setVisibility(View.VISIBLE);
			// On success the temp file goes into the same password dialog as a storage pick.
			if (mDownloadSuccess)
				showGetPwdDialog(mTempP12File.getAbsolutePath(),
						TEMP_P12);
			else
				showError(getString(R.string.download_failed));
		}

		// Uses the platform's default trust managers
		private SSLSocketFactory initSslSocketFactory() {
			SSLSocketFactory factory = null;
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, null, null);
				factory = sslContext.getSocketFactory();

			} catch (NoSuchAlgorithmException e) {
				Log.e(Tag, "" + e.getMessage());
				e.printStackTrace();
			} catch (KeyManagementException e) {
				Log.e(Tag, "" + e.getMessage());
				e.printStackTrace();
			}
			// Null if TLS is unavailable or init fails.
			return factory;
		}

		private boolean downloadFile(String url) {
			String trimUrl = url.trim();
			URL ourl;
			try {
				// Passing through URI and toASCIIString percent-encodes non-ASCII characters, e.g.
				// "é" becomes "%C3%A9"; a string with a raw space fails here with
				// URISyntaxException.
				URI uri = new URI(trimUrl);
				String request = uri.toASCIIString();
				ourl = new URL(request);
			} catch (MalformedURLException e1) {
				Log.e(Tag, " MalformedURLException " + e1.getMessage());
				return false;
			} catch (URISyntaxException e) {
				Log.e(Tag, "URISyntaxException " + e.getMessage());
				return false;
			}

			HttpURLConnection urlConnection = null;
			try {
				// The scheme is chosen by a prefix test on the raw trimmed string.
				if (trimUrl.startsWith("https")) {
					HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) ourl.openConnection();
					httpsUrlConnection.setSSLSocketFactory(initSslSocketFactory());
					urlConnection = httpsUrlConnection;
				} else {
					urlConnection = (HttpURLConnection) ourl.openConnection();
				}
				urlConnection.setRequestMethod("GET");
				urlConnection.addRequestProperty("User-Agent", "Mozilla");
				urlConnection.setInstanceFollowRedirects(true);
				// Any status other than 200, such as 404 or 204, counts as a failed download.
				if (HttpURLConnection.HTTP_OK != urlConnection.getResponseCode()) {
					Log.e(Tag, "server response " + urlConnection.getResponseCode());
					return false;
				}

				InputStream content = new BufferedInputStream(urlConnection.getInputStream());
				if (content == null) {
					return true;
				}

				FileOutputStream out = null;
				byte[] buffer = new byte[4096];
				int rsz = 0;
				try {
					out = new FileOutputStream(mTempP12File);
					// Copies in 4096-byte chunks until read returns -1, e.g. a 10000-byte body
					// arrives as 4096, 4096 and 1808 bytes.
					while (-1 != (rsz = content.read(buffer, 0, buffer.length))) {
						out.write(buffer, 0, rsz);
					}
					if (out != null) {
						out.flush();
					}
					// The finally block below still closes the stream after this return.
					return true;
				} catch (IOException e) {
					Log.e(Tag, "IOException " + e.getMessage());
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							Log.e(Tag, "" + e.getMessage());
						}
					}
				}

			} catch (IOException | ClassCastException e1) {
				// A URL of another scheme (file, ftp) gives no HttpURLConnection.
				Log.e(Tag, "IOException " + e1.getMessage());
			} finally {
				// Disconnect runs on every exit path, including the early false returns above.
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			return false;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	}
}
