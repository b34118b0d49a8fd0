/*
 * Configures the expansion-file downloader service: it supplies the licensing public key from
 * VersionHelper, a fixed salt and Alarm as the alarm receiver class.
 */
package com.pelrorix.engine.android;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ObbService extends DownloaderService {
    /**
     * Returned by getSALT each time the downloader asks for it.
     */
    public static final byte[] SALT = new byte[] { 1, 2, 3,
        4, 5, 6, 7, 8, 9, 10, 11,
        12, 13, 14, 15, 16, 17, 18, 19,
        20 };
  @Override
  public String getPublicKey() {
	  	return VersionHelper.sharedInstance().getPublicKey();
  }
  @Override
  public byte[] getSALT() {
      return SALT;
  }

    @Override
    public String getAlarmReceiverClassName() {
        return Alarm.class.getName();
    }
	
	public void OnDestroy(){
		super.onDestroy();
	}
}
