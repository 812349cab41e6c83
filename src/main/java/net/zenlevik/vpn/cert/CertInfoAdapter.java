/*
 * Backs a list of certificate entries, and each row shows the alias, the subject name and a radio
 * button. Tapping a row finds the stored file path and saved password for its alias, asks the user
 * for the password when none is saved, then loads the PKCS12 file and opens a details dialog. That
 * dialog shows names, dates and fingerprints, lets the user save or drop the password through
 * Global, and can delete the key through KeyManager, which also removes the row. All access to
 * mList goes through synchronized methods of the adapter.
 */
package net.zenlevik.vpn.cert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import net.zenlevik.vpn.standalone.R;

public class CertInfoAdapter extends BaseAdapter {
	public static String Tag="CertInfoAdapter";
	private ArrayList<CertInfo> mList;
	private Activity mActivity;
	private KeyManager mKeyManager;

	public CertInfoAdapter(Activity activity, KeyManager keyMgr) {
		this.mActivity = activity;
		this.mKeyManager = keyMgr;
		this.mList = new ArrayList<CertInfo>();
	}

	public synchronized int getCount() {
		return this.mList.size();
	}

	public synchronized Object getItem(int position) {
		if (position < 0 || position >= mList.size()) return null;
		return this.mList.get(position);
	}

	/**
	 * Ids are the positions themselves, so they don't stay attached to an entry when rows are
	 * inserted or removed.
	 */
	public synchronized long getItemId(int row) {
		return row;
	}

	/**
	 * A recycled row view is rebound here: its texts, checked state and both listeners are set
	 * again, because the listeners capture this row's entry and would otherwise act on the entry
	 * the view showed before.
	 */
	public synchronized View getView(int row, View inView, ViewGroup parent) {
		View convertView = inView;
		if (convertView == null) {
			convertView = View.inflate(this.mActivity, R.layout.cert_item, null);
		}

		final TextView txtAlias = (TextView) convertView.findViewById(R.id.txtAlias);
		TextView txtSubject = (TextView) convertView.findViewById(R.id.txtSubject);
		final RadioButton radChoose = (RadioButton) convertView.findViewById(R.id.radChoose);

		// Unlike getItem, there is no range check, so row must be a valid position.
		final CertInfo cert = this.mList.get(row);
		txtAlias.setText(cert.getAlias());
		txtSubject.setText(cert.getSubjectDN());
		radChoose.setChecked(cert.getSelected());

		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String alias = cert.getAlias();
				// Joins the KeyManager directory with the file name that Global stored for this
				// alias.
				final String filePath = KeyManager.getInstance().getDirectory()
						+ Global.getInstance().getCertFile(alias);
				final String password = KeyManager.getInstance().getCertPassword(alias);
				// With no saved password, the user is prompted, and a null result from the prompt
				// opens nothing.
				if (password == null) {
					KeyManager.getInstance().showGetPwdDialog(mActivity, alias,
							new KeyManager.OnGetPassword() {
								public void onGetPassword(String psd) {
									if (psd != null) {
										showCertDetails(cert.getAlias(), filePath,
												psd);
									}
								}

							});
				}
				else {
					showCertDetails(cert.getAlias(), filePath, password);
				}
			}
		});

		radChoose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v instanceof RadioButton) {
					RadioButton rad = (RadioButton) v;
					// Clearing every entry before setting this one keeps a single radio checked.
					// For example, with A selected, tapping B leaves A false and B true, and the
					// redraw below unchecks A's button.
					setSelectedAll(false);
					cert.setSelected(rad.isChecked());
					notifyDataSetChanged();
				}
			}
		});
		return convertView;
	}


	/**
	 * Any failure while loading the PKCS12 file, such as a wrong password, is logged and shown in
	 * an error dialog instead of the details.
	 */
	private void showCertDetails(final String alias, String filePath, String psd) {
		try {
			CertInfo certInfo = KeyManager.getInstance().loadPKCS12(filePath, psd);
			showCertDetails(alias, certInfo.getX509Cert());
		} catch (Exception e) {
			String errmsg = ""+e.getMessage();
			if(errmsg!=null) {
				Log.e(Tag, ""+e.getMessage());
				showError(errmsg);
			}
		}
	}

	/**
	 * None of the list-changing methods notify observers, so the caller must call
	 * notifyDataSetChanged to refresh the view.
	 */
	public synchronized void clear() {
		mList.clear();
	}

	public synchronized void addCertInfo(CertInfo cert) {
		mList.add(cert);
	}

	public synchronized void deleteCertInfo(CertInfo cert) {
		mList.remove(cert);
	}
	
	/**
	 * Removes only the first entry with this alias. The break is also needed because removing from
	 * mList inside the for-each would make the next iteration throw
	 * ConcurrentModificationException.
	 */
	public synchronized void deleteCertInfo(String alias) {
		for (CertInfo cert: mList) {
			if (cert.getAlias().equals(alias)) {
				mList.remove(cert);
				break;
			}
		}
	}

	/**
	 * Appends to the current entries, whereas updateData replaces them.
	 */
	public synchronized void addCertInfo(ArrayList<CertInfo> certList) {
		for (CertInfo cert : certList) {
			mList.add(cert);
		}
	}

	private synchronized void setSelectedAll(boolean selected) {
		for (int i = 0; i < mList.size(); i++) {
			mList.get(i).setSelected(selected);
		}
	}

	/**
	 * Returns the alias of the first selected entry in list order, or null when none is selected.
	 */
	public synchronized String getSelectedCertAlias() {
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).getSelected()) {
				return mList.get(i).getAlias();
			}
		}
		return null;
	}

	/**
	 * Marks every entry with this alias without clearing the others, so an entry selected earlier
	 * stays selected.
	 */
	public synchronized void setCheckedByAlias(String alias) {
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).getAlias().equals(alias)) {
				mList.get(i).setSelected(true);
			}
		}
	}

	public synchronized void updateData(ArrayList<CertInfo> list) {
		mList.clear();
		for (CertInfo cert : list) {
			mList.add(cert);
		}
	}

	private void showError(String message) {
		new AlertDialog.Builder(this.mActivity).setTitle(R.string.error)
				.setMessage(message).setIcon(android.R.drawable.ic_dialog_info)
				.setNeutralButton(R.string.ok, null).show();
	}
    /**
     * Uses the device's locale date format, and a missing date gives an empty string.
     */
    private String formatCertificateDate(Context context, Date certificateDate) {
        if (certificateDate == null) {
            return "";
        }
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        return dateFormat.format(certificateDate);
    }

	/**
	 * Deletes the stored key first, then the row, then redraws the list.
	 */
	private void deleteKey(String alias) {
		mKeyManager.deletePKCS12(alias);
		deleteCertInfo(alias);
		notifyDataSetChanged();
		return;
	}

	
	/**
	 * Builds the details dialog for one certificate, and alias ties the password checkbox and the
	 * remove button to that entry's database row and key.
	 */
	private void showCertDetails(final String alias, X509Certificate certificate) {
		LayoutInflater factory = LayoutInflater.from(this.mActivity);
		SslCertificateHelper certHelper = new SslCertificateHelper(certificate);

		final View certificateView = factory.inflate(R.layout.ssl_certificate, null);
		
		SslCertificate sslCert = new SslCertificate(certificate);
		
		// When a name can't be read, the matching fields keep whatever the layout holds.
		SslCertificate.DName issuedTo = sslCert.getIssuedTo();
        if (issuedTo != null) {
            ((TextView) certificateView.findViewById(R.id.to_common))
                    .setText(issuedTo.getCName());
            ((TextView) certificateView.findViewById(R.id.to_org))
                    .setText(issuedTo.getOName());
            ((TextView) certificateView.findViewById(R.id.to_org_unit))
                    .setText(issuedTo.getUName());
        }

        ((TextView) certificateView.findViewById(R.id.serial_number)).setText(certHelper.getSerialNumber());

        SslCertificate.DName issuedBy = sslCert.getIssuedBy();
        if (issuedBy != null) {
            ((TextView) certificateView.findViewById(R.id.by_common))
                    .setText(issuedBy.getCName());
            ((TextView) certificateView.findViewById(R.id.by_org))
                    .setText(issuedBy.getOName());
            ((TextView) certificateView.findViewById(R.id.by_org_unit))
                    .setText(issuedBy.getUName());
        }
        
        String issuedOn = formatCertificateDate(mActivity, certificate.getNotBefore());
        ((TextView) certificateView.findViewById(R.id.issued_on))
                .setText(issuedOn);
        String expiresOn = formatCertificateDate(mActivity, certificate.getNotAfter());
        ((TextView) certificateView.findViewById(R.id.expires_on))
                .setText(expiresOn);
        
        ((TextView) certificateView.findViewById(R.id.sha256_fingerprint))
        .setText(certHelper.getDigest("SHA256"));

        ((TextView) certificateView.findViewById(R.id.sha1_fingerprint))
        .setText(certHelper.getDigest("SHA1"));
        
        // Created before the listeners below so they can dismiss it, and shown only at the end
        // once every field and listener is set.
        final AlertDialog fdialog = new AlertDialog.Builder(this.mActivity).setTitle(
				R.string.ssl_certificate).setView(certificateView).create();

        final CheckBox chkSavePassword = (CheckBox)certificateView.findViewById(R.id.chkSavePassword);
        // Starts checked only when Global reports a saved password for this alias.
        if (Global.getInstance().getCertPassword(alias) == null)
        	chkSavePassword.setChecked(false);
        else
        	chkSavePassword.setChecked(true);
        
        chkSavePassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (chkSavePassword.isChecked()) {
	            	// Checking asks for a password: a null result (cancel) unchecks the box, and
	            	// anything else is stored encrypted through Global.
	            	KeyManager.getInstance().showGetPwdDialog(mActivity, alias, new KeyManager.OnGetPassword() {
						public void onGetPassword(String password) {
							if (password == null) {
								chkSavePassword.setChecked(false);
							}
							else {
								Global.getInstance().setCertPassword(alias, password);
							}
						}}
					);
            	}
            	else {
            		// Unchecking asks for confirmation. The dialog can't be cancelled, so one
            		// button must be chosen, and Cancel puts the check back.
            		AlertDialog.Builder delPwdBuilder = new AlertDialog.Builder(mActivity);
            		delPwdBuilder.setTitle(R.string.hint);
            		delPwdBuilder.setMessage(R.string.confirm_del_pwd);
            		delPwdBuilder.setCancelable(false);
            		delPwdBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Global.getInstance().setCertPassword(alias, null);
							dialog.dismiss();
						}
            		});
            		delPwdBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							chkSavePassword.setChecked(true);
							dialog.dismiss();
						}
            		});
            		AlertDialog delPwdDlg = delPwdBuilder.create();
            		delPwdDlg.show();
            	}
            }
        });
        
		TextView btnOK = (TextView) certificateView.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (fdialog != null) {
					fdialog.dismiss();
				}
			}
		});
		Button btnRemove = (Button)certificateView.findViewById(R.id.btnRemove);
		btnRemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.hint);
				builder.setMessage(R.string.confirm_remove);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Removes the key and the row, then closes both the confirmation and the
						// details dialog, since its entry no longer exists.
						deleteKey(alias);
						dialog.dismiss();
						if (fdialog != null) 
							fdialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog dld = builder.create();
				dld.show();
			}
		});
		
		fdialog.show();
	}
}
