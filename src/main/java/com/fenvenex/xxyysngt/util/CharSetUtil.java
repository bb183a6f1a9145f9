/*
 * Replaces each backslash-u escape with four hex digits by the character it stands for, and copies
 * all other text through unchanged.
 */
package com.fenvenex.xxyysngt.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CharSetUtil {

    public static String decodeUnicode(String dataStr) {
        Charset set = Charset.forName("UTF-16");
        int start = 0;
        int end = 0;
        final StringBuffer buffer = new StringBuffer();
        Pattern p = Pattern.compile("\\\\u([0-9a-fA-F]{4})");
        Matcher m = p.matcher(dataStr);
        // Each loop appends the plain text before the match, then the decoded character, then
        // moves start past the match.
        while (m.find(start)) {
            end = m.start();
            if (end > start) {
                String charStr = dataStr.substring(start, end);
                buffer.append(charStr);
            }
            int code = Integer.valueOf(m.group(1), 16);
            // For code 0x5907 the array is {0x59, 0x07, 0, 0}, high byte first. With no byte-order
            // mark the UTF-16 decoder reads this as big-endian, so it yields two characters.
            // charAt(0) keeps only the first one, and the zero pair is dropped.
            byte[] bb = new byte[4];
            bb[0] = (byte) ((code >> 8) & 0xFF);
            bb[1] = (byte) (code & 0xFF);
            ByteBuffer bytebuffer = ByteBuffer.wrap(bb);
            final CharBuffer charBuffer = set.decode(bytebuffer);
            final String charStr = String.valueOf(charBuffer);
            buffer.append(charStr.charAt(0));
            start = m.end();
        }
        // Text after the last escape, or the whole string if it has no escapes, is appended here.
        end = dataStr.length();
        if (end > start) {
            String charStr = dataStr.substring(start, end);
            buffer.append(charStr);
        }
        return buffer.toString();
    }


    public static void main(String[] args) {
        System.out.println(CharSetUtil.decodeUnicode("\\u5907abbbbbs\\u5907"));
    }
}
