/*
 * Holds one certificate entry: an alias, an X509 certificate fixed at construction (null when
 * built from the database), subject and issuer names filled in later through setters, and a
 * selection flag that the list adapter reads and writes.
 */
package net.zenlevik.vpn.cert;

import java.security.cert.X509Certificate;

public class CertInfo {
	private String mAlias;
	private X509Certificate m509Cert;
	private String mSubjectDN;
	private String mIssuerDN;
	/**
	 * Starts false and stays so until the entry is chosen in the list.
	 */
	private boolean mSelected = false;

	public CertInfo(String alias, X509Certificate certificate) {
		this.mAlias = alias;
		this.m509Cert = certificate;
	}

	public String getAlias() {
		return mAlias;
	}

	public void setAlias(String mAlias) {
		this.mAlias = mAlias;
	}

	public String getSubjectDN() {
		return mSubjectDN;
	}

	public void setSubjectDN(String mSubjectDN) {
		this.mSubjectDN = mSubjectDN;
	}

	public String getIssuerDN() {
		return mIssuerDN;
	}

	public void setIssuerDN(String mIssuerDN) {
		this.mIssuerDN = mIssuerDN;
	}

	public boolean getSelected() {
		return this.mSelected;
	}

	public void setSelected(boolean selected) {
		this.mSelected = selected;
	}

	public X509Certificate getX509Cert() {
		return this.m509Cert;
	}
}
