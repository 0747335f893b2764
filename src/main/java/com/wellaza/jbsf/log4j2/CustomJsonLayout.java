/*
 * Turns each Log4j event into one JSON object built from the event's level (as a number), its
 * message, a UTC timestamp, any thrown error and the thread name. It also adds fields read from
 * the current LogContext. A MapMessage contributes its whole map, while any other message
 * contributes its format string plus its parameters read as key/value pairs. The compact flag
 * picks single-line rather than pretty-printed Gson output, and complete adds a header, a footer
 * and leading commas so the stream forms one JSON array. Log4j builds the layout through the
 * plugin factory from configuration attributes.
 */
package com.wellaza.jbsf.log4j2;

import com.wellaza.jbsf.LogContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.util.Constants;
import org.apache.logging.log4j.message.MapMessage;
import org.apache.logging.log4j.message.Message;

/**
 * Outputs events as JSON. By default, the output is streamable. Setting "complete" to "true" wraps the output in
 * brackets.
 */
@Plugin(name = "CustomJsonLayout", category = "Core", elementType = "layout", printObject = true)
public final class CustomJsonLayout extends AbstractStringLayout {

    private static final long serialVersionUID = 1L;
    protected static final String DEFAULT_EOL = "\r\n";
    protected static final String COMPACT_EOL = "";

    protected final String eol;
    protected final boolean compact;
    protected final boolean complete;
    private final Gson gson;
    /** Events written so far; with complete set, every event after the first starts with a comma. */
    private final AtomicLong eventCount = new AtomicLong();

    private static final DateFormat DATE_FORMAT;
    static {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // ISO 8601
        DATE_FORMAT.setTimeZone(tz);
    }

    static final String CONTENT_TYPE = "application/json";

    protected CustomJsonLayout(final boolean locationInfo, final boolean properties, final boolean complete,
            final boolean compact, final boolean eventEol, final Charset charset) {
        super(charset);
        this.compact = compact;
        this.complete = complete;
        // Only compact output without eventEol gets an empty separator, so its events run together
        // on one line; every other combination ends each event with "\r\n".
        eol = compact && !eventEol ? COMPACT_EOL : DEFAULT_EOL;
        if (compact) {
            gson = new Gson();
        }
        else {
            gson = new GsonBuilder().setPrettyPrinting().create();
        }
    }

    @Override
    public String toSerializable(final LogEvent event) {

        Map<String, Object> result = new HashMap<>();

        result.put("level", getLevelValue(event.getLevel()));

        Message message = event.getMessage();
        if (message instanceof MapMessage) {
            // Map entries go in after "level", so a map key named "level" replaces it; keys such
            // as "time" or "tid" are in turn replaced by the fields put below.
            result.putAll(((MapMessage) message).getData());
        }
        else {
            String m = event.getMessage().getFormat();
            if (m != null && !m.isEmpty()) {
                result.put("message", m);
            }

            Object[] params = event.getMessage().getParameters();

            if (params != null && params.length > 0) {
                // Parameters are read as alternating key, value; the i + 1 bound drops a trailing
                // unpaired one, so ["pool size", 4, "stuck task count"] yields only {"pool size":
                // 4}.
                for (int i = 0; i + 1 < params.length; i += 2) {
                    result.put(String.valueOf(params[i]), params[i + 1]);
                }
            }
        }

        // SimpleDateFormat is not thread-safe
        synchronized (DATE_FORMAT) {
            result.put("time", DATE_FORMAT.format(new Date(event.getTimeMillis())));
        }
        if (event.getThrown() != null) {
            // The Throwable object itself is handed to Gson, which serializes it by reflection.
            result.put("error", event.getThrown());
        }

        result.put("tid", event.getThreadName());
        LogContext context = LogContext.current();
        // "name" and "parent" are added only when set, while "gid" and "taskid" are put on every
        // event.
        if (context.getSource() != null) {
            result.put("name", context.getSource());
        }
        if (context.getRecord() != null) {
            result.put("parent", context.getRecord());
        }

        result.put("gid", context.getLabel());
        result.put("taskid", context.getSequence());

        String json = gson.toJson(result);

        // getAndIncrement is atomic, so across threads exactly one event, the first, has no comma:
        // three events give json1, ",json2", ",json3", each followed by eol.
        return (complete && eventCount.getAndIncrement() > 0 ? "," : "") + json + eol;
    }

    /**
     * Maps levels to ascending numbers by severity, TRACE 10 up to ERROR 50, in steps of 10.
     */
    private static int getLevelValue(Level l) {
        if (Level.TRACE.equals(l)) {
            return 10;
        }
        if (Level.DEBUG.equals(l)) {
            return 20;
        }
        if (Level.INFO.equals(l)) {
            return 30;
        }
        if (Level.WARN.equals(l)) {
            return 40;
        }
        if (Level.ERROR.equals(l)) {
            return 50;
        }

        // FATAL and any other level
        return 60;
    }

    @Override
    public byte[] getHeader() {
        // With complete set, header and footer frame the stream as "[", eol, comma-separated
        // events, eol, "]", eol.
        if (!complete) {
            return null;
        }
        final StringBuilder buf = new StringBuilder();
        buf.append('[');
        buf.append(eol);
        return getBytes(buf.toString());
    }

    @Override
    public byte[] getFooter() {
        if (!complete) {
            return null;
        }
        // Closes the array opened by getHeader; with compact and no eventEol, eol is empty, so the
        // footer is just "]".
        return getBytes(eol + ']' + eol);
    }

    @Override
    public Map<String, String> getContentFormat() {
        final Map<String, String> result = new HashMap<>();
        result.put("version", "2.0");
        return result;
    }

    @Override
    public String getContentType() {
        // For the default charset this gives "application/json; charset=UTF-8".
        return CONTENT_TYPE + "; charset=" + this.getCharset();
    }

    @PluginFactory
    public static CustomJsonLayout createLayout(@PluginAttribute(value = "locationInfo", defaultBoolean = false) final boolean locationInfo,
            @PluginAttribute(value = "properties", defaultBoolean = false) final boolean properties,
            @PluginAttribute(value = "complete", defaultBoolean = false) final boolean complete,
            @PluginAttribute(value = "compact", defaultBoolean = false) final boolean compact,
            @PluginAttribute(value = "eventEol", defaultBoolean = false) final boolean eventEol,
            @PluginAttribute(value = "charset", defaultString = "UTF-8") final Charset charset) {
        // Each omitted attribute defaults to false, and the charset defaults to UTF-8.
        return new CustomJsonLayout(locationInfo, properties, complete, compact, eventEol, charset);
    }

    /**
     * Create a JSON Layout.
     * 
     * @return A JSON Layout.
     */
    public static CustomJsonLayout createDefaultLayout() {
        // Same as the factory with every attribute omitted: pretty-printed, streamable, one line
        // break per event.
        return new CustomJsonLayout(false, false, false, false, false, Constants.UTF_8);
    }
}
