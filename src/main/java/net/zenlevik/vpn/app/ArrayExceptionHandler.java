/*
 * Captures logcat output into files in the app's external Log folder and sends them by mail.
 * Installed as the default uncaught exception handler, it dumps the log to crash.log on a crash
 * and then passes the exception on to the handler that was default when it was built. createLog
 * dumps the current log to array.log and zips it with any crash.log into arraylog.zip.
 * SendCrashErrorMail attaches that zip to a send intent, so the zip only exists once createLog has
 * run. One instance is kept in a static field set by initialize.
 */
package net.zenlevik.vpn.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.zenlevik.vpn.standalone.R;

public class ArrayExceptionHandler implements
    java.lang.Thread.UncaughtExceptionHandler {
  private final String Tag = "ArrayExceptionHandler";
  private static final String CrashLog="crash.log";
  private static final String ArrayLog="array.log";
  private static final String ZipLog="arraylog.zip";
  public static final String LOG_DIR = "/Log/";

  /**
   * Null until initialize runs; getInstance returns it as is.
   */
  private static ArrayExceptionHandler gInstance=null;

  private Context mContext;

  private Thread.UncaughtExceptionHandler defaultUEH;

  private ArrayExceptionHandler(Context c) {
    // Records whichever handler is default at construction time, so initialize must run before
    // this object is installed as the default, or it would chain to itself.
    defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    mContext = c;
  }
  
  public static void initialize(Context c) {
    gInstance = new ArrayExceptionHandler(c);
  }
  
  public static ArrayExceptionHandler getInstance() {
    return gInstance;
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    Log.e(Tag, "uncaughtException");
    e.printStackTrace();
    try {
      // A one-second pause before the dump gives the stack trace printed above time to reach the
      // log.
      Thread.sleep(1000);
    } catch (InterruptedException ie) {
      Log.e(Tag, "uncaughtException sleep failed " + ie.getMessage());
    }
    writeLogcatToFile(CrashLog);
    
    // Hands the crash on to the previous default handler so the platform's usual crash handling
    // still runs.
    defaultUEH.uncaughtException(t, e);
  }
  
  private File getLogDir() {
    File appFolder=null;
    
    // Yields null when external storage is not mounted or the external files folder is
    // unavailable; callers treat null as having no log folder.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {
      appFolder=mContext.getExternalFilesDir(LOG_DIR);
      if (appFolder==null)
        return appFolder;
      if(!appFolder.isDirectory()) {    //delete the file if it has the same name as the log directory
        appFolder.delete();
        Log.i(Tag, "log delete file that has same name of log directory!");
      }
      if (appFolder!=null && !appFolder.exists()) {
        appFolder.mkdirs();
      }
    }
    return appFolder;
  }
  
  private String writeLogcatToFile(String filename) {
    String newfile=null;
    try {
      File path = getLogDir();
      if (path==null) {
        return "";
      }
      if (!path.exists()) {
        path.mkdir();
      }

      newfile=path.getAbsolutePath()+"/"+filename;

      // -d dumps the current log buffer and exits, and -f writes it to the file, e.g. <external
      // files>/Log/crash.log; waitFor blocks until the command has finished.
      String cmd = "logcat -d -f "+newfile;
      Process process = Runtime.getRuntime().exec(cmd);
      process.waitFor();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Returns "" when there is no log folder; once the path has been built, it is returned even if
    // the logcat command failed.
    return newfile;
}
  
  private File getLogFilePath(String filename) {
    File respath=null;
    File path=getLogDir();
    if (path==null) {
      return respath;
    }
    
    File file = new File (path.getAbsolutePath()+"/"+filename);
    // Gives null unless the file already exists, so callers can skip logs that were never written.
    if (file.exists()) {
      respath=file;
    }
    return respath;
  }
  
  public void SendCrashErrorMail(Context context, String ErrorContent) {


    Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    String[] emailArray = {context.getString(R.string.crasherrorreport_mailsubject)};
    sendIntent.putExtra(Intent.EXTRA_EMAIL, emailArray);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.mail_log_subject) + getVersionName());
    
    ArrayList<Uri> uris = new ArrayList<Uri>();
    File zippedfile = getLogFilePath(ZipLog);
    // Only an existing arraylog.zip is attached; otherwise the stream list goes out empty.
    if (zippedfile!=null) { 
      uris.add(Uri.fromFile(zippedfile));
    }
    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    sendIntent.setType("text/plain");
    context.startActivity(Intent.createChooser(sendIntent, "Send mail"));
  }

  public void createLog() {
    writeLogcatToFile(ArrayLog);
    CompressLog();
  }

  private void CompressLog() {
    // Slot 0 holds array.log and slot 1 holds crash.log; a slot stays null when that log is
    // absent.
    String[] files = new String[2];
    File logfile=getLogFilePath(ArrayLog);
    if (logfile!=null)
      files[0]=logfile.getAbsolutePath();
    logfile=getLogFilePath(CrashLog);
    if (logfile!=null)
      files[1]=logfile.getAbsolutePath();
    
    FileOutputStream zipfile=getZipFileOutputStream();
    if (zipfile==null) {
      Log.e(Tag, "Failed to compress log file");
    } else {
      CompressZip c=new CompressZip(files, zipfile);
      c.zip();
    }
  }

  private FileOutputStream getZipFileOutputStream() {
    FileOutputStream fis=null;
    File path=getLogDir();
    if (path==null) {
      return fis;
    }
    
    File file = new File (path.getAbsolutePath()+"/"+ZipLog);
    try {
      // Opening the stream truncates any earlier zip; on failure null is returned and compression
      // is skipped.
      fis=new FileOutputStream(file);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    return fis;
  }
  
  private String getVersionName () {
    String verName="";
    try {
      PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
      verName = pinfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.i(Tag, "Cannot found version name.");
      e.printStackTrace();
      // An empty version name leaves the mail subject as the resource text alone.
      verName = "";
    }
    return verName;
  }
  
}
