@file:JvmName("TestHooksKt")

package ch.eldalia.util

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** [Modifier.testTag] uniquement quand [TestHooks.active] ; inerte en production. */
fun Modifier.testMark(tag: String): Modifier = if (TestHooks.active) testTag(tag) else this
