package com.lanveria.customer.service.inform;

/**
 * 举报类型: the report types, each with the code the server keeps and the label TypeDialog shows.
 * An unknown code or label is OTHER.
 */
public enum InformTypeResolver {
    CHEATING(1, "Cheating"),
    ABUSE(2, "Abusive chat"),
    OFFENSIVE_PROFILE(3, "Offensive name or avatar"),
    OTHER(4, "Other");

    private final int code;
    private final String label;

    private InformTypeResolver(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }

    public static InformTypeResolver fromCode(int code) {
        for (InformTypeResolver type : values()) {
            if (type.code == code)
                return type;
        }
        return OTHER;
    }

    public static InformTypeResolver fromText(String text) {
        for (InformTypeResolver type : values()) {
            if (type.label.equals(text.trim()))
                return type;
        }
        return OTHER;
    }
}
