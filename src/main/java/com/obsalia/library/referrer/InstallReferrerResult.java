/*
 * Wraps an install-referrer outcome, either failure with a code and message or success with the
 * referrer details, and renders it as the §-separated line sent to Unity.
 */
package com.obsalia.library.referrer;

import com.android.installreferrer.api.ReferrerDetails;
import com.obsalia.library.util.Result;

public class InstallReferrerResult extends Result {
    /**
     * Set only by the success constructor; toString reads it only when success is true.
     */
    ReferrerDetails referrerDetails;

    public InstallReferrerResult(int code, String message) {
        super(false, code, message);
    }

    /**
     * The message is null on success; toString never prints it in that case.
     */
    public InstallReferrerResult(int code, ReferrerDetails details) {
        super(true, code, null);

        referrerDetails = details;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        // Failure gives "0§code§message". Success gives
        // "1§code§version§referrer§installBegin§referrerClick§installBeginServer§referrerClickServer§instantParam",
        // with the timestamps in seconds.
        sb.append(success ? 1 : 0);
        sb.append("\u00a7");
        sb.append(code);

        if (!success) {
            sb.append("\u00a7");
            sb.append(message);
        } else {
            // A null install version becomes an empty field. A null referrer string is appended as
            // the text "null", by StringBuilder's rules.
            String installVersion = "";
            if (referrerDetails.getInstallVersion() != null) {
                installVersion = referrerDetails.getInstallVersion();
            }
            sb.append("\u00a7");
            sb.append(installVersion);
            sb.append("\u00a7");
            sb.append(referrerDetails.getInstallReferrer());
            sb.append("\u00a7");
            sb.append(referrerDetails.getInstallBeginTimestampSeconds());
            sb.append("\u00a7");
            sb.append(referrerDetails.getReferrerClickTimestampSeconds());
            sb.append("\u00a7");
            sb.append(referrerDetails.getInstallBeginTimestampServerSeconds());
            sb.append("\u00a7");
            sb.append(referrerDetails.getReferrerClickTimestampServerSeconds());
            sb.append("\u00a7");
            // The instant-app flag is appended as "true" or "false".
            sb.append(referrerDetails.getGooglePlayInstantParam());
        }

        return sb.toString();
    }
}
