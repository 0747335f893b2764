/*
 * Diagnostic pair that holds request threads and releases them. waitFor parks the caller until it
 * is woken or its time runs out, and createHandler wakes every current waiter. Both use one static
 * list of flags, guarded by the list's monitor.
 */
package com.wellaza.jbsf.builtin.diagnostics;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigBinding;
import com.wellaza.jbsf.HandlerFactory;
import com.wellaza.jbsf.errors.JbsfException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@ConfigBinding(configClass = Config.class)
public class WakeService implements HandlerFactory {

  private static final List<AtomicBoolean> waiters = new ArrayList<AtomicBoolean>();
  
  @Override
  public Object createHandler(Config config) {
    synchronized(waiters){
      for(AtomicBoolean waker: waiters){
        // Flags are set before the list is cleared, so each woken waiter sees true and returns
        // without removing itself.
        waker.set(true);
      }
      waiters.clear();
      waiters.notifyAll();
    }
    return NO_CONTENT;
  }
  
  static void waitFor(int seconds, boolean ignoreInterrupts){
    AtomicBoolean waitObj = new AtomicBoolean(false);
    long waitStart = System.currentTimeMillis();
    synchronized(waiters){
      waiters.add(waitObj);
      while(true){
        if(waitObj.get()){
          return;
        }
        try {
          waiters.wait(300);
          // Checked after each wait of up to 300 ms, so a 2-second wait ends at the first check
          // past 2000 ms.
          if(System.currentTimeMillis() - waitStart >= (seconds * 1000)){
            waiters.remove(waitObj);
            return;
          }
        } catch (InterruptedException e) {
          if(!ignoreInterrupts){
            waiters.remove(waitObj);
            throw new JbsfException(e);
          }
        }
      }
    }
  }

}
