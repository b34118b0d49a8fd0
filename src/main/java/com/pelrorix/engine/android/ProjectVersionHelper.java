/*
 * Fills VersionHelper's fields from BuildConfig: a flavor starting with google gives 1, amazon
 * gives 2, and any other flavor leaves 0; constructing it also registers the shared instance.
 */
package com.pelrorix.engine.android;

// This build's values, from BuildConfig
public class ProjectVersionHelper extends VersionHelper {
	
	public ProjectVersionHelper() {
		super();
		if (BuildConfig.FLAVOR.startsWith("google"))
			_GameVersion = 1;
		else if (BuildConfig.FLAVOR.startsWith("amazon"))
			_GameVersion = 2;
		_IsFull = "full".equals(BuildConfig.isFull);
		_PublicKey = BuildConfig.base64;
		_PackageName = BuildConfig.packageName;
	}
}
