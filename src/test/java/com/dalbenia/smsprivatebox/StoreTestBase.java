/*
 * Fixtures shared by the store tests. Before each test it registers a new phone-store provider,
 * resets the app's singletons and reloads contacts. Its helpers then seed the phone store with
 * SMS, MMS and contacts, and read back phone threads and privately stored messages. settle() lets
 * the queued background loads, and what they post to the main thread, finish before a test
 * asserts.
 */
package com.dalbenia.smsprivatebox;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.providers.telephony.PhoneStoreProvider;
import com.dalbenia.smsprivatebox.conversation.ConversationManager;
import com.dalbenia.smsprivatebox.model.ContactStore;
import com.dalbenia.smsprivatebox.model.Conversation;
import com.dalbenia.smsprivatebox.model.Message;
import com.dalbenia.smsprivatebox.model.MmsMessage;
import com.dalbenia.smsprivatebox.model.MmsPart;
import com.dalbenia.smsprivatebox.model.Person;
import com.dalbenia.smsprivatebox.model.ThreadSummary;
import com.dalbenia.smsprivatebox.sticker.BackgroundTasks;
import com.dalbenia.smsprivatebox.utils.AddressUtils;
import com.dalbenia.smsprivatebox.utils.DataStore;
import com.dalbenia.smsprivatebox.utils.SmsProvider;
import com.klinker.android.send_message.f;
import com.klinker.android.send_message.g;

import io.realm.s;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Registers the phone-store stand-in afresh and empties the private store and the singletons
 * before each test, so that every test starts as the app does on a new phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {
    protected static final String ALICE = "5550101";
    protected static final String BOB = "5550102";
    /**
     * A fixed base time in milliseconds, so dates and their order are the same in every run; MIN
     * is one minute in milliseconds.
     */
    protected static final long T = 1_700_000_000_000L;
    protected static final long MIN = 60_000L;

    protected final ConversationManager manager = ConversationManager.getInstance();
    protected Context context;

    @Before
    public void clearStores() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The provider keeps its data in an in-memory database, so registering a new instance
        // gives each test empty phone stores.
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms;com.android.contacts";
        Robolectric.buildContentProvider(PhoneStoreProvider.class).create(info);
        s.l().a(realm -> {
            for (Class<?> type : Arrays.asList(MmsMessage.class, MmsPart.class, ThreadSummary.class, Person.class)) {
                realm.a(type).b().b();
            }
        });
        manager.reset();
        manager.deleteObservers();
        FloatWindowActivity.windows.clear();
        f.a = null;
        // Sets DataStore's private static initialized flag back to false through reflection, so
        // state from an earlier test is not taken as set up.
        Field initialized = DataStore.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        // Loads contacts only after the new provider is registered, so it reads the empty contacts
        // table.
        ContactStore.getInstance().load(context);
    }

    /** An SMS in the phone's store, in the thread of its address; inbox messages unread. */
    protected int sms(String address, int type, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("type", type);
        values.put("body", body);
        values.put("date", date);
        // Inbox messages (type 1) are unread and every other type is read; the unread and all-read
        // tests depend on this.
        values.put("read", type == 1 ? 0 : 1);
        return Integer.parseInt(context.getContentResolver().insert(Uri.parse("content://sms"), values).getLastPathSegment());
    }

    /** An unread MMS in the phone's store, in the thread of its recipients. */
    protected Message mms(String address, int box, long date, MmsPart... parts) {
        Message m = message(address, box, null, date);
        m.pduType = 132;
        m.parts = Arrays.asList(parts);
        m.threadId = g.a(context, new HashSet<>(Arrays.asList(address.split(","))));
        m.store(context);
        return m;
    }

    protected void contact(String name, String number, String photoUri) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("number", number);
        values.put("photo_uri", photoUri);
        context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /**
     * Builds the message in memory only; nothing is stored.
     */
    protected static Message message(String address, int type, String body, long date) {
        Message m = new Message();
        m.address = address;
        m.type = type;
        m.body = body;
        m.date = date;
        return m;
    }

    protected static ArrayList<Message> list(Message... messages) {
        return new ArrayList<>(Arrays.asList(messages));
    }

    protected static List<String> bodies(List<Message> messages) {
        List<String> bodies = new ArrayList<>();
        for (Message m : messages) {
            bodies.add(m.body);
        }
        return bodies;
    }

    /** The phone's conversation for the address, or null. */
    protected Conversation phoneThread(String address) {
        // Linear search by number over getThreads, which lists only threads that still have
        // messages, so an emptied thread gives null.
        for (Conversation c : SmsProvider.getThreads(context)) {
            if (AddressUtils.isSameAddress(c.getAddress(), address)) {
                return c;
            }
        }
        return null;
    }

    /** Moves the phone's conversation for the address into the private store, as the app does. */
    protected Conversation hide(String address) {
        Conversation c = phoneThread(address);
        // reloadMessages performs the move; the returned conversation then carries its
        // private-store thread id.
        c.reloadMessages(context);
        return c;
    }

    protected List<Message> stored(String address) {
        // Throws a NullPointerException when the address has no private summary, because
        // findConversation then gives null.
        return DataStore.getInstance().getMessages(DataStore.getInstance().findConversation(address).getThreadId());
    }

    protected FloatWindowActivity openWindow(String address) throws Exception {
        Intent intent = new Intent(context, FloatWindowActivity.class).putExtra("address", address);
        FloatWindowActivity window = Robolectric.buildActivity(FloatWindowActivity.class, intent).create().get();
        // Settles so that the window's background load has finished before the test reads it.
        settle();
        return window;
    }

    protected int count(String uri, String selection, Object arg) {
        // Passes arg as the single selection argument and closes the cursor after counting.
        try (Cursor c = context.getContentResolver().query(Uri.parse(uri), null, selection, new String[]{String.valueOf(arg)}, null)) {
            return c.getCount();
        }
    }

    /** Waits for the background work queued so far, then runs what it posted to the main thread. */
    protected void settle() throws Exception {
        // Order matters: the background tasks may post to the main looper, so the looper is idled
        // only after both executors have drained what was queued.
        manager.getWorkerExecutor().submit(() -> { }).get();
        BackgroundTasks.getExecutor().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
