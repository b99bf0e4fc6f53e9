package ch.eldalia.data.repo

/** Fügt die Set-Nummer [n] der BE-Wanted-Liste hinzu oder entfernt sie. */
internal suspend fun wantedUpdate(add: Boolean, sync: BeSync, n: String) =
  if (add) sync.api.wantedAdd(n) else sync.api.wantedRemove(n)
