/*
 * Turns status messages from the VPN layer into log lines, toasts and a single status
 * notification, and starts or stops the VPN through VPNManager. One instance is created by
 * initialize, and its mHandler receives the messages. Each message is first copied to an optional
 * external handler, then handled by its what code. mNoAAAMethod carries state across messages:
 * code 1 resets it, code 9 or 10 sets it when the method list is empty, and code 5 reads it to
 * show a server configuration error instead of the per-code hint.
 */
package net.zenlevik.vpn.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import net.zenlevik.vpn.VPNAccount;
import net.zenlevik.vpn.VPNManager;
import net.zenlevik.vpn.standalone.R;

public class VPNHandler {
	private Context mContext;
	private static final String Tag="VPNHandler";
	private static VPNHandler gInstance=null;	
	/**
	 * Every post uses this id, so each new status replaces the previous notification, and code 2
	 * removes it.
	 */
	private static final int NOTIFICATION_ID = 8888;
	private NotificationManager mNotificationManager;
	private boolean mNoAAAMethod=false;
	
	private VPNHandler(Context context){
		assert(context!=null);
		mContext=context;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}	
	
	/**
	 * Only the first call creates the instance; later calls ignore their context, and getInstance
	 * returns null until this has run.
	 */
	public static void initialize(Context context){
		if (gInstance==null) {
			gInstance=new VPNHandler(context);
		} 
	}
	
	public static VPNHandler getInstance(){
		return gInstance;
	}
	
	private Handler mExternalHandler=null;	
	public Handler getHandler(){
		 return mHandler;
	}

	public void setExternalHandler(Handler handler){
		mExternalHandler=handler;
	}
		        	
    /**
     * Created with no Looper argument inside the constructor, so it dispatches on the thread that
     * called initialize, which must have a Looper.
     */
    private Handler mHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {

    		if (mExternalHandler!=null) {
    			// A copy is sent because the message being handled is still owned by this dispatch
    			// and cannot be queued again.
    			Message m = Message.obtain(msg);
    			mExternalHandler.sendMessage(m);
    		}
    		
    		int error=0;
            switch (msg.what) {
            case 2:
            	Log.i(Tag, "vpn connected ");
            	mNotificationManager.cancel(NOTIFICATION_ID);
            	Toast.makeText(mContext, mContext.getString(R.string.vpn_connected), Toast.LENGTH_LONG).show();
            	break;
            case 1:
            	Log.i(Tag, "vpn connecting");
            	mNoAAAMethod=false;
            	String titleConnecting = mContext.getString(R.string.vpn_connecting);
            	String msgConnecting = mContext.getString(R.string.vpn_connecting);
            	postNotification(titleConnecting, msgConnecting, true);
            	break;
            case 7:
            	Log.i(Tag, "vpn reconnecting");
            	String titleReconnect = mContext.getString(R.string.vpn_reconnecting_noti);
            	String msgReconnect = mContext.getString(R.string.vpn_reconnecting);
            	postNotification(titleReconnect, msgReconnect, true);
            	Toast.makeText(mContext, mContext.getString(R.string.vpn_reconnecting), Toast.LENGTH_LONG).show();            	
            	break;
            case 5:
            	error=msg.getData().getInt("error");
            	Log.i(Tag, "vpn connect failed "+error);
            	if(mNoAAAMethod){
            		Toast.makeText(mContext, mContext.getString(R.string.vpn_con_failed) + ": " + mContext.getString(R.string.server_config_error), Toast.LENGTH_LONG).show();
            	}else{
	            	// Index 1 of the getErrorInfo strings is shown on a failed connect, while a
	            	// disconnect (code 4) shows index 0.
	            	String[] hint=VPNManager.getInstance().getErrorInfo(error);
	            	Toast.makeText(mContext, mContext.getString(R.string.vpn_con_failed) +": " + hint[1], Toast.LENGTH_LONG).show();
            	}
            	String titleFailed = mContext.getString(R.string.vpn_con_failed_noti);
            	String msgFailed = mContext.getString(R.string.vpn_con_failed);
            	// Failure and disconnect notifications are not ongoing, so the user can dismiss
            	// them; connecting and reconnecting ones are ongoing.
            	postNotification(titleFailed, msgFailed, false);
                break;
            case 3:
            	Log.i(Tag, "vpn disconnecting ");                
                break;
            case 4:
            	error=msg.getData().getInt("error");
            	Log.i(Tag, "vpn disconnected "+error);
            	String[] hint=VPNManager.getInstance().getErrorInfo(error);
                Toast.makeText(mContext, mContext.getString(R.string.vpn_disconnected) +": " + hint[0], Toast.LENGTH_LONG).show();
                String title = mContext.getString(R.string.vpn_disconnected_noti);
            	String message = mContext.getString(R.string.vpn_disconnected);               
            	postNotification(title, message, false);
                break;
            case 9:
            {
            	error=msg.getData().getInt("error");
            	// msg.obj holds the offered AAAMethod array. With none offered, login goes ahead
            	// with a null method, and the flag makes a later failure read as a server
            	// configuration problem.
            	VPNManager.AAAMethod[] m=(VPNManager.AAAMethod[]) msg.obj;
            	if (m.length<1) {
            		mNoAAAMethod=true;
            		VPNManager.getInstance().loginWithMethod(null);
            		return;
            	} 
                break;
            }
            case 10:
            	VPNManager.AAAMethod[] m=(VPNManager.AAAMethod[]) msg.obj;
            	if (m.length<1) {
            		mNoAAAMethod=true;
            		VPNManager.getInstance().loginWithMethod(null);
            		return;
            	} 
                break;              
            default:
                super.handleMessage(msg);
            }
        }
    };
		
    /**
     * Runs startVpn on a new thread so the service binding happens off the calling thread; the
     * method returns before the connection starts.
     */
    public void asyncStartVpn(final VPNAccount account){
	 	final Thread t=new Thread(new Runnable(){
		public void run(){
			startVpn(mContext, account);							
		}								
	});
	 	
	 t.start();
	}
	
	/**
	 * Resets the shared VpnContext (user name, cancel flag, last error) before binding, so values
	 * from an earlier attempt do not carry into this one.
	 */
	private void startVpn(Context context, VPNAccount account){	
		VpnContext.getInstance().setUserName(account.getUsername());
		VpnContext.getInstance().setCanceled(false);
		VpnContext.getInstance().setLastError(0);
		VPNManager.getInstance().bindVPNServiceAndStartL3VPN("net.zenlevik.vpn.IVpnService", account);                      
	}
	
	
	public void stopVpn(){
		VPNManager.getInstance().stopVPN();
	}
	
	private void postNotification(String title, String caption, boolean onGoing) 
	{
		Notification.Builder nb = new Notification.Builder(mContext);
        nb.setSmallIcon(R.drawable.icon);
        nb.setOngoing(onGoing);
        nb.setWhen(System.currentTimeMillis());
        nb.setContentTitle(title);
        nb.setContentText(caption);
       	mNotificationManager.notify(NOTIFICATION_ID, nb.getNotification());	   
	} 

}
