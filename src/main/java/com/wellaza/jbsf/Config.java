/*
 * Binds a key-value map onto the public annotated fields of a configuration object by reflection,
 * either from the service configuration or from a request body. bind calls bindFields, which finds
 * each field's key and hands the raw value to convertValue. convertValue applies the annotation's
 * accept, default and required rules, then parses the value to the field's type. It calls
 * bindFields again for a nested map and calls itself for each list element. A parse failure
 * becomes an input error that names the source and the key and carries the expected type.
 */
package com.wellaza.jbsf;

import com.wellaza.jbsf.errors.JbsfErrorDetailsException;
import com.wellaza.jbsf.errors.JbsfException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class Config {

    /**
     * There is no default here, so a configuration without this key raises a missing-input error.
     */
    @ConfigProperty(acceptedInConfig = true, requiredInBody = false, requiredInConfig = true, acceptedInBody = false)
    public String address;

    /**
     * The default is applied before the required check, so a missing port becomes 12345 and never
     * raises a missing-input error; logLevel and logFileLocation work the same way.
     */
    @ConfigProperty(acceptedInConfig = true, requiredInBody = false, requiredInConfig = true, acceptedInBody = false, defaultValue = "12345")
    public int port;

    @ConfigProperty(acceptedInConfig = true, requiredInBody = false, requiredInConfig = false, acceptedInBody = false, defaultValue = "300")
    public int requestTimeoutSeconds = 300;

    @ConfigProperty(acceptedInConfig = true, requiredInBody = false, requiredInConfig = true, acceptedInBody = false, defaultValue = "10")
    public int logLevel;

    @ConfigProperty(acceptedInConfig = true, requiredInBody = false, requiredInConfig = true, acceptedInBody = false, defaultValue = "./jbsf.log")
    public String logFileLocation;

    /**
     * Returns the converted value, or null to tell bindFields to leave the field unchanged; toBody
     * picks which annotation flags apply and whether errors say "body" or "config".
     */
    private static Object convertValue(Object value, Class<?> type, ConfigProperty cp, String name,
            boolean toBody) {
        if (cp == null) {
            return null;
        }

        // A field not accepted from the current source is skipped silently, even when the map
        // holds a value for it.
        if (!cp.acceptedInConfig() && !toBody) {
            return null;
        }

        if (!cp.acceptedInBody() && toBody) {
            return null;
        }

        // Defaults are strings and go through the same parsing as real values, e.g. a missing port
        // gives "12345" and then 12345; array fields never get a default.
        if (value == null && !type.isArray() && cp.defaultValue() != null
                && !cp.defaultValue().isEmpty()) {
            value = cp.defaultValue();
        }

        // Status 480 with the source ("body" or "config") and the parameter's name.
        if (value == null && toBody && cp.requiredInBody()) {
            throw new JbsfErrorDetailsException(JbsfException.MISSING_INPUT_ERROR_CODE, JbsfException.INPUT_ERROR_NUMBER, "body", name);
        }
        if (value == null && !toBody && cp.requiredInConfig()) {
            throw new JbsfErrorDetailsException(JbsfException.MISSING_INPUT_ERROR_CODE, JbsfException.INPUT_ERROR_NUMBER, "config", name);
        }

        Object result = null;
        String strValue = null;
        if (value != null) {
            strValue = String.valueOf(value);
            String typeDescription = "";
            try {
                // Enum text must match a constant name exactly. On failure the accepted names are
                // listed, e.g. one of "A", "B", and the NumberFormatException reaches the shared
                // catch below.
                if (type.isEnum()) {
                    try {
                        result = Enum.valueOf((Class<Enum>) type, strValue);
                    } catch (IllegalArgumentException e) {
                        StringBuilder oneOf = new StringBuilder();
                        for (Object constant : type.getEnumConstants()) {
                            if (oneOf.length() > 0) {
                                oneOf.append(", ");
                            }
                            oneOf.append("\"").append(constant).append("\"");
                        }
                        typeDescription = "one of " + oneOf.toString();
                        throw new NumberFormatException();
                    }
                } else if (type.isArray()) {
                    typeDescription = "array";
                    // Only an ArrayList is accepted. Each element is converted with the component
                    // type and the same annotation, so a bad element reports the element's type,
                    // e.g. ["1", "x"] for int[] reports "integer". That error passes through this
                    // catch unchanged because it is not a NumberFormatException.
                    if (value instanceof ArrayList<?>) {
                        ArrayList<?> listValue = (ArrayList<?>) value;
                        result = Array.newInstance(type.getComponentType(), listValue.size());

                        for (int i = 0; i < listValue.size(); i++) {
                            Object element = listValue.get(i);
                            Array.set(
                                    result,
                                    i,
                                    convertValue(element, type.getComponentType(), cp, name, toBody));
                        }
                    } else {
                        throw new NumberFormatException(); // reported as an invalid type
                    }
                } else if (type.equals(Integer.class) || type.equals(int.class)) {
                    // Strips a trailing ".0" so whole numbers read as doubles still parse, e.g.
                    // 8080.0 becomes "8080"; 8080.5 still fails as an invalid integer.
                    if (strValue.endsWith(".0")) {
                        strValue = strValue.substring(0, strValue.length() - 2);
                    }
                    typeDescription = "integer";
                    result = Integer.parseInt(strValue);
                } else if (type.equals(Double.class) || type.equals(double.class)) {
                    typeDescription = "number";
                    result = Double.parseDouble(strValue);
                } else if (type.equals(Float.class) || type.equals(float.class)) {
                    typeDescription = "number";
                    result = Float.parseFloat(strValue);
                } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
                    // parseBoolean never throws: "TRUE" gives true, and any other text, such as
                    // "yes", gives false.
                    result = Boolean.parseBoolean(strValue);
                } else if (type.equals(String.class)) {
                    result = strValue;
                } else {
                    typeDescription = type.getSimpleName();
                    // A map value builds a new instance through the type's no-argument constructor
                    // and is bound with the same toBody; a failure to instantiate becomes an
                    // InternalError.
                    if (value instanceof Map) { // assume sub-config
                        result = type.newInstance();
                        bindFields(result, (Map<String, ?>) value, toBody);
                    } else {
                        throw new NumberFormatException(); // reported as an invalid type
                    }
                }
            } catch (NumberFormatException e) {
                // The typeDescription set before the failure becomes the expected "type" entry; it
                // keeps its initial value for branches that set none.
                JbsfErrorDetailsException e2 =
                        new JbsfErrorDetailsException(JbsfException.INVALID_INPUT_ERROR_CODE, JbsfException.INPUT_ERROR_NUMBER, toBody ? "body" : "config", name);
                e2.getJbsfError().getErrorDetails().setExpectedEntry("type", typeDescription);
                throw e2;
            } catch (InstantiationException e) {
                throw new JbsfException("InternalError",
                        "Unsupported property type: " + type.getSimpleName());
            } catch (IllegalAccessException e) {
                throw new JbsfException("InternalError",
                        "Unsupported property type: " + type.getSimpleName());
            }
        }

        return result;
    }

    /**
     * Fields without the annotation get null from convertValue and keep their values. A null map
     * makes every annotated field fall back to its default or to a missing-input error.
     */
    private static void bindFields(Object obj, Map<String, ?> values, boolean toBody) {
        for (Field field : obj.getClass().getFields()) {
            ConfigProperty cp = field.getAnnotation(ConfigProperty.class);

            // The annotation's name is the map key; when that name is empty, the Java field name
            // is used.
            String name =
                    (values != null && cp != null ?
                            cp.name() :
                            null);
            if (name == null || name.isEmpty()) {
                name = field.getName();
            }

            Object value =
                    convertValue(
                            (values != null && cp != null ?
                                    values.get(name) :
                                    null), field.getType(), cp, name, toBody);
            // Field.set unboxes wrappers such as Integer into primitive fields; a null result
            // keeps the field's current value.
            if (value != null) {
                try {
                    field.set(obj, value);
                } catch (IllegalArgumentException e) {
                    throw new JbsfException(e);
                } catch (IllegalAccessException e) {
                    throw new JbsfException(e);
                }
            }

        }
    }

    /**
     * Populate the configuration data from a key-value collection. Property fields in subclasses
     * will be populated from keys or attributes with matching names.
     * 
     * @param values
     *            Collection of key-value pairs (either received from a request body, or user-defined
     *            configuration collection file).
     * @param toBody
     *            True if the values come from a request body, false if they come from the
     *            configuration.
     * @throws JbsfErrorDetailsException
     *             The configuration data was misformatted or it contains invalid entries.
     */
    final void bind(Map<String, ?> values, boolean toBody) {
        bindFields(this, values, toBody);
    }
}
