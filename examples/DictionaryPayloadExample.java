/*
 * Builds a dictionary payload for two hosts, each with one vertex and one timeseries attribute,
 * then prints what re-adding identical metadata returns, the JSON with and without reset, and the
 * changed flag afterwards.
 */
import com.rensavex.sdk.payloads.DictionaryPayload;
import com.rensavex.sdk.payloads.DictionaryPayload.Type;
import com.rensavex.sdk.types.DataType;

import org.json.JSONObject;

public class DictionaryPayloadExample {
    public static void main(String[] args) {
        DictionaryPayload payload = new DictionaryPayload("collector-1");
        DataType gauge = () -> new JSONObject().put("type", "gauge").put("unit", "percent");
        DataType text = () -> new JSONObject().put("type", "string");

        payload.add("host-a", Type.VERTEX, "os", text);
        payload.add("host-a", Type.TIMESERIES, "cpu", gauge);
        payload.add("host-b", Type.VERTEX, "os", text);
        payload.add("host-b", Type.TIMESERIES, "memory", gauge);
        // The metadata here is equal to what was already stored for this attribute, so the printed
        // result shows how add treats a repeat.
        System.out.println("re-add identical cpu: " + payload.add("host-a", Type.TIMESERIES, "cpu", gauge));

        System.out.println("toJson(false): " + payload.toJson(false));
        // The earlier toJson(false) kept the entries, so this call still prints them before
        // resetting.
        System.out.println("toJson(true):  " + payload.toJson(true));
        System.out.println("changed() after reset: " + payload.changed());
    }
}
