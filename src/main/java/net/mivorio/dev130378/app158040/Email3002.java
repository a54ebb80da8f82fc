/*
 * Composes an email from three string resources, passes it to IntentUtils.sendEmail, then records
 * it with two Analytics calls.
 */
package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.res.Resources;

public class Email3002 {
    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        String email = res.getString(R.string.Email3002_address);
        String subject = res.getString(R.string.Email3002_subject);
        String body = res.getString(R.string.Email3002_text);
        IntentUtils.sendEmail(context, email, subject, body);
        // Logging runs only after sendEmail returns, so an exception thrown there skips both
        // Analytics calls.
        Analytics.logEvent("Email", email, subject);
        Analytics.logAction("Email");
    }
}
