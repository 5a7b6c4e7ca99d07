package de.dordarix.gui.util;

import java.util.Arrays;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * This class contains utility functions regarding i18n (internationalization and localization).
 */
public interface ExI18n {

  /**
   * Verifies that the {@link Throwable#getMessage() message} of the supplied {@code throwable}
   * and all its possibly present causes has already been
   * {@link #localize(String, ResourceBundle) localized}.
   *
   * @param throwable the throwable whose message (and causes messages) will be checked for
   *     localization
   * @return {@code true} if the throwable is {@code null} or any of its messages has not been
   *     localized, otherwise {@code false}
   */
  static boolean isNotFullyLocalized(Throwable throwable) {
    if (Objects.isNull(throwable)) {
      return true;
    }
    Throwable th = throwable;
    // Walks the whole cause chain; a single message that lacks the prefix is enough to return
    // true.
    do {
      if (!isLocalized(th.getMessage())) {
        return true;
      }
    } while (Objects.nonNull(th = th.getCause()));
    return false;
  }

  /**
   * Checks if the supplied {@code message} has already been {@link #localize(String, ResourceBundle)
   * localized} or not.
   *
   * @param message the message to be checked
   * @return {@code true} if the message has been localized, otherwise {@code false}
   */
  static boolean isLocalized(String message) {
    return message != null && message.startsWith("i18n");
  }

  /**
   * Translates the {@code message}, using the supplied {@code resources}, if it represents a
   * localized message.
   *
   * @param message the message to be translated, if localized
   * @param resources the resources to be used to translate the message
   * @return the translated message or the message itself
   */
  static String localize(String message, ResourceBundle resources) {
    // check that the message starts with i18n followed by the char used as separator
    if (!isLocalized(message) || message.length() < 5) {
      return message;
    }
    // split message into parts
    String separator = "\\".concat(Character.toString(message.charAt(4)));
    // Skips "i18n" and the separator, so "i18n|a|b" yields ["a", "b"].
    String[] els = message.substring(5).split(separator);
    // first entry should be id of message, check that key exists
    if (!resources.containsKey(els[0])) {
      return message;
    }
    String format = resources.getString(els[0]);
    // check that number of parameters match
    if (format.length() - format.replace("%s", "-").length() + 1 != els.length) {
      return message;
    }
    // Passes the remaining parts, i.e. everything after the key, as the format arguments.
    return String.format(format, Arrays.copyOfRange(els, 1, els.length));
  }
}
