package com.pelrorix.engine.android;

// Facts about this build of the game; the constructor registers the shared instance
public class VersionHelper {
	private static VersionHelper _sharedInstance = null;
	
	protected int _GameVersion = 0;	// 1 google, 2 amazon
	protected boolean _IsFull = false;
	protected String _PublicKey = null;
	protected String _PackageName = null;
	
	public VersionHelper() {
		_sharedInstance = this;
	}
	
	public static VersionHelper sharedInstance() {
		return _sharedInstance;
	}
	
	public int getGameVersion() {
		return _GameVersion;
	}
	
	public boolean isFull() {
		return _IsFull;
	}
	
	public String getPublicKey() {
		return _PublicKey;
	}
	
	public String getPackageName() {
		return _PackageName;
	}
	
	// the game's name as the launcher shows it
	public String getTellAFriendGameName() {
		return MainActivity._Instance.getApplicationInfo().loadLabel(MainActivity._Instance.getPackageManager()).toString();
	}
	
	public String getTellAFriendShortGameName() {
		return getTellAFriendGameName();
	}
}
