package de.dordarix.gui.util;

import java.util.Objects;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

public final class Observables {

  private Observables() {
  }

  /**
   * Binds to the converted value, or to {@code defaultValue} while the value is null.
   */
  public static <T, R> ObjectBinding<R> convert(ObservableValue<T> value,
                                                Function<? super T, ? extends R> converter, R defaultValue) {
    return Bindings.createObjectBinding(() -> Objects.isNull(value.getValue())
            ? defaultValue : converter.apply(value.getValue()), value);
  }
}
