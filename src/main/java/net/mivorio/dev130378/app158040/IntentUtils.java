package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

/**
 * Intents the app starts.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** Starts an email composer with the address, subject and body filled in. */
    public static void sendEmail(Context context, String to, String subject, String body) {
        // The mailto scheme limits the chooser to email apps; the address also goes in
        // EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // With a null title, the chooser shows the platform's default heading.
        context.startActivity(Intent.createChooser(intent, null));
    }

    /** True for a mail link. */
    public static boolean canHandle(String url) {
        return MailTo.isMailTo(url);
    }

    /** Sends an email for a mail link; false, having sent nothing, when no app sends email. */
    public static boolean handle(Context context, String url) {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // Checked before parsing, so nothing is started when no app takes a mailto intent.
        if (context.getPackageManager().queryIntentActivities(email, 0).isEmpty()) {
            return false;
        }
        // url must be a mail link, as canHandle tests; MailTo.parse throws on anything else.
        MailTo mail = MailTo.parse(url);
        sendEmail(context, mail.getTo(), mail.getSubject(), mail.getBody());
        return true;
    }

    /** Opens the url in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
