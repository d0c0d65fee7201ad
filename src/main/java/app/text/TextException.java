package app.text;

import java.io.IOException;

/**
 * IOException for text processing errors.
 */
public final class TextException extends IOException
{
  /**
   * Being an IOException, it is caught by any handler for I/O failures.
   */
  public TextException(String message)
  {
    super(message);
  }
} // TextException
