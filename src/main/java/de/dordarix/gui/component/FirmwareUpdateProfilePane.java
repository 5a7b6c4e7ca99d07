/*
 * Shows a firmware package chosen elsewhere and drives its installation on a connected device
 * through a three-stage asynchronous sequence. Setting firmwareUpdateProperty fills the
 * information labels and the variant combo box, and the hardware key is then resolved either from
 * the device's identity or from the variant picked in the combo box. A resolved key enables the
 * update button, and onUpdate reads the binary and unlocks bootmode. The data channel state
 * listener starts the upload, and each async response handler starts the next stage or ends in
 * onException. The isRunningWrapper, bytesProperty and exceptionProperty fields carry state
 * between these callbacks, and instances come only from Factory.createInstance, which supplies the
 * ISDU lookup.
 */
package de.dordarix.gui.component;

import de.dordarix.domain.FirmwareEntity;
import de.dordarix.domain.VariableEntity;
import de.dordarix.domain.converter.ConverterException;
import de.dordarix.gui.agent.CommunicationAgent;
import de.dordarix.gui.mixin.IsduLookupMixin;
import de.dordarix.gui.util.Activable;
import de.dordarix.gui.util.Observables;
import de.dordarix.gui.util.SystemUtils;
import de.dordarix.iolink.comm.DataChannel;
import de.dordarix.iolink.comm.IsduException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.Pair;
import javafx.util.StringConverter;

import javax.inject.Inject;

public abstract class FirmwareUpdateProfilePane extends AbstractComponent implements CommunicationAgent.Mixin, IsduLookupMixin, Activable {
    /**
     * Shared formatter for hardware keys, used both by the variant combo box and by the resolved
     * key label.
     */
    private static final StringConverter<FirmwareEntity.HardwareKey> HARDWARE_KEY_CONV = new HardwareKeyConverter();

    @Inject CommunicationAgent communicationAgent;

    @FXML GridPane firmwarePane;

    @FXML Hyperlink fileHyperlink;
    @FXML Label firmwareCopyright;
    @FXML Label firmwareVersion;
    @FXML Label firmwareRevision;
    @FXML Label firmwareDescription;

    @FXML VBox firmwareDeviceBox;
    @FXML HBox firmwareRevisionBox;
    @FXML Label firmwareRevisionValue;
    @FXML Label firmwareRevisionError;

    @FXML HBox hardwareRevisionBox;
    @FXML Label hardwareRevisionValue;
    @FXML Label hardwareRevisionError;

    @FXML ComboBox<FirmwareEntity.HardwareKey> hardwareIdKeyComboBox;
    @FXML Label hardwareIdKeyValue;
    @FXML Label hardwareIdKeyError;

    @FXML HBox firmwareUpdateBox;
    @FXML PasswordField passwordField;
    @FXML Button updateButton;
    @FXML ProgressBar progressBar;
    @FXML Label errorLabel;
    @FXML Label instructionsLabel;

    @FXML HBox promptBox;

    /**
     * Only the hardware identifier entity is mandatory; the other three may be null, and
     * initialize removes the matching rows or fields when they are.
     */
    private final VariableEntity hardwareIdKeyEntity;
    private final VariableEntity hardwareRevisionEntity;
    private final VariableEntity firmwareRevisionEntity;
    private final VariableEntity firmwarePasswordEntity;

    private final BooleanProperty isActiveProperty = new SimpleBooleanProperty();
    /**
     * Pair of the package file path and the parsed firmware; null when nothing is loaded, which
     * hides the information pane and shows the prompt box.
     */
    private final ObjectProperty<Pair<Path, FirmwareEntity>> firmwareUpdateProperty = new SimpleObjectProperty<>();
    /**
     * Hardware key the update targets; null when no firmware is loaded, the device variant is
     * unknown or its identity failed to read, and a null value keeps the update button disabled.
     */
    private final ObjectProperty<FirmwareEntity.HardwareKey> hardwareIdKeyProperty = new SimpleObjectProperty<>();
    private final StringProperty hardwareIdKeyErrorProperty = new SimpleStringProperty("");
    /**
     * True from onUpdate until activation succeeds or onException runs; exposed only read-only so
     * callers cannot end a running update.
     */
    private final ReadOnlyBooleanWrapper isRunningWrapper = new ReadOnlyBooleanWrapper();

    /**
     * Firmware image read in onUpdate and kept so that the data channel listener can upload it
     * once bootmode is reached.
     */
    private final ObjectProperty<byte[]> bytesProperty = new SimpleObjectProperty<>();
    /**
     * Last error shown in errorLabel, either an update failure or a masked password conversion
     * error.
     */
    private final ObjectProperty<Exception> exceptionProperty = new SimpleObjectProperty<>();

    /**
     * Constructor.
     *
     * @param factory context information from factory
     */
    private FirmwareUpdateProfilePane(final Factory factory, final VariableEntity hardwareIdEntity) {
        super(factory);
        // Copies the agent that was injected into the factory, since the pane is created with new
        // rather than by injection.
        this.communicationAgent = factory.communicationAgent;

        // Fails at construction if no hardware identifier entity is given, because identity
        // handling in initialize depends on it.
        this.hardwareIdKeyEntity = Objects.requireNonNull(hardwareIdEntity);
        this.hardwareRevisionEntity = factory.hardwareRevisionEntity;
        this.firmwareRevisionEntity = factory.firmwareRevisionEntity;
        this.firmwarePasswordEntity = factory.firmwarePasswordEntity;
    }

    @Override
    public CommunicationAgent getCommunicationAgent() {
        return this.communicationAgent;
    }

    @Override
    public BooleanProperty isActiveProperty() {
        return this.isActiveProperty;
    }

    public Optional<Path> getFirmwareUpdatePath() {
        // Empty when no firmware is loaded; otherwise the package path from the pair's key.
        return Optional.ofNullable(this.firmwareUpdateProperty.get()).map(Pair::getKey);
    }

    public Optional<FirmwareEntity> getFirmwareUpdateEntity() {
        return Optional.ofNullable(this.firmwareUpdateProperty.get()).map(Pair::getValue);
    }

    /**
     * Provide firmware update property.
     *
     * @return firmwareUpdateProperty
     */
    public ObjectProperty<Pair<Path, FirmwareEntity>> firmwareUpdateProperty() {
        return this.firmwareUpdateProperty;
    }

    public boolean isRunning() {
        return this.isRunningWrapper.get();
    }

    public ReadOnlyBooleanProperty isRunningProperty() {
        return this.isRunningWrapper.getReadOnlyProperty();
    }

    @Override
    protected void initialize(final ResourceBundle resources) {
        // Make sure to abort firmware update on any non-deterministic data channel change, for example device
        // was reconnected, port was closed, or connection fails.
        dataChannelStateProperty().addListener(weak((observable, oldValue, newValue) -> {
            // Channel changes outside a running update are ignored, so a reconnect while idle
            // neither aborts nor uploads anything.
            if (!isRunning()) {
                return;
            }
                // After an unlock the channel may report CONNECTED before bootmode is entered, so
                // the abort waits 1000 ms. It fires only if the update is still running and the
                // state is still CONNECTED at that moment; a switch to BOOTMODE_ACTIVATED in the
                // meantime triggers the upload branch instead.
                if (Objects.equals(newValue, DataChannel.State.CONNECTED)) {
                    // Allow sufficient time to establish bootmode.
                    final var pt = new PauseTransition(Duration.millis(1000));
                    pt.setOnFinished(event -> {
                        if (isRunning() && Objects.equals(getDataChannelState(), DataChannel.State.CONNECTED)) {
                            onException(new Exception("i18n|gui.firmware.abort"));
                        }
                    });
                    pt.play();
                    return;
                }
            // Any state other than CONNECTED or BOOTMODE_ACTIVATED during a running update ends it
            // with the abort message. Only BOOTMODE_ACTIVATED falls through to upload the bytes
            // stored by onUpdate.
            if (!Objects.equals(newValue, DataChannel.State.BOOTMODE_ACTIVATED)) {
                // Firmware update not possible, finish with exception.
                onException(new Exception("i18n|gui.firmware.abort"));
                return;
            }
                // Continue with firmware upload.
                uploadDeviceFirmwareAsync(this.bytesProperty.get(), this::onUploadDeviceFirmwareResponse);
        }));

        // Reset all values in GUI elements when firmwareUpdateProperty is changed.
        firmwareUpdateProperty.addListener((observable, oldValue, newValue) ->
                onFirmwareUpdatePropertyChanged(observable, oldValue, newValue));

        // Update variant dropdown and other elements when hardware identifier changed.
        hardwareIdKeyEntity.isIrrelevantProperty().addListener((observable, oldValue, newValue) ->
                onIdentityIrrelevantChanged(observable, oldValue, newValue));
        // Null keys are not pushed to the combo box, so clearing the resolved key leaves the
        // previous selection in place.
        hardwareIdKeyProperty.addListener((observable, oldValue, newValue) -> {
            if (Objects.isNull(newValue)) {
                return;
            }
            hardwareIdKeyComboBox.getSelectionModel().select(newValue);
        });

        // Firmware information pane.
        firmwarePane.visibleProperty().bind(this.firmwareUpdateProperty().isNotNull());
        // Each information label maps the loaded pair to text and falls back to "-" when no
        // firmware is loaded.
        fileHyperlink.textProperty().bind(Observables.convert(this.firmwareUpdateProperty,
                pr -> pr.getKey().getFileName().toString(), "-"));
        fileHyperlink.tooltipProperty().bind(Observables.convert(this.firmwareUpdateProperty,
                pr -> new Tooltip(pr.getKey().toString()), new Tooltip("-")));
        firmwareCopyright.textProperty().bind(Observables.convert(this.firmwareUpdateProperty,
                pr -> pr.getValue()
                        .getCopyright(), "-"));
        firmwareVersion.textProperty().bind(Observables.convert(this.firmwareUpdateProperty,
                pr -> String.format("%s / %s", pr.getValue()
                                        .getVersion(),
                                pr.getValue()
                                        .getReleaseDate()
                                        .format(DateTimeFormatter.ISO_DATE)),
                "-"));
        firmwareRevision.textProperty().bind(Observables.convert(this.firmwareUpdateProperty,
                pr -> pr.getValue()
                        .getRevision(), "-"));
        firmwareDescription.textProperty().bind(Observables.convert(this.firmwareUpdateProperty,
                pr -> pr.getValue()
                        .getDescription()
                        .orElse(""), "-"));
        // Hidden when the firmware has no description, because the mapping above yields an empty
        // string in that case.
        firmwareDescription.visibleProperty().bind(firmwareDescription.textProperty().isNotEmpty());

        // The firmware revision row exists only if that entity was supplied. The value and error
        // labels are swapped by isAnyErrorsBinding, and both are prefixed with "(?) " while the
        // entity is irrelevant.
        if (Objects.nonNull(this.firmwareRevisionEntity)) {
            firmwareRevisionValue.textProperty().bind(Bindings.concat(
                    createIrrelevantMaskBinding(this.firmwareRevisionEntity),
                    createValueBinding(this.firmwareRevisionEntity)
            ));
            firmwareRevisionValue.visibleProperty().bind(this.firmwareRevisionEntity.isAnyErrorsBinding().not());
            firmwareRevisionError.textProperty().bind(Bindings.concat(
                    createIrrelevantMaskBinding(this.firmwareRevisionEntity),
                    createErrorBinding(this.firmwareRevisionEntity)
            ));
            firmwareRevisionError.visibleProperty().bind(this.firmwareRevisionEntity.isAnyErrorsBinding());
        } else {
            firmwareDeviceBox.getChildren().remove(firmwareRevisionBox);
        }
        // The hardware revision row uses the same scheme as the firmware revision row and is
        // removed when the entity is absent.
        if (Objects.nonNull(this.hardwareRevisionEntity)) {
            hardwareRevisionValue.textProperty().bind(Bindings.concat(
                    createIrrelevantMaskBinding(this.hardwareRevisionEntity),
                    createValueBinding(this.hardwareRevisionEntity)
            ));
            hardwareRevisionValue.visibleProperty().bind(this.hardwareRevisionEntity.isAnyErrorsBinding().not());
            hardwareRevisionError.textProperty().bind(Bindings.concat(
                    createIrrelevantMaskBinding(this.hardwareRevisionEntity),
                    createErrorBinding(this.hardwareRevisionEntity)
            ));
            hardwareRevisionError.visibleProperty().bind(this.hardwareRevisionEntity.isAnyErrorsBinding());
        } else {
            firmwareDeviceBox.getChildren().remove(hardwareRevisionBox);
        }

        // Firmware update input.
        if (Objects.nonNull(this.firmwarePasswordEntity)) {
            // Bidirectional, so clearing the entity in onFirmwareUpdatePropertyChanged also
            // empties the field.
            passwordField.textProperty().bindBidirectional(this.firmwarePasswordEntity.valueProperty());
            // The password can be edited only while the pane is active and no update is running.
            passwordField.disableProperty().bind(isActiveProperty().not().or(this.isRunningProperty()));
            firmwarePasswordEntity.converterExceptionProperty().addListener(weak((observable, oldValue, newValue) -> {
                // Toggles the validation-error CSS pseudo class whenever the entity's converter
                // reports or clears an error.
                passwordField.pseudoClassStateChanged(PseudoClass.getPseudoClass("validation-error"),
                        Objects.nonNull(newValue));

                // A cleared converter error also clears whatever exceptionProperty held, including
                // an earlier update failure. Otherwise the message is re-wrapped with every
                // occurrence of the password replaced by the same number of bullet characters, so
                // a 6-character password appears as 6 bullets.
                if (Objects.isNull(newValue)) {
                    exceptionProperty.set(null);
                    return;
                }

                // Censor password in exception message.
                exceptionProperty.set(new ConverterException(newValue.getMessage().replace(
                        firmwarePasswordEntity.getValue(), new String(new char[firmwarePasswordEntity.getValue()
                        .length()])
                        .replace('\0', '\u25cf'))));
                // Hides the success instructions so they never appear next to an error.
                instructionsLabel.setVisible(false);
            }));
        } else {
            // Without a password entity the field is removed, and onUpdate unlocks bootmode with
            // an empty byte array.
            firmwareUpdateBox.getChildren().remove(passwordField);
        }

        // Hardware identifier dropdown list.
        hardwareIdKeyComboBox.setConverter(HARDWARE_KEY_CONV);
        // The combo box is shown only while the device's hardware identifier is irrelevant,
        // meaning no usable identity is available.
        hardwareIdKeyComboBox.visibleProperty().bind(hardwareIdKeyEntity.isIrrelevantProperty());
        // While it is shown, the variant picked in it is the hardware key.
        hardwareIdKeyComboBox.getSelectionModel().selectedItemProperty().addListener(weak((observable, oldValue, newValue) -> {
            // The selection becomes the hardware key only in that irrelevant state; otherwise
            // onIdentityIrrelevantChanged derives the key from the device identity.
            if (hardwareIdKeyEntity.isIrrelevant()) {
                hardwareIdKeyProperty.set(newValue);
            }
        }));

        // Hardware identifier display.
        hardwareIdKeyValue.textProperty().bind(Observables.convert(this.hardwareIdKeyProperty, HARDWARE_KEY_CONV::toString, ""));
        // The resolved key label and its error label are mutually exclusive in practice, because
        // every path in onIdentityIrrelevantChanged sets either a key or an error text, never
        // both.
        hardwareIdKeyValue.visibleProperty().bind(this.hardwareIdKeyProperty.isNotNull());
        // Hardware identifier error message.
        hardwareIdKeyError.textProperty().bind(hardwareIdKeyErrorProperty);
        hardwareIdKeyError.visibleProperty().bind(hardwareIdKeyErrorProperty.isNotEmpty());

        // Firmware update button.
        firmwareUpdateBox.visibleProperty().bind(this.progressBar.visibleProperty().not());
        // Ready means a hardware key is resolved and, when a password entity exists, the password
        // converts without error. The button is also disabled while an update runs.
        BooleanBinding isUpdateReady = this.hardwareIdKeyProperty.isNotNull();
        if (Objects.nonNull(firmwarePasswordEntity)) {
            isUpdateReady = isUpdateReady.and(this.firmwarePasswordEntity.isConverterExceptionBinding().not());
        }
        updateButton.disableProperty().bind(isUpdateReady.not().or(this.isRunningProperty()));

        // Progress comes from the data channel's upload progress. The bar appears only once
        // progress exceeds 0, and while it is visible the update box is hidden.
        progressBar.progressProperty().bind(dataChannelFirmwareUploadProgressProperty());
        progressBar.visibleProperty().bind(progressBar.progressProperty().greaterThan(0));

        // Empty text when no exception is held, which hides the label.
        errorLabel.textProperty().bind(Observables.convert(this.exceptionProperty, e -> formatGenericException(e, true),
                ""));
        errorLabel.visibleProperty().bind(errorLabel.textProperty().isNotEmpty());

        // Uses the firmware's own instructions, or the localized success text if it has none. It
        // stays hidden until activation succeeds.
        instructionsLabel.textProperty().bind(Observables.convert(this.firmwareUpdateProperty,
                pr -> pr.getValue().getInstructions().orElse(getString("gui.pane.fwupdate.success")), "-"));
        instructionsLabel.setVisible(false);

        // The prompt is shown exactly when the firmware information pane is hidden, meaning no
        // package is loaded.
        promptBox.visibleProperty().bind(firmwarePane.visibleProperty().not());
    }

    // UI ACTIONS

    @FXML
    void onPathClick(final ActionEvent e) {
        // No-op when no package is loaded; otherwise the package path is opened through the host
        // services.
        if (this.getFirmwareUpdatePath().isEmpty()) {
            return;
        }
        SystemUtils.showDocument(this.getFirmwareUpdatePath().get().toString(), hostServices::showDocument);
    }

    @FXML
    void onUpdate(final ActionEvent e) throws IOException {
        // Without a loaded firmware or a binary path nothing happens and no state changes.
        if (this.getFirmwareUpdateEntity().isEmpty()
                || this.getFirmwareUpdateEntity().get().getBinaryPath().isEmpty()) {
            return;
        }
        // The whole image is read into memory. An IOException propagates before isRunningWrapper
        // is set, so a read failure leaves the pane idle.
        final var bytes = Files.readAllBytes(this.getFirmwareUpdateEntity().get()
                .getBinaryPath().get());

        // Initialize local state for firmware upload. Once finished asynchronously, remaining logic is executed from
        // response handlers.
        isRunningWrapper.set(true);
        // Also clears any previous error and hides the instructions from an earlier run.
        bytesProperty.set(bytes);
        exceptionProperty.set(null);
        instructionsLabel.setVisible(false);

        // Firmware update begins, unlock bootmode.
        if (!Objects.equals(getDataChannelState(), DataChannel.State.BOOTMODE_ACTIVATED)) {
            // If the device is not yet in bootmode, it is unlocked with the password bytes, or
            // with an empty array when there is no password entity.
            final var pwBytes = Objects.nonNull(firmwarePasswordEntity) ? firmwarePasswordEntity.getBytes() : new byte[0];
            // The next step comes from the data channel listener once the state changes, or from
            // onUnlockBootmodeResponse if the unlock fails.
            unlockDeviceBootmodeAsync(pwBytes, this::onUnlockBootmodeResponse);
            return;
        }

        // Or continue immediately: This block is only executed, if recovering from firmware update that was
        // interrupted mid-way.
        uploadDeviceFirmwareAsync(this.bytesProperty.get(), this::onUploadDeviceFirmwareResponse);
    }

    // COMPONENT LOGIC

    /**
     * Invoked when the firmware update property changes.
     */
    public void onFirmwareUpdatePropertyChanged(final ObservableValue<? extends Pair<Path, FirmwareEntity>> observable,
                                                final Pair<Path, FirmwareEntity> oldValue,
                                                final Pair<Path, FirmwareEntity> newValue) {
        // A cleared package leaves the combo items as they are; the bound labels fall back to "-"
        // and the pane is hidden.
        if (Objects.isNull(newValue)) {
            return;
        }
        hardwareIdKeyComboBox.getItems().clear();
        // Each hardware key of the firmware becomes a variant. Selecting the first one sets the
        // hardware key right away if the identity is irrelevant, through the selection listener.
        newValue.getValue().forEach(e -> hardwareIdKeyComboBox.getItems().add(e));
        hardwareIdKeyComboBox.getSelectionModel().selectFirst();

        // Make sure to read current hardware identifier.
        onIdentityIrrelevantChanged(hardwareIdKeyEntity.isIrrelevantProperty(), null,
                hardwareIdKeyEntity.isIrrelevant());

        // Clear previous password field value.
        if (Objects.nonNull(firmwarePasswordEntity)) {
            // Also empties the password field through its bidirectional binding, so a new package
            // never reuses an old password.
            firmwarePasswordEntity.clear();
        }
    }

    /**
     * Invoked by data channel when identity was fetched.
     */
    public void onIdentityIrrelevantChanged(final ObservableValue<? extends Boolean> observable,
                                            final Boolean oldValue,
                                            final Boolean newValue) {
        // Reset when no firmware is loaded; while the entity is irrelevant, take the picked variant.
        if (newValue || getFirmwareUpdateEntity().isEmpty()) {
            // With no firmware the key is cleared. With firmware and an irrelevant identity, the
            // variant picked in the combo box is taken, and the error text is reset in both cases.
            hardwareIdKeyProperty.set(getFirmwareUpdateEntity().isEmpty() ? null
                    : hardwareIdKeyComboBox.getSelectionModel().getSelectedItem());
            hardwareIdKeyErrorProperty.set("");
            return;
        }
        // Identify device variant from fetched identity.
        if (hardwareIdKeyEntity.getAnyException().isPresent()) {
            // A read error on the identity entity clears the key and shows the formatted exception
            // instead.
            hardwareIdKeyProperty.set(null);
            hardwareIdKeyErrorProperty.set(formatGenericException(hardwareIdKeyEntity.getAnyException().get(), true));
            return;
        }
        final var entity = getFirmwareUpdateEntity().get();
        if (!entity.hasMatchHardwareKey(hardwareIdKeyEntity.getValue())) {
            // An identity value that none of the firmware's hardware keys match clears the key.
            // The value is embedded in the unknown-variant message key that i18n formats.
            hardwareIdKeyProperty.set(null);
            hardwareIdKeyErrorProperty.setValue(i18n(String.format("i18n|gui.unknown.variant|%s",
                    hardwareIdKeyEntity.getValue())));
            return;
        }
        // Safe to unwrap because hasMatchHardwareKey has just confirmed a match for the same
        // value.
        hardwareIdKeyProperty.set(entity.findHardwareKey(hardwareIdKeyEntity.getValue()).get());
        hardwareIdKeyErrorProperty.set("");
    }

    /**
     * Invoked after attempting to unlock device bootmode.
     * <p>
     * If exception occurred, firmware update process is stopped.
     */
    private void onUnlockBootmodeResponse(final Exception e) {
        // A null exception means the unlock was accepted. The upload then starts from the data
        // channel listener when bootmode is reported, and CONNECTED alone aborts after the 1000 ms
        // wait.
        if (Objects.isNull(e)) {
            // Upload continues once the data channel enters bootmode.
            return;
        }
        onException(e);
    }

    /**
     * Invoked after attempting to upload firmware file.
     * <p>
     * If no exception occurred, subsequently activate device firmware. Otherwise, abort with error.
     */
    private void onUploadDeviceFirmwareResponse(final Exception e) {
        // A failed upload goes to onException; otherwise activation starts, and its result arrives
        // in onActivateDeviceFirmwareResponse.
        if (Objects.nonNull(e)) {
            // Firmware update failed.
            onException(e);
            return;
        }
        // Firmware update succeeded, continue activating firmware.
        activateDeviceFirmwareAsync(this::onActivateDeviceFirmwareResponse);
    }

    /**
     * Invoked after attempting to activate device firmware.
     * <p>
     * If exception occurred, firmware update process is stopped.
     */
    private void onActivateDeviceFirmwareResponse(final Exception e) {
        if (Objects.nonNull(e)) {
            // Firmware update failed.
            onException(e);
            return;
        }
        // Success ends the run: clearing isRunningWrapper re-enables the button and password
        // field, and the success or firmware-specific instructions are shown.
        isRunningWrapper.set(false);
        instructionsLabel.setVisible(true);
    }

    /**
     * Invoked when any exception was caught when trying to upload and deploy firmware file on hardware identifier key
     * that was loaded beforehand.
     */
    private void onException(final Exception e) {
        // Exits bootmode only when the agent reports it active, so a failure before bootmode was
        // reached sends no exit request.
        if (this.isInCommunicationState(CommunicationAgent.State.BM_ACTIVATED)) {
            exitDeviceBootmodeAsync();
        }
        // Ending the run re-enables the inputs, hides the instructions and publishes the error to
        // errorLabel.
        isRunningWrapper.set(false);
        instructionsLabel.setVisible(false);
        exceptionProperty.set(e);
    }

    // VARIABLE OBSERVERS

    // UI binding for masking fields.
    private ObservableValue<String> createIrrelevantMaskBinding(final VariableEntity entity) {
        // Produces "(?) " while the entity is irrelevant and an empty string otherwise, prefixed
        // to both value and error texts.
        return Bindings.when(entity.isIrrelevantProperty())
                .then("(?) ")
                .otherwise("");
    }

    // UI binding for updating value string.
    private ObservableValue<String> createValueBinding(final VariableEntity entity) {
        // Shows the localized undefined text while the entity has no value.
        return Bindings.when(entity.isEmptyBinding()).then(getString("gui.label.undefined"))
                .otherwise(entity.valueProperty());
    }

    // UI binding for updating error string.
    private ObservableValue<String> createErrorBinding(final VariableEntity entity) {
        // Formats the entity's current exception through the single-argument formatter, giving an
        // empty string when there is none.
        return Observables.convert(
                entity.createAnyExceptionBinding(),
                this::formatGenericException,
                ""
        );
    }

    // INTERNAL TYPES

    /**
     * Display formatter for hardware identifier type keys.
     */
    private static class HardwareKeyConverter extends StringConverter<FirmwareEntity.HardwareKey> {
        @Override
        public String toString(final FirmwareEntity.HardwareKey key) {
            // A missing name or id is shown as "-", so a key with no name and id 12 reads "- (Id:
            // 12)".
            return String.format("%s (Id: %s)",
                    key.getProductName().orElse("-"),
                    key.getProductId().orElse("-"));
        }

        @Override
        public FirmwareEntity.HardwareKey fromString(final String str) {
            // Only display conversion is supported; converting text back to a key always throws.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Component factory.
     */
    public static class Factory extends AbstractComponent.AbstractFactory {
        /**
         * Injected into the factory and handed to each pane in its constructor.
         */
        @Inject CommunicationAgent communicationAgent;

        /**
         * These three entities stay null unless their setters are called, and a null entity makes
         * the pane drop the matching row or field.
         */
        private VariableEntity hardwareRevisionEntity;
        private VariableEntity firmwareRevisionEntity;
        private VariableEntity firmwarePasswordEntity;

        /**
         * Set hardware revision entity, if optional.
         *
         * @param entity hardware revision entity
         * @return builder
         */
        public Factory hardwareRevisionEntity(final VariableEntity entity) {
            // A null argument fails here, so an absent entity is expressed only by not calling the
            // setter.
            this.hardwareRevisionEntity = Objects.requireNonNull(entity);
            return this;
        }

        /**
         * Set firmware revision entity, if optional.
         *
         * @param entity firmware revision entity
         * @return builder
         */
        public Factory firmwareRevisionEntity(final VariableEntity entity) {
            this.firmwareRevisionEntity = Objects.requireNonNull(entity);
            return this;
        }

        /**
         * Set firmware password entity, if optional.
         *
         * @param entity firmware password entity
         * @return builder
         */
        public Factory firmwarePasswordEntity(final VariableEntity entity) {
            this.firmwarePasswordEntity = Objects.requireNonNull(entity);
            return this;
        }

        /**
         * Create component.
         *
         * @param hardwareIdKeyEntity variable entity for hardware identifier key
         * @param lookupIsduException lookup that translates ISDU exceptions into display strings
         * @return component pane
         */
        public FirmwareUpdateProfilePane createInstance(
                final VariableEntity hardwareIdKeyEntity,
                final Function<? super IsduException, Pair<String, Optional<String>>> lookupIsduException) {
            // The pane is abstract, so each instance is an anonymous subclass whose ISDU lookup
            // delegates to the supplied function; the private constructor is reachable from this
            // nested factory.
            return new FirmwareUpdateProfilePane(this, hardwareIdKeyEntity) {
                @Override
                public Pair<String, Optional<String>> lookupIsduException(IsduException e) {
                    return lookupIsduException.apply(e);
                }
            };
        }
    }
}
