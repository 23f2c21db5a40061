/*
 * Shows chat messages as speech bubbles, one row per message in the list passed in. getView
 * inflates the row layout only for a new view, caches its two text views in a ViewHolder kept in
 * the view's tag, and then has setupHolder fill in the text. setAlignment puts the bubble on the
 * right for the user's own messages and on the left for everyone else's. The adapter keeps the
 * caller's list itself, so adding or clearing here changes that list too.
 */
package com.veldavik.mobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.ChatActivity;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

  private final List<ChatActivity.ChatMessage> chatMessages;
  private final Activity context;

  public ChatAdapter(Activity context, List<ChatActivity.ChatMessage> chatMessages) {
    this.context = context;
    this.chatMessages = chatMessages;
  }

  @Override
  public int getCount() {
    // A null list counts as empty, so the list view asks for no rows.
    return chatMessages != null ? chatMessages.size() : 0;
  }

  @Override
  public ChatActivity.ChatMessage getItem(int position) {
    return chatMessages != null ? chatMessages.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    ViewHolder holder;

    // Only a new view needs inflating and a holder; a recycled view already carries its holder in
    // its tag.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.chat_message, parent, false);
      holder = createViewHolder(convertView);
      convertView.setTag(holder);
    }

    else {
      holder = (ViewHolder) convertView.getTag();
    }

    setupHolder(holder, position);
    return convertView;
  }

  private void setupHolder(ViewHolder holder, int position) {
    ChatActivity.ChatMessage message = getItem(position);

    // Alignment is set on every bind because a recycled row may have been laid out for the other
    // side.
    setAlignment(holder, message.getIsMe());
    holder.message.setText(message.getMessage());
    holder.messageInfo.setText(message.getDate());
  }

  /**
   * Changes the list without sending a change notice, so the rows update only when
   * notifyDataSetChanged is next called.
   */
  public void add(ChatActivity.ChatMessage message) {
    chatMessages.add(message);
  }

  public void clearAll() {
    chatMessages.clear();
    this.notifyDataSetChanged();
  }

  private void setAlignment(ViewHolder holder, boolean isMe) {
    float scale = context.getResources().getDisplayMetrics().density;

    if (isMe) {
      holder.message.setBackgroundResource(R.drawable.chat_bubble_outbound);
      holder.message.setTextColor(
          context.getResources().getColor(R.color.chat_bubble_outbound_text_color));

      RelativeLayout.LayoutParams layoutParams =
          (RelativeLayout.LayoutParams) holder.message.getLayoutParams();
      // The opposite rule is cleared because recycled layout params may still hold it from an
      // inbound message, and keeping both would pin the bubble to both edges.
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      // The 25 dp gap on the far side is turned into pixels by the screen density; at density 2.0
      // this gives 50f * 0.5f * 2.0 = 50 px.
      layoutParams.leftMargin = (int) (50f * 0.5f * scale);
      layoutParams.rightMargin = 0;
      holder.message.setLayoutParams(layoutParams);

      layoutParams = (RelativeLayout.LayoutParams) holder.messageInfo.getLayoutParams();
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      holder.messageInfo.setLayoutParams(layoutParams);
    }

    else {
      holder.message.setBackgroundResource(R.drawable.chat_bubble_inbound);
      holder.message.setTextColor(
          context.getResources().getColor(R.color.chat_bubble_inbound_text_color));

      RelativeLayout.LayoutParams layoutParams =
          (RelativeLayout.LayoutParams) holder.message.getLayoutParams();
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      layoutParams.rightMargin = (int) (50f * 0.5f * scale);
      layoutParams.leftMargin = 0;
      holder.message.setLayoutParams(layoutParams);

      layoutParams = (RelativeLayout.LayoutParams) holder.messageInfo.getLayoutParams();
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      holder.messageInfo.setLayoutParams(layoutParams);
    }
  }

  private ViewHolder createViewHolder(View v) {
    ViewHolder holder = new ViewHolder();
    holder.message = (TextView) v.findViewById(R.id.message);
    holder.messageInfo = (TextView) v.findViewById(R.id.messageInfo);
    return holder;
  }

  private static class ViewHolder {
    public TextView message;
    public TextView messageInfo;
  }
}
