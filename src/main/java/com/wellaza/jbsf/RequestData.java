/*
 * Holds one request's path, method and parsed parameters, plus the values of a fixed set of
 * headers. The header values are stored in an array indexed by each HttpHeaderName constant's
 * ordinal. getHeader returns null until readHeaders has stored a value, and readHeaders throws a
 * missing-input error naming the header if any one is absent.
 */
package com.wellaza.jbsf;

import com.wellaza.jbsf.errors.JbsfErrorDetailsException;
import com.wellaza.jbsf.errors.JbsfException;

import com.wellaza.jbsf.http.HttpHeaderName;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.Map;

public class RequestData {

    /**
     * The array size is taken once, when the class loads, from the header list.
     */
    private static int headerCount = HttpHeaderName.all().length;

    private String path;
    private String method;
    private Map<String, ?> parameters;
    private String[] headerValues = new String[headerCount];

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, ?> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, ?> parameters) {
        this.parameters = parameters;
    }

    /**
     * Headers read before an absent one are already stored when the exception stops the loop.
     */
    public void readHeaders(HttpHeaders headers) {
        for (HttpHeaderName hh : HttpHeaderName.all()) {
            headerValues[hh.ordinal()] = requireHeader(headers, hh.getHeaderName());
        }
    }

    public String getHeader(HttpHeaderName header) {
        return headerValues[header.ordinal()];
    }

    private static String requireHeader(HttpHeaders headers, String name) {
        String value = headers.get(name);
        if (value == null) {
            throw new JbsfErrorDetailsException(JbsfException.MISSING_INPUT_ERROR_CODE, JbsfException.INPUT_ERROR_NUMBER, "headers", name);
        }
        return value;
    }
}
