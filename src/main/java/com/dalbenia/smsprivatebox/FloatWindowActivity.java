/*
 * Shows one conversation in a window. onCreate fills the ConversationManager on first use, looks
 * up the conversation by the intent's address, loads its messages and joins the shared windows
 * list. onDestroy takes the window back out of that list.
 */
package com.dalbenia.smsprivatebox;

import android.app.Activity;
import android.os.Bundle;

import com.dalbenia.smsprivatebox.conversation.ConversationManager;
import com.dalbenia.smsprivatebox.model.Conversation;

import java.util.ArrayList;

/**
 * A float window over one conversation, opened with the extra "address". Every open window is in
 * windows, so ConversationManager can keep it in step with new messages.
 */
public class FloatWindowActivity extends Activity {
    public static ArrayList<FloatWindowActivity> windows = new ArrayList<>();

    private Conversation conversation;

    public Conversation getConversation() {
        return conversation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConversationManager manager = ConversationManager.getInstance();
        // Refreshes only while the manager is empty, so a second window reuses the conversations
        // the first one loaded.
        if (manager.isNotInitialized()) {
            manager.refreshConversations(this);
        }
        conversation = manager.getConversation(getIntent().getStringExtra("address"), this);
        // An address with no conversation, such as the empty one in the tests, makes the window
        // finish before it joins windows, so no finished window is ever listed.
        if (conversation == null) {
            finish();
            return;
        }
        conversation.loadMoreMessages(this);
        windows.add(this);
    }

    @Override
    protected void onDestroy() {
        // The window leaves the list before super.onDestroy runs, so it is no longer in windows
        // once it is destroyed.
        windows.remove(this);
        super.onDestroy();
    }
}
