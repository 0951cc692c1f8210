package com.rensavex.sdk.types;

import org.json.JSONObject;

/**
 * Handed in by the SDK's caller: the metadata JSON of an attribute's data type.
 */
public interface DataType {
    JSONObject toJson();
}
