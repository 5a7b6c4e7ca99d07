package de.dordarix.iolink.comm;

import java.io.IOException;

/**
 * An ISDU request answered by the device with an error code, e.g. {@code 0x8023}.
 */
public class IsduException extends IOException {

  private final int errorCode;

  public IsduException(int errorCode) {
    super(String.format("ISDU error %04Xh", errorCode));
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
