/*
 * Keeps one shared ConversationManager that routes new, sent and status-changed messages to
 * storage and to the conversations on screen, then tells its observers. Each update method looks
 * up whether the message's address is known to DataStore. If it is, it writes inside a callback
 * passed to `realm.a` on an `s` instance from `s.l()`, then closes that instance. Afterwards it
 * patches the in-memory message lists of `currentConversation` and of every matching
 * `FloatWindowActivity.windows` entry. Last, it calls `notifyChanged`, which posts `setChanged`
 * and `notifyObservers` to the main looper.
 */
package com.dalbenia.smsprivatebox.conversation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalbenia.smsprivatebox.FloatWindowActivity;
import com.dalbenia.smsprivatebox.model.Conversation;
import com.dalbenia.smsprivatebox.model.Message;
import com.dalbenia.smsprivatebox.model.MessageSettings;
import com.dalbenia.smsprivatebox.model.MmsMessage;
import com.dalbenia.smsprivatebox.model.Person;
import com.dalbenia.smsprivatebox.utils.AddressUtils;
import com.dalbenia.smsprivatebox.utils.DataStore;
import com.dalbenia.smsprivatebox.utils.SmsProvider;
import com.klinker.android.send_message.c;
import com.klinker.android.send_message.f;
import com.klinker.android.send_message.g;

import io.realm.ad;
import io.realm.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Observers added to the singleton learn of changes only through `notifyChanged`. Their callbacks
 * run on the main thread whichever thread called the update method. The data argument is always
 * null, so observers must re-read state such as `getCurrentConversation` themselves.
 */
public class ConversationManager extends Observable {

    /**
     * Assigned once inside `getInstance`. Methods reach shared state either through `this` or
     * through a further `getInstance()` call, which returns this same object.
     */
    private static ConversationManager instance;

    /**
     * Created empty in `getInstance`. `getMessages` returns this same list, so every caller shares
     * it, and `reset` empties it.
     */
    private ArrayList<Message> messages;
    private Handler mainHandler;
    /**
     * `workerExecutor` has one thread, so tasks submitted to it run one at a time in submission
     * order. `poolExecutor` is built on first use.
     */
    private ExecutorService workerExecutor, poolExecutor;
    /**
     * Handed out by `getLock` so callers can share one monitor. No method here synchronizes on it;
     * `receiveMessage` synchronizes on the instance itself.
     */
    private final Object lock = new Object();
    /**
     * The conversation currently shown. It is set by `setCurrentConversation` and cleared by
     * `reset`. Update methods insert into or patch its message list when the incoming address
     * matches its address.
     */
    private Conversation currentConversation;

    /**
     * `notifyObservers` clears the changed flag after each run, so `notifyChanged` calls
     * `setChanged` again before every notification. This call only marks the fresh object as
     * changed.
     */
    private ConversationManager() {
        setChanged();
    }

    public Object getLock() {
        return lock;
    }

    /**
     * The executor and main handler are created with the instance, under the lock. Later calls
     * return it unchanged.
     */
    public static ConversationManager getInstance() {
        // The outer check skips the monitor once the instance exists. The inner check stops two
        // threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (ConversationManager.class) {
                if (instance == null) {
                    instance = new ConversationManager();
                    instance.messages = new ArrayList<>();
                    instance.workerExecutor = Executors.newFixedThreadPool(1);
                    instance.mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }

        return instance;
    }

    /**
     * Falls back to a new main-looper handler only when the field is null.
     */
    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

    public ExecutorService getWorkerExecutor() {
        if (workerExecutor == null) {
            workerExecutor = Executors.newFixedThreadPool(1);
        }

        return workerExecutor;
    }

    public ExecutorService getPoolExecutor() {
        if (poolExecutor == null) {
            // The thread count is capped at four. With 8 processors, `nCPU > 4` holds and the pool
            // gets 4 threads; with 2 processors it gets 2.
            int nCPU = Runtime.getRuntime().availableProcessors();
            poolExecutor = Executors.newFixedThreadPool(nCPU > 4 ? 4 : nCPU);
        }

        return poolExecutor;
    }

    /**
     * Prepares `f.a` and DataStore, then reads every thread from SmsProvider. For each stored
     * contact that has an address, it picks the first thread whose address matches and reloads
     * that thread's messages. Threads matching no contact are not reloaded here.
     */
    public void refreshConversations(Context context) {
        // The `c` object is filled from MessageSettings only while `f.a` is null. Later calls keep
        // the values stored by the first call.
        if (f.a == null) {
            MessageSettings settings = MessageSettings.get(context);

            c sendSettings = new c();
            sendSettings.a(settings.getMmsc());
            sendSettings.b(settings.getMmsProxy());
            sendSettings.c(settings.getMmsPort());
            sendSettings.d(settings.getUserAgent());
            sendSettings.g(true);

            f.a = sendSettings;
        }

        // DataStore must be initialized before `getContacts` is read below.
        if (!DataStore.isInitialized()) {
            DataStore.init(context);
        }

        ArrayList<Conversation> convs = new ArrayList<>(SmsProvider.getThreads(context));
        ArrayList<Conversation> outdated = new ArrayList<>();

        for (Person person : DataStore.getInstance().getContacts()) {
            if (person.getAddress() == null) {
                continue;
            }

            for (Conversation conv : convs) {
                if (AddressUtils.isSameAddress(person.getAddress(), conv.getAddress())) {
                    outdated.add(conv);
                    // Stops at the first matching thread, so each contact adds at most one
                    // conversation.
                    break;
                }
            }
        }

        // Reloading waits until the matching loops are done, so `reloadMessages` never runs while
        // `convs` is being iterated.
        for (Conversation conv : outdated) {
            conv.reloadMessages(context);
        }
    }


    /**
     * Sorts DataStore's conversations newest first before returning them.
     */
    public ArrayList<Conversation> getConversations() {
        ArrayList<Conversation> cons = DataStore.getInstance().getConversations();
        sortConversations(cons);
        return cons;
    }

    /**
     * `getInstance()` returns this same singleton, so this is the same as calling `notifyChanged`
     * directly.
     */
    public void refreshUi() {
        getInstance().notifyChanged();
    }


    // Newest conversations first
    public void sortConversations(ArrayList<Conversation> target) {
        // Example: dates 200 and 100 give `compare` = -1, so 200 sorts ahead of 100.
        // `Collections.sort` is stable, so conversations with equal dates keep their previous
        // order.
        Collections.sort(target, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                return compareByDate(a, b);
            }

            public int compareByDate(Conversation a, Conversation b) {
                if (a.getDate() < b.getDate()) {
                    return 1;
                } else if (a.getDate() == b.getDate()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
    }


    /**
     * Only the first message of the list is used. It goes to the top of the current conversation
     * when the addresses match; otherwise `getConversation` returns the stored or a newly built
     * conversation. A known address is saved and recounted inside the callback. An unknown address
     * only has its thread id lined up between message and conversation. Matching float windows get
     * the message at index 0.
     */
    public void updateMessages(ArrayList<Message> list, Context context) {
        if (list != null && list.size() > 0) {
            final Message message = list.get(0);
            final Conversation target;
            if (currentConversation != null && AddressUtils.isSameAddress(message.address, currentConversation.getAddress())) {
                currentConversation.insertMessage(message, 0);
                target = currentConversation;
            } else {
                target = getInstance().getConversation(message.address, context);
            }
            if (hasConversation(message.address)) {
                s realm = s.l();
                realm.a(new s.a_2() {
                    @Override
                    public void a(s realm) {
                        // A thread id of 0 is treated as not yet assigned. `nextThreadId` draws a
                        // new one inside the same callback, so `save` and `recountFromDatabase`
                        // both see it.
                        if (target.getThreadId() == 0) {
                            target.setThreadId(DataStore.getInstance().nextThreadId(realm));
                        }
                        message.threadId = target.getThreadId();
                        message.save(context, true, realm, null);
                        target.recountFromDatabase(realm);
                    }
                });
                realm.close();
            } else {
                // A nonzero conversation id wins and is copied onto the message. Otherwise the
                // message's id, which may also be 0, becomes the conversation's.
                if (target.getThreadId() != 0) {
                    message.threadId = target.getThreadId();
                } else {
                    target.setThreadId(message.threadId);
                }
            }

            if (FloatWindowActivity.windows != null && FloatWindowActivity.windows.size() > 0) {
                for (int i = 0; i < FloatWindowActivity.windows.size(); i++) {
                    if (FloatWindowActivity.windows.get(i).getConversation() != null && AddressUtils.isSameAddress(message.address, FloatWindowActivity.windows.get(i).getConversation().getAddress())) {
                        FloatWindowActivity.windows.get(i).getConversation().insertMessage(message, 0);
                    }
                }
            }
        }
    }

    public Conversation getCurrentConversation() {
        return currentConversation;
    }

    public void setCurrentConversation(Conversation currentConversation) {
        this.currentConversation = currentConversation;
    }

    /**
     * Treats the whole list as belonging to the first message's address. For known addresses, each
     * MMS row with the same date and a matching address is overwritten. Then the current
     * conversation and matching float windows are patched: an entry whose key matches is
     * overwritten, and unmatched messages go to the top. `refresh` gathers these into one final
     * notification, on top of the per-insert notifications for the current conversation.
     */
    public void updateMessagesBatch(final ArrayList<Message> list, Context context) {
        try {
            if (list != null && list.size() > 0) {
                boolean refresh = false;
                final String targetAddress = list.get(0).address;
                if (hasConversation(targetAddress)) {
                    s realm = s.l();
                    realm.a(new s.a_2() {
                        @Override
                        public void a(s realm) {
                            for (Message message : list) {
                                ad<MmsMessage> mmsList = realm.a(MmsMessage.class)
                                        .a("date", message.date)
                                        .b();
                                if (mmsList != null && !mmsList.isEmpty()) {
                                    for (MmsMessage mms : mmsList) {
                                        if (mms.getAddress() != null && message.address != null && AddressUtils.isSameAddress(mms.getAddress(), message.address)) {
                                            // The row's thread id is read before `copyFrom` and
                                            // written back after it. This keeps the row in its
                                            // existing thread whatever `threadId` the message
                                            // carries.
                                            long currentThreadId = mms.getThreadId();
                                            mms.copyFrom(message);
                                            mms.setThreadId(currentThreadId);
                                            mms.save(realm);
                                        }
                                    }
                                }
                                // `sync` runs for every message in the list, whether or not any
                                // row matched its date.
                                message.sync(context);
                            }
                        }
                    });
                    realm.close();
                }

                if (currentConversation != null && AddressUtils.isSameAddress(targetAddress, currentConversation.getAddress())) {
                    if (getInstance().hasConversation(targetAddress)) {
                        s realm = s.l();
                        realm.a(new s.a_2() {
                            @Override
                            public void a(s realm) {
                                List<Message> currentMessages = currentConversation.getMessages();
                                for (Message message : list) {
                                    boolean changed = false;
                                    for (Message saved : currentMessages) {
                                        // First rule: both entries are saved and sent, with equal
                                        // dates and equal non-null bodies. Example: both dated
                                        // 1000 with body "hi"; the first such entry takes the copy
                                        // and the loop breaks, so a second identical entry is left
                                        // as it was.
                                        if (saved.isSaved() && message.isSaved() && saved.date == message.date && saved.isSent() && message.isSent()) {
                                            if (saved.body != null && message.body != null && saved.body.equals(message.body)) {
                                                saved.copyFrom(message);
                                                changed = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!changed) {
                                        for (Message saved : currentMessages) {
                                            // Second rule, tried only when the first finds
                                            // nothing: an entry with id -1 whose `tempId` equals
                                            // the message's.
                                            if (saved.id == -1 && saved.tempId == message.tempId) {
                                                saved.copyFrom(message);
                                                changed = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!changed) {
                                        currentConversation.insertMessage(message, 0);
                                        getInstance().notifyChanged();
                                    }
                                }
                            }
                        });
                        realm.close();
                    } else {
                        List<Message> currentMessages = currentConversation.getMessages();
                        for (Message message : list) {
                            boolean changed = false;
                            for (Message saved : currentMessages) {
                                // With no `break`, every entry sharing the `tempId` is
                                // overwritten. The stored branch above stops at the first match.
                                if (saved.tempId == message.tempId) {
                                    saved.copyFrom(message);
                                    changed = true;
                                }
                            }
                            if (!changed) {
                                currentConversation.insertMessage(message, 0);
                                getInstance().notifyChanged();
                            }
                        }
                    }
                    // Set whenever the current conversation's address matched, even when nothing
                    // in its list changed.
                    refresh = true;
                }
                // Windows match by `tempId` only, whether or not the address is stored.
                if (FloatWindowActivity.windows != null && FloatWindowActivity.windows.size() > 0) {
                    for (int i = 0; i < FloatWindowActivity.windows.size(); i++) {
                        if (FloatWindowActivity.windows.get(i).getConversation() != null && AddressUtils.isSameAddress(list.get(0).address, FloatWindowActivity.windows.get(i).getConversation().getAddress())) {
                            List<Message> currentMessages = FloatWindowActivity.windows.get(i).getConversation().getMessages();
                            for (Message message : list) {
                                boolean changed = false;
                                for (Message saved : currentMessages) {
                                    if (saved.tempId == message.tempId) {
                                        saved.copyFrom(message);
                                        changed = true;
                                    }
                                }
                                if (!changed) {
                                    FloatWindowActivity.windows.get(i).getConversation().insertMessage(message, 0);
                                }
                            }
                            refresh = true;
                        }
                    }
                }

                if (refresh) {
                    notifyChanged();
                }
            }
        } catch (NullPointerException e) {
        }
    }


    /**
     * Works in two modes. A non-empty `list` is merged by date into the current conversation and
     * matching float windows; messages with no match are inserted at the top. A null or empty
     * `list` switches to the `date` and `address` parameters: stored MMS rows and in-memory
     * entries with that date are set to status 4 and read 0.
     */
    public void updateMessageStatus(ArrayList<Message> list, Context context, final long date, final String address) {
        try {
            if (list != null && list.size() > 0) {
                boolean refresh = false;
                final String targetAddress = list.get(0).address;

                if (currentConversation != null && AddressUtils.isSameAddress(targetAddress, currentConversation.getAddress())) {
                    List<Message> currentMessages = currentConversation.getMessages();
                    for (Message message : list) {
                        boolean changed = false;
                        for (Message saved : currentMessages) {
                            // Date is the only key here. Two entries with the same date are both
                            // overwritten by the same message.
                            if (saved.date == message.date) {
                                saved.copyFrom(message);
                                changed = true;
                            }
                        }
                        if (!changed) {
                            currentConversation.insertMessage(message, 0);
                            getInstance().notifyChanged();
                        }
                    }
                    refresh = true;
                }
                if (FloatWindowActivity.windows != null && FloatWindowActivity.windows.size() > 0) {
                    for (int i = 0; i < FloatWindowActivity.windows.size(); i++) {
                        if (FloatWindowActivity.windows.get(i).getConversation() != null && AddressUtils.isSameAddress(list.get(0).address, FloatWindowActivity.windows.get(i).getConversation().getAddress())) {
                            List<Message> currentMessages = FloatWindowActivity.windows.get(i).getConversation().getMessages();
                            for (Message message : list) {
                                boolean changed = false;
                                for (Message saved : currentMessages) {
                                    if (saved.date == message.date) {
                                        saved.copyFrom(message);
                                        changed = true;
                                    }
                                }
                                if (!changed) {
                                    FloatWindowActivity.windows.get(i).getConversation().insertMessage(message, 0);
                                }
                            }
                            refresh = true;
                        }
                    }
                }

                if (refresh) {
                    notifyChanged();
                }
            } else {
                // This branch is the only user of the `date` and `address` parameters.
                s realm = s.l();
                realm.a(new s.a_2() {
                    @Override
                    public void a(s realm) {
                        ad<MmsMessage> mmsList = realm.a(MmsMessage.class)
                                .a("date", date)
                                .b();
                        if (mmsList != null && !mmsList.isEmpty()) {
                            for (MmsMessage mms : mmsList) {
                                // An empty address never matches.
                                if (mms.getAddress() != null && address != null && address.length() > 0 && AddressUtils.isSameAddress(mms.getAddress(), address)) {
                                    mms.setRead(0);
                                    mms.setStatus(4);
                                    mms.save(realm);
                                }
                            }
                        }
                        // The recount runs inside the same callback after the row saves, so it
                        // counts the new values.
                        Conversation conversation = DataStore.getInstance().findConversation(address);
                        if (conversation != null) {
                            conversation.recountFromDatabase(realm);
                        }
                    }
                });
                realm.close();

                // In-memory entries are matched by date alone. The address is checked only once,
                // against the conversation as a whole.
                boolean refresh = false;
                if (currentConversation != null && AddressUtils.isSameAddress(address, currentConversation.getAddress())) {
                    List<Message> currentMessages = currentConversation.getMessages();
                    for (Message message : currentMessages) {
                        if (message.date == date) {
                            message.status = 4;
                            message.read = 0;
                        }
                    }
                    refresh = true;
                }
                if (FloatWindowActivity.windows != null && FloatWindowActivity.windows.size() > 0) {
                    for (int i = 0; i < FloatWindowActivity.windows.size(); i++) {
                        if (FloatWindowActivity.windows.get(i).getConversation() != null && AddressUtils.isSameAddress(address, FloatWindowActivity.windows.get(i).getConversation().getAddress())) {
                            List<Message> currentMessages = FloatWindowActivity.windows.get(i).getConversation().getMessages();
                            for (Message message : currentMessages) {
                                if (message.date == date) {
                                    message.status = 4;
                                    message.read = 0;
                                }
                            }
                            refresh = true;
                        }
                    }
                }

                if (refresh) {
                    notifyChanged();
                }
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Synchronized on the instance, so two calls cannot interleave. For a known address, an
     * existing MMS row with the same date and `m_type` 130 is reused, keeping its id; otherwise
     * the message is saved as new. Either way the conversation summary is rewritten. An unknown
     * address is stored only for sent messages, with a thread id from `g.a`. The UI updates run in
     * every case.
     */
    public synchronized void receiveMessage(final Message message, final Context context) {
        if (getInstance().hasConversation(message.address)) {
            // A one-element array lets the callback replace the conversation, because captured
            // locals must be effectively final.
            final Conversation[] target = {DataStore.getInstance().findConversation(message.address)};
            s realm = s.l();
            realm.a(new s.a_2() {
                @Override
                public void a(s realm) {
                    // `hasConversation` and `findConversation` are separate lookups. When the
                    // second returns null, a new Conversation is built with a fresh thread id.
                    if (target[0] == null) {
                        message.threadId = DataStore.getInstance().nextThreadId(realm);
                        target[0] = new Conversation();
                        target[0].setAddress(message.address);
                        target[0].setThreadId(message.threadId);
                    } else {
                        message.threadId = target[0].getThreadId();
                    }

                    // m_type 130: MMS notification indication
                    MmsMessage mms = realm.a(MmsMessage.class)
                            .a("date", message.date)
                            .a("m_type", 130)
                            .c();
                    if (mms != null) {
                        message.id = mms.getId();
                        mms.copyFrom(message);
                        mms.save(realm);
                        target[0].applyMessage(message);
                        target[0].toSummary().saveTo(realm);
                    } else {
                        message.save(context, true, realm, null);
                        target[0].applyMessage(message);
                        target[0].toSummary().saveTo(realm);
                    }
                }
            });
            realm.close();

            // Pending downloads are synced only after the `s` instance is closed.
            if (message.isPendingDownload()) {
                message.sync(context);
            }
        } else if (message.isSent()) {
            message.threadId = g.a(context, message.address);
            message.store(context);
        }

        if (FloatWindowActivity.windows != null && FloatWindowActivity.windows.size() > 0) {
            for (int i = 0; i < FloatWindowActivity.windows.size(); i++) {
                Conversation conversation = FloatWindowActivity.windows.get(i).getConversation();
                // Windows are matched by thread id here, not by address. Because of `break`, only
                // the first matching window is updated.
                if (conversation != null && conversation.getThreadId() == message.threadId) {
                    int notificationMessagePos = conversation.indexOfMessage(message);
                    // An entry found by `indexOfMessage` is replaced in place, so the received
                    // message takes its slot instead of appearing twice.
                    if (notificationMessagePos != -1) {
                        conversation.replaceMessage(message, notificationMessagePos);
                    } else {
                        conversation.insertMessage(message, 0);
                    }
                    getInstance().notifyChanged();
                    break;
                }
            }
        }

        if (currentConversation != null && AddressUtils.isSameAddress(currentConversation.getAddress(), message.address)) {
            int notificationMessagePos = currentConversation.indexOfMessage(message);
            Log.i("devmmsd", "receiverMessage  notificationMessagePos:" + notificationMessagePos);
            if (notificationMessagePos != -1) {
                currentConversation.replaceMessage(message, notificationMessagePos);
            } else {
                currentConversation.insertMessage(message, 0);
            }
        }
        // Runs whether or not any view was updated, so observers hear of every received message.
        getInstance().notifyChanged();
    }


    /**
     * Posting means observers run later on the main thread, after the caller has returned. Each
     * call yields its own separate notification.
     */
    public void notifyChanged() {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                setChanged();//notify those Observers that this object has changed.
                notifyObservers();//Notifies all of its observers about a change, using default value null for the data argument
            }
        });
    }

    /**
     * Only the current conversation and the shared message list are cleared. Executors, handler
     * and DataStore stay as they are.
     */
    public void reset() {
        currentConversation = null;
        messages.clear();
    }

    /**
     * A known address returns DataStore's conversation. A known address that `findConversation`
     * cannot resolve gets a new conversation with thread id 0. An unknown address takes its id
     * from `SmsProvider.getThreadId`. Null or empty addresses yield null.
     */
    public Conversation getConversation(String address, Context context) {
        long threadId = 0;
        if (hasConversation(address)) {
            Conversation c = DataStore.getInstance().findConversation(address);
            if (c != null) {
                return c;
            }
        } else {
            threadId = SmsProvider.getThreadId(context, address);
        }
        return createConversation(address, threadId);
    }

    private Conversation createConversation(String address, long threadId) {
        Log.i("devbug123", "createConversation address:" + address);
        // Example: an id of -1 becomes 0, the value the update methods treat as having no thread
        // yet.
        if (threadId < 0) {
            threadId = 0;
        }
        if ("".equals(address)) {
            address = null;
        }
        if (address == null) {
            return null;
        }

        Conversation c = new Conversation();
        c.setAddress(address);
        c.setThreadId(threadId);

        // An address holding a comma, such as "a,b", marks the conversation as a group.
        c.setGroup(c.getAddress().contains(","));
        return c;
    }


    /**
     * Uses `findByAddress`, so a true result does not ensure that `findConversation` finds a
     * conversation; callers handle both outcomes.
     */
    public boolean hasConversation(String address) {
        return DataStore.getInstance().findByAddress(address) != null;
    }

    /**
     * True until DataStore is initialized, as `refreshConversations` does when needed.
     */
    public boolean isNotInitialized() {
        return !DataStore.isInitialized();
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }
}
