/*
 * Reads Netty HTTP messages and gathers a POST body on the channel, then turns "/service/method"
 * and the body's JSON "data" object into a RequestData. The request is either dispatched at once
 * or handed to the TimeoutTaskExecutor. Per-connection state lives in channel attributes: the
 * parsed RequestData, the body bytes, a closed flag and a stored log context. The thread's
 * LogContext is opened from tracing headers when the request line arrives and cleared after the
 * last content. Every reply goes through sendResponseAndClose, which serializes with float
 * rounding, writes, flushes and closes the connection. exceptionCaught maps failures to statuses
 * 480, 580 or a JbsfException's own number.
 */
package com.wellaza.jbsf.http;

import com.wellaza.jbsf.Dispatcher;
import com.wellaza.jbsf.HandlerFactory;
import com.wellaza.jbsf.LogContext;
import com.wellaza.jbsf.LoggerWrapper;
import com.wellaza.jbsf.RequestData;
import com.wellaza.jbsf.errors.JbsfErrorDetailsException;
import com.wellaza.jbsf.errors.JbsfException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.AttributeKey;
import io.netty.util.CharsetUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;

/**
 * This class handles all the requests at the http protocol level. Reads incoming
 * JSON requests and send responses in the required JSON format including error
 * handling.
 * 
 */
class HttpServerHandler extends SimpleChannelInboundHandler<Object> implements
		ServerRequestHandler {

	/**
	 * Logs under the NettyServer logger name, so both classes share one log category.
	 */
	private static final LoggerWrapper logger = new LoggerWrapper(LogManager.getLogger(NettyServer.class));

	/** string buffer, reset for every incoming request */
	private final StringBuilder buf = new StringBuilder();
	
	/** we crafted an HTTP status for this since it's not defined by netty */
	private static final HttpResponseStatus STATUS_BAD_REQUEST_480 = new HttpResponseStatus(JbsfException.INPUT_ERROR_NUMBER, "Request failed due to a problem with the request itself.");
	
	/** we crafted an HTTP status for this since it's not defined by netty */
	private static final HttpResponseStatus STATUS_SERVER_ERROR_580 = new HttpResponseStatus(JbsfException.SERVER_ERROR_NUMBER, "Request failed due to a problem on the server.");
		
	/** The server instance that processes the requests */
	private Dispatcher jbsfServer;
	
	/**
	 * Port number we're running on, need to retain this for logging purposes.
	 */
	private int port;

	/** Used to submit jbsf requests to be run asynchronously */
	private TimeoutTaskExecutor pooledExecutor;
	
	/**
	 * We store the JBSF request we are processing in the Netty channel context.
	 * This holds our RequestData element until the body of the request is
	 * received. Once that request is fully received, the JBSF request is
	 * processed in channelRead0().
	 */
	private static final AttributeKey<RequestData> JBSF_REQUEST_ATTRIBUTE_KEY 
			= AttributeKey.valueOf("jbsfRequest");

	/** marks the channel as closed once a response has been sent */
	private static final AttributeKey<Boolean> CTX_CLOSED_ATTRIBUTE_KEY 
			= AttributeKey.valueOf("ctxClosed");

	/** the method is used as a heartbeat to check on the service health */
	private static final String INFO_METHOD_NAME = "info";
  /**
   * These methods run right away on the thread reading the channel instead of going through the
   * executor, so they can still answer while pool workers are busy.
   */
  private static final Set<String> PRIORITIZED_METHODS = new HashSet<>(Arrays.asList(INFO_METHOD_NAME, "setRequestTimeout", "unblockDelays"));

	/**
	 * Collects body chunks across messages; getBodyBuffer creates it on first use. The channel is
	 * closed after every response, so one buffer serves one request.
	 */
	private static final AttributeKey<ByteArrayOutputStream> ATT_BODY_BUF = AttributeKey
			.valueOf("Wellaza-Body-Buffer");

	/**
	 * initContext reads the sequence from the LogContext stored here when asked to reuse it; if
	 * nothing is stored, the sequence stays -1.
	 */
	private static final AttributeKey<LogContext> ATT_JBSF_REQUEST_CONTEXT = AttributeKey
			.valueOf("Wellaza-Jbsf-Request-Context");

  /**
   * NaN is written as 0. Infinities and every value below 1, including zero and negatives such as
   * -3.14159, pass unchanged. Everything else is rounded half-up to two decimals: 3.14159 becomes
   * 3.14 and 2.5 becomes 2.50.
   */
  private static final Gson floatRoundingGson = new GsonBuilder()
      .registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
        public JsonElement toJsonElement(Double src, Type typeOfSrc, JsonSerializationContext context) {
          if (src.isNaN()) {
            return new JsonPrimitive(0);
          }
          if (src.isInfinite() || src < 1) {
            return new JsonPrimitive(src);
          }
          // new BigDecimal(double) keeps the exact binary value before rounding; 7.126 is stored
          // just under 7.126 yet still rounds to 7.13.
          return new JsonPrimitive(new BigDecimal(src).setScale(2, BigDecimal.ROUND_HALF_UP));
        }

        @Override
        public JsonElement serialize(Double o, Type type, JsonSerializationContext jsonSerializationContext) {
          return toJsonElement(o, type, jsonSerializationContext);
        }
      })
      .registerTypeAdapter(Float.class, new JsonSerializer<Float>() {
        // Same rules as the Double adapter; the float is widened to double before being turned
        // into a BigDecimal.
        public JsonElement toJsonElement(Float src, Type typeOfSrc, JsonSerializationContext context) {
          if (src.isNaN()) {
            return new JsonPrimitive(0);
          }
          if (src.isInfinite() || src < 1) {
            return new JsonPrimitive(src);
          }
          return new JsonPrimitive(new BigDecimal(src).setScale(2, BigDecimal.ROUND_HALF_UP));
        }

        @Override
        public JsonElement serialize(Float o, Type type, JsonSerializationContext jsonSerializationContext) {
          return toJsonElement(o, type, jsonSerializationContext);
        }
      })
      .create();

	public HttpServerHandler(int _port, Dispatcher _jbsfServer, TimeoutTaskExecutor _pooledExecutor) {
		port = _port;
		jbsfServer = _jbsfServer;
		pooledExecutor = _pooledExecutor;
	}

    /**
     * Flushes anything written during the current batch of reads.
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg)	{
		// First part of a request: validate the method and path, open the log context and stash
		// the RequestData for the body phase.
		if (msg instanceof HttpRequest) {
			HttpRequest request = (HttpRequest) msg;
			// Thrown out of channelRead0, so Netty routes it to exceptionCaught, which answers
			// with status 405.
			if (request.getMethod() != HttpMethod.POST) {
				throw new JbsfException(JbsfException.INVALID_INPUT_ERROR_CODE, HttpResponseStatus.METHOD_NOT_ALLOWED.code());
			}
			
			logger.logRequestAccepted(request.getMethod().name(), port, request.getUri());
			
			// Headers are read before initContext because that method pulls the GID and parent
			// values from them. A GID that fails validation ends the request with status 480.
			RequestData rd = new RequestData();
			rd.readHeaders(request.headers());
			// false means the log sequence starts at -1 instead of reusing a stored context.
			initContext(rd, ctx, false);

			QueryStringDecoder decoder = new QueryStringDecoder(request.getUri());
			buf.setLength(0);

			String uri = decoder.path();
			// A path without a leading slash, or any query parameter at all, gets a 404 status
			// with detail "querystring".
			if (!uri.startsWith("/")) {
				throw new JbsfErrorDetailsException(JbsfException.INVALID_INPUT_ERROR_CODE, HttpResponseStatus.NOT_FOUND.code(), "querystring", null);
			} else if (decoder.parameters().size() > 0) {
				throw new JbsfErrorDetailsException(JbsfException.INVALID_INPUT_ERROR_CODE, HttpResponseStatus.NOT_FOUND.code(), "querystring", null);
			}
			
			uri = uri.substring(1);
			int sep = uri.indexOf('/');
			// For "/users/get", uri is "users/get" and sep is 5, giving service "users" and method
			// "get". sep is -1 when there is no slash and 0 for "//get"; both are rejected.
			if (sep < 1 || uri.indexOf('?') > -1) {
				throw new JbsfErrorDetailsException(JbsfException.INVALID_INPUT_ERROR_CODE, HttpResponseStatus.NOT_FOUND.code(), "querystring", "service");
			}
			
			String resolvedPath = uri.substring(0, sep);
			String method = uri.substring(sep + 1);
			// "users/get/x" would give method "get/x", so extra segments are rejected. A trailing
			// slash such as "users/" gives an empty method name.
			if (method.indexOf('/') > -1) {
				throw new JbsfErrorDetailsException(JbsfException.INVALID_INPUT_ERROR_CODE, HttpResponseStatus.NOT_FOUND.code(), "querystring", "method");
			}

			rd.setPath(resolvedPath);
			LogContext.current().setSource(resolvedPath);
			
			rd.setMethod(method);
			
			// The LastHttpContent branch reads this back, either from this same message or from a
			// later one.
			ctx.attr(JBSF_REQUEST_ATTRIBUTE_KEY).set(rd);
		}
		
		// A message that is both HttpRequest and HttpContent, such as a full request, passes
		// through every branch in turn.
		if (msg instanceof HttpContent) {
			HttpContent httpContent = (HttpContent) msg;

			ByteArrayOutputStream buf = getBodyBuffer(ctx);
			ByteBuf content = httpContent.content();
			try {
				// Appends all readable bytes. An IOException becomes status 580 with a code taken
				// from its class name, such as "IO".
				content.readBytes(buf, content.readableBytes());
			} catch (IOException ex) {
				throw new JbsfException(ex);
			}
		}
		
		// this means we are done with the body, if we find a jbsf request
		// object (that was set previously above) we must process it
		if (msg instanceof LastHttpContent) {
			// The finally block clears the thread's log context even when processing throws.
			try {
				// was the request set in the first part of this call sequence?
				RequestData rd = 
						ctx.attr(JBSF_REQUEST_ATTRIBUTE_KEY).get();
				
				// Edge-case - Handle scenario where an error previously closed the context but we're still processing a request.
				if (rd == null && isContextClosed(ctx)) {
					return;
				}
				
				if (rd == null) {
					if (isContextClosed(ctx)) { // not an error if we already sent a response
						return;
					}
					
					// Body finished with no request line seen: reported as InternalError with
					// status 580.
					throw new JbsfException();
				}
				
				String body = null;
				try {
					body = new String(getBodyBuffer(ctx).toByteArray(), "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					throw new JbsfException(ex);
				}
								
				DataWrapper jsonBag = null;
				
				// an empty body means no parameters
				if (body == null || body.isEmpty()) {
					rd.setParameters(Collections.emptyMap());
				} else {					
					try {
						// Gson reads "data" as Object, so a JSON object arrives as a Map, an array
						// as a List and a number as a Double.
						jsonBag = new Gson().fromJson(body, DataWrapper.class);
					} catch (JsonSyntaxException ex) {
						// Malformed JSON is reported with status 480.
						throw new JbsfException("Data is not a valid JSON", JbsfException.INPUT_ERROR_NUMBER);
					}

					// If "data" is not a JSON object, this cast throws ClassCastException, which
					// exceptionCaught sends as status 580 with code "ClassCast".
					Map<String, Object> userBag = (Map<String, Object>) jsonBag.getData();
					if (userBag == null) {
						userBag = Collections.emptyMap();
					}

					rd.setParameters(userBag);
				}

        //handle request now or in background
        if (PRIORITIZED_METHODS.contains(rd.getMethod())) {
          // With two or more stuck pool threads, an info call gets no response: the channel is
          // deregistered from its event loop, and the caller's health check times out.
          if (INFO_METHOD_NAME.equals(rd.getMethod()) && pooledExecutor.getStuckCount() >= 2) {
            logger.warn("Info call will timeout, since service is unhealthy.",
                "stuckThreads", pooledExecutor.getStuckCount());
            ctx.deregister();
          } else {
            handleRequest(ctx, rd, jsonBag);
          }
        } else {
          // The executor later calls back through ServerRequestHandler: handleRequest to run the
          // request, or exceptionCaught on failure.
          pooledExecutor.submit(ctx, rd, jsonBag);
        }
			} finally {
				// Runs after every LastHttpContent, so the next message on this thread starts
				// without the previous request's log context.
				clearContext();
			}
		}
	}

	/**
	 * Calls the pipeline with the actual method (defined in the request data) and returns
	 * the response.
	 */
	@Override
	public void handleRequest(ChannelHandlerContext ctx, RequestData rd, DataWrapper jsonBag) {
		// This may run on an executor thread, so the log source is set again for that thread's
		// context.
		LogContext.current().setSource(rd.getPath());
		
		if (jsonBag != null) {
			logger.logRequestInput(jsonBag);
		}
		
		logger.logTaskBegin();
		
		// process the request
		Object serverResponse = jbsfServer.dispatch(rd);
		
		// if it was a "file" request then save that value now
		String dest = (String) rd.getParameters().get("dest");
		if (dest != null && dest.isEmpty() == false) {
			try {
				FileUtils.writeStringToFile(new File(dest), toResponseJson(serverResponse), "UTF-8");
				serverResponse = HandlerFactory.NO_CONTENT;
				
			} catch (IOException ex) {
				throw new JbsfErrorDetailsException(JbsfException.INVALID_INPUT_ERROR_CODE, JbsfException.INPUT_ERROR_NUMBER, "body", "dest", ex);
			}
		}
		
		// finally serialize the response
		sendResponseAndClose(ctx, serverResponse == HandlerFactory.NO_CONTENT ? null : new DataWrapper(serverResponse), HttpResponseStatus.OK);
	}
	
	/**
	 * The executor's entry point reuses the sequence of any LogContext stored on the channel.
	 */
	@Override
	public void initContext(RequestData rd, ChannelHandlerContext ctx) {
		initContext(rd, ctx, true);
	}
	
	/**
	 * Do the LogContext.open(...) call in a place where we have access to the
	 * trace information we need. Namely, open that context for the HTTP request
	 * thread so we have the correct information for tracking purposes. Use the
	 * ChannelHandlerContext to find information ambiently for the log context.
	 * 
	 * @param rd the request data for the current call
	 * @param hrCtx the handler framework context
	 * @param reuseSequence controls whether the sequence is reused (true) or
	 * set to -1 (false)
	 */
	public void initContext(RequestData rd, ChannelHandlerContext hrCtx, boolean reuseSequence) {
		// setup context
		String pName = rd.getHeader(HttpHeaderName.WELLAZA_HEADER_PNAME);
		String pPid = rd.getHeader(HttpHeaderName.WELLAZA_HEADER_PPID);
		String pTId = rd.getHeader(HttpHeaderName.WELLAZA_HEADER_PTASKID);
		String gid = rd.getHeader(HttpHeaderName.WELLAZA_HEADER_GID);
		
		// The GID must be base64 that decodes to exactly 16 bytes; anything else gives status 480.
		if (validateGid(gid) == false) {
			throw new JbsfException(JbsfException.INVALID_INPUT_ERROR_CODE, JbsfException.INPUT_ERROR_NUMBER);
		}

		long sequence = -1;
		if (reuseSequence) {
			LogContext lc = hrCtx.attr(ATT_JBSF_REQUEST_CONTEXT).get();
			if (lc != null) {
				sequence = lc.getSequence();
			}
		}

		// Binds the tracing values to the current thread until clearContext runs.
		LogContext.open(gid, pName, pPid, pTId, sequence);
	}
	
	private void clearContext() {
		LogContext.clear();
	}
	
	/**
	 * A JbsfException sends its JbsfError as the body, with a status built from its number: 408
	 * maps to Netty's standard status and 480 to a status with that code. Any other throwable is
	 * wrapped in a data member with status 580. The "Wellaza-Error-Scope: document" header is
	 * added unless the exception is marked for retry.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// build our error response
		Object model = null;
		HttpResponseStatus errStatus = STATUS_BAD_REQUEST_480;
		String[] headers = null;
		if (cause instanceof JbsfException) {
			JbsfException jEx = (JbsfException) cause;
			model = jEx.getJbsfError();
			errStatus = HttpResponseStatus.valueOf(jEx.getErrorNumber());
			if (jEx.shouldRetry() == false) {
				headers = new String[] { "Wellaza-Error-Scope", "document" };
			}
		} else {
			// The wrapped code comes from the cause's class name, so a NullPointerException is
			// reported as "NullPointer".
			model = new DataWrapper(new JbsfException(cause));
			errStatus = STATUS_SERVER_ERROR_580;
		}
				
		sendResponseAndClose(ctx, model, errStatus, headers);
		// Logged after the reply is written, so a logging failure cannot block the response.
		logger.error("", cause);
	}
	
	/**
	 * additionalHeaders are read as name/value pairs, so {"A","1","B","2"} sets two headers. An
	 * odd count throws ArrayIndexOutOfBoundsException on the missing value. A null body is sent as
	 * an empty string.
	 */
	protected void sendResponseAndClose(ChannelHandlerContext ctx, Object serverResponse, HttpResponseStatus status, String ... additionalHeaders) {
		String json = serverResponse == null ? "" : toResponseJson(serverResponse);
		
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(json, CharsetUtil.UTF_8));
		response.headers().set("Content-Type", "text/plain; charset=UTF-8");
		if (additionalHeaders != null && additionalHeaders.length > 0) {
			for (int x = 0; x < additionalHeaders.length; x += 2) {
				String name = additionalHeaders[x];
				String value = additionalHeaders[x + 1];
				response.headers().set(name, value);
			}
		}
		
		ctx.write(response);
		ctx.flush();
		// Every response closes the connection, so each connection carries exactly one request.
		ctx.close();
		// Marks the channel so that a later LastHttpContent returns quietly instead of raising
		// InternalError.
		ctx.attr(CTX_CLOSED_ATTRIBUTE_KEY).set(true);
		logger.logResponseSent();
		logger.logTaskEnd();
	}
	
	private static boolean isContextClosed(ChannelHandlerContext ctx) {
		Boolean closed = ctx.attr(CTX_CLOSED_ATTRIBUTE_KEY).get();
		// A flag that was never set counts as open.
		return closed != null && closed;
	}
	
	private static String toResponseJson(Object serverResponse) {
		return floatRoundingGson.toJson(serverResponse);
	}

	/**
	 * Validates the GID header value
	 * 
	 * @param gid
	 *            the GID from the http header, to be validated
	 * @return true if the GID is valid
	 */
	private static boolean validateGid(String gid) {
		// A 16-byte GID encodes to 24 base64 characters ending in "==", or 22 characters without
		// padding; both decode to 16 bytes.
		boolean isBase64 = Base64.isBase64(gid);
		if(isBase64) {
			byte[] values = new Base64().decode(gid);
			boolean valid = values.length == 16;
			
			if (valid == false) {
				StringBuilder buf = new StringBuilder();
				for (byte b : values) {
					// Bytes are logged as signed decimal values separated by commas.
					buf.append(b).append(", ");
				}
				
				logger.warn("Decoded Gid is NOT 16 bytes length", "length", values.length, "bytes", buf.toString());
			}
			
			return valid;
		}
		
		logger.warn("Gid is NOT base64", "gid", gid);
		return false;
	}

	/**
	 * Utility to get the body buffer stored on the channel, creating it if
	 * needed.
	 */
	private static ByteArrayOutputStream getBodyBuffer(ChannelHandlerContext ctx) {
		ByteArrayOutputStream buf = ctx.attr(ATT_BODY_BUF).get();
		if (buf == null) {
			buf = new ByteArrayOutputStream();
			ctx.attr(ATT_BODY_BUF).set(buf);
		}

		return buf;
	}
	
	/**
	 * Stops the shared executor; this class holds no other resources to release.
	 */
	public void stop() {
		if (pooledExecutor != null) {
			pooledExecutor.stop();
		}
	}
}
