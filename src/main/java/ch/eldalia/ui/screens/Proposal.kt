package ch.eldalia.ui.screens

import android.graphics.Bitmap
import ch.eldalia.data.net.BrickognizeItem
import ch.eldalia.data.repo.OrderLot

/** Une planche reconnue : le meilleur candidat, et les alternatives. */
internal class Proposal(
    val image: Bitmap,
    val item: BrickognizeItem?,
    val candidates: List<OrderLot>,
    var pickedKey: String?,      // clé du lot retenu, ou null
    var checked: Boolean,        // planche cochée
)
