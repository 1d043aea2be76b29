// Stand-in for PackerNg 1.x's com.mcxiaoke.packer.helper.PackerNg (the served 2.0.0 has no
// getMarket): the market is the zip comment written into the app's own apk.
package com.mcxiaoke.packer.helper;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PackerNg {
    private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
    private static final int END_OF_CENTRAL_DIRECTORY_SIZE = 22;

    /** The apk's zip comment, or "" when it has none or can't be read. */
    public static String getMarket(Context context) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r");
            long length = file.length();
            // The end record is the last 22 bytes plus a comment of at most 65535 bytes; look for
            // its signature from the end backwards.
            long stop = Math.max(0, length - END_OF_CENTRAL_DIRECTORY_SIZE - 0xffff);
            for (long pos = length - END_OF_CENTRAL_DIRECTORY_SIZE; pos >= stop; pos--) {
                file.seek(pos);
                if (Integer.reverseBytes(file.readInt()) != END_OF_CENTRAL_DIRECTORY) {
                    continue;
                }
                file.seek(pos + 20);
                int commentLength = Short.reverseBytes(file.readShort()) & 0xffff;
                if (pos + END_OF_CENTRAL_DIRECTORY_SIZE + commentLength != length) {
                    continue;
                }
                byte[] comment = new byte[commentLength];
                file.readFully(comment);
                return new String(comment, "UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
}
