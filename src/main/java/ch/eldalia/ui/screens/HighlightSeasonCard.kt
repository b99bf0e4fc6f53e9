package ch.eldalia.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import ch.eldalia.ui.season.SeasonSecret
import kotlinx.coroutines.delay

/**
 * Si la carte Saison est demandée et qu'aucune célébration n'est en cours : consomme la demande,
 * défile jusqu'à la carte après un court délai puis la fait rayonner deux fois.
 */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun highlightSeasonCard(
    bring: BringIntoViewRequester,
    wantSeasonCard: MutableState<Boolean>,
    celebratingEgg: MutableState<Boolean>,
    highlight: Animatable<Float, AnimationVector1D>,
) {
    // While a celebration runs, this returns without clearing the request, so it stays pending.
    if (!wantSeasonCard.value || celebratingEgg.value) return
    // Cleared before suspending, so the request is consumed even if the delay is cancelled.
    SeasonSecret.scrollToCard.value = false
    delay(450)
    bring.bringIntoView()
    // Each glow takes 350 ms up and 450 ms down, so two cycles take 1600 ms.
    repeat(2) { highlight.animateTo(1f, tween(350)); highlight.animateTo(0f, tween(450)) }
}
