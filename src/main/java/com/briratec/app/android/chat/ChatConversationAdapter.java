/*
 * Keeps chat messages in memory and renders each one as a balloon in a list, placed according to
 * whether the current user sent it. Messages come in either from raw fields or from a server JSON
 * object and are appended to one list, which getView reads by position. Adding a message does not
 * notify observers, but clear does, so after adding, the list refreshes only once
 * notifyDataSetChanged is called. ChatMessage can also serialize itself back to JSON wrapped in a
 * "cheer" object.
 */
package com.briratec.app.android.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatConversationAdapter extends BaseAdapter {
    /**
     * Compared with each message's sender to decide which side the message appears on.
     */
    private final long userId;
    private ArrayList<ChatMessage> chatMessages;

    public ChatConversationAdapter(long userId) {
        this.userId = userId;
        chatMessages = new ArrayList<ChatMessage>();
    }

    /**
     * senderSteps is cast to int, so values beyond the int range wrap around.
     */
    public void addChatMessage(long sender, long chatThreadId, long timeCount, String text, long senderSteps) {
        ChatMessage chatMessage = new ChatMessage(timeCount, (int) senderSteps, text, sender);
        chatMessages.add(chatMessage);
    }

    public void addChatMessage(JSONObject jsonObject) throws JSONException {
        ChatMessage chatMessage = new ChatMessage(jsonObject);
        chatMessages.add(chatMessage);
    }

    public void clear() {
        // Replaces the list instead of emptying it, then notifies observers so the list view
        // redraws empty.
        chatMessages = new ArrayList<>();
        notifyDataSetChanged();
    }

    public int getCount() {
        return chatMessages.size();
    }

    public ChatMessage getItem(int position) {
        return chatMessages.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never enabled, so the list shows no click or selection state for them.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();

        if (convertView == null) {
            // Assumes the parent's context is an Activity; any other context throws
            // ClassCastException here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.chat_conversation_entry, parent, false);
        }

        LinearLayout container = (LinearLayout) convertView.findViewById(R.id.container);

        ChatMessage msg = chatMessages.get(position);

        // New layout params are built for every row, because params reused from a recycled row
        // would still carry the alignment rule from its previous message.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Messages from other users sit on the right in green with a 200 px left margin. The
        // user's own messages sit on the left in blue with a 200 px right margin. These margins
        // are raw pixels, not dp.
        if (msg.getSender() != userId) {
            container.setBackgroundResource(R.drawable.chat_balloon_green);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(200, 0, 0, 0);
        } else {
            container.setBackgroundResource(R.drawable.chat_balloon_blue);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(0, 0, 200, 0);
        }

        container.setLayoutParams(lp);

        ((TextView) convertView.findViewById(R.id.message)).setText(msg.getText());
        ((TextView) convertView.findViewById(R.id.date)).setText(DateUtil.chatTimeStringFromTimeStamp(msg.getTimeCount()));
        ((TextView) convertView.findViewById(R.id.steps)).setText(String.valueOf(msg.getSenderSteps()));

        return convertView;
    }

    public class ChatMessage {
        private long messageId;
        private long chatThreadId;
        private final long timeCount;
        private String text;
        private long sender;
        private final long[] targetUserIds = null;
        private int senderSteps;

        public ChatMessage(long timeCount, int senderSteps, String text, long usrId) {
            this.timeCount = timeCount;
            this.senderSteps = senderSteps;
            this.text = text;
            this.sender = usrId;
        }

        public ChatMessage(JSONObject jsonObject) throws JSONException {
            // time_count is multiplied by 1000, and a missing key gives 0 through optLong. Every
            // other key is required, and getInt, getLong or getString throws JSONException if it
            // is absent.
            this.timeCount = jsonObject.optLong("time_count") * 1000L;
            this.senderSteps = jsonObject.getInt("sender_steps");
            this.messageId = jsonObject.getLong("message_id");
            this.chatThreadId = jsonObject.getLong("chat_thread");
            this.text = jsonObject.getString("text");
            this.sender = jsonObject.getLong("sender");
        }

        public long getSender() {
            return sender;
        }

        public int getSenderSteps() {
            return senderSteps;
        }

        public String getText() {
            return text;
        }

        public long getTimeCount() {
            return timeCount;
        }

        /**
         * Builds an object of the form {"cheer": {...}}. With no target users, the payload asks to
         * create a message in chatThreadId; otherwise it lists the user ids instead of the thread.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            JSONObject cheerJson = new JSONObject();
            if (targetUserIds == null) {
                cheerJson.put("create", true);
                cheerJson.put("chat_thread", chatThreadId);
                cheerJson.put("text", text);
                cheerJson.put("sender_steps", senderSteps);
            } else {
                cheerJson.put("create", false);
                JSONArray jsonArray = new JSONArray();
                for (long userId : targetUserIds) {
                    jsonArray.put(userId);
                }
                cheerJson.put("users", jsonArray);
                cheerJson.put("text", text);
                cheerJson.put("sender_steps", senderSteps);
            }
            jsonObject.put("cheer", cheerJson);
            return jsonObject;
        }
    }
}
