/*
 * Stores one thread's summary in Realm, keyed by thread id, so threads can be listed without
 * loading their messages. Conversation.toSummary builds one and toConversation turns it back.
 * saveTo writes it and removeFrom deletes every summary with the same id.
 */
package com.dalbenia.smsprivatebox.model;

import io.realm.am;
import io.realm.annotations.PrimaryKey;
import io.realm.s;
import io.realm.x;

public class ThreadSummary implements am, x {
    @PrimaryKey
    private long threadId;
    private String address;
    private long date;
    private int messageCount;
    private String snippet;
    private boolean allRead;
    private boolean isGroup;
    private int failedCount;
    private boolean hasDraft;

    /**
     * Used by Conversation.toSummary. The defaults are set first and then every field is
     * overwritten from the conversation.
     */
    ThreadSummary(Conversation conversation) {
        // Realm proxies need their object context before any field is set
        if (this instanceof io.realm.internal.l) {
            ((io.realm.internal.l) this).p_();
        }

        // b(0) takes the int overload, so this sets failedCount, not date.
        setThreadId(0);
        b(true);
        b(0);
        d(false);

        setThreadId(conversation.getThreadId());

        a(conversation.getAddress());
        b(conversation.getDate());
        a(conversation.getMessageCount());
        b(conversation.getSnippet());
        b(conversation.isAllRead());
        c(conversation.isGroup());
        b(conversation.getFailedCount());
        d(conversation.hasDraft());


    }



    /**
     * Defaults: threadId 0, allRead true, failedCount 0, hasDraft false; the other fields keep
     * Java's defaults.
     */
    public ThreadSummary() {
        if (this instanceof io.realm.internal.l) {
            ((io.realm.internal.l) this).p_();
        }

        setThreadId(0);
        b(true);
        b(0);
        d(false);



    }


    public Conversation toConversation() {
        return new Conversation(this);
    }

    public void removeFrom(s realm) {
        // k() returns threadId, so this matches on the primary key.
        realm.a(ThreadSummary.class).a("threadId", k()).b().b();
    }

    public void saveTo(s realm) {
        realm.b(this);
    }

    public long getThreadId() {
        return k();
    }

    public String getAddress() {
        return l();
    }

    public long getDate() {
        return m();
    }

    public int getMessageCount() {
        return n();
    }

    public String getSnippet() {
        return o();
    }

    public boolean isAllRead() {
        return p();
    }

    public void setAllRead(boolean allRead) {
        b(allRead);
    }

    public boolean isGroup() {
        return q();
    }

    public int getFailedCount() {
        return r();
    }

    public boolean hasDraft() {
        return s();
    }



    /**
     * The one-letter overrides below read and write the fields directly, and the named getters and
     * setters above delegate to them.
     */
    @Override
    public void a(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    @Override
    public void a(String address) {
        this.address = address;
    }

    @Override
    public void b(int failedCount) {
        this.failedCount = failedCount;
    }

    @Override
    public void b(long date) {
        this.date = date;
    }

    @Override
    public void b(String snippet) {
        this.snippet = snippet;
    }

    @Override
    public void b(boolean allRead) {
        this.allRead = allRead;
    }

    @Override
    public void c(boolean isGroup) {
        this.isGroup = isGroup;
    }

    @Override
    public void d(boolean hasDraft) {
        this.hasDraft = hasDraft;
    }

    @Override
    public long k() {
        return threadId;
    }

    @Override
    public String l() {
        return address;
    }

    @Override
    public long m() {
        return date;
    }

    @Override
    public int n() {
        return messageCount;
    }

    @Override
    public String o() {
        return snippet;
    }

    @Override
    public boolean p() {
        return allRead;
    }

    @Override
    public boolean q() {
        return isGroup;
    }

    @Override
    public int r() {
        return failedCount;
    }

    @Override
    public boolean s() {
        return hasDraft;
    }
}
