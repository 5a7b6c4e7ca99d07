/*
 * Builds a DeviceEntity from an IODD 1.1 XML file. The loader collects texts from the primary
 * language and then from the language file that matches the locale. It gathers two fixed standard
 * variables and every StringT Variable that has valid numbers, and names the device through its
 * text id. Parsing happens lazily inside the supplier. XML and I/O errors become an
 * IllegalArgumentException whose message is an i18n key.
 */
package de.dordarix.format;

import de.dordarix.domain.DeviceEntity;
import de.dordarix.domain.VariableEntity;
import de.dordarix.format.util.IoddChecker;
import de.dordarix.gui.settings.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads the device and its {@code StringT} variables from an IODD 1.1 file and its language file.
 */
public class IoddLoader implements EntityLoader<DeviceEntity> {

  /**
   * Indices of the standard variables read, both {@code StringT} of 64 bytes.
   */
  private static final Map<String, Integer> STD_VARIABLES = Map.of("V_HardwareRevision", 22,
          "V_FirmwareRevision", 23);

  /**
   * Supplies the locale that picks which language file is read.
   */
  private final Settings settings;

  public IoddLoader(Settings settings) {
    this.settings = settings;
  }

  @Override
  public boolean canLoad(Path path) {
    // Only files ending exactly in -IODD1.1.xml are accepted.
    return path.getFileName().toString().endsWith("-IODD1.1.xml");
  }

  @Override
  public Supplier<DeviceEntity> getEntitySupplier(Path path, boolean validate, Consumer<String> warnings) {
    return () -> {
      try {
        Document document = parse(path);
        Map<String, String> texts = new HashMap<>();
        // Texts are read from the primary language first, so the language file's texts with the
        // same id overwrite them.
        readTexts((Element) document.getElementsByTagName("PrimaryLanguage").item(0), texts);
        // For example, X-IODD1.1.xml with a German locale looks for X-IODD1.1-de.xml beside it; if
        // that file is missing, only primary texts are used.
        Path extLanguagePath = IoddChecker.getExtLanguagePath(path, settings.getLocale());
        if (Files.exists(extLanguagePath)) {
          readTexts(parse(extLanguagePath).getDocumentElement(), texts);
        }
        List<VariableEntity> variables = new ArrayList<>();
        NodeList refs = document.getElementsByTagName("StdVariableRef");
        // A standard variable reference is kept only when its id is one of the two in
        // STD_VARIABLES; other references are ignored.
        for (int i = 0; i < refs.getLength(); i++) {
          String id = ((Element) refs.item(i)).getAttribute("id");
          if (STD_VARIABLES.containsKey(id)) {
            variables.add(new VariableEntity(id, STD_VARIABLES.get(id), 64));
          }
        }
        NodeList nodes = document.getElementsByTagName("Variable");
        for (int i = 0; i < nodes.getLength(); i++) {
          Element variable = (Element) nodes.item(i);
          // getElementsByTagName searches all descendants, so the first Datatype below the
          // variable is the one checked.
          Element datatype = (Element) variable.getElementsByTagName("Datatype").item(0);
          // Variables with no Datatype or with a type other than StringT are skipped without a
          // warning.
          if (Objects.isNull(datatype) || !"StringT".equals(datatype.getAttribute("xsi:type"))) {
            continue;
          }
          try {
            variables.add(new VariableEntity(variable.getAttribute("id"),
                    Integer.parseInt(variable.getAttribute("index")),
                    Integer.parseInt(datatype.getAttribute("fixedLength"))));
          } catch (NumberFormatException e) {
            // Invalid numbers skip the variable either way; a warning naming the variable id is
            // sent only when validating.
            if (validate) {
              warnings.accept(String.format("i18n|iodd11.variable|%s", variable.getAttribute("id")));
            }
          }
        }
        Element identity = (Element) document.getElementsByTagName("DeviceIdentity").item(0);
        // The device name is stored as a text id and resolved through the collected texts.
        String nameId = ((Element) identity.getElementsByTagName("DeviceName").item(0)).getAttribute("textId");
        // If no text has that id, the id itself becomes the device name.
        return new DeviceEntity(identity.getAttribute("vendorName"), texts.getOrDefault(nameId, nameId), variables);
      } catch (IOException | SAXException | ParserConfigurationException e) {
        // The i18n message carries only the file name, and the parse error is kept as the cause.
        throw new IllegalArgumentException(String.format("i18n|iodd11.parse|%s", path.getFileName()), e);
      }
    };
  }

  private static Document parse(Path path) throws IOException, SAXException, ParserConfigurationException {
    // Each call uses a new factory, which by default is not namespace aware, so attributes such as
    // xsi:type are read by their literal qualified name.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(path.toFile());
  }

  /**
   * Collects every Text element below the given element into the map; a later duplicate id
   * overwrites an earlier one.
   */
  private static void readTexts(Element element, Map<String, String> texts) {
    NodeList nodes = element.getElementsByTagName("Text");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element text = (Element) nodes.item(i);
      texts.put(text.getAttribute("id"), text.getAttribute("value"));
    }
  }
}
