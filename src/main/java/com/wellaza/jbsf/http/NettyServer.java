/*
 * Starts a Netty HTTP server on the configured address and port when handle is called, and shuts
 * it down in stop. Every accepted connection gets a pipeline of request decoder, response encoder
 * and a new HttpServerHandler, which is also passed to the shared TimeoutTaskExecutor for its
 * callbacks. handle must run before stop, because stop uses the event loop groups that startServer
 * creates.
 */
package com.wellaza.jbsf.http;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.Dispatcher;
import com.wellaza.jbsf.LoggerWrapper;
import com.wellaza.jbsf.RequestHandler;
import com.wellaza.jbsf.errors.JbsfException;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;

import org.apache.logging.log4j.LogManager;

public class NettyServer implements RequestHandler {

	private static final LoggerWrapper logger = new LoggerWrapper(LogManager.getLogger(NettyServer.class));

	/** port number to bind to */
	private int port;

	/** possible address that this will run on */
	private String address;

	/** the actual implementation for the server used for handling requests */
	private Dispatcher jbsfServer;
	
	/** Used to submit jbsf requests to be run asynchronously */
	private TimeoutTaskExecutor pooledExecutor;

	/**
	 * bossGroup accepts connections and workerGroup handles their traffic; both are created in
	 * startServer.
	 */
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	/**
	 * Holds the handler of the most recently opened connection; stop uses it to stop the executor.
	 */
	private HttpServerHandler handler;
	
	/**
	 * The request timeout in seconds, taken from the config
	 */
	private int requestTimeoutSeconds;

	/**
	 * Starts the actual server.
	 *
	 * @throws Exception if the server could not be bound
	 */
	private void startServer() throws Exception {
		bossGroup = new NioEventLoopGroup();
		workerGroup = new NioEventLoopGroup();
		ServerBootstrap b = new ServerBootstrap();
		b.group(bossGroup, workerGroup)
		 .channel(NioServerSocketChannel.class)
		 .childHandler(new PipelineInitializer());

		try {
			// Blocks until the bind completes. On failure, both groups are shut down before the
			// exception is rethrown, so no event loop threads are left running.
			b.bind(address, port).sync().channel();
		} catch (Exception e) {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
			throw e;
		}
	}

	/**
	 * Copies the config values, then starts the server. A startup failure is printed and rethrown
	 * unchecked.
	 */
	@Override
	public void handle(Config _config, Dispatcher _jbsfServer, TimeoutTaskExecutor _pooledExecutor) {
		this.jbsfServer = _jbsfServer;
		this.pooledExecutor = _pooledExecutor;
		port = _config.port;
		address = _config.address;
		requestTimeoutSeconds = _config.requestTimeoutSeconds;
		try {
			startServer();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Shuts down the event loop groups and stops the handler.
	 */
	@Override
	public void stop() {
		try {
			// sync waits until each group has fully terminated before the executor is stopped.
			bossGroup.shutdownGracefully().sync();
			workerGroup.shutdownGracefully().sync();
			
			if (handler != null) {
				handler.stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("", ex);
			throw new JbsfException(ex);
		}
	}

	private class PipelineInitializer extends
			ChannelInitializer<SocketChannel> {

		public void initPipeline(SocketChannel ch) {
			// Locked on the server so that the handler field and the executor's handler are
			// updated together when connections open at the same time.
			synchronized (NettyServer.this) {
				ChannelPipeline pipeline = ch.pipeline();

				pipeline.addLast("decoder", new HttpRequestDecoder());
				pipeline.addLast("encoder", new HttpResponseEncoder());
				
				// Each connection overwrites the handler field and hands its own handler to the
				// executor.
				handler = new HttpServerHandler(port, jbsfServer, pooledExecutor);
				pooledExecutor.setHandler(handler);

				pipeline.addLast("handler", handler);
			}
		}

		@Override
		public void initChannel(SocketChannel ch) {
			initPipeline(ch);
		}
	}
}
