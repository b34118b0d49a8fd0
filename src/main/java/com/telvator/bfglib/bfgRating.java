package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * Rating prompt and feedback page.
 */
public class bfgRating {
    private static final String DEFAULT_RATING_URL = "market://details?id=VAR_BUNDLE_ID";

    private static bfgRating z_sharedInstance = null;

    public static synchronized bfgRating sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgRating();
        }
        return z_sharedInstance;
    }

    public boolean canShowMainMenuRateButton() {
        return !bfgSettings.getBoolean(bfgSettings.BFG_SETTING_RATING_USED, false);
    }

    /**
     * Opens the rating page (setting "rating_url", by default the store page of this package) and
     * records that the user rated.
     */
    public void mainMenuRateApp() {
        String url = bfgSettings.getString(bfgSettings.BFG_SETTING_RATING_URL, DEFAULT_RATING_URL);
        bfgManager.sharedInstance().navigateToURL(bfgUtils.replaceURLKeywords(null, null, url, null));

        bfgSettings.set(bfgSettings.BFG_SETTING_RATING_USED, true);
        bfgSettings.write();
    }

    /**
     * Asks the user to rate when the "ratings_prompt" setting allows it and they have not rated yet.
     */
    public void userDidSignificantEvent(Activity activity) {
        if (!bfgSettings.getBoolean(bfgSettings.BFG_SETTING_RATING_ENABLED, true) || !canShowMainMenuRateButton()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(bfgUtils.getStringFromRes("bfg_rate_title"));
        builder.setMessage(bfgUtils.getStringFromRes("bfg_rate_message"));
        builder.setPositiveButton(bfgUtils.getStringFromRes("bfg_rate_button"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mainMenuRateApp();
            }
        });
        builder.setNegativeButton(bfgUtils.getStringFromRes("bfg_later_button"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Opens the feedback page (setting "review_url", by default the support page).
     */
    public void mainMenuGiveFeedback(Activity activity) {
        String url = bfgSettings.getString(bfgSettings.BFG_SETTING_REVIEW_URL, null);
        if (url == null) {
            url = bfgManager.sharedInstance().getSupportURL();
        } else {
            url = bfgUtils.replaceURLKeywords(null, null, url, null);
        }
        bfgManager.sharedInstance().navigateToURL(url);
    }
}
