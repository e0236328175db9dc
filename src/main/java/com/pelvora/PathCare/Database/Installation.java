/*
 * Gives each install one id. The first call writes a random UUID to the INSTALLATION file in the
 * app's files folder if that file is absent, reads the file back and caches the text in the static
 * id. Later calls return the cached value, and synchronized stops two first calls from both
 * writing the file.
 */
package com.pelvora.PathCare.Database;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * This install's id: a UUID made on the first call and kept in a file of the app.
 */
public class Installation {
    /**
     * Package-visible so the tests can set it to null and force the file to be read again.
     */
    static String id = null;

    public static synchronized String id(Context context) {
        if (id == null) {
            File file = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!file.exists()) {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(UUID.randomUUID().toString().getBytes());
                    out.close();
                }
                RandomAccessFile in = new RandomAccessFile(file, "r");
                byte[] bytes = new byte[(int) in.length()];
                in.readFully(bytes);
                in.close();
                id = new String(bytes);
            } catch (Exception e) {
                // Any I/O failure is rethrown unchecked, so the method either returns an id or
                // throws; it never returns null.
                throw new RuntimeException(e);
            }
        }
        return id;
    }
}
