/*
 * Tests the firmware-update pane against the StubDataChannel that the injector supplies. show
 * builds the pane through App.showFirmwarePane on the FX thread and waits until the entity's
 * V_FirmwareRevision variable is no longer irrelevant, so each test starts with the device's
 * values read; update adds typing a password and firing the update button. The tests check the
 * texts shown, what blocks an update, a full upload, and three ways an upload stops.
 */
package de.dordarix.gui.component;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import de.dordarix.domain.DeviceEntity;
import de.dordarix.domain.VariableEntity;
import de.dordarix.format.FirmwareLoader;
import de.dordarix.format.IoddLoader;
import de.dordarix.gui.App;
import de.dordarix.gui.Fx;
import de.dordarix.gui.settings.Settings;
import de.dordarix.iolink.comm.DataChannel;
import de.dordarix.iolink.stub.StubDataChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirmwareUpdateProfilePaneTest {

  /**
   * Resolved against the working directory; holds the sample IODD and the DX100 firmware
   * description and binary used below.
   */
  private static final Path DEVICE = Path.of("stubs/device");

  @TempDir
  Path dir;

  /**
   * Reassigned by every show call to the channel that call's injector gives.
   */
  private StubDataChannel device;

  private FirmwareUpdateProfilePane show(DeviceEntity entity, Path firmware) throws Exception {
    Injector injector = Fx.injector();
    // The cast fails with ClassCastException if the injector binds any other channel.
    device = (StubDataChannel) injector.getInstance(DataChannel.class);
    // orElseThrow makes an empty result fail the test with NoSuchElementException; the VBox sits
    // in a fresh Scene so the pane has a parent inside a scene.
    FirmwareUpdateProfilePane pane = Fx.call(() ->
            App.showFirmwarePane(injector, entity, (VBox) new Scene(new VBox()).getRoot(), firmware).orElseThrow());
    // The wait also ends when the read fails, as the second test relies on: its revision read is
    // answered with 8011h and the pane still returns.
    Fx.waitFor(() -> !entity.findVariable("V_FirmwareRevision").get().isIrrelevant());
    return pane;
  }

  private DeviceEntity sample() {
    return new IoddLoader(new Settings()).getEntitySupplier(
            DEVICE.resolve("Dordarix-DX100-20261201-IODD1.1.xml"), false, warning -> { }).get();
  }

  private Path firmware(String lines) throws Exception {
    return Files.writeString(dir.resolve("fw.properties"), "copyright=c\nversion=2\nreleaseDate=2026-01-02\n"
            + "revision=C\nhardwareKeys=DX100-A\n" + lines);
  }

  /**
   * Both steps run in one FX call, so the password is in the field when the button fires.
   */
  private FirmwareUpdateProfilePane update(Path firmware, String password) throws Exception {
    FirmwareUpdateProfilePane pane = show(sample(), firmware);
    Fx.call(() -> {
      pane.passwordField.setText(password);
      pane.updateButton.fire();
      return null;
    });
    return pane;
  }

  @Test
  void showsTheFirmwareBesideTheDevice() throws Exception {
    DeviceEntity entity = sample();
    FirmwareUpdateProfilePane pane = show(entity, DEVICE.resolve("DX100-firmware.properties"));
    Fx.call(() -> {
      assertEquals("DX100-firmware.properties", pane.fileHyperlink.getText());
      assertEquals("(c) 2026 Dordarix", pane.firmwareCopyright.getText());
      assertEquals("1.1.0 / 2026-11-30", pane.firmwareVersion.getText());
      assertEquals("B", pane.firmwareRevision.getText());
      assertEquals("1.0.0", pane.firmwareRevisionValue.getText());
      assertEquals("HW-B", pane.hardwareRevisionValue.getText());
      assertEquals("DX100 Distance Sensor, 2 m (Id: DX100-2)", pane.hardwareIdKeyValue.getText());
      assertFalse(pane.promptBox.isVisible());
      assertFalse(pane.updateButton.isDisabled());
      // While the key is unread, the variant picked in the dropdown is the one updated.
      entity.findVariable("V_HwIdKey").get().isIrrelevantProperty().set(true);
      assertEquals("DX100 Distance Sensor, 2 m (Id: DX100-2)", pane.hardwareIdKeyValue.getText());
      pane.hardwareIdKeyComboBox.getSelectionModel().select(1);
      assertEquals("DX100 Distance Sensor, 5 m (Id: DX100-5)", pane.hardwareIdKeyValue.getText());
      assertFalse(pane.updateButton.isDisabled());
      return null;
    });
  }

  @Test
  void showsWhatKeepsTheUpdateFromStarting() throws Exception {
    // An entity with no variants whose revision variable points at index 99, which the stub does
    // not hold, so that read is answered with 8011h.
    DeviceEntity entity = new DeviceEntity("Dordarix", "DX200", List.of(new VariableEntity("V_HwIdKey", 64, 16),
            new VariableEntity("V_FirmwareRevision", 99, 64), new VariableEntity("V_FwPassword", 65, 4)));
    // No firmware file is given, so the prompt box shows.
    FirmwareUpdateProfilePane pane = show(entity, null);
    Path firmware = firmware("hardwareKeys=DX200-A\n");
    Fx.call(() -> {
      assertTrue(pane.promptBox.isVisible());
      assertEquals("Index not available (Code: 8011h)", pane.firmwareRevisionError.getText());
      // The firmware is set directly through the property, as a pair of file and loaded entity.
      pane.firmwareUpdateProperty().set(new Pair<>(firmware,
              new FirmwareLoader().getEntitySupplier(firmware, false, warning -> { }).get()));
      // The device answers its key at index 64 as DX100-A, which the DX200 entity does not list,
      // so the update stays disabled.
      assertEquals("Unknown variant: DX100-A", pane.hardwareIdKeyError.getText());
      assertTrue(pane.updateButton.isDisabled());
      pane.passwordField.setText("secret");
      // Six characters exceed the 4-byte V_FwPassword variable; the message masks each character
      // of the value.
      assertEquals("Value \"\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\" is longer than 4 bytes",
              pane.errorLabel.getText());
      return null;
    });
  }

  @Test
  void updatesTheFirmware() throws Exception {
    FirmwareUpdateProfilePane pane = update(DEVICE.resolve("DX100-firmware.properties"), StubDataChannel.PASSWORD);
    // The progress bar shows during the upload of ten 100 ms steps, and the instructions after it.
    Fx.waitFor(() -> pane.progressBar.isVisible());
    Fx.waitFor(() -> pane.instructionsLabel.isVisible());
    assertEquals("Firmware updated. Unplug the device for 5 seconds, then plug it in again.",
            Fx.call(pane.instructionsLabel::getText));
    // Only activateFirmware makes uploaded bytes the running firmware, so equal bytes show the
    // pane ran the whole sequence.
    assertArrayEquals(Files.readAllBytes(DEVICE.resolve("DX100-firmware.bin")), device.getFirmware());
  }

  @Test
  void stopsOnADeviceErrorOrALostConnection() throws Exception {
    FirmwareUpdateProfilePane pane = update(DEVICE.resolve("DX100-firmware.properties"), "wrong");
    Fx.waitFor(() -> pane.errorLabel.getText().equals("Access denied (Code: 8023h)\n  The password is wrong."));
    // The wrong password is refused with 8023h before the state changes, so the device never left
    // CONNECTED.
    assertEquals(DataChannel.State.CONNECTED, device.getState());

    Files.write(dir.resolve("empty.bin"), new byte[0]);
    FirmwareUpdateProfilePane emptyPane = update(firmware("binary=empty.bin\n"), StubDataChannel.PASSWORD);
    Fx.waitFor(() -> emptyPane.errorLabel.getText().equals("Parameter length underrun (Code: 8034h)"));
    // Unlocking succeeded, then the empty upload was refused with 8034h; CONNECTED again shows the
    // pane left the bootmode afterwards.
    Fx.waitFor(() -> device.getState() == DataChannel.State.CONNECTED);

    FirmwareUpdateProfilePane lostPane = update(DEVICE.resolve("DX100-firmware.properties"), StubDataChannel.PASSWORD);
    // Waiting for the progress bar makes the unplugging hit during the upload.
    Fx.waitFor(() -> lostPane.progressBar.isVisible());
    // DISCONNECTED reaches the listener while the upload stops answering, so the pane has to end
    // the run itself.
    device.setConnected(false);
    Fx.waitFor(() -> lostPane.errorLabel.getText().equals(
            "Firmware update aborted: connection to the device lost"));
    assertFalse(Fx.call(lostPane::isRunning));
    // The lost upload activated nothing, so the running firmware is still the initial empty array.
    assertArrayEquals(new byte[0], device.getFirmware());
  }
}
