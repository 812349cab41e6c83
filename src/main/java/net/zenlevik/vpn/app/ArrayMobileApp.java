/*
 * Sets up the app-wide singletons when the process starts: crash logging first, then the
 * certificate globals, the VPN handler, the key store under the Certs folder and the VPN manager.
 */
package net.zenlevik.vpn.app;

import android.app.Application;

import net.zenlevik.vpn.VPNManager;
import net.zenlevik.vpn.cert.Global;
import net.zenlevik.vpn.cert.KeyManager;

public class ArrayMobileApp extends Application {
  public static final String CertFileDir = "/Certs/";
  @Override
  public void onCreate () {
    super.onCreate();

    ArrayExceptionHandler.initialize(this.getApplicationContext());
    // Must follow initialize, since getInstance returns null before it.
    Thread.setDefaultUncaughtExceptionHandler(ArrayExceptionHandler.getInstance());
    
    Global.initialize(this.getApplicationContext());
    VPNHandler.initialize(this.getApplicationContext());
    KeyManager.initialize(getFilesDir().getAbsolutePath() + CertFileDir);
    
    VPNManager.initialize(this.getApplicationContext());
    
    // Links the two singletons, so both must already be initialized.
    VPNManager.getInstance().setHandler(VPNHandler.getInstance().getHandler());

  }
}
