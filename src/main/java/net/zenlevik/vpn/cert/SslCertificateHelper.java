package net.zenlevik.vpn.cert;

import android.util.Log;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/**
 * The serial number and the fingerprints of a certificate, as colon-separated upper-case hex.
 */
public class SslCertificateHelper {
	private static final String Tag = "SslCertificateHelper";
	private X509Certificate mCertificate;

	public SslCertificateHelper(X509Certificate certificate) {
		mCertificate = certificate;
	}

	public String getSerialNumber() {
		return toHex(mCertificate.getSerialNumber().toByteArray());
	}

	/**
	 * The digest of the encoded certificate, e.g. getDigest("SHA256"); empty when it can't be made.
	 */
	public String getDigest(String algorithm) {
		try {
			return toHex(MessageDigest.getInstance(algorithm).digest(mCertificate.getEncoded()));
		} catch (Exception e) {
			Log.e(Tag, "getDigest " + e.getMessage());
			return "";
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (sb.length() > 0)
				sb.append(':');
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
