/*
 * Static helpers for the screens: toasts of two lengths, a connectivity check, and a modal dialog
 * that records, through FastSave, the user's choice about personalised ads. The consent dialog
 * closes only through one of its two buttons, and either button writes both flags before
 * dismissing it.
 */
package com.quaranor.walkietalkie.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.appizona.yehiahd.fastsave.FastSave;

/**
 * Toasts, the network check and the ad consent step that the screens share.
 */
public class EUGeneralClass {
    /**
     * Error toasts stay up longer; success and info toasts share the short length.
     */
    public static void ShowErrorToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void ShowSuccessToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void ShowInfoToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * False when there is no active network, or when the active one is not yet connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Asks whether ads may be personalised and stores the answer in the flags that each screen's
     * AdMobConsent reads: ADS_CONSENT_SET, and SHOW_NON_PERSONALIZE_ADS for a refusal.
     */
    public static void DoConsentProcess(Context context, Activity activity) {
        // Reuses the rate-dialog layout; its header, message and button labels are replaced below.
        final Dialog consent_dialog = new Dialog(activity, R.style.TransparentBackground);
        consent_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        consent_dialog.setContentView(R.layout.dialog_rate);
        // Back or a touch outside does not close it, so the user must answer before the flags are
        // set.
        consent_dialog.setCancelable(false);

        Button yes = consent_dialog.findViewById(R.id.dialog_conform_btn_yes);
        Button no = consent_dialog.findViewById(R.id.dialog_conform_btn_no);
        ((TextView) consent_dialog.findViewById(R.id.dialog_conform_txt_header)).setText(R.string.lbl_consent_header);
        ((TextView) consent_dialog.findViewById(R.id.dialog_conform_txt_message)).setText(R.string.lbl_consent_message);
        yes.setText(R.string.lbl_consent_personalised);
        no.setText(R.string.lbl_consent_non_personalised);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes means personalised ads, so the non-personalised flag is stored as false.
                SaveConsent(false);
                consent_dialog.dismiss();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveConsent(true);
                consent_dialog.dismiss();
            }
        });
        consent_dialog.show();
    }

    private static void SaveConsent(boolean non_personalised) {
        // Set true after either answer, so the stored choice is read as made.
        FastSave.getInstance().saveBoolean("ADS_CONSENT_SET", true);
        FastSave.getInstance().saveBoolean("SHOW_NON_PERSONALIZE_ADS", non_personalised);
    }
}
