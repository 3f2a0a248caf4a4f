/*
 * Is the private store's row for one message, keyed by id, and converts to and from Message.
 * copyFrom puts Message.type into type for an SMS or into msg_box for an MMS, leaving the other
 * field 0. toMessage picks between them by m_type, and for an MMS it also gathers the stored
 * MmsPart rows whose mid equals id.
 */
package com.dalbenia.smsprivatebox.model;

import io.realm.am;
import io.realm.annotations.PrimaryKey;
import io.realm.s;

import java.util.ArrayList;

/**
 * A message row of the private store, SMS or MMS. The fields carry the names that the queries use;
 * type is an SMS's type and msg_box an MMS's box.
 */
public class MmsMessage implements am {
    @PrimaryKey
    private int id;
    private long thread_id;
    /**
     * Milliseconds for both SMS and MMS, taken straight from Message.date.
     */
    private long date;
    private int m_type;
    private int read;
    private String address;
    private String body;
    private int status;
    private int type;
    private int msg_box;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getThreadId() {
        return thread_id;
    }

    public void setThreadId(long threadId) {
        thread_id = threadId;
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    public long getDate() {
        return date;
    }

    public int getType() {
        return type;
    }

    public int getMessageBox() {
        return msg_box;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Takes every field of the message, thread id included, but the row's own id (its key). */
    public void copyFrom(Message m) {
        thread_id = m.threadId;
        date = m.date;
        m_type = m.pduType;
        read = m.read;
        address = m.address;
        body = m.body;
        status = m.status;
        // For example, an MMS in the sent box (2) gives type 0 and msg_box 2, while an SMS of type
        // 2 gives type 2 and msg_box 0.
        type = m.isMms() ? 0 : m.getType();
        msg_box = m.isMms() ? m.getType() : 0;
    }

    public void save(s realm) {
        realm.b(this);
    }

    /** The message this row holds, with its stored parts. */
    public Message toMessage(s realm) {
        Message m = new Message();
        m.id = id;
        m.threadId = thread_id;
        m.date = date;
        m.pduType = m_type;
        m.read = read;
        m.address = address;
        m.body = body;
        m.status = status;
        // m_type 0 means SMS, which matches Message.isMms.
        m.type = m_type != 0 ? msg_box : type;
        if (m_type != 0) {
            m.parts = new ArrayList<MmsPart>(realm.a(MmsPart.class).a("mid", id).b());
        }
        return m;
    }
}
