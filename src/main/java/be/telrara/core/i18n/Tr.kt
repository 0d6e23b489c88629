package be.telrara.core.i18n

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

/** Messages traduits, lus dans `be/telrara/core/i18n/messages.properties` ; une clé absente lève. */
class Tr {
    private val bundle = ResourceBundle.getBundle("be.telrara.core.i18n.messages", Locale.ROOT)

    /** Message [key], les [args] mis à la place de {0}, {1}… */
    operator fun invoke(
        key: String,
        vararg args: Any,
    ): String = MessageFormat(bundle.getString(key), Locale.FRENCH).format(args)
}
