/*
 * The Builder fills one instance and build returns it; the getters read it back. getContent and
 * getPics return reportContent and reportPics under shorter names. Unlike AdviceHistoryDomain,
 * there is no thread of replies, only the single reply string.
 */
package com.lanveria.customer.service.model;

/** One report in the user's history, with the server's reply; the ids the Builder takes are not kept. */
public class InformHistoryDomain {

    private int id;
    private String reportMid;
    private String reportType;
    private String reportContent;
    /**
     * Stored as given, with no parsing; getPics returns the same string.
     */
    private String reportPics;
    /**
     * Stored unchanged; nothing in this class converts its units.
     */
    private long clock;
    private String reply;
    /**
     * False unless the builder's unread is called with true.
     */
    private boolean unread;

    public static class Builder {

        private final InformHistoryDomain domain = new InformHistoryDomain();

        /**
         * The body is empty and discards all three arguments, so a builder made with nulls builds
         * the same object.
         */
        public Builder(String avatarGid, String clientId, String gid) {
        }

        public Builder id(int id) {
            domain.id = id;
            return this;
        }

        public Builder reportMid(String reportMid) {
            domain.reportMid = reportMid;
            return this;
        }

        public Builder reportType(String reportType) {
            domain.reportType = reportType;
            return this;
        }

        public Builder reportContent(String reportContent) {
            domain.reportContent = reportContent;
            return this;
        }

        public Builder reportPics(String reportPics) {
            domain.reportPics = reportPics;
            return this;
        }

        public Builder clock(long clock) {
            domain.clock = clock;
            return this;
        }

        public Builder reply(String reply) {
            domain.reply = reply;
            return this;
        }

        public Builder unread(boolean unread) {
            domain.unread = unread;
            return this;
        }

        /**
         * Returns the same instance on every call, so later builder calls still change it.
         */
        public InformHistoryDomain build() {
            return domain;
        }
    }

    public int getId() {
        return id;
    }

    public String getReportMid() {
        return reportMid;
    }

    /** The type's label. */
    public String getReportType() {
        return reportType;
    }

    public String getContent() {
        return reportContent;
    }

    public String getPics() {
        return reportPics;
    }

    public long getClock() {
        return clock;
    }

    public String getReply() {
        return reply;
    }

    public boolean isUnread() {
        return unread;
    }
}
