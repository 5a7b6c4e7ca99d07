/*
 * Marks a component with an active flag, which App binds to the connection state.
 */
package de.dordarix.gui.util;

import javafx.beans.property.BooleanProperty;

public interface Activable {

  BooleanProperty isActiveProperty();
}
