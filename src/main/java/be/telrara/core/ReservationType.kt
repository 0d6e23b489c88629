package be.telrara.core

/** Type de réserve que le signataire attache à sa signature ; clés des messages de l'annexe. */
enum class ReservationType(
    val labelKey: String,
    val effectKey: String,
) {
    /** « Sous toutes réserves » : tous les droits sont réservés. */
    ALL_RIGHTS_RESERVED("reservation.all_rights.label", "reservation.all_rights.effect"),

    /** « Sans reconnaissance préjudiciable » : la signature n'emporte aucun aveu. */
    NO_PREJUDICIAL_ADMISSION("reservation.no_admission.label", "reservation.no_admission.effect"),
}
