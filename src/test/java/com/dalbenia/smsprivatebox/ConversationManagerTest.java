/*
 * Runs ConversationManager together with FloatWindowActivity, DataStore and the phone's provider
 * under Robolectric, using fixtures from StoreTestBase. Each test fills the phone store and makes
 * some addresses private with hide. It then checks what the manager lists, where messages end up
 * in both stores, and what open windows and observers see. FloatWindowActivity.windows is static,
 * so its expected contents depend on the windows each test opens and destroys.
 */
package com.dalbenia.smsprivatebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalbenia.smsprivatebox.model.Conversation;
import com.dalbenia.smsprivatebox.model.Message;
import com.dalbenia.smsprivatebox.model.MmsPart;
import com.dalbenia.smsprivatebox.utils.DataStore;
import com.klinker.android.send_message.c;
import com.klinker.android.send_message.f;
import com.klinker.android.send_message.g;

import io.realm.s;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The manager's float windows, refresh, receives and merges, and the rules they rest on. */
public class ConversationManagerTest extends StoreTestBase {

    @Test
    public void floatWindowInitialisesStoresLoadsFromTheRightStoreAndLeavesOnDestroy() throws Exception {
        // Alice's message is made private while Bob's two stay on the phone, so each window has to
        // read from a different store.
        sms(ALICE, 1, "private", T);
        hide(ALICE);
        sms(BOB, 1, "phone 1", T);
        sms(BOB, 2, "phone 2", T + MIN);

        // Built through an ActivityController so the test can destroy this window later.
        ActivityController<FloatWindowActivity> alice = Robolectric.buildActivity(FloatWindowActivity.class,
                new Intent(context, FloatWindowActivity.class).putExtra("address", ALICE)).create();
        FloatWindowActivity bob = openWindow(BOB);

        // The first window's onCreate ran refreshConversations, which leaves DataStore
        // initialised.
        assertTrue(DataStore.isInitialized());
        assertNotNull(f.a);
        assertEquals(Arrays.asList("private"), bodies(alice.get().getConversation().getMessages()));
        // The phone thread's messages come back newest first.
        assertEquals(Arrays.asList("phone 2", "phone 1"), bodies(bob.getConversation().getMessages()));
        // Windows join the list in the order they open, and leave it when destroyed.
        assertEquals(Arrays.asList(alice.get(), bob), FloatWindowActivity.windows);
        alice.destroy();
        assertEquals(Arrays.asList(bob), FloatWindowActivity.windows);

        // An empty address finds no conversation, so the window finishes and never joins the list.
        FloatWindowActivity none = openWindow("");
        assertNull(none.getConversation());
        assertTrue(none.isFinishing());
        assertEquals(1, FloatWindowActivity.windows.size());
    }

    @Test
    public void refreshConversationsSweepsPrivateContactsThreadsOnce() throws Exception {
        // The mmsc written here must show up in the mmsc field of f.a after the refresh.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("mmsc", "http://mmsc.test").putString("user_agent", "agent").commit();
        sms(ALICE, 1, "one", T);
        // Alice's first message is made private; two more Alice messages then reach the phone's
        // store for the refresh to sweep.
        Conversation hidden = hide(ALICE);
        sms(ALICE, 1, "one", T);
        sms(ALICE, 1, "two", T + MIN);
        sms(BOB, 1, "bob", T);

        manager.refreshConversations(context);
        c settings = f.a;
        Field mmsc = c.class.getDeclaredField("mmsc");
        mmsc.setAccessible(true);
        assertEquals("http://mmsc.test", mmsc.get(settings));
        // Only two rows: the second "one", with the same date and body as the stored one, is not
        // stored twice, while "two" is moved over. Alice's phone thread is gone and Bob's is
        // untouched.
        assertEquals(Arrays.asList("two", "one"), bodies(DataStore.getInstance().getMessages(hidden.getThreadId())));
        assertNull(phoneThread(ALICE));
        assertEquals(1, phoneThread(BOB).getMessageCount());

        // An MMS with two pictures that the private store already holds is overwritten in place.
        mms(ALICE, 1, T + 2 * MIN, new MmsPart(0, "image/jpeg", null, new byte[]{1}),
                new MmsPart(0, "image/png", null, new byte[]{2}));
        // A private copy of the same MMS is saved first, so the second refresh finds it already
        // stored.
        Message copy = message(ALICE, 1, null, T + 2 * MIN);
        copy.threadId = hidden.getThreadId();
        s.l().a(realm -> copy.save(context, false, realm, null));
        manager.refreshConversations(context);
        // The second refresh keeps the same f.a object instead of building a new one.
        assertSame(settings, f.a);
        // Three rows ("one", "two" and the MMS), with no second copy of the MMS.
        assertEquals(3, stored(ALICE).size());
        assertNull(phoneThread(ALICE));
    }

    @Test
    public void getConversationsListsStoredConversationsNewestFirst() {
        assertTrue(manager.getConversations().isEmpty());
        sms(ALICE, 2, "old", T);
        // Type 5 is failed, which gives Bob one failed message.
        sms(BOB, 5, "failed", T + MIN);
        sms(BOB, 1, "new", T + 2 * MIN);
        hide(ALICE);
        hide(BOB);

        List<Conversation> conversations = manager.getConversations();
        assertEquals(2, conversations.size());
        // Bob's latest message is the newest, so his conversation comes first.
        Conversation bob = conversations.get(0);
        assertEquals(BOB, bob.getAddress());
        assertEquals("new", bob.getSnippet());
        assertEquals(T + 2 * MIN, bob.getDate());
        assertEquals(2, bob.getMessageCount());
        assertFalse(bob.isAllRead());
        assertEquals(1, bob.getFailedCount());
        assertFalse(bob.hasDraft());
        assertEquals(ALICE, conversations.get(1).getAddress());
        assertTrue(conversations.get(1).isAllRead());
    }

    @Test
    public void getConversationOpensPrivateElsePhoneThread() {
        sms(BOB, 1, "b", T);
        sms(ALICE, 1, "a", T);
        Conversation hidden = hide(ALICE);

        // A private address gives the stored thread and a phone address the phone thread. An
        // unknown number gives a new conversation with thread id 0, two comma-joined numbers give
        // a group, and an empty address gives null.
        Conversation alice = manager.getConversation(ALICE, context);
        assertEquals(hidden.getThreadId(), alice.getThreadId());
        assertEquals("a", alice.getSnippet());
        assertEquals(phoneThread(BOB).getThreadId(), manager.getConversation(BOB, context).getThreadId());
        assertEquals(0, manager.getConversation("5550199", context).getThreadId());
        assertTrue(manager.getConversation(ALICE + "," + BOB, context).isGroup());
        assertNull(manager.getConversation("", context));
    }

    @Test
    public void updateMessagesShowsOutgoingMessageAndStoresItPrivately() throws Exception {
        sms(ALICE, 1, "a", T);
        Conversation hidden = hide(ALICE);
        Conversation open = manager.getConversation(ALICE, context);
        // The same conversation is open in the manager and in a window, and both must show the
        // outgoing message at the top.
        manager.setCurrentConversation(open);
        FloatWindowActivity window = openWindow(ALICE);

        Message out = message(ALICE, 2, "out", T + MIN);
        manager.updateMessages(list(out), context);
        assertSame(out, open.getMessages().get(0));
        assertSame(out, window.getConversation().getMessages().get(0));
        // The message takes the private thread's id and is stored in the private store next to
        // "a".
        assertEquals(hidden.getThreadId(), out.threadId);
        assertEquals(Arrays.asList("out", "a"), bodies(stored(ALICE)));
        assertEquals(2, DataStore.getInstance().findConversation(ALICE).getMessageCount());

        // A message to a non-private address takes the phone thread's id and adds no private
        // conversation. The empty update that follows changes nothing.
        sms(BOB, 1, "b", T);
        Message toBob = message(BOB, 2, "to bob", T + MIN);
        manager.updateMessages(list(toBob), context);
        manager.updateMessages(new ArrayList<Message>(), context);
        assertEquals(phoneThread(BOB).getThreadId(), toBob.threadId);
        assertEquals(1, manager.getConversations().size());
        // Bob's message does not reach Alice's open conversation.
        assertEquals(Arrays.asList(out), open.getMessages());
    }

    @Test
    public void updateMessagesBatchMergesSendResultsIntoStoreAndViews() throws Exception {
        sms(ALICE, 1, "a", T);
        Conversation hidden = hide(ALICE);
        // A private copy of the outgoing message already exists as type 4 (outbox), with the same
        // date and body.
        Message storedCopy = message(ALICE, 4, "out", T + MIN);
        storedCopy.threadId = hidden.getThreadId();
        s.l().a(realm -> storedCopy.save(context, false, realm, null));
        Conversation open = manager.getConversation(ALICE, context);
        manager.setCurrentConversation(open);
        // The open conversation shows it as sent with id 99, while the window shows a pending copy
        // with tempId 7.
        Message shown = message(ALICE, 2, "out", T + MIN);
        shown.id = 99;
        open.insertMessage(shown, 0);
        FloatWindowActivity window = openWindow(ALICE);
        Message pending = message(ALICE, 4, "out", T + MIN);
        pending.tempId = 7;
        window.getConversation().insertMessage(pending, 0);
        int[] told = {0};
        manager.addObserver((o, arg) -> told[0]++);

        Message sent = message(ALICE, 2, "out", T + MIN);
        sent.tempId = 7;
        sent.status = 0;
        // The send result is written to the phone's store as a sent message with tempId 7 and
        // status 0.
        sent.threadId = g.a(context, ALICE);
        sent.store(context);
        manager.updateMessagesBatch(list(sent), context);
        settle();

        // After the merge the private row is sent with status 0 and keeps the private thread id.
        // The phone copy is deleted, the shown message takes the phone id, and the window's
        // pending copy turns sent.
        Message row = stored(ALICE).get(0);
        assertEquals(2, row.getType());
        assertEquals(0, row.status);
        assertEquals(hidden.getThreadId(), row.threadId);
        assertEquals(0, count("content://sms", "_id = ?", sent.id));
        assertEquals(Arrays.asList(shown), open.getMessages());
        assertEquals(sent.id, shown.id);
        assertEquals(2, pending.getType());
        // Observers are told at least once.
        assertTrue(told[0] > 0);
    }

    @Test
    public void updateMessagesBatchMatchesPlaceholdersByTempIdElseInserts() {
        sms(ALICE, 1, "a", T);
        hide(ALICE);
        Conversation open = manager.getConversation(ALICE, context);
        manager.setCurrentConversation(open);
        // A typed placeholder with tempId 3 sits at the top of the open conversation.
        Message placeholder = message(ALICE, 4, "typed", T + MIN);
        placeholder.tempId = 3;
        open.insertMessage(placeholder, 0);

        Message result = message(ALICE, 2, "sent", T + 2 * MIN);
        result.tempId = 3;
        Message other = message(ALICE, 2, "other", T + 3 * MIN);
        other.tempId = 4;
        manager.updateMessagesBatch(list(result, other), context);
        // The result with tempId 3 replaces the placeholder. tempId 4 matches nothing, so it is
        // inserted, and the list stays newest first.
        assertEquals(Arrays.asList("other", "sent"), bodies(open.getMessages()));

        sms(BOB, 1, "b", T);
        Conversation bob = manager.getConversation(BOB, context);
        manager.setCurrentConversation(bob);
        // A saved message with id 5 and the same tempId is replaced as well, and nothing new is
        // written to Bob's phone thread.
        Message saved = message(BOB, 2, "kept", T);
        saved.id = 5;
        saved.tempId = 9;
        bob.insertMessage(saved, 0);
        Message bobResult = message(BOB, 2, "delivered", T);
        bobResult.tempId = 9;
        manager.updateMessagesBatch(list(bobResult), context);
        assertEquals(Arrays.asList("delivered"), bodies(bob.getMessages()));
        assertEquals(1, phoneThread(BOB).getMessageCount());
    }

    @Test
    public void updateMessageStatusMarksStoredRowFailedOrMergesByDate() throws Exception {
        sms(ALICE, 2, "a", T);
        hide(ALICE);
        Conversation open = manager.getConversation(ALICE, context);
        manager.setCurrentConversation(open);
        open.loadMoreMessages(context);
        settle();

        // An empty result list with a date and an address sets the message at that date to status
        // 4 and unread, in both the private row and the open view.
        manager.updateMessageStatus(new ArrayList<Message>(), context, T, ALICE);
        Message row = stored(ALICE).get(0);
        assertEquals(4, row.status);
        assertEquals(0, row.read);
        assertEquals(4, open.getMessages().get(0).status);
        assertEquals(0, open.getMessages().get(0).read);

        Message result = message(ALICE, 2, "a", T);
        result.status = 0;
        // A result with the same date merges into the shown message instead of adding another one.
        manager.updateMessageStatus(list(result), context, 0, null);
        assertEquals(0, open.getMessages().get(0).status);
        assertEquals(1, open.getMessages().size());

        sms(BOB, 2, "b", T);
        Conversation bob = manager.getConversation(BOB, context);
        manager.setCurrentConversation(bob);
        bob.loadMoreMessages(context);
        settle();
        // For a phone-only thread, only the open view is checked.
        manager.updateMessageStatus(new ArrayList<Message>(), context, T, BOB);
        assertEquals(4, bob.getMessages().get(0).status);
    }

    @Test
    public void receiveMessageStoresPrivateAndWritesSentPhoneMessages() throws Exception {
        sms(ALICE, 1, "a", T);
        hide(ALICE);
        FloatWindowActivity window = openWindow(ALICE);

        Message in = message(ALICE, 1, "in", T + MIN);
        // An incoming message for a private address goes to the private store only. It updates the
        // stored snippet and appears at the top of the open window.
        manager.receiveMessage(in, context);
        assertEquals(Arrays.asList("in", "a"), bodies(stored(ALICE)));
        assertEquals("in", DataStore.getInstance().findConversation(ALICE).getSnippet());
        assertSame(in, window.getConversation().getMessages().get(0));
        assertNull(phoneThread(ALICE));

        // A sent message (type 2) to a non-private address is written to the phone under Bob's
        // thread. An incoming one from an unknown number creates no phone thread.
        Message sent = message(BOB, 2, "to bob", T);
        manager.receiveMessage(sent, context);
        assertEquals("to bob", phoneThread(BOB).getSnippet());
        assertEquals(phoneThread(BOB).getThreadId(), sent.threadId);
        manager.receiveMessage(message("5550199", 1, "not stored", T), context);
        assertNull(phoneThread("5550199"));
    }

    @Test
    public void receiveMessageOverwritesMmsNotificationInPlace() throws Exception {
        sms(ALICE, 1, "a", T);
        hide(ALICE);
        FloatWindowActivity window = openWindow(ALICE);
        // Bob gets two phone MMS rows before Alice's private ids are handed out below.
        Message bobs = mms(BOB, 1, T);
        mms(BOB, 1, T);
        // A notification (pduType 130) for Alice arrives first and gets a private id.
        Message notification = message(ALICE, 1, null, T + MIN);
        notification.pduType = 130;
        manager.receiveMessage(notification, context);

        Message downloaded = message(ALICE, 1, "picture", T + MIN);
        downloaded.pduType = 132;
        // The downloaded MMS, with the same address and date, overwrites the notification's
        // private row: the id stays, pduType changes, and the window still counts two messages.
        manager.receiveMessage(downloaded, context);
        List<Message> rows = stored(ALICE);
        assertEquals(Arrays.asList("picture", "a"), bodies(rows));
        assertEquals(notification.id, rows.get(0).id);
        assertEquals(132, rows.get(0).pduType);
        assertEquals(2, window.getConversation().getMessageCount());
        // The pending download's private id is no phone row of its own.
        assertEquals(2, count("content://mms", "thread_id = ?", bobs.threadId));
    }

    @Test
    public void observersAreToldOnTheMainThreadAndResetDropsTheOpenConversation() throws Exception {
        List<Thread> told = new ArrayList<>();
        manager.addObserver((o, arg) -> told.add(Thread.currentThread()));
        // notifyChanged from a worker thread and refreshUi from the test thread must both reach
        // observers on the main thread once its looper is idled.
        Thread worker = new Thread(manager::notifyChanged);
        worker.start();
        worker.join();
        manager.refreshUi();
        shadowOf(Looper.getMainLooper()).idle();
        Thread main = Looper.getMainLooper().getThread();
        assertEquals(Arrays.asList(main, main), told);

        // reset must clear both the current conversation and the message list.
        manager.setCurrentConversation(new Conversation());
        manager.getMessages().add(new Message());
        manager.reset();
        assertNull(manager.getCurrentConversation());
        assertTrue(manager.getMessages().isEmpty());
    }
}
