package de.dordarix.gui.mixin;

import de.dordarix.gui.util.ExI18n;

import java.util.Objects;
import java.util.ResourceBundle;
import java.util.StringJoiner;

public interface ExI18nMixin {

  ResourceBundle getResources();

  default String i18n(String message) {
    return ExI18n.localize(message, getResources());
  }

  /**
   * Localizes the messages of {@code e} and its causes, one a line; a throwable without message
   * gives its class's simple name.
   */
  default String i18n(Throwable e) {
    StringJoiner joiner = new StringJoiner("\n");
    for (Throwable th = e; Objects.nonNull(th); th = th.getCause()) {
      joiner.add(Objects.isNull(th.getMessage()) ? th.getClass().getSimpleName() : i18n(th.getMessage()));
    }
    return joiner.toString();
  }
}
