/*
 * Keeps an ordered, unmodifiable list of loaders and picks the loader for a file path.
 */
package de.dordarix.format;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public class EntityLoaderRepository<T> {

  private final List<EntityLoader<T>> loaders;

  public EntityLoaderRepository(List<EntityLoader<T>> loaders) {
    this.loaders = List.copyOf(loaders);
  }

  public Optional<EntityLoader<T>> findLoader(Path path) {
    // Loaders are asked in list order; the first one whose canLoad accepts the path is chosen, and
    // the rest are not asked.
    return loaders.stream().filter(loader -> loader.canLoad(path)).findFirst();
  }
}
