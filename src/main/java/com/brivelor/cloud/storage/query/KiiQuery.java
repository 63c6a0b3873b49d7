package com.brivelor.cloud.storage.query;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets you set up KiiClause (queries) to search for KiiObjects.
 *
 */
public class KiiQuery {
	/**
	 * the clause matching all data to query
	 */
    private static final JSONObject ALLCLAUSE;
    static {
		try {
			// This single instance is placed into every query built without a clause, so it must
			// never be modified.
			ALLCLAUSE = new JSONObject("{\"type\":\"all\"}");
		} catch (JSONException e) {
			//this should not happened
			throw new RuntimeException("Unexpected error!", e);
		}
    }//end of static initialize

    private JSONObject mJson;
    private String nextPaginationKey;
    private int mLimit;

    public KiiQuery(KiiClause clause) {
        this.mJson = null;
        this.nextPaginationKey = null;

        this.mJson = new JSONObject();
        try {
            // A null clause means the query matches every object in the bucket.
            if (clause == null) {
                this.mJson.put("clause", ALLCLAUSE);
            } else {
                this.mJson.put("clause", clause.toJson());
            }

        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked to keep the constructor free
            // of throws clauses.
            throw new RuntimeException("Query clause generate error", e);
        }
    }

    /**
     * set up KiiClause (queries) to search for KiiObjects.
     * @param clauseJsonString the String value of KiiClause
     * @return Search Result KiiQuery
     */
    public static KiiQuery create(final String clauseJsonString) {
        KiiQuery query = null;
        try {
            // The default query built here is fully replaced below. Only the fresh instance with
            // an unset limit and no pagination key is kept.
            query = new KiiQuery();
            JSONObject obj = null;

            if (clauseJsonString == null) {
                obj = new JSONObject();
                obj.put("clause", ALLCLAUSE);
            } else {
                // The parsed string becomes the whole bucket query, not only its "clause" value.
                // For example, "{\"clause\":{\"type\":\"all\"},\"orderBy\":\"a\"}" keeps its own
                // orderBy.
                obj = new JSONObject(clauseJsonString);
            }
            query.mJson = obj;

        } catch (JSONException e) {
            throw new RuntimeException("Query clause generate error", e);
        }

        return query;
    }

    /**
     * Constructs Search Result KiiQuery using no KiiClause.
     */
    public KiiQuery() {
        this(null);
    }

    /**
     * set up a query so the search results get sorted based on the value of the field on each
     * KiiObject that passes the search clause condition in descending (Z-A, Largest-Smallest) order.
     *
     * @param field Name of the field to sort on.
     */
    public void sortByDesc(final String field) {
        // TextUtils.isEmpty rejects both null and "".
        if (TextUtils.isEmpty(field)) {
            throw new IllegalArgumentException("Empty key is not acceptable.");
        }

        try {
            // Both sort methods write the same two keys, so the last call wins.
            this.mJson.put("orderBy", field);
            this.mJson.put("descending", true);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid arugment.", e);
        }
    }

    /**
     * set up a query so the search results get sorted based on the value of the field on each
     * KiiObject that passes the search clause condition in ascending (A-Z, Smallest-Largest) order.
     *
     * @param field Name of the field to sort on.
     */
    public void sortByAsc(final String field) {
        if (TextUtils.isEmpty(field)) {
            throw new IllegalArgumentException("Empty key is not acceptable.");
        }

        try {
            this.mJson.put("orderBy", field);
            this.mJson.put("descending", false);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid arugment.", e);
        }
    }

    /**
     * set the maximum number of results to return for each page.
     *
     * @param limit the size of each page.
     */
    public void setLimit(int limit) {
        // Zero and negatives are rejected. The field's default 0 therefore means "no limit set".
        if (limit < 1) {
            throw new IllegalArgumentException("Expects value higher than 0 for limit");
        }
        this.mLimit = limit;
    }

    /**
     * set a next pagenation query key for the search
     *
     * @param key a next pagenation query key
     */
    void setNextPaginationKey(String key) {
        this.nextPaginationKey = key;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("bucketQuery", this.mJson);
            if (this.nextPaginationKey != null) {
                json.put("paginationKey", this.nextPaginationKey);
            }
            // Example: limit 10 and key "k" give
            // {"bucketQuery":{...},"paginationKey":"k","bestEffortLimit":10}.
            if (this.mLimit > 0) {
                json.put("bestEffortLimit", this.mLimit);
            }

        } catch (JSONException e) {
            // Unexpected.
            throw new RuntimeException("Unexpected error.", e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
