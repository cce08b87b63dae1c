package com.lanveria.customer.service.model;

import org.json.JSONException;
import org.json.JSONObject;

/** One piece of advice the user submits. */
public class AdviceDomain {

    private String content;
    private String phone;
    private int adviseType;
    private String mail;
    private String advisePics;
    /** The picked pictures' local uris, a JSON array, kept with the draft. */
    private String adviseTmpPics;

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

    public void setAdviseTmpPics(String adviseTmpPics) {
        this.adviseTmpPics = adviseTmpPics;
    }

    /** The draft as JSON: content, phone, advise_type, mail, advise_pics, advise_tmp_pics. */
    @Override
    public String toString() {
        try {
            return new JSONObject().put("content", content).put("phone", phone).put("advise_type", adviseType)
                    .put("mail", mail).put("advise_pics", advisePics).put("advise_tmp_pics", adviseTmpPics).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
