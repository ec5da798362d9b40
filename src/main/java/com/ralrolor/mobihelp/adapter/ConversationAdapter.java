package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.e.image.BitmapCache;
import com.ralrolor.mobihelp.e.image.ImageUtils;
import com.ralrolor.mobihelp.model.Conversation;
import com.ralrolor.mobihelp.model.Note;

import java.util.List;
import java.util.Set;

/**
 * The messages of one ticket: the ticket's own description first, then its notes. The user's
 * messages sit at the end side and the help desk's replies at the start side; a user's note the
 * server has not confirmed yet is dimmed. Image attachments are loaded through the cache.
 */
public class ConversationAdapter extends BaseAdapter {

    private final Context context;

    private final LayoutInflater inflater;

    private final List items;

    private final BitmapCache imageCache;

    private final Set uniqueIds;

    public ConversationAdapter(Context context, List items, BitmapCache imageCache, Set uniqueIds) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.imageCache = imageCache;
        this.uniqueIds = uniqueIds;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.mobihelp_listitem_note, parent, false);
        Object item = items.get(position);
        String body;
        String time;
        String attachment;
        boolean fromUser;
        boolean sent;
        if (item instanceof Conversation) {
            Conversation ticket = (Conversation) item;
            body = ticket.getDescription();
            time = ticket.getCreatedAt();
            attachment = ticket.getAttachmentFilePath();
            fromUser = true;
            sent = true;
        } else {
            Note note = (Note) item;
            body = note.getBody();
            time = note.getCreatedAt();
            attachment = note.getAttachmentFilePath();
            fromUser = note.isIncoming();
            // A note gets its server id once the server has taken it; pending notes have none.
            sent = !fromUser || (note.getNoteId() != null && uniqueIds.contains(note.getNoteId()));
        }
        ((LinearLayout) view).setGravity(fromUser ? Gravity.END : Gravity.START);
        view.setAlpha(sent ? 1f : 0.5f);
        ((TextView) view.findViewById(android.R.id.text1)).setText(body);
        ((TextView) view.findViewById(android.R.id.text2)).setText(time);
        ImageView image = (ImageView) view.findViewById(android.R.id.icon);
        if (attachment == null || attachment.isEmpty()) {
            image.setImageDrawable(null);
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            ImageUtils.loadImageInto(context, imageCache, image, attachment,
                    ImageUtils.getMaxImageDimension(context));
        }
        return view;
    }
}
