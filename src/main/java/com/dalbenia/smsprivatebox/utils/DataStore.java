/*
 * Is the shared entry point to the private store: conversations come from ThreadSummary rows,
 * messages from MmsMessage rows and private contacts from Person rows. init loads the phone's
 * contacts and sets the flag that isInitialized reports. Thread ids for private conversations come
 * from nextThreadId, which looks at both summaries and message rows, so a new id is used by
 * neither.
 */
package com.dalbenia.smsprivatebox.utils;

import android.content.Context;

import com.dalbenia.smsprivatebox.model.ContactStore;
import com.dalbenia.smsprivatebox.model.Conversation;
import com.dalbenia.smsprivatebox.model.Message;
import com.dalbenia.smsprivatebox.model.MmsMessage;
import com.dalbenia.smsprivatebox.model.Person;
import com.dalbenia.smsprivatebox.model.ThreadSummary;

import io.realm.Sort;
import io.realm.s;

import java.util.ArrayList;
import java.util.List;

/**
 * The private store's side: stored conversations (ThreadSummary), their messages and the private
 * contacts.
 */
public class DataStore {
    private static final DataStore instance = new DataStore();
    /**
     * Static and set only by init; nothing here clears it.
     */
    private static boolean initialized;

    /** Also loads the phone's contacts. */
    public static void init(Context context) {
        ContactStore.getInstance().load(context);
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static DataStore getInstance() {
        return instance;
    }

    public ArrayList<Conversation> getConversations() {
        ArrayList<Conversation> conversations = new ArrayList<>();
        for (ThreadSummary summary : s.l().a(ThreadSummary.class).b()) {
            conversations.add(summary.toConversation());
        }
        return conversations;
    }

    /**
     * Returns the first stored summary whose address matches by isSameAddress. Returns null when
     * none matches, including for a null or empty address.
     */
    public Conversation findConversation(String address) {
        for (ThreadSummary summary : s.l().a(ThreadSummary.class).b()) {
            if (AddressUtils.isSameAddress(summary.getAddress(), address)) {
                return summary.toConversation();
            }
        }
        return null;
    }

    /**
     * The stored conversation for the address; else, for a private contact's address, a new one
     * under an unused thread id; else null.
     */
    public Conversation findByAddress(String address) {
        Conversation stored = findConversation(address);
        if (stored != null) {
            return stored;
        }
        // A private contact without a stored conversation gets a new Conversation here, but it is
        // not stored. Two calls before anything is saved under it therefore get the same thread
        // id.
        for (Person person : getContacts()) {
            if (AddressUtils.isSameAddress(person.getAddress(), address)) {
                Conversation c = new Conversation();
                c.setAddress(address);
                c.setThreadId(nextThreadId(s.l()));
                return c;
            }
        }
        return null;
    }

    public List<Person> getContacts() {
        return s.l().a(Person.class).b();
    }

    public long createThreadId(s realm) {
        return nextThreadId(realm);
    }

    /** One more than the largest thread id among the stored summaries and messages. */
    public long nextThreadId(s realm) {
        // Starting at 0 makes the first thread id 1 in an empty store. Summaries up to 4 and
        // message rows up to 7 give 8.
        long max = 0;
        for (ThreadSummary summary : realm.a(ThreadSummary.class).b()) {
            max = Math.max(max, summary.getThreadId());
        }
        for (MmsMessage message : realm.a(MmsMessage.class).b()) {
            max = Math.max(max, message.getThreadId());
        }
        return max + 1;
    }

    /** The thread's stored messages with their parts, newest first. */
    public List<Message> getMessages(long threadId) {
        s realm = s.l();
        List<Message> messages = new ArrayList<>();
        // Only this thread's rows are read. toMessage fetches parts for each MMS row one at a
        // time.
        for (MmsMessage row : realm.a(MmsMessage.class).a("thread_id", threadId).a("date", Sort.DESCENDING).b()) {
            messages.add(row.toMessage(realm));
        }
        return messages;
    }
}
