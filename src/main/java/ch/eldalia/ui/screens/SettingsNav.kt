package ch.eldalia.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** État de navigation des réglages : groupe ouvert (0 = aucun) et ancre ciblée. */
class SettingsNav {
    /**
     * 0 means no group is open, so a real group must never use 0.
     */
    var open by mutableStateOf(0); var target by mutableStateOf<String?>(null)
    /** Ouvre le groupe, ou le referme s'il est déjà ouvert. */
    fun toggle(group: Int) { open = if (open == group) 0 else group }
}
