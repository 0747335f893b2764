/*
 * Keeps one mutable logging context per thread. The context holds a label, a source, a LogRecord
 * of channel, action and detail, and a sequence number. current returns the thread's context and
 * creates it on first use. open fills that context in and assigns a sequence. clear drops it, so
 * the next current call starts fresh.
 */
package com.wellaza.jbsf;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is the holder class that has the information that goes on the log entries.
 * 
 */
public class LogContext {

	/**
	 * An inheritable holder passes a child thread the parent's reference, not a copy, so threads
	 * started later share the same object, and open in either thread changes both.
	 */
	private static final ThreadLocal<LogContext> CONTEXT = new InheritableThreadLocal<LogContext>();
	
	private String label;
	
	private String source;
	
	private LogRecord record;
	
	private long sequence = -1;
	
	final static AtomicLong counter = new AtomicLong(0);
	
	private void init(String label, String channel, String action, String detail){
		
		// All four values are required; a null in any of them throws before the context is
		// changed.
		if(label == null || channel == null || action == null || detail == null){
			throw new IllegalArgumentException("One of the logging parameters is null.");
		}

		setLabel(label);
		
		LogRecord record = new LogRecord(channel, action, detail);
		setRecord(record);
	
	}
	
	private LogContext(){
		
	}
	
	public static LogContext current() {
		
	    LogContext ctx = CONTEXT.get();
	    if(ctx == null){
	      ctx = new LogContext();
	      CONTEXT.set(ctx);
	    }
		
		return ctx;
	}	

	public static LogContext open(String label, String channel, String action, String detail){
		return open(label, channel, action, detail, -1);
	}

	public static LogContext open(String label, String channel, String action, String detail, long sequence){
		
		LogContext ctx = LogContext.current();
		
		ctx.init(label, channel, action, detail);
		CONTEXT.set(ctx);

		// A negative sequence, such as the -1 passed by the four-argument open, takes the next
		// value of the shared counter, which is 1 on the first such call; 0 or above is kept as
		// given.
		ctx.sequence = ((sequence >= 0) ? sequence : counter.incrementAndGet());
		
		return ctx;
	}
		
	public static void clear() {
		CONTEXT.remove();
	}
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public LogRecord getRecord() {
		return record;
	}

	public void setRecord(LogRecord record) {
		this.record = record;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public long getSequence() {
		return sequence;
	}
	
	public static class LogRecord {
		
		private String channel;
		
		private String action;
		
		private String detail;

		public LogRecord(String channel, String action, String detail){
			setChannel(channel);
			setAction(action);
			setDetail(detail);
		}
		
		public String getChannel() {
			return channel;
		}

		public void setChannel(String channel) {
			this.channel = channel;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getDetail() {
			return detail;
		}

		public void setDetail(String detail) {
			this.detail = detail;
		}

	}

	
}
