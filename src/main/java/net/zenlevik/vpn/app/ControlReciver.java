/*
 * Lets another app start or stop the VPN by broadcasting the net.zenlevik.vpn.ACTION_CONTROL
 * action, while other actions are only logged. A true STOPVPN extra stops the VPN. Otherwise the
 * extras are copied into a VPNAccount that VPNHandler starts asynchronously.
 */
package net.zenlevik.vpn.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.zenlevik.vpn.VPNAccount;

public class ControlReciver extends BroadcastReceiver {
  private static final String VPN_USERNAME = "Username";
  private static final String VPN_PORT = "Port";
  private static final String VPN_HOST = "Host";
  private static final String VPN_PASSWORD = "Password";
  private static final String VPN_CERTPATH = "CertPath";
  private static final String VPN_VERIFYSVRCERTIFICATE = "VerifySvrCertificate";
  private static final String VPN_CERTPASS = "CertPass";
  private static final String VPN_STOPVPN = "STOPVPN";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    Log.i("ControlReciver", "action received " + action);
    
    if (action.equals("net.zenlevik.vpn.ACTION_CONTROL")) {
      boolean stopvpn=intent.getBooleanExtra(VPN_STOPVPN, false);
      // Stopping wins: when STOPVPN is true, any connection extras in the same intent are ignored.
      if (stopvpn) {
        VPNHandler.getInstance().stopVpn();
      } else {
        Log.i("ControlReciver", "host "+intent.getStringExtra(VPN_HOST));
        Log.i("ControlReciver", "port "+intent.getIntExtra(VPN_PORT,SettingActivity.DEF_PORT_INT));
        Log.i("ControlReciver", "path "+intent.getStringExtra(VPN_CERTPATH));
        
        VPNAccount account = new VPNAccount();
        account.setUsername(intent.getStringExtra(VPN_USERNAME));
        account.setHost(intent.getStringExtra(VPN_HOST));
        // A missing Port extra falls back to SettingActivity's default port, while missing string
        // extras arrive as null.
        account.setPort(intent.getIntExtra(VPN_PORT,SettingActivity.DEF_PORT_INT));
        account.setPassword(intent.getStringExtra(VPN_PASSWORD));
        account.setCertPath(intent.getStringExtra(VPN_CERTPATH));
        account.setCertPass(intent.getStringExtra(VPN_CERTPASS));
        // UDP is always enabled and encrypted for connections started this way, and no extra can
        // change it.
        account.setEnableUdp(true);
        account.setEncryptUdp(true);
        // Server certificate checking stays on unless the sender passes VerifySvrCertificate as
        // false.
        account.setVerifySvrCert(intent.getBooleanExtra(VPN_VERIFYSVRCERTIFICATE,true));
        VPNHandler.getInstance().asyncStartVpn(account);
      }
    }
  }
}
