// Stand-in for the host framework's ValueByteBuffer: the wire form of a credentials value a
// client sends. Java serialization restricted to the credential classes.
package com.tridium.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class ValueByteBuffer
{
  public static byte[] marshal(Serializable value)
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ObjectOutputStream oos = new ObjectOutputStream(out)) { oos.writeObject(value); }
    return out.toByteArray();
  }

  public static Object unmarshal(byte[] bytes)
    throws Exception
  {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)))
    {
      in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("javax.baja.security.*;java.lang.*;!*"));
      return in.readObject();
    }
  }
}
