package com.dalbenia.smsprivatebox.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.dalbenia.smsprivatebox.conversation.ConversationManager;
import com.dalbenia.smsprivatebox.conversation.MmsPartLoader;

import io.realm.s;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * One SMS or MMS in memory. id is its row in the store it came from, -1 while unsaved. pduType is
 * 0 for an SMS; an MMS keeps its PDU type (130: a notification not yet downloaded).
 */
public class Message {
    public String address;
    public long threadId;
    /**
     * -1 means not yet saved; isSaved tests for it.
     */
    public int id = -1;
    public long tempId;
    /**
     * Always in milliseconds here. store and deleteFromSystem divide it by 1000 for an MMS, whose
     * phone rows keep seconds.
     */
    public long date;
    public String body;
    public int read;
    public int status = -1;
    public int pduType;
    public int type;
    /**
     * When this array is set and not empty, saveToRealm reads the parts of these phone MMS ids and
     * ignores parts.
     */
    public long[] mmsIds;
    public List<MmsPart> parts;

    /** The SMS type or MMS box: 1 inbox, 2 sent, 3 draft, 4 outbox, 5 failed. */
    public int getType() {
        return type;
    }

    public boolean isDraft() {
        return type == Telephony.Sms.MESSAGE_TYPE_DRAFT;
    }

    public boolean isSent() {
        return type == Telephony.Sms.MESSAGE_TYPE_SENT;
    }

    public boolean isSaved() {
        return id != -1;
    }

    public boolean isPendingDownload() {
        return pduType == 130;
    }

    public boolean isMms() {
        // Any non-zero pduType counts as MMS, including the pending notification (130).
        return pduType != 0;
    }

    /**
     * The copy is shallow: afterwards mmsIds and parts are the very same array and list as
     * other's.
     */
    public void copyFrom(Message other) {
        address = other.address;
        threadId = other.threadId;
        id = other.id;
        tempId = other.tempId;
        date = other.date;
        body = other.body;
        read = other.read;
        status = other.status;
        pduType = other.pduType;
        type = other.type;
        mmsIds = other.mmsIds;
        parts = other.parts;
    }

    public void save(Context context, boolean deleteFromSystem, s realm, CountDownLatch latch) {
        saveToRealm(context, deleteFromSystem, realm, latch);
    }

    /**
     * Stores this message as a new private row under its threadId, with its parts, and takes the
     * row's id. The latch is counted down once for each part that Conversation.countAttachmentParts
     * counts.
     */
    public void saveToRealm(Context context, boolean deleteFromSystem, s realm, CountDownLatch latch) {
        List<MmsPart> toStore = parts;
        // Parts are read from the phone before the phone row may be deleted below.
        if (mmsIds != null && mmsIds.length > 0) {
            toStore = new ArrayList<>();
            for (long mmsId : mmsIds) {
                toStore.addAll(new MmsPartLoader(context).loadParts(mmsId));
            }
        }
        if (deleteFromSystem) {
            deleteFromSystem(context);
        }
        MmsMessage row = new MmsMessage();
        row.copyFrom(this);
        MmsMessage last = realm.a(MmsMessage.class).a("id", io.realm.Sort.DESCENDING).c();
        // The new id is 1 when the lookup sorted by id descending finds no row, otherwise one past
        // the found row's id (found 5 gives 6). This replaces the phone id, which is why
        // deleteFromSystem has to run before this point.
        id = last == null ? 1 : last.getId() + 1;
        row.setId(id);
        row.save(realm);
        // An SMS with neither parts nor mmsIds stops after its row is saved.
        if (toStore == null) {
            return;
        }
        for (MmsPart part : toStore) {
            // Each part is copied with mid set to the new private id, so a part read from the
            // phone under its phone MMS id ends up under the private row.
            realm.b(new MmsPart(id, part.getContentType(), part.getText(), part.getData()));
            String type = part.getContentType();
            // A part counts toward the latch unless its type is null, the text "null", starts with
            // "application", or is accepted by a_2.a. A caller's latch has to be sized to the same
            // count, or await may never return.
            if (latch != null && type != null && !type.equals("null")
                    && !com.google.android.mms.a_2.a(type) && !type.startsWith("application")) {
                latch.countDown();
            }
        }
    }

    public void deleteFromRealm(s realm) {
        realm.a(MmsMessage.class).a("id", id).b().b();
        realm.a(MmsPart.class).a("mid", id).b().b();
    }

    /**
     * Deletes the phone's row with this id and this message's date, so that a private id, which
     * shares the phone's number range, never deletes another message.
     */
    public void deleteFromSystem(Context context) {
        // The date condition uses seconds for an MMS and milliseconds for an SMS. For example, an
        // MMS with date 5000 ms matches only a phone row dated 5.
        context.getContentResolver().delete(Uri.parse((isMms() ? "content://mms/" : "content://sms/") + id),
                "date = ?", new String[]{String.valueOf(isMms() ? date / 1000 : date)});
    }

    /** Writes this message into the phone's store under its threadId and takes the new row's id. */
    public void store(Context context) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("read", read);
        if (!isMms()) {
            values.put("address", address);
            values.put("date", date);
            values.put("body", body);
            values.put("type", type);
            values.put("status", status);
            id = Integer.parseInt(cr.insert(Uri.parse("content://sms"), values).getLastPathSegment());
            return;
        }
        // MMS rows keep seconds, so 5000 ms is stored as 5.
        values.put("date", date / 1000);
        values.put("msg_box", type);
        values.put("m_type", pduType);
        id = Integer.parseInt(cr.insert(Uri.parse("content://mms"), values).getLastPathSegment());
        // Each comma-separated recipient gets its own addr row under the new MMS id, so "a,b"
        // gives two rows. This is the form SmsProvider.mmsAddress joins back together.
        for (String recipient : address.split(",")) {
            ContentValues addr = new ContentValues();
            addr.put("address", recipient);
            addr.put("type", type == Telephony.Mms.MESSAGE_BOX_INBOX ? 137 : 151);
            cr.insert(Uri.parse("content://mms/" + id + "/addr"), addr);
        }
        // Parts are inserted only after the MMS row exists, because their Uri is built from its
        // id.
        if (parts == null) {
            return;
        }
        for (MmsPart part : parts) {
            ContentValues row = new ContentValues();
            row.put("ct", part.getContentType());
            row.put("text", part.getText());
            Uri uri = cr.insert(Uri.parse("content://mms/" + id + "/part"), row);
            // Bytes are written through the Uri of the inserted part. Text-only parts carry no
            // bytes.
            if (part.getData() != null) {
                try (OutputStream out = cr.openOutputStream(uri)) {
                    out.write(part.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Moves this message from the private store into the phone's store under that thread. */
    public void restoreToSystem(Context context, s realm, long threadId) {
        // This must come before store, because deleteFromRealm uses id as the private id and store
        // overwrites id with the new phone id.
        deleteFromRealm(realm);
        this.threadId = threadId;
        store(context);
    }

    /** A message of a private conversation leaves the phone's store. */
    public void sync(Context context) {
        // The address is checked against the manager's private conversations on every call. A
        // message whose address is not private stays in the phone's store.
        if (ConversationManager.getInstance().hasConversation(address)) {
            deleteFromSystem(context);
        }
    }
}
