/*
 * Saves a server conversation and each of its participants to the local database, deriving a
 * one-on-one partner id on the way.
 */
package com.melvovio.app.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a conversation from the server with its participants.
 */
public class ContentSync {

    public static void sync(JSONObject conversation, String registrantId) throws JSONException {
        JSONArray participants = conversation.optJSONArray("participants");
        String other = null;
        int others = 0;
        // A missing participants array counts as empty.
        for (int i = 0; participants != null && i < participants.length(); i++) {
            JSONObject participant = participants.getJSONObject(i);
            DatabaseWriter.insert("conversationparticipant", participant);
            // getString throws if a participant lacks registrantid, after that participant was
            // already inserted.
            if (!participant.getString("registrantid").equals(registrantId)) {
                other = participant.getString("registrantid");
                others++;
            }
        }
        // Example: an unnamed conversation with the user and B stores B as
        // one_on_one_registrant_id; with B and C others is 2, so nothing is added.
        if (StringUtils.isEmpty(conversation.optString("name")) && others == 1) {
            conversation.put("one_on_one_registrant_id", other);
        }
        // Inserted after the put, so the stored row includes the derived id.
        DatabaseWriter.insert("conversation", conversation);
    }
}
