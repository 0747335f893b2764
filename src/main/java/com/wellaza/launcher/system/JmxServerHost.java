/*
 * Hosts a local JMX endpoint: start creates a fresh MBean server, an RMI registry on port 9999 and
 * a connector server published at the matching JNDI service URL, registerMBean adds MBeans to that
 * server, and stop shuts the connector down. start must run before registerMBean, since
 * registerMBean uses the MBean server that start assigns. Failures are logged rather than thrown,
 * so callers learn of them only from the log or a null name.
 */
package com.wellaza.launcher.system;

import java.io.IOException;
import java.rmi.registry.LocateRegistry;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JmxServerHost {
    private static final Logger logger = LogManager.getLogger(JmxServerHost.class);

    /**
     * The port inside this URL has to match RMI_PORT, because the connector binds its stub under
     * the name Server in the registry that start creates on that port.
     */
    public static final String JMX_SERVICE_URL = "service:jmx:rmi:///jndi/rmi://localhost:9999/Server";
    public static final int RMI_PORT = 9999;

    private MBeanServer mbeanServer;
    private JMXConnectorServer connectorServer;

    /**
     * Starts up the JMX Service Connector server.
     */
    public void start() {
        mbeanServer = MBeanServerFactory.createMBeanServer();

        try {
            // The registry is created before the connector starts so that starting can bind into
            // it; if creation throws, the IOException skips the connector entirely and
            // connectorServer stays null.
            LocateRegistry.createRegistry(RMI_PORT);
            connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
                    new JMXServiceURL(JMX_SERVICE_URL),null, mbeanServer);
            connectorServer.start();
        } catch (IOException e) {
            logger.error("JMX System Server starting error: {}", e);
        }
    }

    /**
     * Shuts down the JMX Service Connector server.
     */
    public void stop() {
        try {
            // The null and active checks let stop be called safely after a failed or repeated
            // start.
            if ((connectorServer != null) && (connectorServer.isActive())) {
                connectorServer.stop();
            }
        } catch (IOException e) {
            logger.error("JMX System Server shutdown error: {}", e);
        }
    }

    /**
     * Registers an MBean with the server; returns its name, or null when it was not registered.
     */
    public ObjectName registerMBean(Object mbean, String registrationName) {
        ObjectName result = null;

        try {
            result = mbeanServer.registerMBean(mbean, ObjectName.getInstance(registrationName)).getObjectName();
        } catch (MalformedObjectNameException e) {
            logger.error("Malformed Object Name error: {}", e);
        } catch (NotCompliantMBeanException e) {
            logger.error("Not Compliant MBean error: {}", e);
        } catch (InstanceAlreadyExistsException e) {
            logger.error("MBean Instance already exists: {}", e);
        } catch (MBeanRegistrationException e) {
            logger.error("MBean registration error: {}", e);
        }

        return result;
    }
}
