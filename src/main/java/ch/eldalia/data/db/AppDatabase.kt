package ch.eldalia.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

/** Base locale de l'app ; l'implémentation est AppDatabase_Impl. */
@Database(
    entities = [
        CatalogSetEntity::class, FieldValueEntity::class, FieldChoiceEntity::class, CopyEntity::class,
        MissingPartEntity::class, LoosePartEntity::class, InventoryPartEntity::class,
        InventoryMinifigEntity::class, ColorEntity::class, PriceSnapshotEntity::class, AlertEntity::class,
        RbSetSnapshotEntity::class, RbPartSnapshotEntity::class, SeriesVariantEntity::class,
        FigCodeEntity::class, JournalEntity::class, TrackedLinkEntity::class, PartOrderEntity::class,
        CopyPhotoEntity::class, LooseFigEntity::class,
    ],
    version = 11,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): BrikoDao
}
