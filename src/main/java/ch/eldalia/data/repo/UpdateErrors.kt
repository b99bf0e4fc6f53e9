package ch.eldalia.data.repo

import java.io.IOException

/** Le fichier téléchargé est trop petit pour être un APK. */
class UpdateTooSmall : IOException("Fichier de mise à jour trop petit")

/** Le fichier téléchargé n'a pas la taille ou l'empreinte SHA-256 annoncées. */
class UpdateBadFile : IOException("Fichier de mise à jour altéré")
