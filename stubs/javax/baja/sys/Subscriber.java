// Stand-in for the host framework's Subscriber: receives the events of the components it subscribes.
package javax.baja.sys;

import java.util.LinkedHashSet;
import java.util.Set;

public class Subscriber
{
  public void subscribe(BComponent c)
  {
    if (subscribed.add(c)) c.subscribers.add(this);
  }

  public void unsubscribeAll()
  {
    for (BComponent c : subscribed) c.subscribers.remove(this);
    subscribed.clear();
  }

  public void event(BComponentEvent e) {}

  private final Set<BComponent> subscribed = new LinkedHashSet<>();
}
