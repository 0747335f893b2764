/*
 * Sets up log4j's output file and root level, and wraps a log4j Logger so that each Logger method
 * is passed unchanged to the wrapped instance. configureLogging resolves %NAME% tokens in the path
 * and builds a dated rollover pattern. It publishes both as system properties, reloads the logger
 * context, then sets the root level from a numeric trace level. The instance side adds helpers
 * that log request and task events at info level through the varargs info overload.
 */
package com.wellaza.jbsf;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.MessageFactory;

public class LoggerWrapper implements Logger {

    /**
     * Configure the logging system using the provided logging parameters
     * 
     * @param logLevel
     *            The trace level used to pick the log4j level
     * @param logFileLocation
     *            The log file path; %NAME% tokens are resolved as environment variables and
     *            rolled-over files get '%d{yyyy-MM-dd}' inserted before the extension
     */
    public static void configureLogging(int logLevel, String logFileLocation) {
        // Resolve tokens in path
        String tokenLogFilePath = logFileLocation.replaceAll("\\%(.*?)\\%", "\\${env:$1}");
        // The regex is non-greedy, so "%LOGS%/%APP%.log" becomes "${env:LOGS}/${env:APP}.log"; a
        // lone % with no closing partner is left as it is.
        File logFile = new File(tokenLogFilePath);
        String filePattern = "";
        String logFileName = logFile.getName();
        // The extension starts at the first dot of the file name alone, so dots in directory names
        // do not count: "./jbsf.log" gives "./jbsf.%d{yyyy-MM-dd}.log" and "app.tar.gz" gives
        // "app.%d{yyyy-MM-dd}.tar.gz".
        int extensionIndex = logFileName.indexOf('.');
        if (extensionIndex > -1) {
            String extension = logFileName.substring(extensionIndex + 1, logFileName.length());
            // Cutting extension.length() characters off the full path keeps the dot, so the date
            // sits between that dot and a new one added before the extension.
            filePattern =
                    tokenLogFilePath.substring(0, tokenLogFilePath.length() - extension.length())
                            + "%d{yyyy-MM-dd}." + extension;
        } else {
            // With no dot, the date is appended, e.g. "jbsf" gives "jbsf.%d{yyyy-MM-dd}".
            filePattern = tokenLogFilePath + ".%d{yyyy-MM-dd}";
        }
        // These are JVM-wide properties set before the reconfigure below, so a configuration that
        // refers to these names reads the new values when it reloads; calling this method again
        // overwrites them.
        System.setProperty("com.wellaza.jbsf.log4j2.filename", tokenLogFilePath);
        System.setProperty("com.wellaza.jbsf.log4j2.filepattern", filePattern);

        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration();

        // reconfigure to pick up the new file properties
        context.reconfigure();

        // reacquire context and config to reflect new appender
        context = (LoggerContext) LogManager.getContext(false);
        // The context is fetched again after reconfigure so the level is set on the configuration
        // just loaded rather than the one it replaced.
        Configuration logConfig = context.getConfiguration();

        // calculate the log4j level based on the input trace level
        Level log4jLevel;
        // Each band of ten picks one level: below 20 is TRACE, 20 to 29 DEBUG, 30 to 39 INFO, 40
        // to 49 WARN, 50 to 59 ERROR, and 60 or more FATAL. For example, Config's logLevel default
        // of 10 gives TRACE, and any negative value also gives TRACE.
        if (logLevel < 20) {
            log4jLevel = Level.TRACE;
        } else if (logLevel < 30) {
            log4jLevel = Level.DEBUG;
        } else if (logLevel < 40) {
            log4jLevel = Level.INFO;
        } else if (logLevel < 50) {
            log4jLevel = Level.WARN;
        } else if (logLevel < 60) {
            log4jLevel = Level.ERROR;
        } else {
            log4jLevel = Level.FATAL;
        }

        // Set level on the root logger and update
        logConfig.getLoggerConfig("").setLevel(log4jLevel);
        // A level change on a LoggerConfig only reaches existing loggers once updateLoggers runs.
        context.updateLoggers();
    }

    /**
     * Records the accept event with a map of method, port and path; the path key carries the
     * queryString argument and port is boxed to Integer. The call matches info(String, Object...),
     * so the event name, the true flag, "req" and the map all travel as parameters.
     */
    public void logRequestAccepted(final String method, final int port, final String queryString) {
        Map<String, Object> req = new HashMap<String, Object>();
        req.put("method", method);
        req.put("port", port);
        req.put("path", queryString);
        info("", "reqAccepted", true, "req", req);
    }

    /**
     * The request object is passed as a parameter after the event name; this class does no
     * formatting of its own.
     */
    public void logRequestInput(Object request) {
        info("", "reqInput", request);
    }

    /**
     * Logs the event name and a true flag as parameters, at info level like the other helpers.
     */
    public void logResponseSent() {
        info("", "resSent", true);
    }

    /**
     * Nothing links this call to logTaskEnd; any pairing of begin and end must be done by the
     * caller.
     */
    public void logTaskBegin() {
        info("", "taskBegin", true);
    }

    public void logTaskEnd() {
        info("", "taskEnd", true);
    }

    /**
     * Set once by the constructor and never reassigned; every Logger method below routes to it.
     */
    private Logger delegate;

    /**
     * The wrapper adds nothing per call, so level checks and message formatting happen in the
     * given logger.
     */
    public LoggerWrapper(Logger delegate) {
        this.delegate = delegate;
    }

    /**
     * catching records a caught exception; both overloads pass the level, or no level, through
     * unchanged.
     */
    @Override
    public void catching(Level level, Throwable t) {
        delegate.catching(level, t);

    }

    @Override
    public void catching(Throwable t) {
        delegate.catching(t);

    }

    /**
     * The debug overloads cover marker or no marker, Message, Object or String payloads, and with
     * or without a Throwable or format parameters; each is a direct pass-through.
     */
    @Override
    public void debug(Marker marker, Message msg) {
        delegate.debug(marker, msg);

    }

    @Override
    public void debug(Marker marker, Message msg, Throwable t) {
        delegate.debug(marker, msg, t);

    }

    @Override
    public void debug(Marker marker, Object message) {
        delegate.debug(marker, message);

    }

    @Override
    public void debug(Marker marker, Object message, Throwable t) {
        delegate.debug(marker, message, t);

    }

    @Override
    public void debug(Marker marker, String message) {
        delegate.debug(marker, message);

    }

    @Override
    public void debug(Marker marker, String message, Object... params) {
        delegate.debug(marker, message, params);

    }

    @Override
    public void debug(Marker marker, String message, Throwable t) {
        delegate.debug(marker, message, t);

    }

    @Override
    public void debug(Message msg) {
        delegate.debug(msg);

    }

    @Override
    public void debug(Message msg, Throwable t) {
        delegate.debug(msg, t);

    }

    @Override
    public void debug(Object message) {
        delegate.debug(message);

    }

    @Override
    public void debug(Object message, Throwable t) {
        delegate.debug(message, t);

    }

    @Override
    public void debug(String message) {
        delegate.debug(message);

    }

    @Override
    public void debug(String message, Object... params) {
        delegate.debug(message, params);

    }

    @Override
    public void debug(String message, Throwable t) {
        delegate.debug(message, t);

    }

    /**
     * entry and exit trace method flow; the varargs array is handed on as the same array.
     */
    @Override
    public void entry() {
        delegate.entry();

    }

    @Override
    public void entry(Object... params) {
        delegate.entry(params);

    }

    /**
     * The error overloads mirror debug. For a delegate that inherits the root level, output
     * appears for any logLevel below 60, since those map to ERROR or lower.
     */
    @Override
    public void error(Marker marker, Message msg) {
        delegate.error(marker, msg);

    }

    @Override
    public void error(Marker marker, Message msg, Throwable t) {
        delegate.error(marker, msg, t);

    }

    @Override
    public void error(Marker marker, Object message) {
        delegate.error(marker, message);

    }

    @Override
    public void error(Marker marker, Object message, Throwable t) {
        delegate.error(marker, message, t);

    }

    @Override
    public void error(Marker marker, String message) {
        delegate.error(marker, message);

    }

    @Override
    public void error(Marker marker, String message, Object... params) {
        delegate.error(marker, message, params);

    }

    @Override
    public void error(Marker marker, String message, Throwable t) {
        delegate.error(marker, message, t);

    }

    @Override
    public void error(Message msg) {
        delegate.error(msg);

    }

    @Override
    public void error(Message msg, Throwable t) {
        delegate.error(msg, t);

    }

    @Override
    public void error(Object message) {
        delegate.error(message);

    }

    @Override
    public void error(Object message, Throwable t) {
        delegate.error(message, t);

    }

    @Override
    public void error(String message) {
        delegate.error(message);

    }

    @Override
    public void error(String message, Object... params) {
        delegate.error(message, params);

    }

    @Override
    public void error(String message, Throwable t) {
        delegate.error(message, t);

    }

    @Override
    public void exit() {
        delegate.exit();

    }

    /**
     * Returns the delegate's result so a caller can write return log.exit(value) and log the value
     * in one step.
     */
    @Override
    public <R> R exit(R result) {
        return delegate.exit(result);
    }

    /**
     * fatal events pass at every level configureLogging can set, since FATAL is its highest
     * choice, for a delegate that inherits the root level.
     */
    @Override
    public void fatal(Marker marker, Message msg) {
        delegate.fatal(marker, msg);

    }

    @Override
    public void fatal(Marker marker, Message msg, Throwable t) {
        delegate.fatal(marker, msg, t);

    }

    @Override
    public void fatal(Marker marker, Object message) {
        delegate.fatal(marker, message);

    }

    @Override
    public void fatal(Marker marker, Object message, Throwable t) {
        delegate.fatal(marker, message, t);

    }

    @Override
    public void fatal(Marker marker, String message) {
        delegate.fatal(marker, message);

    }

    @Override
    public void fatal(Marker marker, String message, Object... params) {
        delegate.fatal(marker, message, params);

    }

    @Override
    public void fatal(Marker marker, String message, Throwable t) {
        delegate.fatal(marker, message, t);

    }

    @Override
    public void fatal(Message msg) {
        delegate.fatal(msg);

    }

    @Override
    public void fatal(Message msg, Throwable t) {
        delegate.fatal(msg, t);

    }

    @Override
    public void fatal(Object message) {
        delegate.fatal(message);

    }

    @Override
    public void fatal(Object message, Throwable t) {
        delegate.fatal(message, t);

    }

    @Override
    public void fatal(String message) {
        delegate.fatal(message);

    }

    @Override
    public void fatal(String message, Object... params) {
        delegate.fatal(message, params);

    }

    @Override
    public void fatal(String message, Throwable t) {
        delegate.fatal(message, t);

    }

    /**
     * These getters report the delegate's own level, message factory and name; no copy is held
     * here.
     */
    @Override
    public Level getLevel() {
        return delegate.getLevel();
    }

    @Override
    public MessageFactory getMessageFactory() {
        return delegate.getMessageFactory();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    /**
     * info is the level the request and task helpers use, so those events are dropped when
     * logLevel is 40 or higher on a delegate that inherits the root level.
     */
    @Override
    public void info(Marker marker, Message msg) {
        delegate.info(marker, msg);

    }

    @Override
    public void info(Marker marker, Message msg, Throwable t) {
        delegate.info(marker, msg, t);

    }

    @Override
    public void info(Marker marker, Object message) {
        delegate.info(marker, message);

    }

    @Override
    public void info(Marker marker, Object message, Throwable t) {
        delegate.info(marker, message, t);

    }

    @Override
    public void info(Marker marker, String message) {
        delegate.info(marker, message);

    }

    @Override
    public void info(Marker marker, String message, Object... params) {
        delegate.info(marker, message, params);

    }

    @Override
    public void info(Marker marker, String message, Throwable t) {
        delegate.info(marker, message, t);

    }

    @Override
    public void info(Message msg) {
        delegate.info(msg);

    }

    @Override
    public void info(Message msg, Throwable t) {
        delegate.info(msg, t);

    }

    @Override
    public void info(Object message) {
        delegate.info(message);

    }

    @Override
    public void info(Object message, Throwable t) {
        delegate.info(message, t);

    }

    @Override
    public void info(String message) {
        delegate.info(message);

    }

    @Override
    public void info(String message, Object... params) {
        delegate.info(message, params);

    }

    @Override
    public void info(String message, Throwable t) {
        delegate.info(message, t);

    }

    /**
     * The is...Enabled checks let callers skip building costly messages; they answer from the
     * delegate's current level and filters.
     */
    @Override
    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return delegate.isDebugEnabled(marker);
    }

    @Override
    public boolean isEnabled(Level level) {
        return delegate.isEnabled(level);
    }

    @Override
    public boolean isEnabled(Level level, Marker marker) {
        return delegate.isEnabled(level, marker);
    }

    @Override
    public boolean isErrorEnabled() {
        return delegate.isErrorEnabled();
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return delegate.isErrorEnabled(marker);
    }

    @Override
    public boolean isFatalEnabled() {
        return delegate.isFatalEnabled();
    }

    @Override
    public boolean isFatalEnabled(Marker marker) {
        return delegate.isFatalEnabled(marker);
    }

    @Override
    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return delegate.isInfoEnabled(marker);
    }

    @Override
    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return delegate.isTraceEnabled(marker);
    }

    @Override
    public boolean isWarnEnabled() {
        return delegate.isWarnEnabled();
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return delegate.isWarnEnabled(marker);
    }

    /**
     * log takes the level per call; with a marker, the delegate can also filter on that marker.
     */
    @Override
    public void log(Level level, Marker marker, Message msg) {
        delegate.log(level, marker, msg);

    }

    @Override
    public void log(Level level, Marker marker, Message msg, Throwable t) {
        delegate.log(level, marker, msg, t);

    }

    @Override
    public void log(Level level, Marker marker, Object message) {
        delegate.log(level, marker, message);

    }

    @Override
    public void log(Level level, Marker marker, Object message, Throwable t) {
        delegate.log(level, marker, message, t);

    }

    @Override
    public void log(Level level, Marker marker, String message) {
        delegate.log(level, marker, message);

    }

    @Override
    public void log(Level level, Marker marker, String message, Object... params) {
        delegate.log(level, marker, message, params);

    }

    @Override
    public void log(Level level, Marker marker, String message, Throwable t) {
        delegate.log(level, marker, message, t);

    }

    @Override
    public void log(Level level, Message msg) {
        delegate.log(level, msg);

    }

    @Override
    public void log(Level level, Message msg, Throwable t) {
        delegate.log(level, msg, t);

    }

    @Override
    public void log(Level level, Object message) {
        delegate.log(level, message);

    }

    @Override
    public void log(Level level, Object message, Throwable t) {
        delegate.log(level, message, t);

    }

    @Override
    public void log(Level level, String message) {
        delegate.log(level, message);

    }

    @Override
    public void log(Level level, String message, Object... params) {
        delegate.log(level, message, params);

    }

    @Override
    public void log(Level level, String message, Throwable t) {
        delegate.log(level, message, t);

    }

    /**
     * printf takes java.util.Formatter-style patterns such as %s rather than {} placeholders.
     */
    @Override
    public void printf(Level level, Marker marker, String format, Object... params) {
        delegate.printf(level, marker, format, params);

    }

    @Override
    public void printf(Level level, String format, Object... params) {
        delegate.printf(level, format, params);

    }

    /**
     * throwing returns the same Throwable so a caller can write throw log.throwing(e).
     */
    @Override
    public <T extends Throwable> T throwing(Level level, T t) {
        return delegate.throwing(level, t);
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        return delegate.throwing(t);
    }

    /**
     * trace events are written only when logLevel is below 20, which maps to TRACE, on a delegate
     * that inherits the root level.
     */
    @Override
    public void trace(Marker marker, Message msg) {
        delegate.trace(marker, msg);

    }

    @Override
    public void trace(Marker marker, Message msg, Throwable t) {
        delegate.trace(marker, msg, t);

    }

    @Override
    public void trace(Marker marker, Object message) {
        delegate.trace(marker, message);

    }

    @Override
    public void trace(Marker marker, Object message, Throwable t) {
        delegate.trace(marker, message, t);

    }

    @Override
    public void trace(Marker marker, String message) {
        delegate.trace(marker, message);

    }

    @Override
    public void trace(Marker marker, String message, Object... params) {
        delegate.trace(marker, message, params);

    }

    @Override
    public void trace(Marker marker, String message, Throwable t) {
        delegate.trace(marker, message, t);

    }

    @Override
    public void trace(Message msg) {
        delegate.trace(msg);

    }

    @Override
    public void trace(Message msg, Throwable t) {
        delegate.trace(msg, t);

    }

    @Override
    public void trace(Object message) {
        delegate.trace(message);

    }

    @Override
    public void trace(Object message, Throwable t) {
        delegate.trace(message, t);

    }

    @Override
    public void trace(String message) {
        delegate.trace(message);

    }

    @Override
    public void trace(String message, Object... params) {
        delegate.trace(message, params);

    }

    @Override
    public void trace(String message, Throwable t) {
        delegate.trace(message, t);

    }

    /**
     * warn events pass for logLevel below 50, since 50 and up maps to ERROR or FATAL.
     */
    @Override
    public void warn(Marker marker, Message msg) {
        delegate.warn(marker, msg);

    }

    @Override
    public void warn(Marker marker, Message msg, Throwable t) {
        delegate.warn(marker, msg, t);

    }

    @Override
    public void warn(Marker marker, Object message) {
        delegate.warn(marker, message);

    }

    @Override
    public void warn(Marker marker, Object message, Throwable t) {
        delegate.warn(marker, message, t);

    }

    @Override
    public void warn(Marker marker, String message) {
        delegate.warn(marker, message);

    }

    @Override
    public void warn(Marker marker, String message, Object... params) {
        delegate.warn(marker, message, params);

    }

    @Override
    public void warn(Marker marker, String message, Throwable t) {
        delegate.warn(marker, message, t);

    }

    @Override
    public void warn(Message msg) {
        delegate.warn(msg);

    }

    @Override
    public void warn(Message msg, Throwable t) {
        delegate.warn(msg, t);

    }

    @Override
    public void warn(Object message) {
        delegate.warn(message);

    }

    @Override
    public void warn(Object message, Throwable t) {
        delegate.warn(message, t);

    }

    @Override
    public void warn(String message) {
        delegate.warn(message);

    }

    @Override
    public void warn(String message, Object... params) {
        delegate.warn(message, params);

    }

    @Override
    public void warn(String message, Throwable t) {
        delegate.warn(message, t);

    }

}
