package de.dordarix.gui.component;

import de.dordarix.gui.mixin.ExI18nMixin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

/**
 * A component whose view is the FXML file named after its class, with the component as root and
 * controller.
 */
public abstract class AbstractComponent extends VBox implements ExI18nMixin {

    protected final ResourceBundle resources;
    protected final HostServices hostServices;

    /**
     * Listeners handed out weakly, kept as long as the component lives.
     */
    private final List<ChangeListener<?>> listeners = new ArrayList<>();

    protected AbstractComponent(final AbstractFactory factory) {
        this.resources = factory.resources;
        this.hostServices = factory.hostServices;
        Class<?> type = getClass();
        while (type.isAnonymousClass()) {
            type = type.getSuperclass();
        }
        final var loader = new FXMLLoader(type.getResource(type.getSimpleName() + ".fxml"), resources);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Subclass fields are not set yet here, so initialization waits for the first scene.
        sceneProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue) {
                if (Objects.nonNull(newValue)) {
                    sceneProperty().removeListener(this);
                    initialize(resources);
                }
            }
        });
    }

    protected abstract void initialize(ResourceBundle resources);

    @Override
    public ResourceBundle getResources() {
        return resources;
    }

    public String getString(final String key) {
        return resources.getString(key);
    }

    protected <T> ChangeListener<T> weak(final ChangeListener<T> listener) {
        listeners.add(listener);
        return new WeakChangeListener<>(listener);
    }

    /**
     * Context that components get from their factory.
     */
    public abstract static class AbstractFactory {
        @Inject ResourceBundle resources;
        @Inject HostServices hostServices;
    }
}
