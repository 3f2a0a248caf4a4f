package com.dalbenia.smsprivatebox.conversation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalbenia.smsprivatebox.model.MmsPart;
import com.dalbenia.smsprivatebox.utils.CursorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads the parts of an MMS from the phone's store. */
public class MmsPartLoader {
    private final Context context;

    public MmsPartLoader(Context context) {
        this.context = context;
    }

    /** Each part with its content type and text; a part without text brings its bytes. */
    public List<MmsPart> loadParts(long mmsId) {
        List<MmsPart> parts = new ArrayList<>();
        Cursor c = context.getContentResolver().query(Uri.parse("content://mms/part"), null, "mid = ?",
                new String[]{String.valueOf(mmsId)}, null);
        // With no cursor the result is an empty list, not null.
        if (c == null) {
            return parts;
        }
        while (c.moveToNext()) {
            String text = CursorUtils.getString(c, "text");
            byte[] data = null;
            // CursorUtils.getString gives the text "null" for a null or missing column, so this
            // check finds parts without text. The text is then set back to a real null before the
            // part is built.
            if (text.equals("null")) {
                text = null;
                try (InputStream in = context.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + CursorUtils.getLong(c, "_id")))) {
                    data = in.readAllBytes();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            parts.add(new MmsPart(mmsId, CursorUtils.getString(c, "ct"), text, data));
        }
        c.close();
        return parts;
    }
}
