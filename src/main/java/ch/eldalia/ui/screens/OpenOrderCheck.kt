package ch.eldalia.ui.screens

import ch.eldalia.data.net.BlOrder
import ch.eldalia.data.repo.OrderCheck
import ch.eldalia.ui.MainViewModel

/** Ouvre le contrôle d'une commande. */
suspend fun openOrderCheck(vm: MainViewModel, o: BlOrder): OrderCheck = vm.c.orders.open(o)
