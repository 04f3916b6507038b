/*
 * Flattens a JSON config file into two maps: string resource fields keyed by a hashed name, and
 * raw path-to-value pairs. parse must run first; it clears both maps, then toResValues walks the
 * tree, building each leaf's path by joining object keys with '/'. toName then hashes that path
 * into the resource name. For {"client":{"package_name":"x"}} the path is /client/package_name,
 * mapped to x in both maps.
 */
package com.huawei.agconnect.agcp;

import com.android.builder.internal.ClassFieldImpl;
import com.android.builder.model.ClassField;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.huawei.agconnect.config.impl.Hex;
import com.huawei.agconnect.config.impl.SHA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.gradle.api.logging.Logging;

class ConfigParser {
    private static final char PATH_SEPARATOR = '/';
    private static final String RES_NAME_PREFIX = "agc_";
    private static final String RES_TYPE_STRING = "string";

    private JsonElement rootJsonElement;
    /**
     * Resource fields hold plain values here; encryption happens only later, in SecurityConfig.
     */
    private final Map<String, ClassField> mValues = Maps.newHashMap();
    /**
     * Keyed by the unhashed path, which is the form UploadBackend looks values up by.
     */
    private final Map<String, String> mappingValues = Maps.newHashMap();

    void parse(File config)
            throws FileNotFoundException, UnsupportedEncodingException, NoSuchAlgorithmException, JsonParseException {
        mValues.clear();
        mappingValues.clear();
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(config), "UTF-8");
            JsonParser jsonParser = new JsonParser();
            JsonElement root = jsonParser.parse(reader);
            rootJsonElement = root;
            toResValues(root, "");
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    JsonElement getRootJsonElement() {
        return rootJsonElement;
    }

    Map<String, ClassField> getValues() {
        return mValues;
    }

    Map<String, String> getMappingValues() {
        return mappingValues;
    }

    /**
     * Hashes the path the same way parse did and returns the stored plain value, or an empty
     * string when the path is unknown or hashing fails.
     */
    String getValue(String path) {
        try {
            path = toName(path);
        } catch (Exception e) {
            return "";
        }
        ClassField res = mValues.get(path);
        if (res != null) {
            return res.getValue();
        }
        return "";
    }

    private void toResValues(JsonElement element, String path)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Only objects recurse; arrays, primitives and nulls each become one leaf, and an empty
        // object adds nothing.
        if (element.isJsonObject()) {
            JsonObject jsonObj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
                toResValues(entry.getValue(), path + PATH_SEPARATOR + entry.getKey());
            }
        } else {
            String key = toName(path);
            String value = toValue(element);
            // The value may hold a secret, so only the key and path are logged.
            Logging.getLogger(this.getClass()).info("--I- " + key + "(" + path + ")");
            mValues.put(key, new ClassFieldImpl(RES_TYPE_STRING, key, value));
            mappingValues.put(path, value);
        }
    }

    static String toName(String path) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The name is agc_ followed by the hex-encoded SHA-256 of the UTF-8 path; the same path
        // always yields the same name, which is what lets getValue find entries.
        return RES_NAME_PREFIX + Hex.encodeHexString(SHA.sha256(path.getBytes("UTF-8"))); // SHA-256
    }

    private static String toValue(JsonElement element) {
        try {
            // When getAsString throws, the element's JSON text is stored instead, so leaves such
            // as multi-element arrays keep their content.
            return element.getAsString();
        } catch (Exception e) {
            return element.toString();
        }
    }
}
