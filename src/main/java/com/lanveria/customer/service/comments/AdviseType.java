package com.lanveria.customer.service.comments;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;

/**
 * 意见类型
 */
public enum AdviseType {
    /**
     * Each toString reads its label from the resources of the chat screen (BaseActivity
     * .currentContext) on every call: the type wheel's labels, and the type hint for EXCEPTION.
     */
    LOGIN(1) {
        @Override
        public String toString() {
            return label(1);
        }
    },
    PAY(2) {
        @Override
        public String toString() {
            return label(2);
        }
    },
    FAULT(3) {
        @Override
        public String toString() {
            return label(3);
        }
    },
    GAME(4) {
        @Override
        public String toString() {
            return label(4);
        }
    },
    OTHER(5) {
        @Override
        public String toString() {
            return label(5);
        }
    },
    EXCEPTION(6) {
        @Override
        public String toString() {
            return label(6);
        }
    };

    private int code;

    private static final int[] LABELS = {R.string.lanveria_kefu_picker_dialog_comment_type1,
            R.string.lanveria_kefu_picker_dialog_comment_type2, R.string.lanveria_kefu_picker_dialog_comment_type3,
            R.string.lanveria_kefu_picker_dialog_comment_type4, R.string.lanveria_kefu_picker_dialog_comment_type5,
            R.string.lanveria_kefu_hint_type};

    private static String label(int code) {
        return BaseActivity.currentContext.getString(LABELS[code - 1]);
    }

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
     * Trims the label, then compares it with the same strings that toString returns. No
     * match yields EXCEPTION. The label must be non-null because trim is called on it.
     */
    public static AdviseType fromLabel(String label) {

        if (label(1).equals(label.trim()))
            return LOGIN;
        if (label(2).equals(label.trim()))
            return PAY;
        if (label(3).equals(label.trim()))
            return FAULT;
        if (label(4).equals(label.trim()))
            return GAME;
        if (label(5).equals(label.trim()))
            return OTHER;

        return EXCEPTION;
    }
}
