/*
 * Holds the real password behind the masked field, plus a change flag.
 */
package net.zenlevik.vpn.app;

class PasswordHolder{
	public boolean IsChanged = false;
	public String Server;
	public String Password;
	public PasswordHolder(String server, String password){
		Server = server;
		Password = password;
	}
}
