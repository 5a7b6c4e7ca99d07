/*
 * Tests IoddLoadingService as the injector builds it: load restarts the service on the FX thread
 * with a path, polls until it has succeeded or failed, and returns its value, the device with its
 * warnings, paired with its exception. copy writes edited copies of the sample IODD and its
 * language file into a temporary directory, so a test can change one attribute or text and see
 * which warnings follow.
 */
package de.dordarix.gui.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.dordarix.domain.DeviceEntity;
import de.dordarix.format.util.IoddChecker;
import de.dordarix.gui.Fx;
import de.dordarix.gui.mixin.ExI18nMixin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.zip.CRC32;

import javafx.concurrent.Worker;
import javafx.util.Pair;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoddLoadingServiceTest {

  private static final Path IODD = Path.of("stubs/device/Dordarix-DX100-20261201-IODD1.1.xml");
  private static final Path LANGUAGE = Path.of("stubs/device/Dordarix-DX100-20261201-IODD1.1-de.xml");

  @TempDir
  Path dir;

  /**
   * Copies the sample and its language file, named for this machine's language, with replacements.
   */
  private Path copy(String from, String to, String languageFrom, String languageTo) throws Exception {
    // The copy keeps the -IODD1.1.xml ending; the failing test shows a file without such a name is
    // refused as unknown.
    Path iodd = dir.resolve("X-IODD1.1.xml");
    Files.writeString(iodd, Files.readString(IODD).replace(from, to));
    // getExtLanguagePath names the language file for the default locale, and the German texts are
    // written under that name, so the device name reads in German whatever this machine's locale.
    Files.writeString(IoddChecker.getExtLanguagePath(iodd, Locale.getDefault()),
            Files.readString(LANGUAGE).replace(languageFrom, languageTo));
    return iodd;
  }

  /**
   * Loads the file as the start does; answers the device with its warnings, or the failure.
   */
  private Pair<Pair<DeviceEntity, String[]>, Throwable> load(Path path) throws Exception {
    IoddLoadingService service = Fx.injector().getInstance(IoddLoadingService.class);
    Fx.call(() -> {
      // A JavaFX Service must be started from the FX thread, hence the call.
      service.restart(path);
      return null;
    });
    // Polling both end states ends the wait on failure too; the value is then null, and on success
    // the exception is.
    Fx.waitFor(() -> service.getState() == Worker.State.SUCCEEDED || service.getState() == Worker.State.FAILED);
    return Fx.call(() -> new Pair<>(service.getValue(), service.getException()));
  }

  @Test
  void loadsTheDeviceWithTheTextsOfItsLanguage() throws Exception {
    // Replacing the empty string with itself leaves the texts unchanged, so this loads a plain
    // copy of the sample.
    Pair<DeviceEntity, String[]> loaded = load(copy("", "", "", "")).getKey();
    DeviceEntity device = loaded.getKey();
    assertEquals("Dordarix", device.getVendorName());
    assertEquals("DX100 Abstandssensor", device.getDeviceName());
    assertEquals(64, device.findVariable("V_HwIdKey").get().getIndex());
    assertEquals(23, device.findVariable("V_FirmwareRevision").get().getIndex());
    assertFalse(device.findVariable("V_Temperature").isPresent());
    assertArrayEquals(new String[0], loaded.getValue());
  }

  @Test
  void warnsOfAChangedFileOrLanguageFile() throws Exception {
    // A changed length fails the CRC check, so the loader also tells of the variable it skips.
    Path iodd = copy("fixedLength=\"16\" encoding=\"UTF-8\"/>\n          <Name textId=\"TN_V_FwPassword\"",
            "fixedLength=\"1x\" encoding=\"UTF-8\"/>\n          <Name textId=\"TN_V_FwPassword\"", "", "");
    // Warnings are keyed messages of the form i18n|key|argument, localized later.
    assertArrayEquals(new String[] {"i18n|gui.iodd.crc|X-IODD1.1.xml", "i18n|iodd11.variable|V_FwPassword"},
            load(iodd).getKey().getValue());
    // Stamped anew, with no language file, it passes all checks and is not validated.
    Files.delete(IoddChecker.getExtLanguagePath(iodd, Locale.getDefault()));
    // The crc attribute is emptied before hashing; that no warning follows shows the check
    // computes the CRC32 of the file with an empty crc.
    String unstamped = Files.readString(iodd).replace("crc=\"1753369074\"", "crc=\"\"");
    CRC32 crc = new CRC32();
    crc.update(unstamped.getBytes(StandardCharsets.UTF_8));
    // CRC32.getValue gives the unsigned checksum as a long, written here in decimal.
    Files.writeString(iodd, unstamped.replace("crc=\"\"", "crc=\"" + crc.getValue() + "\""));
    assertArrayEquals(new String[0], load(iodd).getKey().getValue());
    iodd = copy("", "", "Abstandssensor", "Abstandsmesser");
    // A changed language file is reported under its own file name with its own key, apart from the
    // IODD's.
    assertArrayEquals(new String[] {"i18n|iodd11.crc|" + IoddChecker.getExtLanguagePath(iodd, Locale.getDefault())
            .getFileName()}, load(iodd).getKey().getValue());
  }

  @Test
  void failsWithLocalizedMessages() throws Exception {
    // The mixin only needs the bundle to turn a throwable into text.
    ExI18nMixin mixin = () -> ResourceBundle.getBundle("de.dordarix.gui.messages");
    Path text = Files.writeString(dir.resolve("a.txt"), "text");
    assertEquals("Unknown file: " + text, mixin.i18n(load(text).getValue()));
    Path broken = Files.writeString(dir.resolve("broken-IODD1.1.xml"), "text");
    // Each cause adds a line: the wrapper naming the path, the loader's message naming the file,
    // and the XML parser's own text, left as it is.
    assertEquals("Error loading " + broken + "\nNot a readable IODD file: broken-IODD1.1.xml\n"
            + "Content is not allowed in prolog.", mixin.i18n(load(broken).getValue()));
  }
}
