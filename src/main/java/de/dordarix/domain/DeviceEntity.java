/*
 * Holds a device's vendor name, device name and its variables, and finds a variable by id.
 */
package de.dordarix.domain;

import java.util.List;
import java.util.Optional;

public class DeviceEntity {

  private final String vendorName;
  private final String deviceName;
  private final List<VariableEntity> variables;

  public DeviceEntity(String vendorName, String deviceName, List<VariableEntity> variables) {
    this.vendorName = vendorName;
    this.deviceName = deviceName;
    // List.copyOf keeps an unmodifiable copy, so later changes to the caller's list do not reach
    // the entity; a null list or null element throws NullPointerException.
    this.variables = List.copyOf(variables);
  }

  public String getVendorName() {
    return vendorName;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public Optional<VariableEntity> findVariable(String id) {
    // Searches linearly; the first variable whose id equals the given id wins, so any later
    // variable with the same id is never returned.
    return variables.stream().filter(variable -> variable.getId().equals(id)).findFirst();
  }
}
