package com.lanveria.customer.service.model;

/** One reply in the thread under a piece of advice. */
public class CommentAdditionDomain {

    private int id;
    private int adviseId;

    public int getId() {
        return id;
    }

    public int getAdviseId() {
        return adviseId;
    }
}
