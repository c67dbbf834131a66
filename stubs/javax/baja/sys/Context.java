// Stand-in for the host framework's Context: extra information passed with a call.
package javax.baja.sys;

public interface Context
{
  /** Passed while a component tree is being loaded from storage. */
  Context decoding = new Context() { public String toString() { return "decoding"; } };
}
