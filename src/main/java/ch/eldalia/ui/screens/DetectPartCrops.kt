package ch.eldalia.ui.screens

import android.graphics.Bitmap
import ch.eldalia.util.PartPhoto

// Finds the individual parts in a photo and returns their crops.
internal suspend fun detectPartCrops(bmp: Bitmap): List<Bitmap> = PartPhoto.detectParts(bmp)
