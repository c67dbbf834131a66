// Stand-in for the host framework's LocalizableRuntimeException: its message is the lexicon text.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public class LocalizableRuntimeException
  extends RuntimeException
{
  public LocalizableRuntimeException(String module, String key, Object[] args)
  {
    super(Lexicon.make(module).getText(key, args));
  }
}
