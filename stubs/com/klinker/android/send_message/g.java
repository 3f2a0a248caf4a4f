// Stand-in for the MMS sending library's thread lookup (see README.md): hands on to the phone's
// own Telephony.Threads, which finds or creates the thread of exactly those recipients.
package com.klinker.android.send_message;

import android.content.Context;
import android.provider.Telephony;

import java.util.Set;

public class g {

    public static long a(Context context, String recipient) {
        return Telephony.Threads.getOrCreateThreadId(context, recipient);
    }

    public static long a(Context context, Set<String> recipients) {
        return Telephony.Threads.getOrCreateThreadId(context, recipients);
    }
}
