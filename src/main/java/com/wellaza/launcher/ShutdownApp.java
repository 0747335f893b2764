/*
 * Sends a stop command to a running server over JMX on localhost port 9999. It connects, builds a
 * dynamic proxy for the Server interface and calls stopServer on it. The proxy handler turns each
 * interface call into an MBean operation invocation on the object "PCC:type=Server, index=1".
 * Connection and naming errors are printed to standard error rather than thrown.
 */
package com.wellaza.launcher;

import com.wellaza.launcher.system.Server;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * ShutdownApp finds the running instance of server via RMI and sends shutdown command.
 * 
 */
public class ShutdownApp {

    public static void main(String... args) {
        JMXServiceURL url;
        try {
            url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:9999/Server");

            MBeanServerConnection server;

            server = JMXConnectorFactory.connect(url, null).getMBeanServerConnection();
            // Formats to "PCC:type=Server, index=1", the name the server's MBean must be
            // registered under for the invoke below to reach it.
            ObjectName name = new ObjectName(String.format("%s:type=%s, index=1", "PCC", "Server"));
            InvocationHandler handler = new ServerProxyHandler(server, name);
            Class<?>[] interfaces = new Class<?>[] {
                Server.class
            };
            Server handle = (Server) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), interfaces,
                    handler);
            handle.stopServer();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
        }
    }

    private static class ServerProxyHandler implements InvocationHandler {
        MBeanServerConnection server;
        ObjectName serverName;

        ServerProxyHandler(MBeanServerConnection server, ObjectName serverName) {
            this.server = server;
            this.serverName = serverName;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            Class<?>[] paramTypes = method.getParameterTypes();
            // The MBean server matches operations by name plus parameter type names, so the
            // signature is rebuilt from the interface method's parameter classes.
            String[] signature = new String[paramTypes.length];
            for (int i = 0; i < paramTypes.length; i++) {
                signature[i] = paramTypes[i].getName();
            }
            try {
                return server.invoke(serverName, methodName, args, signature);
            } catch (UndeclaredThrowableException e) {
                // Unwraps the throwable so the proxy's caller receives the underlying exception.
                throw e.getUndeclaredThrowable();
            }
        }
    }
}
