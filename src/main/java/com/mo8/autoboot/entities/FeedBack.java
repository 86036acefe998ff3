package com.mo8.autoboot.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * One feedback entry: the user's own text (reply false) or an answer to it (reply true). The time
 * shown is updateTimeStamp from EntityBase.
 */
@Table(name = "FeedBack")
public class FeedBack extends EntityBase {
	@Column(column = "content")
	private String content;

	@Column(column = "reply")
	private boolean reply;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isReply() {
		return reply;
	}

	public void setReply(boolean reply) {
		this.reply = reply;
	}

}
