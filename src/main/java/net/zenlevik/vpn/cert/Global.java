/*
 * Keeps certificate records in one SQLite table keyed by alias, with the file name, subject and
 * issuer names, a save-password flag and an encrypted password. One instance is created by
 * initialize and returned by getInstance. Each database method locks on that instance, gets the
 * writable database from the helper and builds its SQL with single quotes doubled in string
 * values. SQL errors are logged and swallowed, so callers see no change, a null or a partly filled
 * result rather than an exception. Passwords pass through ArrayCrypto when stored and when read
 * back.
 */
package net.zenlevik.vpn.cert;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * 主要作用是单例模式下实现对数据库的操作。
 */

public class Global {
	private static final String Tag = "Global";
	
	static final String DB_NAME = "arrayl3vpn.db";
	static final int DB_VER = 1;
	static final String TBL_CERTIFICATE = "certificate";
	static final String FLD_CERTALIAS = "certalias";
	public static final String FLD_CERT_FILE_NAME = "cert_file_name";
	static final String FLD_CERT_SUBJECT = "cert_subject";
	static final String FLD_CERT_ISSUER = "cert_issuer";
	static final String FLD_SAVE_PASSWORD = "save_password";
	static final String FLD_CERT_PASSWORD = "cert_password";

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VER);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The alias is the primary key, so a second row with the same alias is rejected, and
			// the save flag defaults to 1.
			String sql = "CREATE TABLE " + TBL_CERTIFICATE + "("+FLD_CERTALIAS+" TEXT PRIMARY KEY,"+FLD_CERT_FILE_NAME+" TEXT NOT NULL,"+FLD_CERT_SUBJECT+" TEXT NOT NULL,"+FLD_CERT_ISSUER+" TEXT NOT NULL,"+FLD_SAVE_PASSWORD+" INTEGER DEFAULT 1,"+FLD_CERT_PASSWORD+" TEXT)";

			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only logs, so an existing table is kept unchanged when DB_VER is raised.
			Log.i(Tag, "onUpgrade from " + oldVersion + " to "
					+ newVersion);
		}
	}

	private static Global gInstance = null;

	/**
	 * Only the first call creates the instance and keeps its context, and later calls do nothing;
	 * getInstance returns null until this has run.
	 */
	public static void initialize(Context context) {
		if (null == gInstance)
			gInstance = new Global(context);
	}

	public static Global getInstance() {
		return gInstance;
	}

	private Context mContext;
	private DBHelper mDBHelper;

	private Global(Context context) {
		this.mContext = context;
		mDBHelper = new DBHelper(mContext);
	}

	// Escapes single quotes for use inside an SQL string literal
	private String switchSqlString(String str) {
		// Null and empty strings are returned unchanged.
		if (str == null || str.length() == 0)
			return str;
		return str.replace("'", "''");
	}

	
	public void addCertificate(String certalias, String certFileName, String certSubject, String certIssuer, boolean savePassword, String certPassword) {
		synchronized (this) {
			SQLiteDatabase DB = mDBHelper.getWritableDatabase();
			certalias = switchSqlString(certalias);
			certFileName = switchSqlString(certFileName);
			certSubject = switchSqlString(certSubject);
			certIssuer = switchSqlString(certIssuer);
			String sql;
			int save = 0;
			String enCertPassword = null;
			// With savePassword false the flag is 0, and getCertPassword then ignores the password
			// column whatever it holds.
			if (savePassword) {
				enCertPassword = ArrayCrypto.getEncrypted(certPassword);
				save = 1;
			}
			sql = "INSERT INTO " + TBL_CERTIFICATE + " ( "+FLD_CERTALIAS+","+FLD_CERT_FILE_NAME+", "+FLD_CERT_SUBJECT+", "+FLD_CERT_ISSUER+", "+FLD_SAVE_PASSWORD+", "+FLD_CERT_PASSWORD+") " 
				   + "values('"+certalias+"','"+certFileName+"','"+certSubject+"','"+ certIssuer+"','"+save+"','"+enCertPassword+"')";
			try {
				DB.execSQL(sql);
			} catch (Exception e) {
				Log.e(Tag, "addCertificate "+e.getMessage());
			}
		}
	}
	
	public void setCertPassword(String certalias, String certPassword) {
		synchronized (this) {
			SQLiteDatabase DB = mDBHelper.getWritableDatabase();
			certalias = switchSqlString(certalias);
			int save = 0;
			String enCertPassword = null;
			// A null password clears the save flag, so the alias reads back as having no saved
			// password; otherwise the password is encrypted and the flag set to 1. An unknown
			// alias updates no row.
			if (certPassword != null) {
				enCertPassword = ArrayCrypto.getEncrypted(certPassword);
				save = 1;
			}
			String sql = "UPDATE "+TBL_CERTIFICATE + " set "
						+FLD_SAVE_PASSWORD+" = "+save+", "
						+FLD_CERT_PASSWORD+" = '"+enCertPassword+"'"
						+" where "+FLD_CERTALIAS+" = '"+certalias+"'";
			try {
				DB.execSQL(sql);
			} catch (Exception e) {
				Log.e(Tag, "setCertPassword "+e.getMessage());
			}
		}
	}
	
	public void deleteCertificate(String certalias) {
		synchronized (this) {
			SQLiteDatabase DB = mDBHelper.getWritableDatabase();
			String sql = "DELETE FROM " + TBL_CERTIFICATE + " WHERE "
					+ FLD_CERTALIAS + "='" + switchSqlString(certalias) + "'";
			try {
				DB.execSQL(sql);
			} catch (Exception e) {
				Log.e(Tag, "deleteCertificate "+e.getMessage());
			}
			// Only this method closes the database, and SQLiteOpenHelper opens it again on the
			// next getWritableDatabase call.
			DB.close();
		}
	}
	
	
	/**
	 * Finds the alias whose row has this file name; with several matches the first returned row
	 * wins, and no match or an error gives null.
	 */
	public String getCertAlias(String filename) {
		synchronized (this) {
			String alias = null;
			SQLiteDatabase DB = mDBHelper.getWritableDatabase();
			String sql = "SELECT * FROM " + TBL_CERTIFICATE + " WHERE "
					+ FLD_CERT_FILE_NAME + "='" + switchSqlString(filename) + "'";
			try {
				Cursor c = DB.rawQuery(sql, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					alias = c.getString(c.getColumnIndex(FLD_CERTALIAS));
				}
				c.close();
			} catch (Exception e) {
				Log.e(Tag, "getCertAlias "+e.getMessage());
			}
			return alias;
		}
	}
	
	/**
	 * Returns the stored file name for the alias, or null when there is no row or the query fails.
	 */
	public String getCertFile(String alias) {
		synchronized (this) {
			String file = null;
			SQLiteDatabase DB = mDBHelper.getWritableDatabase();
			String sql = "SELECT * FROM " + TBL_CERTIFICATE + " WHERE "
					+ FLD_CERTALIAS + "='" + switchSqlString(alias) + "'";
			try {
				Cursor c = DB.rawQuery(sql, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					file = c.getString(c.getColumnIndex(FLD_CERT_FILE_NAME));
				}
				c.close();
			} catch (Exception e) {
				Log.e(Tag, "getCertFile "+e.getMessage());
			}
			return file;
		}
	}
	
	public String getCertPassword(String alias) {
		String password = null;
		synchronized (this) {
			SQLiteDatabase DB = mDBHelper.getWritableDatabase();
			String sql = "SELECT * FROM " + TBL_CERTIFICATE + " WHERE "
					+ FLD_CERTALIAS + "='" + switchSqlString(alias) + "'";
			try {
				Cursor c = DB.rawQuery(sql, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					// A save flag of 0 leaves password null even when the column holds text.
					if(c.getInt(c.getColumnIndex(FLD_SAVE_PASSWORD))!=0)
						password = c.getString(c.getColumnIndex(FLD_CERT_PASSWORD));
				}
				c.close();
			} catch (Exception e) {
				Log.e(Tag, "getCertPassword "+e.getMessage());
			}
		}
		// Decryption runs outside the lock, and an empty stored value is returned as is without
		// decrypting.
		if (password != null && password.length() != 0)
			password = ArrayCrypto.getDecrypted(password);

		return password;
	}
	
	public CertInfo getCertInfo(String alias) {
		// The result always carries the alias and no certificate, and its subject and issuer stay
		// null when no row matches.
		CertInfo certInfo = new CertInfo(alias, null);

		synchronized (this) {
			SQLiteDatabase DB = mDBHelper.getWritableDatabase();
			String sql = "SELECT * FROM " + TBL_CERTIFICATE + " WHERE "
					+ FLD_CERTALIAS + "='" + switchSqlString(alias) + "'";
			try {
				Cursor c = DB.rawQuery(sql, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					certInfo.setIssuerDN(c.getString(c.getColumnIndex(FLD_CERT_ISSUER)));
					certInfo.setSubjectDN(c.getString(c.getColumnIndex(FLD_CERT_SUBJECT)));
				}
				c.close();
			} catch (Exception e) {
				Log.e(Tag, "getCertInfo "+e.getMessage());
			}
			return certInfo;
		}
	}

	
	public ArrayList<CertInfo> getAllCertInfos() {
		synchronized (this) {
			ArrayList<CertInfo> certInfos = new ArrayList<CertInfo>();
			SQLiteDatabase DB = mDBHelper.getWritableDatabase();
			String sql = "SELECT * FROM " + TBL_CERTIFICATE;
			try {
				Cursor c = DB.rawQuery(sql, null);
				if (c.getCount() > 0) {
					// A new cursor sits before the first row, so moveToNext visits each row once.
					// An empty table or a failed query returns an empty list, and a failure
					// partway keeps the entries read so far.
					while (c.moveToNext()) {
						CertInfo certInfo = new CertInfo(c.getString(c.getColumnIndex(FLD_CERTALIAS)), null);
						certInfo.setIssuerDN(c.getString(c.getColumnIndex(FLD_CERT_ISSUER)));
						certInfo.setSubjectDN(c.getString(c.getColumnIndex(FLD_CERT_SUBJECT)));
						certInfos.add(certInfo);
					}
				}
				c.close();
			} catch (Exception e) {
				Log.e(Tag, "getAllCertInfos "+e.getMessage());
			}
			return certInfos;
		}
	}

}
