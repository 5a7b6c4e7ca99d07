package de.dordarix.gui.util;

import java.nio.file.Path;
import java.util.function.Consumer;

public final class SystemUtils {

  private SystemUtils() {
  }

  /**
   * Hands the document to the opener as a URI; a local path becomes a file URI.
   */
  public static void showDocument(String document, Consumer<String> opener) {
    opener.accept(document.contains("://") ? document : Path.of(document).toUri().toString());
  }
}
