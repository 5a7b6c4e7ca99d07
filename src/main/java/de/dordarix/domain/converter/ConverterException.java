/*
 * Checked exception that carries a conversion error message, which may be an i18n key string.
 */
package de.dordarix.domain.converter;

public class ConverterException extends Exception {

  public ConverterException(String message) {
    super(message);
  }
}
