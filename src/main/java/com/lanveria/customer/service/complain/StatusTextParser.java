package com.lanveria.customer.service.complain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the agent's texts for the complaint statuses from the appeal/tag answer,
 * {"code":0,"data":[{"status":5,"text":"..."}, ...]}, into a map keyed "status" + status. An
 * answer that is not code 0 or does not parse gives an empty map.
 */
public class StatusTextParser {

    public static Map<String, String> parse(String body) {
        Map<String, String> texts = new HashMap<String, String>();
        try {
            JSONObject answer = new JSONObject(body);
            JSONArray data = answer.optJSONArray("data");
            if (answer.optInt("code", -1) != 0 || data == null)
                return texts;
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                texts.put("status" + item.getString("status"), item.getString("text"));
            }
        } catch (JSONException e) {
            texts.clear();
        }
        return texts;
    }
}
