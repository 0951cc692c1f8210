/*
 * Keeps a nested registry of attribute metadata, keyed by vertex key, then by Type, then by
 * attribute name, and writes it out as JSON under a "dictionary" key. add() stores the JSON from
 * DataType.toJson() only when the attribute is new or its metadata differs deeply from what is
 * stored, and sets the changed flag when it does. toJson() either builds output from the live map
 * while holding the lock, or, with reset, detaches the map and clears the flag so later adds start
 * over. The nested map and the flag are shared state, guarded by this instance's monitor.
 */
package com.rensavex.sdk.payloads;

import com.rensavex.sdk.types.DataType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DictionaryPayload extends Payload {
    /**
     * Levels are vertex key, then Type, then attribute name, then metadata; a resetting toJson
     * replaces the whole map rather than clearing it.
     */
    private Map<String, Map<Type, Map<String, JSONObject>>> dictionary;
    /**
     * Set by add() whenever it stores metadata; cleared only by toJson(true), so it tells whether
     * anything was added since the last reset.
     */
    private boolean changed;

    public DictionaryPayload(String collectorId) {
        super(collectorId);
        this.dictionary = new HashMap<>();
        this.changed = false;
    }

    @Override
    public boolean changed() {
        return changed;
    }

    @Override
    public final JSONObject toJson(boolean reset) {
        Map<String, Map<Type, Map<String, JSONObject>>> localDictionary;
        JSONObject jsonObject = new JSONObject();
        // With reset, the old map is swapped out under the lock and serialized after the lock is
        // released; later add() calls write only to the new map.
        synchronized (this) {
            localDictionary = this.dictionary;
            if (reset) {
                this.dictionary = new HashMap<>();
                this.changed = false;
            } else {
                // Without reset the map stays live, so it is built under the lock that add() takes.
                doFillJson(localDictionary, jsonObject);
                return jsonObject;
            }
        }
        doFillJson(localDictionary, jsonObject);
        return jsonObject;
    }

    /**
     * Mirrors the three map levels as nested JSONObjects, using Type.getValue() as the middle key;
     * e.g. add("v1", VERTEX, "temp", dt) yields {"dictionary":{"v1":{"vertex":{"temp":<dt
     * json>}}}}. Metadata objects are placed by reference.
     */
    private void doFillJson(Map<String, Map<Type, Map<String, JSONObject>>> localDictionary, JSONObject jsonToFill) {
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, Map<Type, Map<String, JSONObject>>> vertexKeyEntry : localDictionary.entrySet()) {
            String vertexKey = vertexKeyEntry.getKey();
            // Map keys are unique, so this lookup finds nothing and a new level is created for
            // each entry; the same holds for the type level below.
            JSONObject vertexKeyJsonObject = jsonObject.optJSONObject(vertexKey);
            if (vertexKeyJsonObject == null) {
                vertexKeyJsonObject = new JSONObject();
                jsonObject.put(vertexKey, vertexKeyJsonObject);
            }
            for (Map.Entry<Type, Map<String, JSONObject>> typeEntry : vertexKeyEntry.getValue().entrySet()) {
                Type type = typeEntry.getKey();
                JSONObject typeJsonObject = vertexKeyJsonObject.optJSONObject(type.getValue());
                if (typeJsonObject == null) {
                    typeJsonObject = new JSONObject();
                    vertexKeyJsonObject.put(type.getValue(), typeJsonObject);
                }
                for (Map.Entry<String, JSONObject> attributeEntry : typeEntry.getValue().entrySet()) {
                    String attribute = attributeEntry.getKey();
                    JSONObject metaData = attributeEntry.getValue();
                    typeJsonObject.put(attribute, metaData);
                }
            }
        }
        jsonToFill.put("dictionary", jsonObject);
    }

    /**
     * Missing vertex and type levels are created on demand, so even a call that returns false can
     * leave empty containers behind. dataType.toJson() is called on every add, before comparing.
     */
    public synchronized boolean add(String vertexKey, Type dictionaryType, String attribute, DataType dataType) {
        Map<Type, Map<String, JSONObject>> vertexTypeJsonObject = this.dictionary.get(vertexKey);
        if (vertexTypeJsonObject == null) {
            vertexTypeJsonObject = new HashMap<>();
            this.dictionary.put(vertexKey, vertexTypeJsonObject);
        }
        Map<String, JSONObject> dictionaryTypeJsonObject = vertexTypeJsonObject.get(dictionaryType);
        if (dictionaryTypeJsonObject == null) {
            dictionaryTypeJsonObject = new HashMap<>();
            vertexTypeJsonObject.put(dictionaryType, dictionaryTypeJsonObject);
        }
        JSONObject currentMetaData = dataType.toJson();
        JSONObject dictionaryMetaData = dictionaryTypeJsonObject.get(attribute);
        if (dictionaryMetaData == null) {
            dictionaryTypeJsonObject.put(attribute, currentMetaData);
            changed = true;
            return true;
        } else if (!compareJson(dictionaryMetaData, currentMetaData)) {
            dictionaryTypeJsonObject.put(attribute, currentMetaData);
            changed = true;
            return true;
        }
        return false;
    }

    public enum Type {
        /**
         * These strings become the middle-level keys in the serialized dictionary.
         */
        VERTEX("vertex"), TIMESERIES("timeseries");

        String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Equal lengths plus every json1 key matching imply the same key set, because a key absent
     * from json2 makes opt return null and fails the check.
     */
    private boolean compareJson(JSONObject json1, JSONObject json2) {
        if (json1 == null && json2 == null) {
            return true;
        } else if ((json1 != null && json2 == null) || (json1 == null && json2 != null)) {
            return false;
        }
        if (json1.length() != json2.length()) {
            return false;
        }

        for (String json1key : json1.keySet()) {
            Object value1 = json1.opt(json1key);
            Object value2 = json2.opt(json1key);
            if (value1 == null && value2 == null) {
                continue;
            } else if ((value1 != null && value2 == null) || (value1 == null && value2 != null)) {
                return false;
            }
            // Runtime classes must match exactly, so an Integer 1 and a Long 1 compare unequal
            // even though they are numerically the same.
            if (!value1.getClass().equals(value2.getClass())) {
                return false;
            }
            if (value1 instanceof JSONObject) {
                if (!compareJson((JSONObject) value1, (JSONObject) value2)) {
                    return false;
                }
            } else if (value1 instanceof JSONArray) {
                if (!compareJson((JSONArray) value1, (JSONArray) value2)) {
                    return false;
                }
            } else {
                if (!compareJson(value1, value2)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean compareJson(JSONArray json1, JSONArray json2) {
        if (json1 == null && json2 == null) {
            return true;
        } else if ((json1 != null && json2 == null) || (json1 == null && json2 != null)) {
            return false;
        }
        if (json1.length() != json2.length()) {
            return false;
        }

        // Elements are compared pairwise in order, so the same values in a different order are
        // unequal; a null element on either side fails at once.
        for (int i = 0; i < json1.length(); i++) {
            Object value1 = json1.opt(i);
            Object value2 = json2.opt(i);
            if (value1 == null || value2 == null) {
                return false;
            }
            if (!value1.getClass().equals(value2.getClass())) {
                return false;
            }
            if (value1 instanceof JSONObject) {
                if (!compareJson((JSONObject) value1, (JSONObject) value2)) {
                    return false;
                }
            } else if (value1 instanceof JSONArray) {
                if (!compareJson((JSONArray) value1, (JSONArray) value2)) {
                    return false;
                }
            } else {
                if (!compareJson(value1, value2)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scalars such as strings, numbers and booleans fall back to their own equals().
     */
    private boolean compareJson(Object value1, Object value2) {
        if (value1 == null && value2 == null) {
            return true;
        } else if ((value1 != null && value2 == null) ||
                (value1 == null && value2 != null)) {
            return false;
        }
        return value1.equals(value2);
    }
}
