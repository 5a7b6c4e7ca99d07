/*
 * Turns throwables into display text for the GUI: null gives an empty string, an IsduException
 * gets a looked-up description with its error code in hex, and any other throwable goes to i18n.
 * Implementors supply the lookup, whose optional second part is detail text shown in full only
 * when selected and otherwise hinted at by a marker.
 */
package de.dordarix.gui.mixin;

import de.dordarix.iolink.comm.IsduException;

import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.util.Pair;

public interface IsduLookupMixin extends ExI18nMixin {

  String ISDU_LOOKUP_DEFAULT_MARKER = " »";
  String ISDU_LOOKUP_DEFAULT_SEPARATOR = "\n  ";

  default String formatGenericException(Throwable e) {
    return formatGenericException(e, false);
  }

  default String formatGenericException(Throwable e, boolean isSelected) {
    if (Objects.isNull(e)) {
      return "";
    }
    if (!(e instanceof IsduException)) {
      return i18n(e);
    } else {
      return formatIsduException((IsduException) e, isSelected);
    }
  }

  default String formatIsduException(IsduException ex) {
    return formatIsduException(ex, false, ISDU_LOOKUP_DEFAULT_MARKER, ISDU_LOOKUP_DEFAULT_SEPARATOR);
  }

  default String formatIsduException(IsduException e, boolean isSelected) {
    return formatIsduException(e, isSelected, ISDU_LOOKUP_DEFAULT_MARKER, ISDU_LOOKUP_DEFAULT_SEPARATOR);
  }

  default String formatIsduException(IsduException e, boolean isSelected, String marker,
                                     String separator) {
    if (Objects.isNull(e)) {
      return "";
    }
    Pair<String, Optional<String>> pair = lookupIsduException(e);
    // For an error code of 0x8011 the text reads as the looked-up description, then " (", the
    // localized gui.isdu.code label and ": 8011h)".
    String normal = String.format("%s (%s: %Xh)", pair.getKey(),
            getResources().getString("gui.isdu.code"), e.getErrorCode());
    if (!pair.getValue().isPresent()) {
      return normal;
    }
    return !isSelected ? normal.concat(marker) : normal.concat(separator).concat(pair.getValue().get());
  }

  Pair<String, Optional<String>> lookupIsduException(IsduException e);

  @Override
  ResourceBundle getResources();
}
