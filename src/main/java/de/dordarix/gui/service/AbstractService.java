/*
 * Base for background JavaFX services: when one fails, exceptions whose messages are not all
 * localized are logged under a key the subclass names.
 */
package de.dordarix.gui.service;

import de.dordarix.gui.util.ExI18n;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;

public abstract class AbstractService<T> extends Service<T> {

  private static final Logger LOGGER = Logger.getLogger(AbstractService.class.getName());

  /**
   * Its string form is used as the log message; String.valueOf turns null into "null".
   */
  public abstract Object getAlertsBindingKey();

  @Override
  protected void failed() {
    // Expected failures carry localized messages; anything else is logged.
    if (ExI18n.isNotFullyLocalized(getException())) {
      LOGGER.log(Level.WARNING, String.valueOf(getAlertsBindingKey()), getException());
    }
  }
}
