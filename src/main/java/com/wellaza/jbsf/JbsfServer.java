/*
 * Hosts named services and routes each request to a handler factory of one of them. The
 * constructor reads a UTF-8 JSON options file, binds it into the server Config and sets up
 * logging. Services are added with register. onStart starts each one, builds a TimeoutTaskExecutor
 * from the configured timeout, and hands itself to the RequestHandler as the Dispatcher. dispatch
 * picks a service by request path and a factory by request method, then builds a fresh Config for
 * that method from the server options and the request parameters.
 */
package com.wellaza.jbsf;

import com.wellaza.jbsf.errors.JbsfException;
import com.wellaza.jbsf.http.TimeoutTaskExecutor;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class JbsfServer extends AbstractService implements Dispatcher {

  private final Map<String, ServiceEntry> services = new HashMap<String, ServiceEntry>();
  private final RequestHandler requestHandler;
  private final Map<String, String> options;

  private Config serverConfig;
  private TimeoutTaskExecutor taskExecutor;

  /**
   * Any I/O failure while reading the file is rethrown unchecked, so a missing or unreadable
   * config file aborts construction.
   */
  public JbsfServer(String configName, RequestHandler requestHandler) {

    Reader reader;
    try {
      reader = new InputStreamReader(new FileInputStream(configName), "UTF-8");

      try {
        options = new Gson().fromJson(reader, HashMap.class);
      } finally {
        // Closed in finally so the file handle is released even when parsing throws.
        reader.close();
      }

      serverConfig = new Config();
      serverConfig.bind(options, false);
      LoggerWrapper.configureLogging(serverConfig.logLevel, serverConfig.logFileLocation);

      this.requestHandler = requestHandler;

    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void register(final ServiceEntry service) {
    guard(false, new Runnable() {
      @Override
      public void run() {
        services.put(service.getName(), service);
      }
    });
  }

  @Override
  public void onStart() {
    // Services are started before requestHandler.handle, so they are running once requests can arrive.
    for (Map.Entry<String, ServiceEntry> service : services.entrySet()) {
      service.getValue().start();
    }

    taskExecutor = new TimeoutTaskExecutor(serverConfig.requestTimeoutSeconds);
    requestHandler.handle(serverConfig, this, taskExecutor);
  }

  public TimeoutTaskExecutor getTaskExecutor() {
    return taskExecutor;
  }

  @Override
  public Object dispatch(RequestData request) {
    if (!isRunning()) {
      throw new IllegalStateException(notRunningMessage);
    }
    // Services are keyed by the name they carry when registered, so the request path must equal a
    // service name exactly; no match is reported as invalid input.
    ServiceEntry service = services.get(request.getPath());
    if (service == null) {
      throw new JbsfException(JbsfException.INVALID_INPUT_ERROR_CODE, JbsfException.INPUT_ERROR_NUMBER, "Service not found");
    }

    HandlerFactory factory = service.getMethod(request.getMethod());
    if (factory == null) {
      throw new JbsfException(JbsfException.INVALID_INPUT_ERROR_CODE, JbsfException.INPUT_ERROR_NUMBER, "Method not found");
    }

    // Not null here, because ServiceEntry.addMethod rejects any factory without ConfigBinding.
    ConfigBinding binding = factory.getClass().getAnnotation(ConfigBinding.class);
    try {
      // A new Config instance per request, so the bound values live only on this request's object;
      // server options are bound first and request parameters afterwards.
      Config config = binding.configClass().newInstance();
      config.bind(options, false);
      config.bind(request.getParameters(), true);

      return factory.createHandler(config);
    } catch (InstantiationException e) {
      throw new JbsfException(e);
    } catch (IllegalAccessException e) {
      throw new JbsfException(e);
    }
  }

  @Override
  public void onStop() {

    // The request handler is stopped before the services, so request intake ends before the
    // services it feeds are stopped.
    requestHandler.stop();

    for (Map.Entry<String, ServiceEntry> service : services.entrySet()) {
      service.getValue().stop();
    }
  }
}
