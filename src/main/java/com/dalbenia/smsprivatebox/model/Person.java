/*
 * A contact keyed by address. getName falls back to the address when there is no name. reload
 * refreshes name and photo from ContactStore, then keeps the private contacts, which
 * DataStore.getContacts reads, in line with whether DataStore finds a conversation for the
 * address.
 */
package com.dalbenia.smsprivatebox.model;

import com.dalbenia.smsprivatebox.utils.DataStore;

import io.realm.am;
import io.realm.annotations.PrimaryKey;
import io.realm.s;

/**
 * A contact. Stored in the private store while it is a private contact, that is while the private
 * store holds a conversation for its address.
 */
public class Person implements am {
    @PrimaryKey
    private String address;
    private String name;
    private String photoUri;

    public Person() {
    }

    public Person(String address, String name, String photoUri) {
        this.address = address;
        this.name = name;
        this.photoUri = photoUri;
    }

    public String getAddress() {
        return address;
    }

    /** The address itself when no phone contact has it. */
    public String getName() {
        return name != null ? name : address;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void refresh() {
        reload();
    }

    /**
     * Takes name and photo again from the phone's contacts, and joins or leaves the private
     * contacts as the private store holds a conversation for the address or not.
     */
    public void reload() {
        // For an unknown number, ContactStore.getPerson returns a Person with null name and photo.
        // A reload therefore also clears a name that is no longer among the phone's contacts.
        Person phoneContact = ContactStore.getInstance().getPerson(address);
        name = phoneContact.name;
        photoUri = phoneContact.photoUri;
        // This is worked out before the transaction and kept final so the inner callback can read
        // it.
        final boolean isPrivate = DataStore.getInstance().findConversation(address) != null;
        s realm = s.l();
        realm.a(new s.a_2() {
            @Override
            public void a(s realm) {
                if (isPrivate) {
                    realm.b(Person.this);
                } else {
                    realm.a(Person.class).a("address", address).b().b();
                }
            }
        });
        realm.close();
    }
}
