/*
 * Wraps the data channel so that GUI code never blocks. Every request goes to one daemon thread
 * and runs in submission order, and results or exceptions come back through callbacks on the FX
 * thread. The channel's listener pushes its state and upload progress into read-only properties,
 * also on the FX thread. getState reduces the channel state to a coarser enum, and Mixin lets
 * components reach all of this through default methods.
 */
package de.dordarix.gui.agent;

import de.dordarix.domain.VariableEntity;
import de.dordarix.iolink.comm.DataChannel;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.util.Pair;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs the device requests one after the other on a background thread and answers on the FX
 * thread; mirrors the data channel's state and upload progress into FX properties.
 */
@Singleton
public class CommunicationAgent {

  /**
   * A coarse view of the channel state that components test with isInCommunicationState.
   */
  public enum State { DISCONNECTED, CONNECTED, BM_ACTIVATED }

  private final DataChannel dataChannel;
  /**
   * One thread means at most one device request runs at a time, in the order submitted. The daemon
   * flag keeps it from holding the JVM open.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "communication-agent");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Written only on the FX thread, so bindings to them are updated there.
   */
  private final ReadOnlyObjectWrapper<DataChannel.State> dataChannelStateWrapper = new ReadOnlyObjectWrapper<>();
  private final ReadOnlyDoubleWrapper uploadProgressWrapper = new ReadOnlyDoubleWrapper();

  @Inject
  public CommunicationAgent(DataChannel dataChannel) {
    this.dataChannel = dataChannel;
    // The initial state is read directly, because the listener reports only later changes.
    dataChannelStateWrapper.set(dataChannel.getState());
    // The channel may call back from any thread; runLater moves both updates onto the FX thread.
    dataChannel.setListener((state, uploadProgress) -> Platform.runLater(() -> {
      dataChannelStateWrapper.set(state);
      uploadProgressWrapper.set(uploadProgress);
    }));
  }

  public ReadOnlyObjectProperty<DataChannel.State> dataChannelStateProperty() {
    return dataChannelStateWrapper.getReadOnlyProperty();
  }

  public ReadOnlyDoubleProperty uploadProgressProperty() {
    return uploadProgressWrapper.getReadOnlyProperty();
  }

  public State getState() {
    // CONNECTED and BOOTMODE_ACTIVATED map to their counterparts; every other channel state counts
    // as DISCONNECTED.
    switch (dataChannelStateWrapper.get()) {
      case CONNECTED:
        return State.CONNECTED;
      case BOOTMODE_ACTIVATED:
        return State.BM_ACTIVATED;
      default:
        return State.DISCONNECTED;
    }
  }

  /**
   * Reads each variable from the device into the entity.
   */
  public void readAsync(VariableEntity... entities) {
    for (VariableEntity entity : entities) {
      // Each entity gets its own request; update then receives either the read bytes with a null
      // exception, or a null result with the exception.
      submit(() -> dataChannel.readIsdu(entity.getIndex()), entity::update);
    }
  }

  public void unlockBootmodeAsync(byte[] password, Consumer<Exception> callback) {
    // The callback gets null on success and the exception on failure.
    submit(() -> dataChannel.unlockBootmode(password), callback);
  }

  public void uploadFirmwareAsync(byte[] firmware, Consumer<Exception> callback) {
    submit(() -> dataChannel.uploadFirmware(firmware), callback);
  }

  public void activateFirmwareAsync(Consumer<Exception> callback) {
    submit(dataChannel::activateFirmware, callback);
  }

  public void exitBootmodeAsync() {
    // Any failure when leaving boot mode is ignored.
    submit(dataChannel::exitBootmode, e -> { });
  }

  private void submit(Request request, Consumer<Exception> callback) {
    // Adapts a void request to a Callable that returns null, and passes only the exception on to
    // the callback.
    submit(() -> {
      request.run();
      return null;
    }, (result, e) -> callback.accept(e));
  }

  /**
   * Runs the request in turn and hands its result, or its exception, to the callback on the FX
   * thread.
   */
  private <T> void submit(Callable<T> request, BiConsumer<T, Exception> callback) {
    executor.execute(() -> {
      Pair<T, Exception> answer;
      try {
        // Catches every Exception, so a failing request never stops the worker thread; Errors are
        // not caught.
        answer = new Pair<>(request.call(), null);
      } catch (Exception e) {
        answer = new Pair<>(null, e);
      }
      // A final copy, because the lambda for runLater can only capture effectively final
      // variables.
      Pair<T, Exception> result = answer;
      // The callback always runs on the FX thread, after the request has finished.
      Platform.runLater(() -> callback.accept(result.getKey(), result.getValue()));
    });
  }

  private interface Request {
    /**
     * Allows IOException, so channel methods can be used as requests directly.
     */
    void run() throws IOException;
  }

  /**
   * Gives a component the agent's state and requests.
   */
  public interface Mixin {

    /**
     * The only method an implementer supplies; every default method delegates to this agent.
     */
    CommunicationAgent getCommunicationAgent();

    default ReadOnlyObjectProperty<DataChannel.State> dataChannelStateProperty() {
      return getCommunicationAgent().dataChannelStateProperty();
    }

    default DataChannel.State getDataChannelState() {
      return dataChannelStateProperty().get();
    }

    default ReadOnlyDoubleProperty dataChannelFirmwareUploadProgressProperty() {
      return getCommunicationAgent().uploadProgressProperty();
    }

    default boolean isInCommunicationState(State state) {
      return getCommunicationAgent().getState() == state;
    }

    default void unlockDeviceBootmodeAsync(byte[] password, Consumer<Exception> callback) {
      getCommunicationAgent().unlockBootmodeAsync(password, callback);
    }

    default void uploadDeviceFirmwareAsync(byte[] firmware, Consumer<Exception> callback) {
      getCommunicationAgent().uploadFirmwareAsync(firmware, callback);
    }

    default void activateDeviceFirmwareAsync(Consumer<Exception> callback) {
      getCommunicationAgent().activateFirmwareAsync(callback);
    }

    default void exitDeviceBootmodeAsync() {
      getCommunicationAgent().exitBootmodeAsync();
    }
  }
}
