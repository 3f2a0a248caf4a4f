// Stand-in for the MMS library's content types (see README.md).
package com.google.android.mms;

public class a_2 {

    /** True for a text content type (text/...). */
    public static boolean a(String contentType) {
        return contentType != null && contentType.startsWith("text/");
    }
}
