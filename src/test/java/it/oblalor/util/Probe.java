package it.oblalor.util;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.oblalor.javagl.awt.RenderHost;

/**
 * Reads the parts that the classes keep to themselves, and gives the parsers a render host
 * without a display: attributes, and queued resources handed back unloaded.
 */
public final class Probe {

  private Probe() {
  }

  @SuppressWarnings("unchecked")
  public static <T> T field(Object owner, String name) throws Exception {
    for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  public static RenderHost host(final List<Object> queued) {
    final Map<Object, Object> attributes = new HashMap<Object, Object>();
    return (RenderHost) Proxy.newProxyInstance(RenderHost.class.getClassLoader(),
        new Class<?>[] {RenderHost.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getAttribute":
              return attributes.get(args[0]);
            case "setAttribute":
              return attributes.put(args[0], args[1]);
            case "loadResource":
              queued.add(args[0]);
              return args[0];
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
  }
}
