package de.dordarix.domain;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * A firmware file's description and the hardware keys of the variants it fits.
 */
public class FirmwareEntity implements Iterable<FirmwareEntity.HardwareKey> {

  private final String copyright;
  private final String version;
  private final LocalDate releaseDate;
  private final String revision;
  /**
   * Description, instructions and binary path may be null; their getters turn null into an empty
   * Optional.
   */
  private final String description;
  private final String instructions;
  private final Path binaryPath;
  private final List<HardwareKey> hardwareKeys;

  public FirmwareEntity(String copyright, String version, LocalDate releaseDate, String revision,
                        String description, String instructions, Path binaryPath,
                        List<HardwareKey> hardwareKeys) {
    this.copyright = copyright;
    this.version = version;
    this.releaseDate = releaseDate;
    this.revision = revision;
    this.description = description;
    this.instructions = instructions;
    this.binaryPath = binaryPath;
    // Copied into an unmodifiable list, so the firmware's keys cannot change after construction.
    this.hardwareKeys = List.copyOf(hardwareKeys);
  }

  public String getCopyright() {
    return copyright;
  }

  public String getVersion() {
    return version;
  }

  public LocalDate getReleaseDate() {
    return releaseDate;
  }

  public String getRevision() {
    return revision;
  }

  public Optional<String> getDescription() {
    return Optional.ofNullable(description);
  }

  public Optional<String> getInstructions() {
    return Optional.ofNullable(instructions);
  }

  public Optional<Path> getBinaryPath() {
    return Optional.ofNullable(binaryPath);
  }

  /**
   * True only when some hardware key's key equals the given string exactly, with case mattering.
   */
  public boolean hasMatchHardwareKey(String key) {
    return findHardwareKey(key).isPresent();
  }

  public Optional<HardwareKey> findHardwareKey(String key) {
    // Returns the first key in list order whose key equals the argument.
    return hardwareKeys.stream().filter(hardwareKey -> hardwareKey.getKey().equals(key)).findFirst();
  }

  @Override
  public Iterator<HardwareKey> iterator() {
    // Iterates over the unmodifiable copy, so the iterator's remove throws
    // UnsupportedOperationException.
    return hardwareKeys.iterator();
  }

  /**
   * One supported hardware variant: the key string that is matched, with an optional product name
   * and product id.
   */
  public static class HardwareKey {

    private final String key;
    private final String productName;
    private final String productId;

    /**
     * Product name and id may be null, for example when the properties file has no entries for
     * this key.
     */
    public HardwareKey(String key, String productName, String productId) {
      this.key = key;
      this.productName = productName;
      this.productId = productId;
    }

    public String getKey() {
      return key;
    }

    public Optional<String> getProductName() {
      return Optional.ofNullable(productName);
    }

    public Optional<String> getProductId() {
      return Optional.ofNullable(productId);
    }
  }
}
