// Stand-in for the host framework's FoxMessage: named strings, blobs and nested messages.
package com.tridium.fox.message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class FoxMessage
{
  public void add(String name, String value) { parts.put(name, value); }

  public void add(String name, byte[] value) { parts.put(name, value); }

  public void add(String name, FoxMessage value) { parts.put(name, value); }

  public String getString(String name) { return (String)part(name); }

  public String getString(String name, String def) { return parts.containsKey(name) ? (String)parts.get(name) : def; }

  public byte[] getBlob(String name) { return (byte[])part(name); }

  public byte[] getBlob(String name, byte[] def) { return parts.containsKey(name) ? (byte[])parts.get(name) : def; }

  public FoxMessage getMessage(String name) { return (FoxMessage)part(name); }

  private Object part(String name)
  {
    if (!parts.containsKey(name)) throw new NoSuchElementException("No " + name + " in " + this);
    return parts.get(name);
  }

  public String toString() { return parts.toString(); }

  private final Map<String, Object> parts = new LinkedHashMap<>();
}
