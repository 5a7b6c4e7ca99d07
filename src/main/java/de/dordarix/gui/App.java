/*
 * Starts the JavaFX program. The first argument is loaded as a device description by the injected
 * loading service, and a status label follows the service's title. On success the label shows
 * vendor and device name, and each warning is added as a label. Then the firmware update pane is
 * shown, with the optional second argument as the firmware file. The static helpers build that
 * pane and name ISDU errors from the resource bundle, and AppModule holds the Guice bindings.
 */
package de.dordarix.gui;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;
import de.dordarix.domain.DeviceEntity;
import de.dordarix.domain.VariableEntity;
import de.dordarix.format.EntityLoaderRepository;
import de.dordarix.format.FirmwareLoader;
import de.dordarix.format.IoddLoader;
import de.dordarix.gui.agent.CommunicationAgent;
import de.dordarix.gui.component.FirmwareUpdateProfilePane;
import de.dordarix.gui.mixin.ExI18nMixin;
import de.dordarix.gui.service.IoddLoadingService;
import de.dordarix.gui.settings.Settings;
import de.dordarix.iolink.comm.DataChannel;
import de.dordarix.iolink.comm.IsduException;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.ServiceLoader;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Pair;

/**
 * The start: {@code <iodd file> [<firmware file>]}. Loads the device description and shows the
 * firmware update pane for the connected device.
 */
public class App extends Application implements ExI18nMixin {

  /**
   * Set in start before any i18n call, since the mixin's i18n reads it through getResources.
   */
  private ResourceBundle resources;

  public static void main(String[] args) {
    launch(args);
  }

  @Override
  public ResourceBundle getResources() {
    return resources;
  }

  @Override
  public void start(Stage stage) {
    Injector injector = Guice.createInjector(new AppModule(getHostServices()));
    resources = injector.getInstance(ResourceBundle.class);
    List<String> args = getParameters().getRaw();
    Label status = new Label();
    VBox root = new VBox(8, status);
    root.setPadding(new Insets(10));
    IoddLoadingService service = injector.getInstance(IoddLoadingService.class);
    // The label follows the service's title, localized each time the title changes.
    status.textProperty().bind(Bindings.createStringBinding(() -> i18n(service.getTitle()), service.titleProperty()));
    service.setOnFailed(event -> {
      // Unbinding comes first, because setting the text of a bound property throws.
      status.textProperty().unbind();
      status.setText(i18n(service.getException()));
    });
    service.setOnSucceeded(event -> {
      status.textProperty().unbind();
      // The service's value pairs the device with its list of warning messages.
      DeviceEntity device = service.getValue().getKey();
      status.setText(String.format("%s %s", device.getVendorName(), device.getDeviceName()));
      for (String warning : service.getValue().getValue()) {
        root.getChildren().add(new Label(i18n(warning)));
      }
      try {
        // The second argument is optional; without it the pane gets no firmware file.
        showFirmwarePane(injector, device, root, args.size() > 1 ? Path.of(args.get(1)) : null);
      } catch (RuntimeException e) {
        root.getChildren().add(new Label(i18n(e)));
      }
    });
    stage.setTitle("IO-Link");
    stage.setScene(new Scene(root, 640, 520));
    stage.show();
    // Hands the path from the first argument to the loading service; start requires at least one
    // argument.
    service.restart(Path.of(args.get(0)));
  }

  /**
   * Puts the firmware update pane of the device into the parent, sets the firmware file, if any,
   * and reads the device's values into the pane.
   *
   * @return the pane, or empty when the device has no hardware ID key
   */
  public static Optional<FirmwareUpdateProfilePane> showFirmwarePane(Injector injector, DeviceEntity device,
                                                                     Pane parent, Path firmwarePath) {
    // Without a V_HwIdKey variable no pane is built and nothing is read from the device.
    Optional<VariableEntity> hardwareIdKey = device.findVariable("V_HwIdKey");
    if (hardwareIdKey.isEmpty()) {
      return Optional.empty();
    }
    ResourceBundle resources = injector.getInstance(ResourceBundle.class);
    CommunicationAgent agent = injector.getInstance(CommunicationAgent.class);
    FirmwareUpdateProfilePane.Factory factory = injector.getInstance(FirmwareUpdateProfilePane.Factory.class);
    Optional<VariableEntity> hardwareRevision = device.findVariable("V_HardwareRevision");
    Optional<VariableEntity> firmwareRevision = device.findVariable("V_FirmwareRevision");
    // The optional entities must be handed to the factory before createInstance, because the pane
    // is built from the factory's current state.
    hardwareRevision.ifPresent(factory::hardwareRevisionEntity);
    firmwareRevision.ifPresent(factory::firmwareRevisionEntity);
    device.findVariable("V_FwPassword").ifPresent(factory::firmwarePasswordEntity);
    FirmwareUpdateProfilePane pane = factory.createInstance(hardwareIdKey.get(),
            e -> lookupIsduException(resources, e));
    // The pane initializes once it is in a scene, before it may take the firmware.
    parent.getChildren().add(pane);
    // The pane is active in every channel state except DISCONNECTED.
    pane.isActiveProperty().bind(agent.dataChannelStateProperty().isNotEqualTo(DataChannel.State.DISCONNECTED));
    if (firmwarePath != null) {
      // The firmware file is read here on the calling thread, without validation, and its warnings
      // are dropped; read errors reach the caller.
      pane.firmwareUpdateProperty().set(new Pair<>(firmwarePath,
              new FirmwareLoader().getEntitySupplier(firmwarePath, false, warning -> { }).get()));
    }
    // Reads are queued in this order: hardware id key first, then the revisions. Their answers
    // reach the entities later on the FX thread.
    agent.readAsync(hardwareIdKey.get());
    hardwareRevision.ifPresent(agent::readAsync);
    firmwareRevision.ifPresent(agent::readAsync);
    return Optional.of(pane);
  }

  /**
   * Names the ISDU error from {@code isdu.<code>}, with {@code isdu.<code>.detail} if present.
   */
  static Pair<String, Optional<String>> lookupIsduException(ResourceBundle resources, IsduException e) {
    // Formats the code as four or more uppercase hex digits: 255 gives "isdu.00FF", and 0x1A2B
    // gives "isdu.1A2B".
    String key = String.format("isdu.%04X", e.getErrorCode());
    if (!resources.containsKey(key)) {
      // An unknown code gets the generic text and no detail.
      return new Pair<>(resources.getString("isdu.unknown"), Optional.empty());
    }
    return new Pair<>(resources.getString(key),
            Optional.of(key + ".detail").filter(resources::containsKey).map(resources::getString));
  }

  /**
   * The program's one Guice module; tests build their injector from it too.
   */
  public static class AppModule extends AbstractModule {

    private final HostServices hostServices;

    public AppModule(HostServices hostServices) {
      this.hostServices = hostServices;
    }

    @Override
    protected void configure() {
      // The bundle is chosen for the JVM's default locale.
      bind(ResourceBundle.class).toInstance(ResourceBundle.getBundle("de.dordarix.gui.messages"));
      bind(HostServices.class).toInstance(hostServices);
      // Binds the first DataChannel implementation that ServiceLoader finds; with none,
      // orElseThrow throws NoSuchElementException while the injector is being created.
      bind(DataChannel.class).toInstance(ServiceLoader.load(DataChannel.class).findFirst().orElseThrow());
    }

    @Provides
    EntityLoaderRepository<DeviceEntity> deviceLoaders(Settings settings) {
      return new EntityLoaderRepository<>(List.of(new IoddLoader(settings)));
    }
  }
}
