// Stand-in for the MMS sending library's holder of the send settings in use (see README.md).
package com.klinker.android.send_message;

public class f {
    public static c a;
}
