package com.lanveria.customer.service.model;

/** One piece of advice the user submits. */
public class AdviceDomain {

    private String content;
    private String phone;
    private int adviseType;
    private String mail;
    private String advisePics;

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

    public int getAdviseType() {
        return adviseType;
    }

    public void setAdviseType(int adviseType) {
        this.adviseType = adviseType;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    /** The uploaded pictures' urls, a JSON array. */
    public String getPic() {
        return advisePics;
    }

    public void setAdvisePics(String advisePics) {
        this.advisePics = advisePics;
    }
}
