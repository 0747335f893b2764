/*
 * Runs the PDF processing service as a long-lived process with a JMX stop control. startServer
 * starts the JMX host, registers this object as an MBean, installs a JVM shutdown hook and starts
 * the JBSF server with its named service methods; the calling thread then blocks on the class
 * monitor until the hook clears keepRunning. A JMX invoke of stopServer stops the JBSF server and
 * exits the VM from a new thread, and that exit runs the hook that releases the waiting thread.
 * keepRunning and the class monitor are static, so every instance shares them.
 */
package com.wellaza.launcher.system;

import com.wellaza.textextract.ExtractRequestHandler;
import com.wellaza.jbsf.JbsfServer;
import com.wellaza.jbsf.ServiceEntry;
import com.wellaza.jbsf.http.NettyServer;
import com.wellaza.jbsf.builtin.diagnostics.TimeoutService;
import com.wellaza.jbsf.builtin.diagnostics.WaitService;
import com.wellaza.jbsf.builtin.diagnostics.WakeService;
import com.wellaza.jbsf.builtin.info.InfoService;
import com.wellaza.handlers.pdf.CropMarginsHandler;
import com.wellaza.handlers.pdf.ExtractPageHandler;
import com.wellaza.handlers.pdf.MergeHandler;
import com.wellaza.redaction.request.RedactionOperation;
import com.wellaza.redaction.request.stamp.StampOperation;

import java.io.File;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PDFProcessingServer implements Server, DynamicMBean {
	private static final Logger logger = LogManager.getLogger(PDFProcessingServer.class);
	public static final String SERVER_DOMAIN_NAME = "PCC";
	private static final String STOP_SERVER_ACTION_NAME = "stopServer";
	/**
	 * Shared with ShutdownHook, which sets it false before notifying the class monitor; the wait
	 * loop rechecks it after every wakeup, so only that sequence ends the wait.
	 */
	private static boolean keepRunning = true;	
	private JbsfServer jbsfServer;
	private String customConfigFilePath = null;

	/**
	 * @param customConfigFilePath in case of custom configuration file name,
	 * otherwise pass null to use default configuration file name.
	 */
	public PDFProcessingServer(String customConfigFilePath){
		this.customConfigFilePath = customConfigFilePath;
	}
	/**
	 * This Method invokes startServer of server
	 */
	@Override
	public void startServer() {
		doStart();
	}
	/**
	 * This Method invokes stopServer of server
	 */
	@Override
	public void stopServer() {
		logger.fatal("Starting VM Halting");
		// Requires that startServer has already created jbsfServer in startProcesses.
		jbsfServer.stop();
		// Force the Java VM to shut down from a separate thread.
		forceShutdown();
	}

	/**
	 * Spawns a thread that forcibly exits the Java VM.
	 */
	private void forceShutdown() {
		Thread exitThread = new Thread() {
			@Override
			public void run() {
				// Runtime.exit runs the registered shutdown hooks, so ShutdownHook still unbinds
				// RMI and wakes the main thread; because exit never returns, running it on its own
				// thread lets stopServer and the JMX invoke that called it return.
				Runtime.getRuntime().exit(1); // Force an exit with a non-zero exit value.
			}
		};

		exitThread.start();
	}
	/**
	 * This Method returns the server domain name for any attribute
	 * @param attribute
	 * @return Object
	 */
	@Override
	public Object getAttribute(String attribute) {
		// Every attribute name, known or not, yields the same domain string.
		return SERVER_DOMAIN_NAME;
	}
	/**
	 * Attribute updates are ignored
	 * @param attribute
	 */
	@Override
	public void setAttribute(Attribute attribute) {
	}
	/**
	 * Attribute lists are not supported
	 * @param attributes
	 * @return null
	 */
	@Override
	public AttributeList getAttributes(String[] attributes) {
		return null;
	}
	/**
	 * Attribute lists are not supported
	 * @param attributes
	 * @return null
	 */
	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		return null;
	}
	/**
	 * This Method stops the server when the stop action is invoked
	 * @param actionName
	 * @param params
	 * @param signature
	 * @return Object
	 */
	@Override
	public Object invoke(String actionName, Object[] params, String[] signature)  {
		// Other action names are ignored and also return null; a null actionName throws a
		// NullPointerException here.
		if (actionName.equals(STOP_SERVER_ACTION_NAME)) {
			logger.info("Stopping PDFProcessingServer");
			stopServer();
		}
		return null;
	}
	/**
	 * This Method returns MBean Info object
	 * @return MBeanInfo
	 */
	@Override
	public MBeanInfo getMBeanInfo() {
		// All attribute, constructor, operation and notification arrays are null, so this info
		// lists no stopServer operation even though invoke handles that name.
		return new MBeanInfo("Server", "PDFProcessingServer instance", null, null, null, null);
	}

	private void doStart() {
		// Make sure JMX is running and available.
		JmxServerHost jmxServer = new JmxServerHost();
		jmxServer.start();
		// Register our MBean with the local JMX server.
		jmxServer.registerMBean(this, String.format("%s:type=%s, index=1", SERVER_DOMAIN_NAME, "Server"));
		// Spawn a shutdown hook to take care of servers if we die an unnatural or unexpected death.
		ShutdownHook shutdownHook = new ShutdownHook();
		shutdownHook.setDaemon(true);
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		// Start the various sub-servers we need.
		try {
			// On failure the JMX connector and any running JBSF server are stopped before
			// rethrowing; rethrowing the caught Exception compiles because startProcesses declares
			// no checked exceptions.
			startProcesses();
		} catch (Exception e) {
			logger.error("Exception caught, shutting down MBean server", e);
			jmxServer.stop();
			if(jbsfServer != null && jbsfServer.isRunning()){
				jbsfServer.stop();
			}
			throw e;
		}
	}

	/**
	 * Starts the JBSF server with the PDFPS services and waits until shutdown.
	 */
	private void startProcesses(){

		try {
			// HTTP server used by the JBSF server
			NettyServer nettyServer = new NettyServer();
			//Loading required configurations parameters. Loading from off default configuration file 
			//if customConfigFilePath is null
			if (customConfigFilePath == null) {
				// Example: with pdfps.home set to /opt/pdfps and a slash separator this gives
				// /opt/pdfps/conf/PDFProcessingService.Linux.config; an unset property puts the
				// text null at the start. The result is stored back into the field.
				customConfigFilePath = System.getProperty("pdfps.home") + 
						File.separator + "conf" + File.separator + "PDFProcessingService.Linux.config";
			}
			jbsfServer = new JbsfServer(customConfigFilePath,nettyServer);
			ServiceEntry entry = new ServiceEntry("PDFPS");
			// Setting up the name and classes to enable PDFPS services
			entry.addMethod("info", new InfoService());
			entry.addMethod("extractText", new ExtractRequestHandler());
			entry.addMethod("extractPage", new ExtractPageHandler());
			entry.addMethod("appendPdf", new MergeHandler());						
			entry.addMethod("burnin", new RedactionOperation());			
			entry.addMethod("addMargins", new CropMarginsHandler());						
			entry.addMethod("addHeadersFooters", new StampOperation());
			// Extra services for delays and request timeouts
			entry.addMethod("delay", new WaitService());
			entry.addMethod("unblockDelays", new WakeService());
			TimeoutService timeoutService = new TimeoutService();			
			entry.addMethod("setRequestTimeout", timeoutService);

			jbsfServer.register(entry);

			jbsfServer.start();
			// Called after start, so the executor handed to the timeout service is the one the
			// started server reports.
			timeoutService.setTaskExecutor(jbsfServer.getTaskExecutor());

			logger.fatal("server started");

			// Blocks the starting thread for the life of the service; only ShutdownHook.shutdown
			// clears keepRunning and calls notifyAll, so startServer does not return until the JVM
			// is shutting down or the thread is interrupted.
			while (keepRunning) {
                synchronized (PDFProcessingServer.class) {
                    PDFProcessingServer.class.wait();
                }
            }

		} catch (InterruptedException e) {
			// An interrupt ends the wait and startProcesses returns normally, so doStart's cleanup
			// branch is not taken.
			logger.fatal("PDFProcessingServer interruption error: {}", e);
		}
	}


	/**
	 * Unbinds all RMI bindings.
	 */
	private void unbindRMI() {
		try {
			// Looks up the registry on the standard RMI port 1099 on the loopback address and
			// unbinds every name listed there; the first RemoteException or NotBoundException ends
			// the loop, leaving later names bound.
			Registry registry = LocateRegistry.getRegistry("127.0.0.1", Registry.REGISTRY_PORT);
			if(registry != null){
				String[] boundList =  registry.list();
				for(String name : boundList){
					logger.info("Unbinding RMI Service", "name", name);
					registry.unbind(name);
					logger.info(String.format("RMI Service %s successfully unbound", name));
				}
			}
		} catch (RemoteException e) {
			logger.error("RMI service unbinding remote connection error: {}", e);
		} catch (NotBoundException e) {
			logger.error("RMI service not bound: {}", e);
		}
	}

	/**
	 * Shutdown hook thread registered with the JVM.
	 */
	private class ShutdownHook extends Thread {
		/**
		 * Creates a new ShutdownHook.
		 */
		public ShutdownHook() {
			super("PDFProcessingService Shutdown Hook");
		}

		/**
		 * Invoked when the JVM is shutting down.
		 */
		@Override
		public void run() {
			// Runs on the JVM's hook thread during shutdown, including the exit started by
			// forceShutdown.
			shutdown();
		}

		/**
		 * Unbinds the RMI services and releases the main wait loop.
		 */
		public void shutdown() {
			//Unbind RMI
			unbindRMI();
			// Setting the Flag to break while loop
			keepRunning=false;
			//Notify the Objects released
			synchronized (PDFProcessingServer.class) {
				// notifyAll comes after keepRunning is cleared, so the woken loop in
				// startProcesses reads false and leaves instead of waiting again.
				PDFProcessingServer.class.notifyAll();
			}
		}
	}
}
