/*
 * Loads a device description file and yields the built entity together with any warnings.
 * restart(path) must be used so the path is set before the service builds its task. The task picks
 * a loader for the path and checks the CRC of the file, and of a locale-specific external language
 * file if one exists, before letting the loader build the entity. Messages use the
 * "i18n|key|argument" form, which ExI18n.localize splits on the character after "i18n".
 */
package de.dordarix.gui.service;

import de.dordarix.domain.DeviceEntity;
import de.dordarix.format.EntityLoader;
import de.dordarix.format.EntityLoaderRepository;
import de.dordarix.format.util.IoddChecker;
import de.dordarix.gui.settings.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.concurrent.Task;
import javafx.util.Pair;

import javax.inject.Inject;

public class IoddLoadingService extends AbstractService<Pair<DeviceEntity, String[]>> {

  @Inject
  Settings settings;
  @Inject
  EntityLoaderRepository<DeviceEntity> repository;

  private Path filePath;

  public void restart(Path path) {
    this.filePath = Objects.requireNonNull(path);
    super.restart();
  }

  @Override
  public Object getAlertsBindingKey() {
    return filePath;
  }

  @Override
  protected Task<Pair<DeviceEntity, String[]>> createTask() {
    // Captured in a local so the task keeps the path it was created for, even if restart is later
    // called with another one.
    Path path = filePath;
    return new Task<Pair<DeviceEntity, String[]>>() {
      {
        this.updateTitle(String.format("i18n|gui.iodd.loading|%s", path));
      }
      @Override
      protected Pair<DeviceEntity, String[]> call() {
        // find appropriate loader
        Optional<EntityLoader<DeviceEntity>> loader = repository.findLoader(path);
        if (!loader.isPresent()) {
          throw new RuntimeException(String.format("i18n|gui.iodd.unknown|%s", path));
        }
        List<String> warnings = new ArrayList<>();
        // check crc
        Pair<Boolean, Optional<String>> crc = IoddChecker.checkCrc(path);
        if (!crc.getKey()) {
          warnings.add(String.format("i18n|gui.iodd.crc|%s", path.getFileName().toString()));
        }
        // Defaults to passing, so a missing external language file neither warns nor marks the
        // load as failed.
        Pair<Boolean, Optional<String>> extCrc = new Pair<>(true, Optional.empty());
        // check external language file (if existing)
        Path extLanguagePath = IoddChecker.getExtLanguagePath(path, settings.getLocale());
        if (Files.exists(extLanguagePath)) {
          extCrc = IoddChecker.checkCrc(extLanguagePath, crc.getValue().orElse(""));
          if (!extCrc.getKey()) {
            warnings.add(String.format("i18n|iodd11.crc|%s", extLanguagePath.getFileName().toString()));
          }
        }
        Supplier<DeviceEntity> supplier = loader.get()
                .getEntitySupplier(path, !crc.getKey() || !extCrc.getKey(), warnings::add);
        try {
          return new Pair<>(supplier.get(), warnings.toArray(new String[0]));
        } catch (Exception e) {
          throw new RuntimeException(String.format("i18n|gui.iodd.error|%s", path), e);
        }
      }
    };
  }

}
