/*
 * Reads a file stream to its end in 1024-byte chunks and returns all the bytes read, closing the
 * stream after the loop finishes.
 */
package com.fenvenex.xxyysngt.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class StreamTools {
    public static byte[] getBytes(FileInputStream fis) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = fis.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        fis.close();
        return bos.toByteArray();
    }
}
