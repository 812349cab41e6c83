package net.zenlevik.vpn.app;

class PasswordHolder{
	public boolean IsChanged = false;
	public String Server;
	public String Password;
	public PasswordHolder(String server1, String pwd1){
		Server = server1;
		Password = pwd1;
	}
}
