/*
 * Plays the app's UI, and no more: starts MainActivity under Robolectric as Android would, sends
 * the call named by -Dcall with the JSON arguments of -Dargs on its channel, waits for the answer
 * while the executor works, and prints it. JSON numbers stay numbers and arrays become Lists; the
 * "mask" argument names a file whose bytes are sent.
 */

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.il.cymevo.scanflow.scanflow.MainActivity;

import invocation.ChannelCall;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import scan.ScanCallback;

@RunWith(RobolectricTestRunner.class)
public class ScanCall {
    private String answer;

    @Test
    public void send() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject json = new JSONObject(System.getProperty("args", "{}"));
        Map<String, Object> arguments = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (key.equals("mask")) {
                value = Files.readAllBytes(Paths.get((String) value));
            } else if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(((JSONArray) value).get(i));
                }
                value = list;
            }
            arguments.put(key, value);
        }
        activity.messenger.send(MainActivity.CHANNEL, new ChannelCall(System.getProperty("call"), arguments),
                new ScanCallback() {
                    @Override
                    public void success(Object result) {
                        answer = "success: " + result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answer = "error: " + code + ": " + message;
                    }

                    @Override
                    public void notImplemented() {
                        answer = "not implemented";
                    }
                });
        while (answer == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        System.out.println(answer);
    }
}
