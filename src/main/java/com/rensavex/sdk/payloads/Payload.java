/*
 * Base for payloads bound to a collector id, which report whether they changed and serialize to
 * JSON, optionally resetting.
 */
package com.rensavex.sdk.payloads;

import org.json.JSONObject;

public abstract class Payload {
    private final String collectorId;

    public Payload(String collectorId) {
        this.collectorId = collectorId;
    }

    public String getCollectorId() {
        return collectorId;
    }

    public abstract boolean changed();

    public abstract JSONObject toJson(boolean reset);
}
