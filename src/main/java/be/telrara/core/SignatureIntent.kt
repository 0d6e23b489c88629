package be.telrara.core

import be.telrara.core.i18n.Tr

/**
 * Intention du signataire : une réserve éventuelle et le texte libre des droits réservés
 * (vide : la formule standard).
 */
data class SignatureIntent(
    val reservationType: ReservationType? = null,
    val reservations: String = "",
) {
    /** Mention sous laquelle le signataire signe, suivie du libellé de la réserve s'il y en a une. */
    fun mentionText(tr: Tr): String {
        val mention = tr("mention.approved")
        return reservationType?.let { tr("mention.with_reservation", mention, tr(it.labelKey)) } ?: mention
    }
}
