/*
 * Holds the wire format shared by the call classes: requests arrive and outcomes leave as Base64
 * text of Java-serialized objects. deserialize reads one object while admitting only classes under
 * com.unboundid., java.lang. or java.util. and primitive arrays, serialize reverses the encoding,
 * and createResponse wraps an outcome as JSON with an error flag and the encoded body.
 */
package io.quasalia.ldap.writer.call;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public interface WriteCall {

    /**
     * Malformed Base64 throws IllegalArgumentException from the decoder, which is unchecked and
     * not among the declared exceptions.
     */
    static Object deserialize(String serializedObject) throws IOException, ClassNotFoundException {
        try(ByteArrayInputStream bis = new ByteArrayInputStream(
            Base64.getDecoder().decode(serializedObject))) {
            try(ObjectInputStream ois = new ObjectInputStream(bis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    String elementName = name;
                    // Array names are reduced to their element type, e.g.
                    // [Lcom.unboundid.ldap.sdk.Control; loses the bracket here and then the L and
                    // semicolon, leaving a name the prefix check accepts.
                    while (elementName.startsWith("[")) {
                        elementName = elementName.substring(1);
                    }
                    if (elementName.startsWith("L") && elementName.endsWith(";")) {
                        elementName = elementName.substring(1, elementName.length() - 1);
                    } else if (!elementName.equals(name) && elementName.length() == 1) {
                        return super.resolveClass(desc);
                    }
                    if (elementName.startsWith("com.unboundid.")
                        || elementName.startsWith("java.lang.")
                        || elementName.startsWith("java.util.")) {
                        return super.resolveClass(desc);
                    }
                    throw new InvalidClassException(name, "Unsupported class in LDAP request");
                }
            }) {
                return ois.readObject();
            }
        }
    }

    static String serialize(Object objectToSerialize) throws IOException {
        try(ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            try(ObjectOutputStream os = new ObjectOutputStream(bos)) {
                os.writeObject(objectToSerialize);
                // serialize object to String to include in the json response
                return Base64.getEncoder().encodeToString(bos.toByteArray());
            }
        }
    }

    /**
     * The fallback body is the exception message as plain text rather than Base64, so readers must
     * check error first; org.json's put drops a null message, leaving no body.
     */
    static JSONObject createResponse(Boolean error, Object responseObject) {
        try {
            JSONObject response = new JSONObject();
            response.put("error", error);
            response.put("body", serialize(responseObject));
            return response;
        } catch (JSONException | IOException requestException) {
            JSONObject errorResponse = new JSONObject();
            errorResponse.put("error", Boolean.TRUE);
            errorResponse.put("body", requestException.getMessage());
            return errorResponse;
        }
    }

    JSONObject execute(String dcHeader);

    void setWriteRequestTimeout(Integer writeRequestTimeout);
}
