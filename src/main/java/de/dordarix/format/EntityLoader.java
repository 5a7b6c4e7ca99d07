package de.dordarix.format;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface EntityLoader<T> {

  boolean canLoad(Path path);

  /**
   * Supplies the entity read from the file; with {@code validate} the loader hands what it skips
   * to {@code warnings} as i18n messages.
   */
  Supplier<T> getEntitySupplier(Path path, boolean validate, Consumer<String> warnings);
}
