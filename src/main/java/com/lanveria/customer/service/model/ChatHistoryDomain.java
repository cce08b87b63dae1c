/*
 * Builder methods return the builder for chaining, and build hands back the one instance they
 * filled, so a second build gives the same object. Once built, the getters are the only way to
 * read the message, since the fields have no setters.
 */
package com.lanveria.customer.service.model;

/** One message of the chat history the server keeps; its id, session, service and clock are taken and not kept. */
public class ChatHistoryDomain {

    /**
     * Kept as the int the builder receives; nothing here maps it to a sender.
     */
    private int fromClient;
    /**
     * Stays 0 if the builder's seqId is never called, as do fromClient and msgType; msg stays
     * null.
     */
    private long seqId;
    private int msgType;
    private String msg;

    public static class Builder {

        private final ChatHistoryDomain domain = new ChatHistoryDomain();

        public Builder id(int id) {
            return this;
        }

        public Builder sessionId(String sessionId) {
            return this;
        }

        public Builder serviceId(String serviceId) {
            return this;
        }

        public Builder fromClient(int fromClient) {
            domain.fromClient = fromClient;
            return this;
        }

        public Builder seqId(long seqId) {
            domain.seqId = seqId;
            return this;
        }

        public Builder msgType(int msgType) {
            domain.msgType = msgType;
            return this;
        }

        public Builder msg(String msg) {
            domain.msg = msg;
            return this;
        }

        public Builder clock(long clock) {
            return this;
        }

        public ChatHistoryDomain build() {
            return domain;
        }
    }

    public int getFromClient() {
        return fromClient;
    }

    public long getSeqId() {
        return seqId;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getMsg() {
        return msg;
    }
}
