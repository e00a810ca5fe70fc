package com.elvelia.venusgp;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
