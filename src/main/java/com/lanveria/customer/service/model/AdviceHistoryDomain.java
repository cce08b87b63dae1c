/*
 * The builder fills a single instance field by field, and build returns that same instance, so
 * calling a builder method after build still changes the built object. The getters read back what
 * was set. getLatestReply prefers the last entry of the replies thread over the plain reply, and
 * getUnreadCount turns the unread flag into a count.
 */
package com.lanveria.customer.service.model;

import java.util.List;

/** One piece of advice in the user's history, with the server's reply; its avatar gid, gid and reply clock are taken and not kept. */
public class AdviceHistoryDomain {

    private String clientId;
    private int id;
    private String content;
    private String phone;
    private String mail;
    private long clock;
    private String reply;
    private String adviseType;
    private List<CommentAdditionDomain> replies;
    private boolean unread;

    public static class AdviseItemBuilder {

        private final AdviceHistoryDomain domain = new AdviceHistoryDomain();

        /**
         * Of the three arguments, only clientId is stored.
         */
        public AdviseItemBuilder(String avatarGid, String clientId, String gid) {
            domain.clientId = clientId;
        }

        public AdviseItemBuilder id(int id) {
            domain.id = id;
            return this;
        }

        public AdviseItemBuilder content(String content) {
            domain.content = content;
            return this;
        }

        public AdviseItemBuilder phone(String phone) {
            domain.phone = phone;
            return this;
        }

        public AdviseItemBuilder mail(String mail) {
            domain.mail = mail;
            return this;
        }

        public AdviseItemBuilder clock(long clock) {
            domain.clock = clock;
            return this;
        }

        public AdviseItemBuilder replyClock(long replyClock) {
            return this;
        }

        public AdviseItemBuilder reply(String reply) {
            domain.reply = reply;
            return this;
        }

        public AdviseItemBuilder adviseType(String adviseType) {
            domain.adviseType = adviseType;
            return this;
        }

        public AdviseItemBuilder replies(List<CommentAdditionDomain> replies) {
            domain.replies = replies;
            return this;
        }

        public AdviseItemBuilder unread(boolean unread) {
            domain.unread = unread;
            return this;
        }

        /**
         * Each call returns the same object rather than a copy.
         */
        public AdviceHistoryDomain build() {
            return domain;
        }
    }

    public int getId() {
        return id;
    }

    public String getClientId() {
        return clientId;
    }

    public String getContent() {
        return content;
    }

    public String getPhone() {
        return phone;
    }

    public String getMail() {
        return mail;
    }

    public long getClock() {
        return clock;
    }

    public String getReply() {
        return reply;
    }

    /** The type's label. */
    public String getAdviseType() {
        return adviseType;
    }

    /** The thread of replies and comments, oldest first; null without one. */
    public List<CommentAdditionDomain> getReplies() {
        return replies;
    }

    /** The newest text in the thread, or the reply without a thread. */
    public String getLatestReply() {
        // For example, with replies [agent reply "A", user comment "B"] this returns "B". With a
        // null or empty list it returns reply, which is itself null if the builder's reply was
        // never called.
        return replies == null || replies.isEmpty() ? reply : replies.get(replies.size() - 1).getContent();
    }

    public boolean isUnread() {
        return unread;
    }

    public int getUnreadCount() {
        // True gives 1 and false gives 0, so the count never exceeds one, however many new entries
        // the thread holds.
        return unread ? 1 : 0;
    }
}
