package com.lanveria.customer.service.model;

import java.util.List;

/** The open part of an advice or report in a history list; its client id, pictures and clock are taken and not kept. */
public class CommentChild {

    private String id;
    private String num;
    private String title;
    private String content;
    private String phone;
    private String email;
    private String reply;
    private String latestReply;
    private List<CommentAdditionDomain> replies;

    public void setClientId(String clientId) {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The number shown first: the reported id, or else the record's own. */
    public String getNum() {
        return num != null && !num.isEmpty() ? num : "#" + id;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** A report's type label, shown as its title. */
    public void setReportType(String reportType) {
        this.title = reportType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPics(String pics) {
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public void setLatestReply(String latestReply) {
        this.latestReply = latestReply;
    }

    /** The answer shown without a thread: the latest reply, else the reply. */
    public String getCallback() {
        return latestReply != null ? latestReply : reply;
    }

    public void setClock(long clock) {
    }

    public List<CommentAdditionDomain> getReplies() {
        return replies;
    }

    public void setReplies(List<CommentAdditionDomain> replies) {
        this.replies = replies;
    }
}
