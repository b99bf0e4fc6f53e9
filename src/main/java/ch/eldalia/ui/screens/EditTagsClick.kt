/*
 * Sets the shared editTags state to the loose part chosen for tag editing.
 */
package ch.eldalia.ui.screens

import androidx.compose.runtime.MutableState
import ch.eldalia.data.db.LoosePartEntity

fun editTagsClick(editTags: MutableState<LoosePartEntity?>, p: LoosePartEntity) {
    editTags.value = p
}
