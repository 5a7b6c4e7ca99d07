package de.dordarix.iolink.comm;

import java.io.IOException;

/**
 * The connection through the IO-Link master to one device. Requests block until the device
 * answers.
 */
public interface DataChannel {

  enum State { DISCONNECTED, CONNECTED, BOOTMODE_ACTIVATED }

  /**
   * Told of each state change and of the upload progress (0 to 1 while uploading, else 0).
   */
  interface Listener {
    void changed(State state, double uploadProgress);
  }

  State getState();

  void setListener(Listener listener);

  byte[] readIsdu(int index) throws IOException;

  void unlockBootmode(byte[] password) throws IOException;

  void uploadFirmware(byte[] firmware) throws IOException;

  void activateFirmware() throws IOException;

  void exitBootmode() throws IOException;
}
