/*
 * Keeps one shared list of the phone's contacts. load reads every phone-number row of the contacts
 * provider into a Person. getPerson finds a person by number with AddressUtils.isSameAddress, so
 * "a, b" style group addresses only match a contact stored with the same numbers.
 */
package com.dalbenia.smsprivatebox.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dalbenia.smsprivatebox.utils.AddressUtils;
import com.dalbenia.smsprivatebox.utils.CursorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts, loaded by DataStore.init.
 */
public class ContactStore {
    private static final ContactStore instance = new ContactStore();

    private List<Person> contacts = new ArrayList<>();

    public static ContactStore getInstance() {
        return instance;
    }

    public void load(Context context) {
        // The list is filled locally and assigned to contacts only once it is full, so getContacts
        // returns either the old list or the whole new one.
        List<Person> loaded = new ArrayList<>();
        Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);
        // A null cursor leaves the new list empty, so the old contacts are dropped.
        if (c != null) {
            while (c.moveToNext()) {
                String photo = CursorUtils.getString(c, "photo_uri");
                loaded.add(new Person(CursorUtils.getString(c, "number"), CursorUtils.getString(c, "display_name"),
                        photo.equals("null") ? null : photo));
            }
            c.close();
        }
        contacts = loaded;
    }

    public List<Person> getContacts() {
        return contacts;
    }

    /** The listed person with the same number, else a new Person for the address. */
    public Person getPerson(String address) {
        for (Person person : contacts) {
            if (AddressUtils.isSameAddress(person.getAddress(), address)) {
                return person;
            }
        }
        // An unknown number gets a fresh Person with no name, so its getName shows the address.
        // That Person is not added to contacts.
        return new Person(address, null, null);
    }
}
