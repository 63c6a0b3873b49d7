package com.brivelor.cloud.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An analytics event: its type, the time it was made and the fields the caller sets.
 */
public class KiiEvent {
   private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

   /**
    * Makes an event of the given type, triggered now.
    * 
    * @param type
    *           the event type
    */
   public KiiEvent(String type) {
      fields.put("_type", type);
      fields.put("_triggeredAt", System.currentTimeMillis());
   }

   /**
    * Sets a field of the event.
    * 
    * @param key
    *           the field name
    * @param value
    *           a String, a number, a boolean, a JSONObject or a JSONArray
    */
   public void set(String key, Object value) {
      fields.put(key, value);
   }

   /**
    * @return the event as one JSON object: "_type", "_triggeredAt" and the fields.
    */
   public JSONObject toJson() {
      return new JSONObject(fields);
   }
}
