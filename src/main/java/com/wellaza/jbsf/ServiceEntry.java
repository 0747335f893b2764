/*
 * A named service holding its methods, each a HandlerFactory looked up by name; its start and stop
 * hooks do nothing.
 */
package com.wellaza.jbsf;

import java.util.HashMap;
import java.util.Map;

public class ServiceEntry extends AbstractService {

  private final String name;
  private final Map<String, HandlerFactory> methods = new HashMap<String, HandlerFactory>();

  public ServiceEntry(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void addMethod(String name, HandlerFactory factory) {
    // Checked at registration so dispatch can rely on the binding being present; adding under an
    // existing name replaces the earlier factory.
    ConfigBinding binding = factory.getClass().getAnnotation(ConfigBinding.class);
    if (binding == null) {
      throw new RuntimeException("No @ConfigurationDefinition annotation set for method class " + factory.getClass().getCanonicalName());
    }
    methods.put(name, factory);
  }

  public HandlerFactory getMethod(String name) {
    return methods.get(name);
  }

  @Override
  public void onStart() {
  }

  @Override
  protected void onStop() {
  }

}
