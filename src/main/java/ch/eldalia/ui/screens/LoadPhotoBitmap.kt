/*
 * Loads the photo at uri via PartPhoto; a null uri throws.
 */
package ch.eldalia.ui.screens

import android.content.Context
import android.net.Uri
import ch.eldalia.util.PartPhoto

private fun loadPhotoBitmap(context: Context, uri: Uri?) = PartPhoto.load(context, uri!!)
