package com.lanveria.customer.service.comments;

import com.lanveria.customer.service.activity.BaseActivity;

/**
 * 意见类型
 */
public enum AdviseType {
    /**
     * Each toString reads BaseActivity.chatConfig on every call, so chatConfig must be set before
     * any constant is printed or compared.
     */
    LOGIN(1) {
        @Override
        public String toString() {
            return BaseActivity.chatConfig.getChatReadyTopic();
        }
    },
    PAY(2) {
        @Override
        public String toString() {
            return BaseActivity.chatConfig.getChatAckTopic();
        }
    },
    FAULT(3) {
        @Override
        public String toString() {
            return BaseActivity.chatConfig.getChatTopic();
        }
    },
    GAME(4) {
        @Override
        public String toString() {
            return BaseActivity.chatConfig.getConfig();
        }
    },
    OTHER(5) {
        @Override
        public String toString() {
            return BaseActivity.chatConfig.getErrorMessage();
        }
    },
    EXCEPTION(6) {
        @Override
        public String toString() {
            return BaseActivity.chatConfig.isTestMode();
        }
    };

    private int code;

    private AdviseType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes 1 to 5 map to their own constants; any other value, including 0 and 6, yields
     * EXCEPTION.
     */
    public static AdviseType fromCode(int type) {

        if (type == 1)
            return LOGIN;
        if (type == 2)
            return PAY;
        if (type == 3)
            return FAULT;
        if (type == 4)
            return GAME;
        if (type == 5)
            return OTHER;

        return EXCEPTION;
    }

    /**
     * Trims the label, then compares it with the same config strings that toString returns. No
     * match yields EXCEPTION. The label must be non-null because trim is called on it.
     */
    public static AdviseType fromLabel(String label) {

        if (BaseActivity.chatConfig.getChatReadyTopic().equals(label.trim()))
            return LOGIN;
        if (BaseActivity.chatConfig.getChatAckTopic().equals(label.trim()))
            return PAY;
        if (BaseActivity.chatConfig.getChatTopic().equals(label.trim()))
            return FAULT;
        if (BaseActivity.chatConfig.getConfig().equals(label.trim()))
            return GAME;
        if (BaseActivity.chatConfig.getErrorMessage().equals(label.trim()))
            return OTHER;

        return EXCEPTION;
    }
}
