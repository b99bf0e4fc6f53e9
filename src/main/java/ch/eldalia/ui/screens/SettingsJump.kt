package ch.eldalia.ui.screens

import androidx.compose.runtime.mutableStateOf

/** Ancre de réglage demandée, partagée hors Composable (null si aucune). */
object SettingsJump { val anchor = mutableStateOf<String?>(null) }
