/*
 * Tests DictionaryPayload through add, changed and toJson: add's result for new, identical and
 * changed metadata, JSON nested by vertex, then type, then attribute name, the reset flag,
 * concurrent calls, and the equality rules add applies to metadata.
 */
package com.rensavex.sdk.payloads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rensavex.sdk.payloads.DictionaryPayload.Type;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DictionaryPayloadTest {
    /**
     * Each call builds a new object, so equal units give equal but separate metadata.
     */
    private static JSONObject unit(String unit) {
        return new JSONObject().put("type", "gauge").put("unit", unit);
    }

    /** Adds first, then second, for the same attribute and returns what the second add() says. */
    private static boolean addsAgain(JSONObject first, JSONObject second) {
        DictionaryPayload payload = new DictionaryPayload("c");
        payload.add("v", Type.VERTEX, "a", () -> first);
        // Each supplier returns the very object the test built, so add compares exactly these two.
        return payload.add("v", Type.VERTEX, "a", () -> second);
    }

    @Test
    void addTellsNewChangedAndIdenticalMetadataApart() {
        DictionaryPayload payload = new DictionaryPayload("c");
        assertFalse(payload.changed());
        assertTrue(payload.add("v1", Type.TIMESERIES, "cpu", () -> unit("percent")));
        assertTrue(payload.changed());
        // A separate but equal metadata object counts as unchanged, while the next call's
        // different unit counts as a change and replaces the stored metadata.
        assertFalse(payload.add("v1", Type.TIMESERIES, "cpu", () -> unit("percent")));
        assertTrue(payload.add("v1", Type.TIMESERIES, "cpu", () -> unit("ratio")));
        assertEquals("ratio", payload.toJson(false).getJSONObject("dictionary")
                .getJSONObject("v1").getJSONObject("timeseries").getJSONObject("cpu").getString("unit"));
    }

    @Test
    void toJsonWithoutResetNestsAndKeeps() {
        DictionaryPayload payload = new DictionaryPayload("c");
        // An empty payload still serializes with an empty dictionary object.
        assertEquals("{\"dictionary\":{}}", payload.toJson(false).toString());
        payload.add("v1", Type.VERTEX, "os", () -> unit("none"));
        payload.add("v1", Type.TIMESERIES, "cpu", () -> unit("percent"));
        payload.add("v2", Type.TIMESERIES, "mem", () -> unit("bytes"));
        JSONObject expected = new JSONObject().put("dictionary", new JSONObject()
                .put("v1", new JSONObject()
                        .put("vertex", new JSONObject().put("os", unit("none")))
                        .put("timeseries", new JSONObject().put("cpu", unit("percent"))))
                .put("v2", new JSONObject()
                        .put("timeseries", new JSONObject().put("mem", unit("bytes")))));
        assertTrue(expected.similar(payload.toJson(false)));
        // Equal results from two calls, with changed still true, show that toJson(false) keeps the
        // entries.
        assertTrue(expected.similar(payload.toJson(false)));
        assertTrue(payload.changed());
    }

    @Test
    void toJsonWithResetEmptiesThePayload() {
        Payload payload = new DictionaryPayload("c");
        DictionaryPayload dictionaryPayload = (DictionaryPayload) payload;
        dictionaryPayload.add("v1", Type.VERTEX, "os", () -> unit("none"));
        // toJson(true) returns the entries, then empties the payload and clears changed, so the
        // same add afterwards counts as new again.
        assertTrue(payload.toJson(true).getJSONObject("dictionary").has("v1"));
        assertFalse(payload.changed());
        assertEquals("{\"dictionary\":{}}", payload.toJson(false).toString());
        assertTrue(dictionaryPayload.add("v1", Type.VERTEX, "os", () -> unit("none")));
        assertTrue(payload.changed());
    }

    @Test
    void addAndToJsonFromOtherThreadsLoseNothing() throws Exception {
        DictionaryPayload payload = new DictionaryPayload("c");
        AtomicReference<JSONObject> sent = new AtomicReference<>();
        Thread sender = new Thread(() -> sent.set(payload.toJson(true)));
        // The supplier starts a sender calling toJson(true) and waits up to 200 ms for it, so the
        // later assertion passes only if that serialization includes the entry whose add is still
        // in progress.
        payload.add("v1", Type.VERTEX, "os", () -> {
            sender.start();
            try {
                sender.join(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return unit("none");
        });
        sender.join();
        assertTrue(sent.get().getJSONObject("dictionary").getJSONObject("v1").getJSONObject("vertex").has("os"));

        // One thread adds 20000 distinct names while this thread keeps serializing without reset;
        // the exact final count requires that no add is lost.
        Thread adder = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                payload.add("v1", Type.TIMESERIES, "m" + i, () -> unit("none"));
            }
        });
        adder.start();
        while (adder.isAlive()) {
            payload.toJson(false);
        }
        assertEquals(20000, payload.toJson(false).getJSONObject("dictionary")
                .getJSONObject("v1").getJSONObject("timeseries").length());
    }

    @Test
    void comparisonRulesBehindAdd() {
        // An int 1 and a long 1 count as different metadata.
        assertTrue(addsAgain(new JSONObject().put("n", 1), new JSONObject().put("n", 1L)));
        // A differing nested object, array element, key name or extra key each counts as a change.
        assertTrue(addsAgain(new JSONObject().put("o", unit("a")), new JSONObject().put("o", unit("b"))));
        assertTrue(addsAgain(new JSONObject().put("l", new JSONArray().put(1).put(2)),
                new JSONObject().put("l", new JSONArray().put(1).put(3))));
        assertTrue(addsAgain(new JSONObject().put("x", 1), new JSONObject().put("y", 1)));
        assertTrue(addsAgain(new JSONObject().put("x", 1), new JSONObject().put("x", 1).put("y", 2)));
        // Separately built but equal nested objects and arrays count as identical.
        assertFalse(addsAgain(
                new JSONObject().put("o", unit("a")).put("l", new JSONArray().put(unit("b")).put(new JSONArray().put(1))),
                new JSONObject().put("o", unit("a")).put("l", new JSONArray().put(unit("b")).put(new JSONArray().put(1)))));
    }
}
