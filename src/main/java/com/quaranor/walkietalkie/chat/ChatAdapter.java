package com.quaranor.walkietalkie.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each message's body over the very list it is handed: received ones on the left, sent ones
 * on the right.
 */
public class ChatAdapter extends ArrayAdapter<ChatMessage> {
    public ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
        super(context, R.layout.device_name, R.id.tv, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView body = (TextView) super.getView(position, convertView, parent);
        ChatMessage message = getItem(position);
        body.setText(message.body);
        body.setGravity(message.isReceived ? Gravity.START : Gravity.END);
        return body;
    }
}
