/*
 * Supplies the locale for language files, which is always the JVM's default locale.
 */
package de.dordarix.gui.settings;

import java.util.Locale;

public class Settings {

  public Locale getLocale() {
    return Locale.getDefault();
  }
}
