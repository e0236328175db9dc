/*
 * Hands a mail to the user's mail app in one of three forms: plain text, text with an HTML report
 * attached, or a PNG graph attached. The two attachment senders first write their content to a
 * fixed file name chosen by attachment(). They then call send(), which fills the type, optional
 * recipient, subject, text and stream extras and opens a chooser. If writing an attachment throws,
 * the error is printed and no mail is offered.
 */
package com.pelvora.PathCare.Database;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Hands a mail to the user's mail app through a chooser. Attachments are written to a file in the
 * app's external cache, where the mail app can read them, and passed as EXTRA_STREAM.
 */
public class Email {

    public static void sendEmail(Context context, String to, String subject, String body) {
        send(context, to, subject, body, "text/plain", null);
    }

    public static void sendHtmlAttachEmail(Context context, String to, String subject, String body, String html) {
        try {
            // The same name is used on every call, so each report overwrites the file left by the
            // previous one.
            File file = attachment(context, "report.html");
            FileOutputStream out = new FileOutputStream(file);
            out.write(html.getBytes("UTF-8"));
            out.close();
            send(context, to, subject, body, "text/html", file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendBitmapEmail(Context context, String to, String subject, Bitmap bitmap) {
        try {
            File file = attachment(context, "graph.png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The body is empty, so the graph reaches the mail app only as the attachment.
            send(context, to, subject, "", "image/png", file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static File attachment(Context context, String name) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable; the internal
        // cache is used then.
        if (dir == null) dir = context.getCacheDir();
        return new File(dir, name);
    }

    static void send(Context context, String to, String subject, String body, String type, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        // A null or empty recipient leaves EXTRA_EMAIL out, so the user types the address in the
        // mail app.
        if (to != null && to.length() > 0) intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (file != null) intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        Intent chooser = Intent.createChooser(intent, "Send mail...");
        // NEW_TASK lets context be any Context, such as the application, not only an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
