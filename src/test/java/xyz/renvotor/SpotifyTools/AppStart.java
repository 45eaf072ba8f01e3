package xyz.renvotor.SpotifyTools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Starts the app in its host, Robolectric, and runs the steps given in -Dsteps, separated by ';':
 * METHOD or METHOD=JSON calls the channel as Dart would; paired=NAME,NAME, plug, unplug, acl=NAME
 * and a2dp=NAME act as the phone's devices. Run: mvn -q test -Dtest=AppStart -Dsteps='status'
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            String[] parts = step.split("=", 2);
            String name = parts[0];
            String value = parts.length > 1 ? parts[1] : null;
            switch (name) {
                case "paired":
                    host.paired(value.split(","));
                    break;
                case "plug":
                    host.plug(1);
                    break;
                case "unplug":
                    host.plug(0);
                    break;
                case "acl":
                    host.acl(value);
                    break;
                case "a2dp":
                    host.a2dp(value, android.bluetooth.BluetoothProfile.STATE_CONNECTED);
                    break;
                default:
                    System.out.println(name + " -> " + host.call(name, value == null ? null : fromJson(new JSONTokener(value).nextValue())));
                    continue;
            }
            System.out.println(step + " -> play presses: " + host.playPresses());
        }
    }

    /** A JSON object becomes a Map, an array an ArrayList of strings; other values stay. */
    private static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        }
        return json;
    }
}
