/*
 * Reads a firmware description from a .properties file into a FirmwareEntity. canLoad selects by
 * file suffix. The supplier reads and parses the file only when get() is called. The binary path
 * is resolved against the properties file's own location.
 */
package de.dordarix.format;

import de.dordarix.domain.FirmwareEntity;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Loads a firmware description: a {@code .properties} file naming its binary beside it.
 */
public class FirmwareLoader implements EntityLoader<FirmwareEntity> {

  @Override
  public boolean canLoad(Path path) {
    // Compares the file name suffix only, with case mattering; the file's content is not looked
    // at.
    return path.getFileName().toString().endsWith(".properties");
  }

  @Override
  public Supplier<FirmwareEntity> getEntitySupplier(Path path, boolean validate, Consumer<String> warnings) {
    // Nothing is read until the supplier's get(), so a caller can defer or repeat the read.
    return () -> {
      Properties properties = new Properties();
      try (Reader reader = Files.newBufferedReader(path)) {
        properties.load(reader);
      } catch (IOException e) {
        // Wraps I/O errors unchecked, because Supplier.get cannot throw checked exceptions.
        throw new UncheckedIOException(e);
      }
      // releaseDate must be an ISO date such as 2020-01-31, otherwise parsing throws. binary is
      // resolved beside the properties file. hardwareKeys is split on commas, trimmed, and empty
      // entries are dropped, so "a, ,b" gives keys a and b, each with the optional properties
      // a.productName and a.productId.
      return new FirmwareEntity(properties.getProperty("copyright"), properties.getProperty("version"),
              LocalDate.parse(properties.getProperty("releaseDate")), properties.getProperty("revision"),
              properties.getProperty("description"), properties.getProperty("instructions"),
              Optional.ofNullable(properties.getProperty("binary")).map(path::resolveSibling).orElse(null),
              Arrays.stream(properties.getProperty("hardwareKeys", "").split(","))
                      .map(String::trim).filter(key -> !key.isEmpty())
                      .map(key -> new FirmwareEntity.HardwareKey(key, properties.getProperty(key + ".productName"),
                              properties.getProperty(key + ".productId")))
                      .collect(Collectors.toList()));
    };
  }
}
