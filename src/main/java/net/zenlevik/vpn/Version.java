/*
 * Version and build-date string constants; a private constructor blocks instantiation.
 */
package net.zenlevik.vpn;

public final class Version {
	public static final String VERSION = "2.0";
	public static final String BUILD_DATE = "@DATE@";
	private Version() {
	}
}
