/*
 * Base URLs for the backend server and its static images, shared as static fields.
 */
package com.fenvenex.xxyysngt.util;

public class ConstantsUtil {
    /**
     * 根url
     */
    public static String SERVER_URL = "http://192.168.56.1:8080/hello/";

    public static String IMAGE_URL = "http://192.168.56.1:8080/static/image/";
}
