package de.dordarix.format.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javafx.util.Pair;

public final class IoddChecker {

  private static final Pattern STAMP = Pattern.compile("<Stamp\\b[^>]*?\\bcrc=\"([^\"]*)\"");

  private IoddChecker() {
  }

  public static Pair<Boolean, Optional<String>> checkCrc(Path path) {
    return checkCrc(path, "");
  }

  /**
   * Compares the stamp's value with the decimal CRC-32 of the prefix followed by the file, whose
   * stamp value is left empty.
   *
   * @return whether both match and the stamp's value, or {@code false} and empty without stamp
   */
  public static Pair<Boolean, Optional<String>> checkCrc(Path path, String prefix) {
    String content;
    try {
      // ISO-8859-1 maps each byte to one char, so the bytes come back unchanged.
      content = Files.readString(path, StandardCharsets.ISO_8859_1);
    } catch (IOException e) {
      return new Pair<>(false, Optional.empty());
    }
    Matcher matcher = STAMP.matcher(content);
    if (!matcher.find()) {
      return new Pair<>(false, Optional.empty());
    }
    CRC32 crc = new CRC32();
    crc.update(prefix.getBytes(StandardCharsets.UTF_8));
    crc.update((content.substring(0, matcher.start(1)) + content.substring(matcher.end(1)))
            .getBytes(StandardCharsets.ISO_8859_1));
    return new Pair<>(String.valueOf(crc.getValue()).equals(matcher.group(1)), Optional.of(matcher.group(1)));
  }

  /**
   * The language file beside the IODD file: {@code X.xml} gives {@code X-<language>.xml}.
   */
  public static Path getExtLanguagePath(Path path, Locale locale) {
    return path.resolveSibling(path.getFileName().toString()
            .replaceFirst("(\\.xml)?$", "-" + locale.getLanguage() + "$1"));
  }
}
