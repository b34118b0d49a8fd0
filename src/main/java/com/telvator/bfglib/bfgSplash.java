/*
 * Shows a dialog asking for an email address and checks it against Android's email pattern. A
 * valid address is posted, together with the device's BFGUDID and the app identifier, to the URL
 * in the newsletter setting. The connection listener remembers the HTTP status from the
 * response-code callback. When loading finishes, it records the newsletter as sent only if that
 * status was 200, and getNewsletterSent reads that flag back.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.net.HttpURLConnection;

/**
 * The newsletter sign-up: the address is posted to the newsletter service (setting
 * "newsletter_service").
 */
public class bfgSplash {
    private static final String TAG = "bfgSplash";

    public static final String BFG_SETTING_NEWSLETTER_SERVICE = "newsletter_service";
    private static final String DEFAULT_NEWSLETTER_SERVICE = "https://newsletter.example/subscribe";

    public static boolean getNewsletterSent() {
        return bfgSettings.getBoolean(bfgSettings.BFGSETTING_NEWSLETTER_SENT, false);
    }

    public static void displayNewsletter(final Activity activity) {
        // The email input type picks a keyboard suited to addresses; the field is final so the
        // button handler can read its text.
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(bfgUtils.getStringFromRes("bfg_newsletter_hint"));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(bfgUtils.getStringFromRes("bfg_newsletter_title"));
        builder.setMessage(bfgUtils.getStringFromRes("bfg_newsletter_message"));
        builder.setView(input);
        builder.setPositiveButton(bfgUtils.getStringFromRes("bfg_newsletter_subscribe"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String address = input.getText().toString().trim();
                // The text is trimmed first; an empty or malformed address shows an alert instead,
                // and the sign-up dialog still closes as any positive button click does.
                if (address.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                    bfgUtils.displayAlertWithTitle(activity, null, bfgUtils.getStringFromRes("bfg_newsletter_invalid"));
                } else {
                    sendSubscription(address);
                }
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(bfgUtils.getStringFromRes("bfg_newsletter_cancel"), null);
        builder.create().show();
    }

    private static void sendSubscription(String address) {
        String url = bfgSettings.getString(BFG_SETTING_NEWSLETTER_SERVICE, DEFAULT_NEWSLETTER_SERVICE);
        bfgURLConnection connection = new bfgURLConnection(url, new bfgURLConnectionListener() {
            // Starts at 0, so if no response code arrives before loading finishes, 0 is logged as
            // the failure.
            private int mResponseCode = 0;

            @Override
            public void connection(bfgURLConnectionInterface connection, String errorName) {
                // A connection error is only logged; the sent flag stays unset, so the user can
                // sign up again later.
                Log.e(TAG, "Newsletter subscription failed: " + errorName);
            }

            @Override
            public void connection(bfgURLConnectionInterface connection, int responseCode) {
                mResponseCode = responseCode;
            }

            @Override
            public void connection(bfgURLConnectionInterface connection, byte[] data) {
            }

            @Override
            public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
                // Only exactly 200 counts; any other code, 201 or 204 included, leaves the flag
                // unset.
                if (mResponseCode == HttpURLConnection.HTTP_OK) {
                    bfgSettings.set(bfgSettings.BFGSETTING_NEWSLETTER_SENT, true);
                    bfgSettings.write();
                } else {
                    Log.e(TAG, "Newsletter service answered " + mResponseCode);
                }
            }
        });
        // A form-style body with three fields: email, bfgudid and bundleID.
        connection.setHTTPBody("email=" + address + "&bfgudid=" + bfgUtils.bfgUDID() + "&bundleID=" + bfgUtils.getAppIdentifier());
        connection.start();
    }
}
