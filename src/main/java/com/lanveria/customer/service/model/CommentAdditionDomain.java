package com.lanveria.customer.service.model;

/** One reply in the thread under a piece of advice. */
public class CommentAdditionDomain {

    private int id;
    private int adviseId;
    /** The agent's reply this one answers, or its own id for an agent's reply. */
    private int replyId;
    /** 0 for the agent's reply, 1 for the user's comment. */
    private int type;
    private String content;
    /** Whether the user rated this reply as having fixed the problem. */
    private boolean resolved;

    public CommentAdditionDomain(int id, int adviseId, int replyId, int type, String content, boolean resolved) {
        this.id = id;
        this.adviseId = adviseId;
        this.replyId = replyId;
        this.type = type;
        this.content = content;
        this.resolved = resolved;
    }

    public int getId() {
        return id;
    }

    public int getAdviseId() {
        return adviseId;
    }

    public int getReplyId() {
        return replyId;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public boolean isResolved() {
        return resolved;
    }

    @Override
    public String toString() {
        return "reply " + id + " of advice " + adviseId + " (type " + type + (resolved ? ", resolved" : "") + "): " + content;
    }
}
