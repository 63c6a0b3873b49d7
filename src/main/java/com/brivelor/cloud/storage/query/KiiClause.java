package com.brivelor.cloud.storage.query;

import org.json.JSONObject;

/**
 * A condition of a {@link KiiQuery}, as the JSON clause the server reads, for example
 * {"type":"eq","field":"huong","value":"Đông"}.
 */
public class KiiClause {

    private final JSONObject mJson;

    public KiiClause(JSONObject json) {
        this.mJson = json;
    }

    JSONObject toJson() {
        return mJson;
    }
}
