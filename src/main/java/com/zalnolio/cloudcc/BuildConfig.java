package com.zalnolio.cloudcc;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
