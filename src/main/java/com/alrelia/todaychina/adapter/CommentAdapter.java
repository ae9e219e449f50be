/*
 * Fills one list row for each comment in the list it is given. A recycled row is reused when one
 * is offered, and every text is rewritten. The avatar is requested from the application's shared
 * image loader, which shows a default portrait until the image arrives or when loading fails.
 */
package com.alrelia.todaychina.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelia.todaychina.MyApplication;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.model.Comment;
import com.alrelia.todaychina.util.BitmapUtil;

import java.util.List;

/** The comments of a topic: avatar, nickname, time and text. */
public class CommentAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * The list is kept by reference, so changes the caller makes to it show up after the list view
	 * is told the data changed.
	 */
	private final List<Comment> comments;

	public CommentAdapter(Context context, List<Comment> comments) {
		this.context = context;
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id, so ids are not stable across changes to the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds the inflated views, and only a missing row is inflated from
		// the layout.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_details, parent, false);
		}
		Comment comment = comments.get(position);
		((TextView) convertView.findViewById(R.id.tv_comment_item_nickname)).setText(comment.nickName);
		((TextView) convertView.findViewById(R.id.tv_comment_item_topic_time)).setText(comment.commentTime);
		((TextView) convertView.findViewById(R.id.tv_comment_item_content)).setText(comment.content);
		// Each text field is set on every call, so a reused row does not keep another comment's
		// values.
		ImageView avatar = (ImageView) convertView.findViewById(R.id.iv_comment_item_avatar);
		((MyApplication) context.getApplicationContext()).getImageLoader().get(comment.avatarUrl,
				BitmapUtil.getImageListener(avatar, R.drawable.head_portrait_normal));
		return convertView;
	}
}
