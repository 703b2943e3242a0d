package org.solsavia.miniu;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
