package com.lanveria.customer.service.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The closed row of an advice or report in a history list: its title or text, its date, and the new-reply dot (the unread count is taken and not kept). */
public class CommentGroup {

    private String title;
    private String content;
    /** In seconds. */
    private long clock;
    private boolean unread;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setClock(long clock) {
        this.clock = clock;
    }

    public void setUnreadCount(int unreadCount) {
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getLeftText() {
        return title != null ? title : content;
    }

    public String getRightText() {
        return clock == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(clock * 1000));
    }

    public boolean hasNewMessage() {
        return unread;
    }
}
