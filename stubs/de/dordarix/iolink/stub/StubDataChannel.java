package de.dordarix.iolink.stub;

import de.dordarix.iolink.comm.DataChannel;
import de.dordarix.iolink.comm.IsduException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the IO-Link master and the device behind it, which are not part of this program:
 * the device of {@code stubs/device}, kept in memory. It starts connected, answers reads of its
 * revisions and hardware ID key, and runs the bootmode for a firmware update; what it does not
 * allow it answers with an ISDU error.
 */
public class StubDataChannel implements DataChannel {

  /**
   * The password that unlocks the bootmode.
   */
  public static final String PASSWORD = "dordarix";

  private static final int UPLOAD_STEPS = 10;
  private static final long UPLOAD_STEP_MILLIS = 100;

  private final Map<Integer, String> variables = Map.of(22, "HW-B", 23, "1.0.0", 64, "DX100-A");
  private State state = State.CONNECTED;
  private Listener listener = (state, uploadProgress) -> { };
  private byte[] uploaded;
  private byte[] firmware = new byte[0];

  @Override
  public synchronized State getState() {
    return state;
  }

  @Override
  public synchronized void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public synchronized byte[] readIsdu(int index) throws IOException {
    require(state != State.DISCONNECTED);
    if (!variables.containsKey(index)) {
      throw new IsduException(0x8011);
    }
    return variables.get(index).getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public synchronized void unlockBootmode(byte[] password) throws IOException {
    require(state == State.CONNECTED);
    if (!Arrays.equals(password, PASSWORD.getBytes(StandardCharsets.UTF_8))) {
      throw new IsduException(0x8023);
    }
    setState(State.BOOTMODE_ACTIVATED, 0);
  }

  /**
   * Takes the firmware in steps; while the connection is lost the device does not answer.
   */
  @Override
  public synchronized void uploadFirmware(byte[] firmware) throws IOException {
    require(state == State.BOOTMODE_ACTIVATED);
    if (firmware.length == 0) {
      throw new IsduException(0x8034);
    }
    for (int step = 1; step <= UPLOAD_STEPS; step++) {
      try {
        wait(UPLOAD_STEP_MILLIS);
        while (state == State.DISCONNECTED) {
          wait();
        }
      } catch (InterruptedException e) {
        throw new InterruptedIOException();
      }
      require(state == State.BOOTMODE_ACTIVATED);
      setState(state, (double) step / UPLOAD_STEPS);
    }
    uploaded = firmware.clone();
    setState(state, 0);
  }

  @Override
  public synchronized void activateFirmware() throws IOException {
    require(state == State.BOOTMODE_ACTIVATED && Objects.nonNull(uploaded));
    firmware = uploaded;
    uploaded = null;
    setState(State.CONNECTED, 0);
  }

  @Override
  public synchronized void exitBootmode() throws IOException {
    require(state == State.BOOTMODE_ACTIVATED);
    uploaded = null;
    setState(State.CONNECTED, 0);
  }

  /**
   * Plugs the device in or out; a device plugged in again has left its bootmode.
   */
  public synchronized void setConnected(boolean connected) {
    setState(connected ? State.CONNECTED : State.DISCONNECTED, 0);
  }

  /**
   * The running firmware.
   */
  public synchronized byte[] getFirmware() {
    return firmware.clone();
  }

  private void setState(State state, double uploadProgress) {
    this.state = state;
    notifyAll();
    listener.changed(state, uploadProgress);
  }

  /**
   * Answers a request that the device's state does not allow with "function temporarily
   * unavailable".
   */
  private static void require(boolean allowed) throws IsduException {
    if (!allowed) {
      throw new IsduException(0x8036);
    }
  }
}
