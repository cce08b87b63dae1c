package com.lanveria.customer.service.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.lanveria.customer.service.model.CommentAdditionDomain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which answers of the feedback screens the user has seen, kept across runs: for each advice,
 * complaint or report, the reply last read. An item is unread while it has a reply other than
 * that one. For advice it also keeps whether the user answered the agent's newest reply with a
 * comment.
 */
public class UnreadMenuManager {

    public enum MenuType {
        COMMENT, COMPLAIN, INFORM
    }

    private final SharedPreferences prefs;

    public UnreadMenuManager(Context context) {
        prefs = context.getSharedPreferences("lanveria_kefu_unread", Context.MODE_PRIVATE);
    }

    private static String key(MenuType type, String id) {
        return type + ":" + id;
    }

    /**
     * Whether the item has a reply the user has not read. replies, the number in the item's
     * thread, is not part of it: the user's own comments add to it.
     */
    public boolean isUnread(MenuType type, String id, String reply, int replies) {
        return !TextUtils.isEmpty(reply) && !reply.equals(prefs.getString(key(type, id), null));
    }

    /**
     * A reply other than the one last read also asks again whether the advice was dealt with.
     */
    public void markRead(MenuType type, String id, String reply, int replies) {
        if (!TextUtils.equals(reply, prefs.getString(key(type, id), null)))
            prefs.edit().putString(key(type, id), reply).remove("answered:" + key(type, id)).apply();
    }

    /** How many of the (id, reply) pairs are unread. */
    public int countUnread(MenuType type, List<Pair<Integer, String>> items) {
        int count = 0;
        for (Pair<Integer, String> item : items) {
            if (isUnread(type, String.valueOf(item.first), item.second, 0))
                count++;
        }
        return count;
    }

    /**
     * How many advices are unread, each given as buildLastReplyMap's map; a closed thread does not
     * count. replyCounts, each advice's number of replies, is not part of it (see isUnread).
     */
    public int countUnread(MenuType type, List<Map<Pair<Integer, String>, Boolean>> items, Map<Integer, Integer> replyCounts) {
        int count = 0;
        for (Map<Pair<Integer, String>, Boolean> item : items) {
            for (Map.Entry<Pair<Integer, String>, Boolean> last : item.entrySet()) {
                if (!last.getValue() && isUnread(type, String.valueOf(last.getKey().first), last.getKey().second, 0))
                    count++;
            }
        }
        return count;
    }

    /**
     * The first count replies of an advice's thread, {id, advise_id, reply_id, from_client, reply,
     * is_resolved} each, oldest first unless newestFirst.
     */
    public List<CommentAdditionDomain> parseReplies(int count, JSONArray replies, boolean newestFirst) {
        List<CommentAdditionDomain> list = new ArrayList<CommentAdditionDomain>();
        for (int i = 0; i < count && i < replies.length(); i++) {
            JSONObject item = replies.optJSONObject(i);
            list.add(new CommentAdditionDomain(item.optInt("id"), item.optInt("advise_id"), item.optInt("reply_id"),
                    item.optInt("from_client"), item.optString("reply"), item.optInt("is_resolved") == 1));
        }
        if (newestFirst)
            Collections.reverse(list);
        return list;
    }

    /**
     * (advice id, the agent's newest reply) of a thread, mapped to whether the thread is closed.
     */
    public Map<Pair<Integer, String>, Boolean> buildLastReplyMap(int count, List<CommentAdditionDomain> replies) {
        Map<Pair<Integer, String>, Boolean> map = new HashMap<Pair<Integer, String>, Boolean>();
        int end = Math.min(count, replies.size()) - 1;
        for (int i = end; i >= 0; i--) {
            if (replies.get(i).getType() == 0) {
                map.put(new Pair<Integer, String>(replies.get(i).getAdviseId(), replies.get(i).getContent()),
                        isFinished(replies.get(end)));
                break;
            }
        }
        return map;
    }

    /** Whether nothing is left for the user after this reply: it was rated as fixing it, or it is the user's own comment. */
    public boolean isFinished(CommentAdditionDomain reply) {
        return reply.isResolved() || reply.getType() == 1;
    }

    /** Whether the agent's newest reply to the advice still waits for the user's answer. */
    public boolean isUnread(MenuType type, String id) {
        return !prefs.getBoolean("answered:" + key(type, id), false);
    }

    /** The user answered the agent's newest reply to the advice with a comment. */
    public void clearUnread(MenuType type, String id) {
        prefs.edit().putBoolean("answered:" + key(type, id), true).apply();
    }
}
