package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents the app starts.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** Starts an email composer with the address, subject and body filled in. */
    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
