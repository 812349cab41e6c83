/*
 * Asks NativeLib to create a TCP or UDP proxy entry for a remote host and port, and keeps the
 * virtual address, port and error code that come back. The static factories build an instance,
 * whose constructor converts the port with portNet2Host, and then call the matching create method.
 * The getters return real values only after a create method has run.
 */
package net.zenlevik.vpn;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class SocketRedirect {
	private String mVirtualIp;
	private int mVirtualPort;
	private int mOriginalPort;
	private String mOriginalHost;
	private int mError;
    public SocketRedirect(){
    	this.mOriginalPort = 0;
    	this.mOriginalHost = "";
    }
    
    public SocketRedirect(String rhost, int rport){
    	// The low two bytes of the given port are swapped before the port is stored.
    	this.mOriginalPort =  portNet2Host(rport);
    	this.mOriginalHost = rhost;
    }
    /*
     * static function:
     * create tcp proxy entry with remote address and remote port
     */
    public static SocketRedirect getTCPSocketRedirect(String rhost, int rport){
                SocketRedirect sock = new SocketRedirect(rhost, rport);
                sock = sock.createTCPProxyEntry();
                return sock;
    }
    /*
     * static function
     * create udp proxy entry with remote address and remote port
     */
    static SocketRedirect getUDPSocketRedirect(String rhost, int rport){
    	SocketRedirect sock = new SocketRedirect(rhost, rport);
    	sock = sock.createUDPProxyEntry();
    	return sock;
    }
    public SocketRedirect createTCPProxyEntry(){
    	int[] res = NativeLib.tcpProxyEntryCreate(mOriginalHost, mOriginalPort);
    	// The native result is a three-int array: the error code, the virtual IPv4 address packed
    	// into one int, and the virtual port.
    	mError = res[0];
    	int vip_tmp = res[1];
    	InetAddress ipAddr = null;
		try {
			// putInt writes big-endian, so 0x0A000001 becomes the bytes 10,0,0,1 and the address
			// 10.0.0.1.
			ipAddr = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(vip_tmp).array());
		}catch (Exception e) {
			android.util.Log.d("NativeLib_TAG","exception:"+e);
		}
		mVirtualIp = ipAddr.getHostAddress();
		mVirtualPort = res[2]; 
		android.util.Log.d("NativeLib_TAG","<TCP> vip:vport = " + mVirtualIp + ":" + mVirtualPort);	
    	return this;
    }
    SocketRedirect createUDPProxyEntry(){ 
    	// Uses the same three-int result layout as the TCP entry.
    	int[] res = NativeLib.udpProxyEntryCreate(mOriginalHost, mOriginalPort);
		mError = res[0];
		int vip_tmp = res[1];
		InetAddress ipAddr = null;
		try {
			ipAddr = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(vip_tmp).array());
		}catch (Exception e) {
			android.util.Log.d("NativeLib_TAG","exception:"+e);
		}
		mVirtualIp = ipAddr.getHostAddress();
		mVirtualPort = res[2];
		android.util.Log.d("NativeLib_TAG","<UDP> vip:vport = " + mVirtualIp + ":" + mVirtualPort);
		return this;
     }
    public int getVirtualPort(){
    	return mVirtualPort;
    }
    public String getVirtualIp(){
    	return mVirtualIp;
    }
    int getError(){
    	return mError;
    }
    /**
     * Swaps the two low bytes and reads them back unsigned. For 0x5000 (20480), toLH gives the
     * bytes 00,50, and the big-endian getShort reads them as 0x0050, which is 80.
     */
    public static int portNet2Host(int port_net){
    	short port = (short)port_net;
    	byte[] bport = toLH(port);
		ByteBuffer bb = ByteBuffer.wrap(bport);
		int port_host = bb.getShort() & 0xffff;
    	return port_host;
    }
    /**
     * Returns n little-endian, with the low byte first.
     */
    public static byte[] toLH(short n) {     
	    byte[] b = new byte[2];     
	    b[0] = (byte) (n & 0xff);     
	    b[1] = (byte) (n >> 8 & 0xff);     
	    return b;     
	  }  
}
