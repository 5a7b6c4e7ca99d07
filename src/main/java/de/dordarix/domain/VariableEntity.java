/*
 * Holds one device string variable: its id, the index the agent reads it by, its byte length, the
 * value as a JavaFX property and two error slots. Setting the value runs the length check, which
 * fills the converter error. update() takes the device's answer, sets the value and the device
 * error, and clears the irrelevant flag. getAnyException and the bindings merge both error slots,
 * with the converter error first, for the GUI to observe.
 */
package de.dordarix.domain;

import de.dordarix.domain.converter.ConverterException;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One IODD variable of type {@code StringT} with a fixed length in bytes.
 */
public class VariableEntity {

  private final String id;
  /**
   * Passed to the data channel's readIsdu by CommunicationAgent.readAsync.
   */
  private final int index;
  /**
   * The limit counts UTF-8 bytes, not characters: with length 3, "äb" is 3 bytes and passes, while
   * "ää" is 4 bytes and gets a converter error.
   */
  private final int length;
  /**
   * Starts empty, so there is no converter error until the first change fires the listener.
   */
  private final StringProperty valueProperty = new SimpleStringProperty("");
  private final ObjectProperty<ConverterException> converterExceptionProperty = new SimpleObjectProperty<>();
  /**
   * The error from the last device read, set by update; null after a read that succeeded.
   */
  private final ObjectProperty<Exception> exceptionProperty = new SimpleObjectProperty<>();
  /**
   * True until the first update, so a variable that was never read counts as irrelevant.
   */
  private final BooleanProperty isIrrelevantProperty = new SimpleBooleanProperty(true);

  public VariableEntity(String id, int index, int length) {
    this.id = id;
    this.index = index;
    this.length = length;
    // Each value is checked against the variable's length; the message keeps the value.
    valueProperty.addListener((observable, oldValue, newValue) -> converterExceptionProperty.set(
            getBytes().length > length ? new ConverterException(
                    String.format("i18n|converter.string.length|%s|%d", newValue, length)) : null));
  }

  public String getId() {
    return id;
  }

  public int getIndex() {
    return index;
  }

  public StringProperty valueProperty() {
    return valueProperty;
  }

  public String getValue() {
    return valueProperty.get();
  }

  public void clear() {
    valueProperty.set("");
  }

  /**
   * Turns a null value into "" and encodes as UTF-8; this is the byte count that the length check
   * uses.
   */
  public byte[] getBytes() {
    return Objects.toString(getValue(), "").getBytes(StandardCharsets.UTF_8);
  }

  public BooleanBinding isEmptyBinding() {
    return valueProperty.isEmpty();
  }

  public ObjectProperty<ConverterException> converterExceptionProperty() {
    return converterExceptionProperty;
  }

  public BooleanBinding isConverterExceptionBinding() {
    return converterExceptionProperty.isNotNull();
  }

  /**
   * The converter error takes precedence; the device error shows only when there is no converter
   * error.
   */
  public Optional<Exception> getAnyException() {
    return Optional.<Exception>ofNullable(converterExceptionProperty.get())
            .or(() -> Optional.ofNullable(exceptionProperty.get()));
  }

  /**
   * Builds a new binding on each call, and it recomputes whenever either error property changes.
   */
  public ObjectBinding<Exception> createAnyExceptionBinding() {
    return Bindings.createObjectBinding(() -> getAnyException().orElse(null),
            converterExceptionProperty, exceptionProperty);
  }

  public BooleanBinding isAnyErrorsBinding() {
    return createAnyExceptionBinding().isNotNull();
  }

  public BooleanProperty isIrrelevantProperty() {
    return isIrrelevantProperty;
  }

  public boolean isIrrelevant() {
    return isIrrelevantProperty.get();
  }

  /**
   * Takes the device's answer: the value (up to the first 0 byte) or the exception, then marks the
   * variable relevant.
   */
  public void update(byte[] data, Exception e) {
    // On success the bytes are read up to the first 0 byte, or to the end: data {0x41, 0x42, 0,
    // 0x43} gives "AB". On failure the old value is kept.
    if (Objects.isNull(e)) {
      int end = 0;
      while (end < data.length && data[end] != 0) {
        end++;
      }
      valueProperty.set(new String(data, 0, end, StandardCharsets.UTF_8));
    }
    // A null exception clears the device error left by an earlier failed read.
    exceptionProperty.set(e);
    // Set after the value, so observers of relevance see the new value already in place.
    isIrrelevantProperty.set(false);
  }
}
