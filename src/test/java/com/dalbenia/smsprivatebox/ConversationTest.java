/*
 * Checks how a Conversation moves and reads messages between the phone's message store and the
 * app's private DataStore, and checks the address and cursor rules that this rests on. Each test
 * seeds the phone store through the StoreTestBase helpers. It then drives one Conversation
 * operation and asserts on both stores. Loads and phone-side reads finish on background executors,
 * so those tests call settle() before asserting. Operations on the private store are checked right
 * after the call. The last tests call the static helpers Conversation.fromCursor and
 * AddressUtils.isSameAddress directly.
 */
package com.dalbenia.smsprivatebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.dalbenia.smsprivatebox.model.Conversation;
import com.dalbenia.smsprivatebox.model.Message;
import com.dalbenia.smsprivatebox.model.MmsPart;
import com.dalbenia.smsprivatebox.utils.AddressUtils;
import com.dalbenia.smsprivatebox.utils.DataStore;
import com.dalbenia.smsprivatebox.utils.SmsProvider;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** A conversation's loads, moves between the stores, deletes and reads, and the rules they rest on. */
public class ConversationTest extends StoreTestBase {

    /** Records how many messages the conversation held at each onLoaded. */
    private static class Loads implements Conversation.ConversationListener {
        /**
         * Gets one entry per onLoaded call, so comparing it with a whole list checks both how many
         * callbacks came and the size at each one.
         */
        final List<Integer> sizes = new ArrayList<>();

        @Override
        public void onLoaded(Conversation conversation) {
            // Reads the size at the moment of the callback, which can be smaller than the final
            // list once loading goes on.
            sizes.add(conversation.getMessages().size());
        }

        @Override
        public void onLoading(Conversation conversation) {
        }
    }

    @Test
    public void reloadMessagesMovesPhoneConversationIntoPrivateStore() {
        // SMS types follow the provider's box order: 1 inbox, 2 sent, 3 draft, 5 failed.
        sms(ALICE, 1, "in", T);
        sms(ALICE, 5, "failed", T + MIN);
        sms(ALICE, 3, "draft", T + 2 * MIN);
        // An MMS with one image part and one text part; the text part becomes its body
        // ("picture").
        mms(ALICE, 1, T + 3 * MIN, new MmsPart(0, "image/png", null, new byte[]{1, 2, 3}),
                new MmsPart(0, "text/plain", "picture", null));
        sms(BOB, 1, "bob", T);
        Conversation alice = phoneThread(ALICE);
        // Saved first, because after reloadMessages the conversation carries its private-store
        // thread id, as the deleteMessages test shows.
        long phoneThreadId = alice.getThreadId();

        alice.reloadMessages(context);
        List<Message> rows = stored(ALICE);
        // Newest first: picture (T+3 min), draft (T+2), failed (T+1), in (T).
        assertEquals(Arrays.asList("picture", "draft", "failed", "in"), bodies(rows));
        // The image bytes survive the move byte for byte.
        assertArrayEquals(new byte[]{1, 2, 3}, rows.get(0).parts.get(0).getData());
        Conversation summary = DataStore.getInstance().findConversation(ALICE);
        // The count of 4 includes the draft; the single type-5 message gives a failed count of 1.
        assertEquals(4, summary.getMessageCount());
        assertEquals(1, summary.getFailedCount());
        assertTrue(summary.hasDraft());
        // The draft id now points at the private row of the draft, which is second in the
        // newest-first list.
        assertEquals(rows.get(1).id, alice.getDraftId());
        // The phone thread loses both its SMS and its MMS, while BOB's thread stays.
        assertEquals(0, count("content://sms", "thread_id = ?", phoneThreadId));
        assertEquals(0, count("content://mms", "thread_id = ?", phoneThreadId));
        assertNotNull(phoneThread(BOB));
        // Moving the conversation also makes ALICE a private contact, which the last test relies
        // on.
        assertEquals(ALICE, DataStore.getInstance().getContacts().get(0).getAddress());
    }

    @Test
    public void loadMoreMessagesLoadsFromTheConversationsStore() throws Exception {
        // 25 inbox messages, m0 to m24, one minute apart, followed by a newer draft.
        for (int i = 0; i < 25; i++) {
            sms(ALICE, 1, "m" + i, T + i * MIN);
        }
        sms(ALICE, 3, "draft", T + 30 * MIN);
        Conversation phone = phoneThread(ALICE);
        Loads loads = new Loads();
        phone.setListener(loads);
        phone.loadMoreMessages(context);
        settle();
        // onLoaded fires once, and at that moment the conversation holds 20 messages.
        assertEquals(Arrays.asList(20), loads.sizes);
        // After settling it holds 25: every inbox message, newest (m24) first, and no draft.
        assertEquals(25, phone.getMessages().size());
        assertEquals("m24", phone.getMessages().get(0).body);

        hide(ALICE);
        Conversation hidden = manager.getConversation(ALICE, context);
        // The same load on the moved conversation reads from the private store and also leaves the
        // draft out.
        hidden.loadMoreMessages(context);
        settle();
        assertEquals(25, hidden.getMessages().size());
        assertFalse(bodies(hidden.getMessages()).contains("draft"));

        // A conversation with no thread reports onLoaded once with 0 messages, without waiting for
        // settle.
        Conversation none = new Conversation();
        Loads noLoads = new Loads();
        none.setListener(noLoads);
        none.loadMoreMessages(context);
        assertEquals(Arrays.asList(0), noLoads.sizes);
    }

    @Test
    public void deleteMessagesDeletesFromTheConversationsOwnStoreOnly() throws Exception {
        sms(BOB, 1, "b", T);
        sms(ALICE, 1, "a1", T);
        sms(ALICE, 1, "a2", T + MIN);
        Conversation hidden = hide(ALICE);
        // The private thread id equals BOB's phone thread id, so a delete sent to the wrong store
        // by id would hit BOB; the final BOB count checks that it did not.
        assertEquals(phoneThread(BOB).getThreadId(), hidden.getThreadId());
        Conversation alice = manager.getConversation(ALICE, context);
        alice.loadMoreMessages(context);
        settle();

        // An empty list deletes nothing.
        alice.deleteMessages(context, new ArrayList<Message>());
        assertEquals(2, stored(ALICE).size());
        // Index 1 is a1, because the list is newest first (a2, a1); only a2 is left.
        alice.deleteMessages(context, list(alice.getMessages().get(1)));
        assertEquals(Arrays.asList("a2"), bodies(stored(ALICE)));
        // Deleting every message also resets the conversation's thread id to 0.
        alice.deleteMessages(context, new ArrayList<>(alice.getMessages()));
        assertEquals(0, alice.getThreadId());
        assertTrue(DataStore.getInstance().getMessages(hidden.getThreadId()).isEmpty());
        assertEquals(1, phoneThread(BOB).getMessageCount());

        Conversation bob = phoneThread(BOB);
        bob.loadMoreMessages(context);
        settle();
        // Deleting all of a phone thread's messages makes the thread disappear from getThreads,
        // since the provider lists only threads whose message_count is above 0.
        bob.deleteMessages(context, new ArrayList<>(bob.getMessages()));
        assertNull(phoneThread(BOB));
    }

    @Test
    public void markReadMarksStoredOrPhoneMessagesRead() throws Exception {
        sms(ALICE, 1, "a", T);
        hide(ALICE);
        Conversation alice = manager.getConversation(ALICE, context);
        alice.loadMoreMessages(context);
        settle();
        // For a private conversation, markRead updates the summary, the stored row and the loaded
        // message without a settle.
        alice.markRead(context);
        assertTrue(DataStore.getInstance().findConversation(ALICE).isAllRead());
        assertEquals(1, stored(ALICE).get(0).read);
        assertEquals(1, alice.getMessages().get(0).read);

        sms(BOB, 1, "b", T);
        Conversation bob = phoneThread(BOB);
        // For a phone conversation the read happens in the background, so the test settles before
        // checking.
        bob.markRead(context);
        settle();
        assertEquals(0, bob.countUnread(context));
        assertTrue(phoneThread(BOB).isAllRead());
    }

    @Test
    public void resendPendingRestoresPrivateMessagesToThePhone() {
        sms(ALICE, 1, "in", T);
        // One inbox message, one draft and one sent message, which are moved and then restored.
        sms(ALICE, 3, "draft", T + MIN);
        sms(ALICE, 2, "out", T + 2 * MIN);
        Conversation hidden = hide(ALICE);
        Conversation alice = manager.getConversation(ALICE, context);

        // After resendPending the conversation takes over the phone's new thread id.
        alice.resendPending(context);
        Conversation phone = phoneThread(ALICE);
        assertEquals(phone.getThreadId(), alice.getThreadId());
        List<Message> restored = SmsProvider.getAllMessages(context, phone.getThreadId());
        // Only the non-draft messages are listed, newest first. The sent message, which is newer,
        // got the larger id, so the messages were written back oldest first.
        assertEquals(Arrays.asList("out", "in"), bodies(restored));
        assertTrue(restored.get(0).id > restored.get(1).id);
        // The draft returns as the phone's draft and is marked read.
        assertEquals(1, SmsProvider.getDraft(context, phone.getDraftId()).read);
        assertTrue(DataStore.getInstance().getMessages(hidden.getThreadId()).isEmpty());
        // Afterwards nothing of ALICE is left privately: no stored messages, no summary, and no
        // conversation in the manager.
        assertNull(DataStore.getInstance().findConversation(ALICE));
        assertFalse(manager.hasConversation(ALICE));

        // BOB was never moved, so resendPending restores nothing to the phone for BOB.
        manager.getConversation(BOB, context).resendPending(context);
        assertNull(phoneThread(BOB));
    }

    @Test
    public void countUnreadCountsUnreadSmsAndMmsOfTheThreadsInbox() {
        sms(ALICE, 1, "u1", T);
        sms(ALICE, 1, "u2", T + MIN);
        sms(ALICE, 2, "sent", T + 2 * MIN);
        mms(ALICE, 1, T + 3 * MIN, new MmsPart(0, "text/plain", "mms", null));
        sms(BOB, 1, "other thread", T);
        // Counts u1, u2 and the inbox MMS, which is 3. The sent SMS is seeded as read, and BOB's
        // message sits in another thread.
        assertEquals(3, phoneThread(ALICE).countUnread(context));
    }

    @Test
    public void displayNameAndAvatarComeFromThePhoneContact() {
        // The contact number is written with formatting but still matches ALICE's digits.
        contact("Alice", "+1 555-0101", "content://photos/1");
        // DataStore.init runs after the contact is added so that the contact is picked up.
        DataStore.init(context);
        Conversation alice = manager.getConversation(ALICE, context);
        assertEquals("Alice", alice.getDisplayName());
        assertEquals("content://photos/1", alice.getAvatarUri());
        Conversation bob = manager.getConversation(BOB, context);
        // With no contact, the address stands in as the name and the avatar is null.
        assertEquals(BOB, bob.getDisplayName());
        assertNull(bob.getAvatarUri());
    }

    @Test
    public void getThreadsGivesOneConversationPerPhoneThread() {
        sms(ALICE, 1, "a", T);
        int draftId = sms(ALICE, 3, "draft", T + MIN);
        // A group thread of both numbers whose only MMS part is an image, so it has no text body.
        mms(ALICE + "," + BOB, 2, T + 2 * MIN, new MmsPart(0, "image/png", null, new byte[]{1}));
        sms(BOB, 5, "failed", T);

        List<Conversation> threads = SmsProvider.getThreads(context);
        // The threads come newest first: group (T+2 min), ALICE (T+1 min, the draft), BOB (T).
        assertEquals(3, threads.size());
        Conversation group = threads.get(0);
        assertEquals(ALICE + "," + BOB, group.getAddress());
        assertTrue(group.isGroup());
        // A thread whose latest message has no body gets the snippet "<No Subject>".
        assertEquals("<No Subject>", group.getSnippet());
        Conversation alice = threads.get(1);
        assertEquals("draft", alice.getSnippet());
        assertEquals(T + MIN, alice.getDate());
        // The count of 2 includes the draft; ALICE is not all read because her inbox message is
        // unread.
        assertEquals(2, alice.getMessageCount());
        assertFalse(alice.isAllRead());
        assertTrue(alice.hasDraft());
        assertEquals(draftId, alice.getDraftId());
        Conversation bob = threads.get(2);
        assertEquals(1, bob.getFailedCount());
        // BOB's failed message counts once and was seeded as read.
        assertTrue(bob.isAllRead());
    }

    @Test
    public void fromCursorMapsRecipientsAndFillsEmptySnippetAndCount() {
        MatrixCursor row = new MatrixCursor(new String[]{"_id", "date", "message_count", "recipient_ids", "snippet", "read", "error"});
        // The recipient ids "1 9" name two recipients; only 1 has an address. The snippet is empty
        // and the count is -1.
        row.addRow(new Object[]{5, T, -1, "1 9", "", 1, 2});
        row.moveToFirst();
        HashMap<Long, String> addresses = new HashMap<>();
        addresses.put(1L, ALICE);
        HashMap<Long, Integer> drafts = new HashMap<>();
        drafts.put(5L, 77);
        Conversation c = Conversation.fromCursor(row, addresses, drafts);
        // The unknown id 9 maps to "null" in the comma-joined address, and two ids make a group.
        assertEquals(ALICE + ",null", c.getAddress());
        assertTrue(c.isGroup());
        assertEquals("<No Subject>", c.getSnippet());
        // The negative count becomes 0, the draft id is looked up by the thread _id 5 to give 77,
        // and error 2 becomes the failed count.
        assertEquals(0, c.getMessageCount());
        assertEquals(77, c.getDraftId());
        assertEquals(2, c.getFailedCount());
    }

    @Test
    public void addressesAreTheSameWhenTheyHoldTheSameNumbers() {
        // Order and formatting are ignored, a different number of recipients never matches, and
        // empty or null addresses never match.
        assertTrue(AddressUtils.isSameAddress(ALICE + "," + BOB, BOB + "," + ALICE));
        assertTrue(AddressUtils.isSameAddress("+1 555-0101", ALICE));
        assertFalse(AddressUtils.isSameAddress(ALICE + "," + BOB, ALICE));
        assertFalse(AddressUtils.isSameAddress(ALICE, BOB));
        assertFalse(AddressUtils.isSameAddress("", ""));
        assertFalse(AddressUtils.isSameAddress(null, ALICE));
    }

    @Test
    public void anAddressIsPrivateWhileStoredOrAPrivateContact() {
        sms(ALICE, 1, "a", T);
        sms(BOB, 1, "b", T);
        hide(ALICE);
        assertTrue(manager.hasConversation(ALICE));
        assertFalse(manager.hasConversation(BOB));

        Conversation alice = manager.getConversation(ALICE, context);
        alice.deleteThread(context);
        assertNull(DataStore.getInstance().findConversation(ALICE));
        // After deleteThread the summary is gone, but the address stays private because the move
        // also made ALICE a private contact.
        assertTrue(manager.hasConversation(ALICE));
    }
}
