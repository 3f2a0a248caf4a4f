/*
 * Runs the float window under Robolectric on messages taken from system properties. It registers
 * the phone-store provider and inserts one SMS per "type:body" item of -Dsms, oldest first and one
 * minute apart, for -Daddress. It then opens a FloatWindowActivity for that address. It waits for
 * the background load and idles the main looper, so the window's conversation is filled before its
 * messages are printed.
 */
package com.dalbenia.smsprivatebox;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.providers.telephony.PhoneStoreProvider;
import com.dalbenia.smsprivatebox.conversation.ConversationManager;
import com.dalbenia.smsprivatebox.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * The start (README): does only the host's part under Robolectric. Puts the SMS of -Dsms
 * ("type:body;type:body", oldest first, one minute apart) for -Daddress into the phone-store
 * stand-in, opens a FloatWindowActivity for the address and prints what the window holds.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowExample {

    @Test
    public void openFloatWindow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms;com.android.contacts";
        Robolectric.buildContentProvider(PhoneStoreProvider.class).create(info);

        String address = System.getProperty("address", "5550100");
        String[] items = System.getProperty("sms", "1:Hello;2:Hi there").split(";");
        // The start lies as many minutes back as there are items. Each insert adds a minute first,
        // so with 2 items they land at now-1 min and now.
        long date = System.currentTimeMillis() - 60000L * items.length;
        for (String item : items) {
            // The limit of 2 lets a body contain colons. An item with no colon throws
            // ArrayIndexOutOfBoundsException, and a type that is not an integer throws
            // NumberFormatException.
            String[] typeAndBody = item.split(":", 2);
            ContentValues values = new ContentValues();
            values.put("address", address);
            values.put("type", Integer.parseInt(typeAndBody[0].trim()));
            values.put("body", typeAndBody[1]);
            values.put("date", date += 60000);
            context.getContentResolver().insert(Uri.parse("content://sms"), values);
        }

        Intent intent = new Intent(context, FloatWindowActivity.class).putExtra("address", address);
        FloatWindowActivity window = Robolectric.buildActivity(FloatWindowActivity.class, intent).create().get();
        // Waits on an empty task sent to the worker executor, then runs what was posted to the
        // main looper, the same steps as settle() in the tests.
        ConversationManager.getInstance().getWorkerExecutor().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();

        for (Message m : window.getConversation().getMessages()) {
            System.out.println("type " + m.getType() + "  " + new Date(m.date) + "  " + m.body);
        }
        System.out.println(FloatWindowActivity.windows.size() + " float window(s) open");
    }
}
