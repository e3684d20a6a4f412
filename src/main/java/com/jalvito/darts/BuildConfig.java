package com.jalvito.darts;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
