/*
 * Plain holder for one MMS part. It is used for parts kept in the private store and for parts read
 * from or written to the phone. The no-argument constructor is for the store; the other one sets
 * every field, and no setter changes them afterwards.
 */
package com.dalbenia.smsprivatebox.model;

import io.realm.am;

/**
 * One part of an MMS: its content type, its text, or the bytes of a media part. mid is the row it
 * belongs to, in whichever store holds it.
 */
public class MmsPart implements am {
    private long mid;
    private String contentType;
    private String text;
    private byte[] data;

    public MmsPart() {
    }

    public MmsPart(long mid, String contentType, String text, byte[] data) {
        this.mid = mid;
        this.contentType = contentType;
        this.text = text;
        this.data = data;
    }

    public long getMid() {
        return mid;
    }

    public String getContentType() {
        return contentType;
    }

    public String getText() {
        return text;
    }

    public byte[] getData() {
        return data;
    }
}
