/*
 * Runs test code on the JavaFX thread: the toolkit starts once when the class loads, call blocks
 * for a callable's result there, and waitFor repeats such calls until one returns true.
 */
package de.dordarix.gui;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Runs test code on the FX thread of the headless toolkit.
 */
public final class Fx {

  static {
    Platform.startup(() -> { });
  }

  private Fx() {
  }

  /**
   * The injector that the start builds.
   */
  public static Injector injector() {
    return Guice.createInjector(new App.AppModule(new App().getHostServices()));
  }

  public static <T> T call(Callable<T> callable) throws Exception {
    FutureTask<T> task = new FutureTask<>(callable);
    Platform.runLater(task);
    // A callable that throws surfaces here as ExecutionException; no answer within ten seconds
    // gives TimeoutException.
    return task.get(10, TimeUnit.SECONDS);
  }

  public static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    // The deadline is checked only between polls, 20 ms apart, and each poll may itself wait up to
    // ten seconds.
    while (!call(condition)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
  }
}
