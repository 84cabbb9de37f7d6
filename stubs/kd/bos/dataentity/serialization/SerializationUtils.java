// Stand-in for the host platform's API: serialization of objects to text.
package kd.bos.dataentity.serialization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    /** The object as JSON (its bean properties), Base64-encoded from UTF-8. */
    public static String serializeToBase64(Object obj) {
        String json = JSON.toJSONString(obj);
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
