/*
 * Names the storage destinations that StorageServices detects from URLs and builds URLs for.
 */
package ch.eldalia.data.net

/**
 * Saved choices are read back with valueOf, so renaming a constant makes them fall back to URL
 * guessing.
 */
enum class StorageService { NAS, KDRIVE, KOOFR, NEXTCLOUD, WEBDAV, FILE }
