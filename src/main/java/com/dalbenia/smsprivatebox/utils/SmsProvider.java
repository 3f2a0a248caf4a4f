package com.dalbenia.smsprivatebox.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalbenia.smsprivatebox.conversation.MmsPartLoader;
import com.dalbenia.smsprivatebox.model.Conversation;
import com.dalbenia.smsprivatebox.model.Message;
import com.dalbenia.smsprivatebox.model.MmsPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The phone's store side: threads and messages of content://sms, content://mms and
 * content://mms-sms. MMS dates are stored in seconds and handed out in ms.
 */
public class SmsProvider {
    private static final Uri SMS = Uri.parse("content://sms");
    private static final Uri MMS = Uri.parse("content://mms");

    public static List<Conversation> getThreads(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Both maps are filled before the thread query, because fromCursor receives the whole maps
        // for each thread row.
        HashMap<Long, String> addresses = new HashMap<>();
        Cursor c = cr.query(Uri.parse("content://mms-sms/canonical-addresses"), null, null, null, null);
        while (c.moveToNext()) {
            addresses.put(CursorUtils.getLong(c, "_id"), CursorUtils.getString(c, "address"));
        }
        c.close();
        // Maps a thread id to its draft's SMS _id. A thread with several drafts keeps the last one
        // the cursor returns.
        HashMap<Long, Integer> drafts = new HashMap<>();
        c = cr.query(Uri.parse("content://sms/draft"), null, null, null, null);
        while (c.moveToNext()) {
            drafts.put(CursorUtils.getLong(c, "thread_id"), CursorUtils.getInt(c, "_id"));
        }
        c.close();
        List<Conversation> threads = new ArrayList<>();
        // Sorted by date DESC, so the list starts with the newest thread.
        c = cr.query(Uri.parse("content://mms-sms/conversations?simple=true"), null, null, null, "date DESC");
        while (c.moveToNext()) {
            threads.add(Conversation.fromCursor(c, addresses, drafts));
        }
        c.close();
        return threads;
    }

    /** The thread's SMS and MMS but its drafts, newest first. */
    public static List<Message> getAllMessages(Context context, long threadId) {
        ContentResolver cr = context.getContentResolver();
        String[] args = {String.valueOf(threadId)};
        List<Message> messages = new ArrayList<>();
        // Type 3 and msg_box 3 are drafts (see Message.getType), so both queries leave them out;
        // drafts are read through getDraft.
        Cursor c = cr.query(SMS, null, "thread_id = ? AND type != 3", args, null);
        while (c.moveToNext()) {
            messages.add(smsFromCursor(c));
        }
        c.close();
        c = cr.query(MMS, null, "thread_id = ? AND msg_box != 3", args, null);
        while (c.moveToNext()) {
            Message m = new Message();
            m.id = CursorUtils.getInt(c, "_id");
            m.threadId = threadId;
            // MMS rows keep seconds. Multiplying by 1000 puts them on the SMS millisecond scale,
            // so the sort below compares like with like: 5 becomes 5000.
            m.date = CursorUtils.getLong(c, "date") * 1000;
            m.read = CursorUtils.getInt(c, "read");
            m.type = CursorUtils.getInt(c, "msg_box");
            m.pduType = CursorUtils.getInt(c, "m_type");
            m.address = mmsAddress(cr, m.id);
            m.parts = new MmsPartLoader(context).loadParts(m.id);
            // The body becomes the text of the first part that has any. A message with no text
            // part keeps a null body.
            for (MmsPart part : m.parts) {
                if (m.body == null && part.getText() != null) {
                    m.body = part.getText();
                }
            }
            messages.add(m);
        }
        c.close();
        // Newest first across both kinds of message. Long.compare avoids the overflow that
        // subtracting dates could cause.
        messages.sort((a, b) -> Long.compare(b.date, a.date));
        return messages;
    }

    public static List<Message> getMessages(Context context, long threadId, int offset, int limit) {
        List<Message> all = getAllMessages(context, threadId);
        // Both bounds are clamped to the size. With 5 messages, offset 4 and limit 10 give
        // subList(4, 5), and offset 8 gives an empty subList(5, 5). The copy keeps the page
        // independent of the full list.
        return new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())));
    }

    public static Message getDraft(Context context, int draftId) {
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms/draft/" + draftId), null, null, null, null);
        // Null when no draft has that id.
        Message draft = c.moveToFirst() ? smsFromCursor(c) : null;
        c.close();
        return draft;
    }

    public static void deleteThread(Context context, long threadId) {
        // A thread id of 0, which the tests show for a conversation with no phone thread, deletes
        // nothing.
        if (threadId != 0) {
            context.getContentResolver().delete(Uri.parse("content://mms-sms/conversations/" + threadId), null, null);
        }
    }

    public static void updateThread(Context context, ContentValues values, long threadId) {
        String[] args = {String.valueOf(threadId)};
        // The values apply to every SMS and every MMS row of the thread; for example, read=1 marks
        // the whole thread read.
        context.getContentResolver().update(SMS, values, "thread_id = ?", args);
        context.getContentResolver().update(MMS, values, "thread_id = ?", args);
    }

    /** The thread whose recipients are the address, -1 when there is none. */
    public static long getThreadId(Context context, String address) {
        // getThreads is newest first, so the newest matching thread wins.
        for (Conversation c : getThreads(context)) {
            if (AddressUtils.isSameAddress(c.getAddress(), address)) {
                return c.getThreadId();
            }
        }
        return -1;
    }

    private static Message smsFromCursor(Cursor c) {
        Message m = new Message();
        m.id = CursorUtils.getInt(c, "_id");
        m.threadId = CursorUtils.getLong(c, "thread_id");
        // An SMS row carries its own address, while an MMS gets its address from mmsAddress.
        m.address = CursorUtils.getString(c, "address");
        m.date = CursorUtils.getLong(c, "date");
        m.body = CursorUtils.getString(c, "body");
        m.type = CursorUtils.getInt(c, "type");
        m.read = CursorUtils.getInt(c, "read");
        m.status = CursorUtils.getInt(c, "status");
        return m;
    }

    private static String mmsAddress(ContentResolver cr, int mmsId) {
        List<String> recipients = new ArrayList<>();
        Cursor c = cr.query(Uri.parse("content://mms/" + mmsId + "/addr"), null, null, null, null);
        while (c.moveToNext()) {
            recipients.add(CursorUtils.getString(c, "address"));
        }
        c.close();
        // Every addr row of the MMS is joined with commas, so two rows give "a,b". isSameAddress
        // later compares such lists in any order.
        return String.join(",", recipients);
    }
}
