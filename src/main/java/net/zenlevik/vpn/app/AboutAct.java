/*
 * Shows the about screen without a title bar and fills its version field with the app's
 * versionName from the package manager.
 */
package net.zenlevik.vpn.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import net.zenlevik.vpn.standalone.R;

public class AboutAct extends Activity {
  private static final String Tag="AboutAct";

  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.menu_about);

    try {
      PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
      TextView txtversion = (TextView)findViewById(R.id.txtVersion);
      txtversion.setText(pinfo.versionName);
    }
    catch (PackageManager.NameNotFoundException e) {
      // If the app's own package cannot be found, the error is only logged and the version field
      // keeps its layout text.
      Log.e(Tag, "Cannot find version " + e.getMessage());
    }
  }
}
