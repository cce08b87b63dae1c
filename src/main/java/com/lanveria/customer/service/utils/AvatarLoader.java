package com.lanveria.customer.service.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.main.Conversation;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Puts avatars into the chat's rows: an avatar given as a URL or a local file, else the default.
 */
public class AvatarLoader {

    /** The user's own avatar, as the chat's settings give it. */
    public static void loadSelfAvatar(Context context, ImageView view) {
        Conversation conversation = Conversation.getActiveInstance();
        loadAvatar(context, conversation == null ? "" : conversation.getConfig().getAvatar(), view);
    }

    public static void loadAvatar(Context context, String avatar, ImageView view) {
        if (TextUtils.isEmpty(avatar)) {
            view.setImageResource(R.drawable.lanveria_kefu_default_avatar);
        } else if (avatar.startsWith("http")) {
            Picasso.with(context).load(avatar).placeholder(R.drawable.lanveria_kefu_default_avatar).into(view);
        } else {
            Picasso.with(context).load(new File(avatar)).placeholder(R.drawable.lanveria_kefu_default_avatar).into(view);
        }
    }
}
