/*
 * Holds one message thread in memory: its summary fields (address, snippet, date, counts, read,
 * draft and failed flags) and a message list kept newest first, and keeps those fields in step
 * with the list. A thread whose address ConversationManager.hasConversation accepts lives in the
 * app's own Realm store, reached through DataStore, MmsMessage and ThreadSummary. Other threads
 * are read and changed through SmsProvider and the system content provider. loadMessages moves a
 * thread's messages into the app's store and resendPending restores them to the system. Most list
 * changes end with ConversationManager's notifyChanged, and a listener set by setListener hears
 * when loadMoreMessages starts and finishes.
 */
package com.dalbenia.smsprivatebox.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.dalbenia.smsprivatebox.conversation.ConversationManager;
import com.dalbenia.smsprivatebox.conversation.MmsPartLoader;
import com.dalbenia.smsprivatebox.sticker.BackgroundTasks;
import com.dalbenia.smsprivatebox.utils.AddressUtils;
import com.dalbenia.smsprivatebox.utils.CursorUtils;
import com.dalbenia.smsprivatebox.utils.DataStore;
import com.dalbenia.smsprivatebox.utils.SmsProvider;

import io.realm.Sort;
import io.realm.ad;
import io.realm.s;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class Conversation extends Observable {
    private long threadId = 0;
    private Person contact;
    private String address;
    private String snippet;
    /**
     * Starts true so a thread with no messages counts as read. applyMessage only ANDs into it, so
     * one unread message is enough to clear it.
     */
    private boolean allRead = true;
    private long date;
    private int messageCount;
    private boolean isGroup;
    /**
     * A CopyOnWriteArrayList lets other threads iterate while loadMoreMessages' worker refills it.
     * Methods rebuild it by clearing and then adding a sorted copy, so a reader can briefly see it
     * empty.
     */
    private List<Message> messages = new CopyOnWriteArrayList<>();
    private int failedCount = 0;
    private ConversationListener listener;
    private boolean hasDraft = false;
    /**
     * -1 means no known draft. It is set from a draft message's id by applyMessage and
     * recalculate, or from the draft map in fromCursor.
     */
    private int draftId = -1;

    public boolean hasDraft() {
        return hasDraft;
    }

    public void setHasDraft(boolean hasDraft) {
        this.hasDraft = hasDraft;
    }

    public int getDraftId() {
        return draftId;
    }

    public void setDraftId(int draftId) {
        this.draftId = draftId;
    }

    public Conversation() {

    }

    /**
     * Copies every stored summary field. The message list stays empty, draftId stays -1 and the
     * contact is looked up only when first asked for.
     */
    public Conversation(ThreadSummary summary) {
        threadId = summary.getThreadId();
        address = summary.getAddress();
        date = summary.getDate();
        messageCount = summary.getMessageCount();
        snippet = summary.getSnippet();
        allRead = summary.isAllRead();
        isGroup = summary.isGroup();
        failedCount = summary.getFailedCount();
        hasDraft = summary.hasDraft();
    }


    /**
     * Works on a copy so the shared list is never seen unsorted. The sort decides the final place,
     * so position only orders messages with equal dates, because Collections.sort is stable. It
     * must lie between 0 and the size, or ArrayList.add throws. Example: dates 30 and 10,
     * inserting 20 at 0, give 20,30,10, which sorts to 30,20,10.
     */
    public void insertMessage(Message message, int position) {
        List<Message> temp = new ArrayList<>(messages);
        temp.add(position, message);

        sortDescending(temp);
        applyMessage(message);
        messages.clear();
        messages.addAll(temp);
        messageCount++;
        ConversationManager.getInstance().notifyChanged();
    }

    /**
     * position must be an existing index. messageCount is unchanged, and applyMessage adds one to
     * failedCount if the new message is failed.
     */
    public void replaceMessage(Message message, int position) {
        List<Message> temp = new ArrayList<>(messages);
        temp.set(position, message);

        sortDescending(temp);
        applyMessage(message);
        messages.clear();
        messages.addAll(temp);
        ConversationManager.getInstance().notifyChanged();
    }

    /**
     * Returns the index of the first listed message with the same date whose own pduType is 130,
     * or -1 when none matches or the list is empty.
     */
    public synchronized int indexOfMessage(Message message) {
        if (messages != null && messages.size() > 0) {
            for (int i = 0; i < messages.size(); i++) {
                Message m = messages.get(i);
                if (m.date == message.date && m.pduType == 130) {
                    return i;
                }
            }
        }
        return -1;

    }

    /**
     * Folds one message into the summary fields without touching the list. Because of the >= test,
     * a message as new as the current date still replaces the snippet. Example: with date 100, a
     * message dated 100 with body "hi" sets the snippet to "hi". A null, empty or literal "null"
     * body gives the placeholder instead.
     */
    public void applyMessage(Message message) {
        allRead = message.read == 1 && allRead;
        if (message.date >= date) {
            date = message.date;
            snippet = message.body;

            if (snippet == null || snippet.length() == 0 || snippet.equals("null")) {
                snippet = "<No Subject>";
            }
        }

        if (message.getType() == Telephony.Sms.MESSAGE_TYPE_FAILED) {
            failedCount++;
        }
        if (message.isDraft()) {
            draftId = message.id;
            hasDraft = true;
        }
    }


    /**
     * Rebuilds the summary from the whole list. An empty list returns and leaves every field as it
     * was.
     */
    public void recalculate() {

        if (messages.isEmpty()) {
            return;
        }
        List<Message> temp = new ArrayList<>(messages);
        sortDescending(temp);
        // Zeroing date makes applyMessage always take the newest message's date and body.
        date = 0;
        Message latest = temp.get(0);
        applyMessage(latest);
        // Reset after applyMessage so the newest message is not counted twice by the loop below.
        failedCount = 0;
        messageCount = temp.size();
        // address must be set here; a comma marks more than one recipient.
        isGroup = address.contains(",");
        allRead = true;
        for (Message m : temp) {
            allRead = allRead && m.read == 1;
            if (m.isDraft()) {
                hasDraft = true; draftId = m.id;
            }
            if (m.getType() == Telephony.Sms.MESSAGE_TYPE_FAILED) {
                failedCount++;
            }
        }
        messages.clear();
        messages.addAll(temp);
        ConversationManager.getInstance().notifyChanged();
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        // Spaces are stripped, so "555 1234" is stored as "5551234".
        if (address != null) {
            address = address.replace(" ", "");
        }
        this.address = address;
    }


    public String getSnippet() {
        return snippet;
    }

    /**
     * Only null becomes the placeholder; an empty string is stored as given.
     */
    public void setSnippet(String snippet) {
        if (snippet != null) {
            this.snippet = snippet;
        } else {
            this.snippet = "<No Subject>";
        }

    }

    /**
     * Returns the live list, not a copy, so callers' changes reach this conversation.
     */
    public List<Message> getMessages() {
        return messages;
    }

    public boolean isAllRead() {
        return allRead;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setAllRead(boolean allRead) {
        this.allRead = allRead;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }


    /**
     * 0 when every message is read, 1 otherwise.
     */
    public int getReadStatus() {
        if (allRead) {
            return 0;
        } else {
            return 1;
        }
    }

    public long getDate() {
        return date;
    }

    /**
     * Looked up by address once and cached until setContact or getDisplayName clears it.
     */
    public Person getContact() {
        if (contact == null) {
            contact = ContactStore.getInstance().getPerson(address);
        }
        return contact;
    }

    public void setContact(Person contact) {
        this.contact = contact;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public String getDisplayName() {
        // A cached contact no longer in ContactStore's list is dropped so getContact looks it up
        // again.
        if (contact != null && !ContactStore.getInstance().getContacts().contains(contact)) {
            contact = null;
        }
        return getContact().getName();
    }

    public String getAvatarUri() {
        return getContact().getPhotoUri();
    }

    public boolean isGroupFlag() {
        return isGroup;
    }

    /**
     * Same newest-first order as sortDescending, but applied to the shared list, followed by a
     * notify.
     */
    public void sortMessages() {
        if (messages != null && messages.size() > 0) {
            List<Message> temp = new ArrayList<>(messages);

            Collections.sort(temp, new Comparator<Message>() {
                @Override
                public int compare(Message o1, Message o2) {
                    return compareByDate(o1, o2);
                }

                public int compareByDate(Message a, Message b) {
                    if (a.date < b.date) {
                        return 1;
                    } else if (a.date == b.date) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            messages.clear();
            messages.addAll(temp);
            ConversationManager.getInstance().notifyChanged();
        }
    }

    /**
     * Sorts the given list in place, larger date first. Equal dates keep their order. Example:
     * dates 5,9,7 become 9,7,5.
     */
    public void sortDescending(List<Message> list) {
        if (list != null && list.size() > 0) {
            Collections.sort(list, new Comparator<Message>() {
                @Override
                public int compare(Message o1, Message o2) {
                    return compareByDate(o1, o2);
                }

                public int compareByDate(Message a, Message b) {
                    if (a.date < b.date) {
                        return 1;
                    } else if (a.date == b.date) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
        }
    }

    /**
     * Oldest first. The sorted copy is written back into the list argument, so passing the
     * messages field reorders the conversation itself.
     */
    private void sortAscending(List<Message> list) {
        if (list != null && list.size() > 0) {
            List<Message> temp = new ArrayList<>(list);

            Collections.sort(temp, new Comparator<Message>() {
                @Override
                public int compare(Message o1, Message o2) {
                    return compareByDate(o1, o2);
                }

                public int compareByDate(Message a, Message b) {
                    if (a.date < b.date) {
                        return -1;
                    } else if (a.date == b.date) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
            list.clear();
            list.addAll(temp);
            ConversationManager.getInstance().notifyChanged();
        }
    }


    public boolean isMessageListEmpty() {
        return messages.isEmpty();
    }

    /**
     * Clears the list on the caller's thread, then fills it on the worker executor. A zero
     * threadId means nothing is stored, so the listener is told it has loaded at once.
     */
    public void loadMoreMessages(final Context context) {
        if (threadId == 0) {
            if (listener != null) {
                listener.onLoaded(this);
            }
            return;
        }
        if (listener != null) {
            listener.onLoading(this);
        }

        messages.clear();
        ConversationManager.getInstance().notifyChanged();
        ConversationManager.getInstance().getWorkerExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // If something else filled the list in the meantime, the worker keeps that content
                // and only reports that loading is done.
                if (!isMessageListEmpty()) {
                    if (listener != null) {
                        listener.onLoaded(Conversation.this);
                    }
                    return;
                }
                boolean isUsingSystemDatabase = !ConversationManager.getInstance().hasConversation(address);
                List<Message> newdata;
                if (!isUsingSystemDatabase) {
                    newdata = DataStore.getInstance().getMessages(threadId);
                } else {
                    // System threads first get a quick batch requested with 0 and 20.
                    // getAllMessages below then replaces it with the full thread.
                    newdata = SmsProvider.getMessages(context, threadId, 0, 20);
                }
                // Only the first draft is dropped. The loop stops right after remove, so
                // the iterator never advances over the modified list.
                for (Message m : newdata) {
                    if (m.getType() == Telephony.Sms.MESSAGE_TYPE_DRAFT) {
                        newdata.remove(m);
                        break;
                    }
                }
                // The listener's onLoaded takes the place of the notify for this first batch.
                messages.addAll(newdata);
                if (listener != null) {
                    listener.onLoaded(Conversation.this);
                } else {
                    ConversationManager.getInstance().notifyChanged();
                }
                // An empty or null full list leaves the first batch in place.
                if (isUsingSystemDatabase) {
                    List<Message> list = SmsProvider.getAllMessages(context, threadId);
                    if (list == null || list.size() == 0) {
                        return;
                    }
                    for (Message m : list) {
                        if (m.getType() == Telephony.Sms.MESSAGE_TYPE_DRAFT) {
                            list.remove(m);
                            break;
                        }
                    }

                    sortDescending(list);
                    messages.clear();
                    messages.addAll(list);
                    ConversationManager.getInstance().notifyChanged();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. For system threads the stored draft is appended unsorted at the
     * end. Its read flag is forced to 1 so the draft does not mark the thread unread.
     */
    private void refreshMessages(Context context) {
        if (threadId == 0) {
            return;
        }
        messages.clear();

        boolean isUsingSystemDatabase = !ConversationManager.getInstance().hasConversation(address);

        if (!isUsingSystemDatabase) {
            messages.addAll(DataStore.getInstance().getMessages(threadId));
            ConversationManager.getInstance().notifyChanged();
        } else {
            messages.addAll(SmsProvider.getAllMessages(context, threadId));
            ConversationManager.getInstance().notifyChanged();
            if (hasDraft) {
                Message message = SmsProvider.getDraft(context, draftId);
                if (message != null) {
                    message.read = 1;
                    messages.add(message);
                    ConversationManager.getInstance().notifyChanged();
                }
            }
        }
    }

    public void setListener(ConversationListener listener) {
        this.listener = listener;
    }


    public interface ConversationListener {
        void onLoaded(Conversation conversation);

        void onLoading(Conversation conversation);
    }


    /**
     * Deletes from whichever store holds the thread, then from the in-memory list. Dropping the
     * last message deletes the whole thread, resets threadId to 0 and also empties the caller's
     * selectedMessages.
     */
    public void deleteMessages(final Context context, final ArrayList<Message> selectedMessages) {

        if (selectedMessages.isEmpty()) {
            return;
        }


        final boolean isUsingSystemDatabase = !ConversationManager.getInstance().hasConversation(address);

        final s realm = s.l();
        realm.a(new s.a_2() {
            @Override
            public void a(s realm) {

                boolean changed = false;
                for (Message message : selectedMessages) {

                    if (!isUsingSystemDatabase) {
                        message.deleteFromRealm(realm);
                        // Only a change of the latest, failed or draft message affects the summary
                        if (date == message.date || message.getType() == Telephony.Sms.MESSAGE_TYPE_FAILED
                                || message.getType() == Telephony.Sms.MESSAGE_TYPE_DRAFT) {
                            changed = true;
                        }
                    } else {
                        message.deleteFromSystem(context);
                    }
                }
                // Recounting from the store only runs when a private-store deletion could change
                // the summary.
                if (changed) {
                    recountFromDatabase(realm);
                }
            }
        });
        realm.close();

        // Relies on Message equality to find the selected entries in the list.
        messages.removeAll(selectedMessages);

        // The count comes from what is left in memory, not from the store.
        messageCount = messages.size();
        if (messageCount == 0) {
            selectedMessages.clear();
            messageCount = 0;
            deleteThread(context);
            threadId = 0;

        }
        ConversationManager.getInstance().notifyChanged();
    }


    /**
     * Removes the thread from the store that holds it, then clears the in-memory list and count.
     */
    public void deleteThread(Context context) {

        // Copied into a final local so the callback still has the id after the field is reset
        // below.
        final long threadId = this.threadId;
        if (ConversationManager.getInstance().hasConversation(address)) {
            final s realm = s.l();
            realm.a(new s.a_2() {
                @Override
                public void a(s realm) {
                    // Drops this thread's MmsMessage rows by thread_id and its ThreadSummary by
                    // threadId.
                    realm.a(MmsMessage.class)
                            .a("thread_id", threadId)
                            .b()
                            .b();
                    realm.a(ThreadSummary.class)
                            .a("threadId", threadId)
                            .b().b();
                }
            });
            realm.close();
        } else {
            SmsProvider.deleteThread(context, threadId);
        }
        this.threadId = 0;

        messages.clear();
        ConversationManager.getInstance().notifyChanged();
        messageCount = 0;
    }

    /**
     * Returns at once when already read, so repeated calls do no store work. The flag is set
     * first, before any store update.
     */
    public void markRead(final Context context) {
        if (allRead) {
            return;
        }
        allRead = true;

        if (ConversationManager.getInstance().hasConversation(address)) {
            final s realm = s.l();
            realm.a(new s.a_2() {
                @Override
                public void a(s realm) {
                    // Every summary with this threadId is marked read and saved, and so is every
                    // MmsMessage in the thread with read 0.
                    ad<ThreadSummary> summaries = realm.a(ThreadSummary.class)
                            .a("threadId", threadId)
                            .b();
                    for (ThreadSummary summary : summaries) {
                        summary.setAllRead(true);
                        summary.saveTo(realm);
                    }
                    ad<MmsMessage> result = realm.a(MmsMessage.class)
                            .a("thread_id", threadId).a("read", 0).b();
                    for (MmsMessage m : result) {
                        m.setRead(1);
                        m.save(realm);
                    }
                }
            });
            realm.close();
        } else {
            Log.i("samread", "before threadId:" + threadId);
            // System threads are updated on the background executor. The Runnable reads the
            // threadId field when it runs, not when it is queued.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Log.i("samread", "threadId:" + threadId);
                    ContentValues values = new ContentValues();
                    values.put("read", 1);
                    SmsProvider.updateThread(context, values, threadId);
                }
            };
            BackgroundTasks.getExecutor().execute(task);

        }
        // In-memory messages are marked read for both stores. Looping over a copy leaves the
        // shared list unchanged in order.
        for (Message m : new CopyOnWriteArrayList<Message>(messages)) {
            if (m.read == 0) {
                m.read = 1;
            }
        }

    }


    /**
     * Copies the current messages into the app's store. isNewMessage true always gives a fresh
     * thread id and saves every message. false reuses the id of an existing private conversation
     * with the same address and updates stored copies that match.
     */
    private void loadMessages(final Context context, final boolean isNewMessage) {
        // Kept because threadId is replaced inside the callback, and the system thread must be
        // deleted under its old id afterwards.
        final long oldThreadId = this.threadId;
        final s realm = s.l();
        realm.a(new s.a_2() {
            @Override
            public void a(s realm) {
                // Only when countAttachmentParts finds parts to save is a latch created; otherwise
                // null is passed to saveToRealm.
                int size = countAttachmentParts(context);
                CountDownLatch latch = null;
                if (size > 0) {
                    latch = new CountDownLatch(size);
                }
                if (isNewMessage) {
                    // Each message takes the new id before it is saved, and the summary is rebuilt
                    // and saved from the list.
                    threadId = DataStore.getInstance().createThreadId(realm);
                    for (Message m : messages) {
                        m.threadId = threadId;
                        m.saveToRealm(context, true, realm, latch);
                    }
                    recalculate();
                    toSummary().saveTo(realm);
                } else {

                    Conversation existing = DataStore.getInstance().findByAddress(address);
                    if (existing == null) {
                        threadId = DataStore.getInstance().createThreadId(realm);
                    } else {
                        threadId = existing.threadId;
                    }
                    for (Message m : messages) {
                        m.threadId = threadId;
                        // A stored message matches when its date is equal, its address is the same
                        // by AddressUtils and it is already in this thread. The stored copy is
                        // then overwritten from the in-memory one.
                        ad<MmsMessage> result = realm.a(MmsMessage.class).a("date", m.date).b();
                        long matchedThreadId = 0;
                        if (result != null && !result.isEmpty()) {
                            for (MmsMessage mms : result) {
                                if (mms.getAddress() != null && m.address != null) {
                                    if (AddressUtils.isSameAddress(mms.getAddress(), m.address) && mms.getThreadId() == threadId) {
                                        matchedThreadId = mms.getThreadId();
                                        mms.copyFrom(m);
                                        mms.setThreadId(matchedThreadId);
                                        mms.save(realm);
                                    }
                                }
                            }
                        }
                        // matchedThreadId stays 0 when nothing matched. A matched message is only
                        // removed from the system provider, and the latch is counted down here for
                        // each of its parts that countAttachmentParts counted.
                        if (matchedThreadId == 0) {
                            m.saveToRealm(context, true, realm, latch);
                        } else {
                            m.deleteFromSystem(context);
                            if (latch != null && m.parts != null) {
                                for (MmsPart part : m.parts) {
                                    if (part.getContentType() != null && !part.getContentType().equals("null")
                                            && !com.google.android.mms.a_2.a(part.getContentType())
                                            && !part.getContentType().startsWith("application")) {
                                        latch.countDown();
                                    }
                                }
                            }
                        }
                    }
                    // The summary is recounted from the stored rows, not from the in-memory list.
                    recountFromDatabase(realm);
                }
                // Wait until all attachments have been saved
                if (latch != null) {
                    try {
                        // Holds inside the callback until the latch reaches zero. Its count is one
                        // per part that countAttachmentParts counted. The loop above counts down
                        // only for matched messages; for saved messages the latch is handed to
                        // saveToRealm.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        realm.close();
        SmsProvider.deleteThread(context, oldThreadId);
        getContact().reload();


    }

    /**
     * Replaces the list with the system's copy of the thread, or leaves it empty when threadId is
     * 0, then moves the messages into the app's store.
     */
    public void reloadMessages(final Context context) {

        messages.clear();

        if (threadId != 0) {
            messages.addAll(SmsProvider.getAllMessages(context, threadId));
        }

        ConversationManager.getInstance().notifyChanged();
        boolean isUsingSystemDatabase = !ConversationManager.getInstance().hasConversation(address);
        // Private-store threads are merged into their existing thread. System threads are
        // refreshed (with their draft, once) and imported as a new thread.
        if (!isUsingSystemDatabase) {
            loadMessages(context, false);
        } else {
            refreshMessages(context);
            loadMessages(context, true);
        }


    }

    /**
     * Restores every message of a private thread to the system under the thread id that
     * com.klinker.android.send_message.g.a returns for the addresses. It then drops the private
     * summary and takes that id as threadId. With no messages only the contact is refreshed.
     */
    public void resendPending(final Context context) {


        // Duplicate addresses collapse in the set. Example: "a,b,a" gives {a,b}.
        String[] addresses = address.split(",");
        Set<String> addressSet = new HashSet<>(Arrays.asList(addresses));
        refreshMessages(context);
        if (messages != null && messages.size() > 0) {
            final long threadId = com.klinker.android.send_message.g.a(context, addressSet);

            s realm = s.l();
            realm.a(new s.a_2() {
                @Override
                public void a(s realm) {

                    // The conversation's own list becomes oldest first, and messages are restored
                    // in that order.
                    sortAscending(messages);
                    for (Message message : messages) {
                        if (message.isDraft()) {
                            // Drafts are marked read before they are restored.
                            message.read = 1;
                        }
                        message.restoreToSystem(context, realm, threadId);
                    }

                    toSummary().removeFrom(realm);

                }
            });
            realm.close();
            this.threadId = threadId;
            getContact().refresh();
        } else {
            getContact().refresh();
        }
    }


    /**
     * A new snapshot of the current fields each call.
     */
    public ThreadSummary toSummary() {
        return new ThreadSummary(this);
    }

    /**
     * Always asks the system SMS and MMS inboxes, whichever store holds the thread. It adds the
     * counts of rows with read 0 in this thread; a null cursor counts as 0.
     */
    public int countUnread(Context context) {
        int smsUnread = 0;
        int mmsUnread = 0;
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://sms/inbox");
        String select = "read = 0 and thread_id = ?";
        Cursor query = cr.query(uri, null, select, new String[]{String.valueOf(threadId)}, null);
        if (query != null) {
            smsUnread = query.getCount();
            query.close();
        }
        Uri mms_inbox = Uri.parse("content://mms/inbox");
        Cursor c = context.getContentResolver().query(mms_inbox, null, "read = 0 and thread_id = ?", new String[]{String.valueOf(threadId)}, null);
        if (c != null) {
            mmsUnread = c.getCount();
            c.close();
        }
        return smsUnread + mmsUnread;
    }

    /**
     * Builds a conversation from one row of the system threads cursor. recipient_ids holds
     * space-separated ids, and each id is mapped through addressRetriever and joined with commas.
     * Example: "3 7" with 3→A and 7→B gives "A,B". An id missing from the map appends the text
     * "null", as StringBuilder does for a null String.
     */
    public static Conversation fromCursor(Cursor query, HashMap<Long, String> addressRetriever, HashMap<Long, Integer> draftRetriever) {
        int colId = CursorUtils.getInt(query, "_id");
        long colDate = CursorUtils.getLong(query, "date");
        int colMessageCount = CursorUtils.getInt(query, "message_count");
        String colRecipients = CursorUtils.getString(query, "recipient_ids");
        int colError = CursorUtils.getInt(query, "error");
        String colSnippet = CursorUtils.getString(query, "snippet");
        int colRead = CursorUtils.getInt(query, "read");
        int colType = CursorUtils.getInt(query, "type");
        StringBuilder builder = new StringBuilder();
        if (!colRecipients.equals("null")) {
            for (String recipientId : colRecipients.split(" ")) {
                if (recipientId.length() == 0)
                    continue;
                else {
                    long id = Long.parseLong(recipientId);

                    builder.append(addressRetriever.get(id));
                    builder.append(",");
                }
            }

        }

        if (builder.length() > 0) {
            // Removes the comma added after the last address.
            builder.deleteCharAt(builder.length() - 1);
        }
        Conversation c = new Conversation();
        c.setThreadId(colId);
        c.setAddress(builder.toString());
        // colId is compared with each unboxed key. On a match, the map's value becomes the draft
        // id.
        for (Long id : draftRetriever.keySet()) {
            if (colId == id) {
                c.setHasDraft(true);
                c.setDraftId(draftRetriever.get(id));
            }
        }
        c.setSnippet(colSnippet);
        c.setDate(colDate);
        if (colSnippet == null || colSnippet.equals("") || colSnippet.equals("null")) {
            c.setSnippet("<No Subject>");
        }
        // A message_count of -1 is stored as 0.
        if (colMessageCount == -1) {
            colMessageCount = 0;
        }
        c.setMessageCount(colMessageCount);
        c.setGroup(c.address.contains(","));
        c.setAllRead(colRead == 1);
        c.setFailedCount(colError);
        return c;
    }

    /**
     * Counts the attachment parts whose content type is non-null, is not "null", does not start
     * with "application" and is rejected by com.google.android.mms.a_2.a. In a group thread, a
     * message with mmsIds has its parts loaded through MmsPartLoader for each id instead of using
     * message.parts. The filter matches the one in loadMessages, so the latch sized from this
     * count can reach zero.
     */
    public int countAttachmentParts(Context context) {

        int result = 0;
        for (Message message : messages) {
            if (isGroup && message.mmsIds != null && message.mmsIds.length > 0) {
                for (int j = 0; j < message.mmsIds.length; j++) {
                    List<MmsPart> parts = new MmsPartLoader(context).loadParts(message.mmsIds[j]);

                    for (MmsPart part : parts) {
                        if (part.getContentType() != null && !part.getContentType().equals("null")
                                && !com.google.android.mms.a_2.a(part.getContentType())
                                && !part.getContentType().startsWith("application")) {
                            result++;
                        }
                    }
                }
                continue;
            }
            if (message.parts != null) {
                for (MmsPart part : message.parts)

                    if (part.getContentType() != null && !part.getContentType().equals("null")
                            && !com.google.android.mms.a_2.a(part.getContentType())
                            && !part.getContentType().startsWith("application")) {
                        result++;
                    }
            }

        }

        return result;
    }

    /**
     * Rebuilds count, snippet, date, draft and failed flags from this thread's stored rows, which
     * are sorted by date descending, and saves the summary. With no rows the summary is removed.
     * allRead and the in-memory list are untouched.
     */
    public void recountFromDatabase(s realm) {
        ad<MmsMessage> results = realm.a(MmsMessage.class)
                .a("thread_id", threadId)
                .a("date", Sort.DESCENDING)
                .b();
        if (results != null && results.size() > 0) {
            MmsMessage message = results.a();
            setMessageCount(results.size());
            setHasDraft(false);
            setFailedCount(0);
            if (message != null) {
                setSnippet(message.getBody());
                setDate(message.getDate());
            }
            // failedCount starts from 0 above and rises once per failed row. A draft or failed
            // state is matched by SMS type or by MMS message box.
            for (MmsMessage m : results) {
                // A draft type or message box marks a draft; a failed one counts as failed.
                if (m.getType() == Telephony.Sms.MESSAGE_TYPE_DRAFT
                        || m.getMessageBox() == Telephony.Mms.MESSAGE_BOX_DRAFTS) {
                    setHasDraft(true);
                }
                if (m.getType() == Telephony.Sms.MESSAGE_TYPE_FAILED
                        || m.getMessageBox() == Telephony.Mms.MESSAGE_BOX_FAILED) {
                    failedCount++;
                }
            }
            toSummary().saveTo(realm);
        } else {
            toSummary().removeFrom(realm);

        }
    }


}
