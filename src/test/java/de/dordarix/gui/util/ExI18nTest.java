/*
 * Tests ExI18n on messages made of i18n, a separator, a key, the separator and one argument:
 * localize fills in the key's text from the bundle, isNotFullyLocalized walks an exception's cause
 * chain, and the mixin joins a throwable and its causes one per line.
 */
package de.dordarix.gui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dordarix.gui.mixin.ExI18nMixin;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class ExI18nTest {

  private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("de.dordarix.gui.messages");

  @Test
  void localizesOnlyWellFormedKeyedMessages() {
    assertEquals("Unknown file: a.txt", ExI18n.localize("i18n|gui.iodd.unknown|a.txt", RESOURCES));
    // The character after i18n is the separator, so with # the argument may contain a bar.
    assertEquals("Unknown file: a|b", ExI18n.localize("i18n#gui.iodd.unknown#a|b", RESOURCES));
    // An unknown key, an extra field or a missing argument leaves the message unchanged.
    assertEquals("i18n|no.such.key|a", ExI18n.localize("i18n|no.such.key|a", RESOURCES));
    assertEquals("i18n|gui.iodd.unknown|a|b", ExI18n.localize("i18n|gui.iodd.unknown|a|b", RESOURCES));
    assertEquals("i18n|gui.iodd.unknown", ExI18n.localize("i18n|gui.iodd.unknown", RESOURCES));
    assertEquals("plain", ExI18n.localize("plain", RESOURCES));
  }

  @Test
  void findsAnUnlocalizedMessageAnywhereInTheCauseChain() {
    assertFalse(ExI18n.isNotFullyLocalized(new RuntimeException("i18n|gui.iodd.error|x",
            new IllegalStateException("i18n|iodd11.parse|x"))));
    assertTrue(ExI18n.isNotFullyLocalized(new RuntimeException("i18n|gui.iodd.error|x",
            new IllegalStateException("Content is not allowed in prolog."))));
    // A null message or a null throwable counts as not fully localized.
    assertTrue(ExI18n.isNotFullyLocalized(new RuntimeException((String) null)));
    assertTrue(ExI18n.isNotFullyLocalized(null));
  }

  @Test
  void showsAThrowableWithItsCausesOneALine() {
    ExI18nMixin mixin = () -> RESOURCES;
    // A cause without a message is shown by its simple class name.
    assertEquals("Error loading x\nplain\nNullPointerException", mixin.i18n(new RuntimeException(
            "i18n|gui.iodd.error|x", new IllegalStateException("plain", new NullPointerException()))));
  }
}
