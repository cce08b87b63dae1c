package com.lanveria.customer.service.model;

/** One piece of advice in the user's history, with the server's reply. */
public class AdviceHistoryDomain {

    private String avatarGid;
    private String clientId;
    private String gid;
    private int id;
    private String content;
    private String phone;
    private String mail;
    private long clock;
    private long replyClock;
    private String reply;

    public static class AdviseItemBuilder {

        private final AdviceHistoryDomain domain = new AdviceHistoryDomain();

        public AdviseItemBuilder(String avatarGid, String clientId, String gid) {
            domain.avatarGid = avatarGid;
            domain.clientId = clientId;
            domain.gid = gid;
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
            domain.replyClock = replyClock;
            return this;
        }

        public AdviseItemBuilder reply(String reply) {
            domain.reply = reply;
            return this;
        }

        public AdviceHistoryDomain build() {
            return domain;
        }
    }
}
