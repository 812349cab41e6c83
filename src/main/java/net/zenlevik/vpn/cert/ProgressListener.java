/*
 * Callback contract reporting an operation's start, percentage progress and completion.
 */
package net.zenlevik.vpn.cert;

public interface ProgressListener {
	public void onStart();
	public void onProgressChanged(double percentageProgress);
	public void onFinished();
}
