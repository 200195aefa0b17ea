// Stand-in for Firebase Cloud Messaging's message: built from the Bundle of a delivered push,
// whose "google."-prefixed keys carry the message's own fields and whose other strings are its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null && !key.startsWith("google.")) {
                data.put(key, value);
            }
        }
        return data;
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }
}
