/*
 * Stores and reads the current search results in Room. Photo hits live in photo_search_result and
 * album hits in album_search_result, and each is written with INSERT OR IGNORE inside a
 * transaction. Reads join those tables with photo_master, photo_attr and album. They are exposed
 * as PagingSources that reload when the listed tables change, plus an Rx Observable of per-month
 * counts. The two clear methods each empty one result table, while deleteBatchByBackendIds only
 * resets is_cover to 0 on matching rows. Every write except deleteByBackendIds asserts it is not
 * inside a suspending transaction before opening its own.
 */
package com.evsatro.cloudikephotos.core.data.dao;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.paging.PagingSource;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evsatro.cloudikephotos.core.data.composite.AlbumWithCoverDto;
import com.evsatro.cloudikephotos.core.data.composite.MonthSectionDto;
import com.evsatro.cloudikephotos.core.data.composite.TimelineItemDto;
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity;
import com.evsatro.cloudikephotos.core.data.entity.PhotoTagEntity;
import com.evsatro.cloudikephotos.core.data.entity.SearchResultPhotoEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each override maps a PhotoDao operation onto the search-result tables. The SQL and the
 * cursor-to-DTO mapping are built here, and the adapters and prepared statements are created once
 * in the constructor.
 */
public final class SearchResultDao extends PhotoDao {
    /**
     * Database that every query, adapter and transaction in this class runs against.
     */
    private final RoomDatabase __db;
    /**
     * Inserts each PhotoTagEntity's album id into album_search_result and is used only by
     * updateAll.
     */
    private final EntityInsertionAdapter<PhotoTagEntity> __insertionAdapterOfPhotoTagEntity;
    /**
     * Inserts photo hits into photo_search_result and is used only by insertAll.
     */
    private final EntityInsertionAdapter<SearchResultPhotoEntity> __insertionAdapterOfSearchResultPhotoEntity;
    /**
     * Reusable statement that empties album_search_result, used by clearIndex through
     * acquire/release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAlbumSearchResults;
    /**
     * Reusable statement that empties photo_search_result, used by clearTable through
     * acquire/release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeletePhotoSearchResults;

    public SearchResultDao(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfSearchResultPhotoEntity = new EntityInsertionAdapter<SearchResultPhotoEntity>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // OR IGNORE skips a row that breaks a key or uniqueness constraint instead of
                // failing the batch, so re-adding a stored hit changes nothing.
                return "INSERT OR IGNORE INTO `photo_search_result` (`backend_id`,`created_orig_at`,`is_cover`) VALUES (?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, SearchResultPhotoEntity searchResultPhotoEntity) {
                // Parameters are 1-based and follow the column list order; a null id is bound as
                // SQL NULL.
                if (searchResultPhotoEntity.getBackendId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, searchResultPhotoEntity.getBackendId());
                }
                supportSQLiteStatement.bindLong(2, searchResultPhotoEntity.getCreatedOrigAt());
                // SQLite has no boolean type, so the cover flag is stored as 1 or 0.
                supportSQLiteStatement.bindLong(3, searchResultPhotoEntity.isCover() ? 1 : 0);
            }
        };
        this.__insertionAdapterOfPhotoTagEntity = new EntityInsertionAdapter<PhotoTagEntity>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // Only the album id is stored; the album details come from joining album at read
                // time in getPagedAlbumItems.
                return "INSERT OR IGNORE INTO `album_search_result` (`album_id`) VALUES (?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, PhotoTagEntity photoTagEntity) {
                if (photoTagEntity.getAlbumId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, photoTagEntity.getAlbumId());
                }
            }
        };
        this.__preparedStmtOfDeletePhotoSearchResults = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // There is no WHERE clause, so every photo hit is removed, cover rows included.
                return "DELETE FROM photo_search_result";
            }
        };
        this.__preparedStmtOfDeleteAlbumSearchResults = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // There is no WHERE clause, so every album hit is removed.
                return "DELETE FROM album_search_result";
            }
        };
    }

    /**
     * Inserts all photo hits in one transaction, so all or none are committed. The returned ids
     * follow the input order, and rows skipped by OR IGNORE come back as -1.
     */
    @Override // com.evsatro.cloudikephotos.core.data.dao.PhotoDao
    public List<Long> insertAll(List<SearchResultPhotoEntity> list) {
        // Throws if called from inside a suspending Room transaction, where this blocking call
        // must not run.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            List<Long> ids = this.__insertionAdapterOfSearchResultPhotoEntity.insertAndReturnIdsList(list);
            // Without this mark, endTransaction rolls the inserts back, which is what happens when
            // the adapter throws.
            this.__db.setTransactionSuccessful();
            return ids;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Inserts rather than updates: each entity's album id goes into album_search_result,
     * duplicates are ignored, and all of it happens in one transaction.
     */
    @Override // com.evsatro.cloudikephotos.core.data.dao.PhotoDao
    public void updateAll(List<PhotoTagEntity> list) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfPhotoTagEntity.insert(list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Runs the PhotoDao version inside a transaction opened here, committed only if that call
     * returns normally. Unlike the other writes, it makes no suspending-transaction check.
     */
    @Override // com.evsatro.cloudikephotos.core.data.dao.PhotoDao
    public void deleteByBackendIds(List<String> list) {
        this.__db.beginTransaction();
        try {
            super.deleteByBackendIds(list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Empties photo_search_result.
     */
    @Override // com.evsatro.cloudikephotos.core.data.dao.PhotoDao
    public void clearTable() {
        this.__db.assertNotSuspendingTransaction();
        // The shared statement is taken before the transaction and handed back in finally, after
        // endTransaction. That way it is returned even when the delete throws and can be reused by
        // the next call.
        SupportSQLiteStatement statement = this.__preparedStmtOfDeletePhotoSearchResults.acquire();
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeletePhotoSearchResults.release(statement);
        }
    }

    /**
     * Empties album_search_result, using the same acquire, transaction and release order as
     * clearTable.
     */
    @Override // com.evsatro.cloudikephotos.core.data.dao.PhotoDao
    public void clearIndex() {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.__preparedStmtOfDeleteAlbumSearchResults.acquire();
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAlbumSearchResults.release(statement);
        }
    }

    /**
     * Pages the non-cover photo hits, newest created_orig_at first, as TimelineItemDto rows.
     */
    @Override // com.evsatro.cloudikephotos.core.data.dao.PhotoDao
    public PagingSource<Integer, TimelineItemDto> getPagedPhotos() {
        // The INNER JOINs drop a hit with no matching photo_master and photo_attr row. Cover rows
        // (is_cover = 1) are excluded, and a NULL is_deleted counts as not deleted. upload_status
        // is the constant 'DONE', so every item carries that value.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT\n            photo_autoid,\n            photo_search_result.backend_id,\n            user_id,\n            photo_search_result.created_orig_at,\n            updated_at,\n            description,\n            media_type,\n            width,\n            height,\n            preview_url,\n            small_url,\n            middle_url,\n            size,\n            file_path,\n            file_local_id,\n            'DONE' AS upload_status\n        FROM photo_search_result\n            INNER JOIN photo_master ON photo_search_result.backend_id = photo_master.backend_id\n            INNER JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n        WHERE\n            photo_search_result.is_cover = 0\n            AND\n            (is_deleted = 0 OR is_deleted IS NULL)\n        ORDER BY photo_search_result.created_orig_at DESC\n    ", 0);
        // The DataSource.Factory is turned into a PagingSource factory and invoked once. Each data
        // source it creates reuses the same acquired query.
        return (PagingSource) new DataSource.Factory<Integer, TimelineItemDto>() {
            @Override // androidx.paging.DataSource.Factory
            public LimitOffsetDataSource<TimelineItemDto> create() {
                // Listing the three tables registers invalidation: a change in any of them
                // invalidates the source so the pager reloads. LimitOffsetDataSource wraps the
                // query with LIMIT/OFFSET to fetch each page.
                return new LimitOffsetDataSource<TimelineItemDto>(SearchResultDao.this.__db, query, false, false, "photo_search_result", "photo_master", "photo_attr") {
                    @Override // androidx.room.paging.LimitOffsetDataSource
                    protected List<TimelineItemDto> convertRows(Cursor cursor) {
                        // Indexes are looked up by column name once per page;
                        // getColumnIndexOrThrow throws if a name is missing from the SELECT.
                        int photoAutoIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "photo_autoid");
                        int backendIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "backend_id");
                        int userIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
                        int createdOrigAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created_orig_at");
                        int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
                        int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
                        int mediaTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "media_type");
                        int widthIndex = CursorUtil.getColumnIndexOrThrow(cursor, "width");
                        int heightIndex = CursorUtil.getColumnIndexOrThrow(cursor, "height");
                        int previewUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preview_url");
                        int smallUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "small_url");
                        int middleUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "middle_url");
                        int sizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "size");
                        int filePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_path");
                        int fileLocalIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_local_id");
                        int uploadStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "upload_status");
                        // Sized to the page's row count so the list does not need to grow.
                        ArrayList arrayList = new ArrayList(cursor.getCount());
                        while (cursor.moveToNext()) {
                            // Nullable columns are checked with isNull and mapped to null. Columns
                            // held in primitives (photo_autoid, created_orig_at, width, height,
                            // size) are read directly with no null branch.
                            long photoAutoId = cursor.getLong(photoAutoIdIndex);
                            // Starts as null and is overwritten only when middle_url has a value.
                            String middleUrl = null;
                            String backendId;
                            if (cursor.isNull(backendIdIndex)) {
                                backendId = null;
                            } else {
                                backendId = cursor.getString(backendIdIndex);
                            }
                            Long userId;
                            if (cursor.isNull(userIdIndex)) {
                                userId = null;
                            } else {
                                userId = Long.valueOf(cursor.getLong(userIdIndex));
                            }
                            long createdOrigAt = cursor.getLong(createdOrigAtIndex);
                            Long updatedAt;
                            if (cursor.isNull(updatedAtIndex)) {
                                updatedAt = null;
                            } else {
                                updatedAt = Long.valueOf(cursor.getLong(updatedAtIndex));
                            }
                            String description;
                            if (cursor.isNull(descriptionIndex)) {
                                description = null;
                            } else {
                                description = cursor.getString(descriptionIndex);
                            }
                            String mediaType;
                            if (cursor.isNull(mediaTypeIndex)) {
                                mediaType = null;
                            } else {
                                mediaType = cursor.getString(mediaTypeIndex);
                            }
                            int width = cursor.getInt(widthIndex);
                            int height = cursor.getInt(heightIndex);
                            String previewUrl;
                            if (cursor.isNull(previewUrlIndex)) {
                                previewUrl = null;
                            } else {
                                previewUrl = cursor.getString(previewUrlIndex);
                            }
                            String smallUrl;
                            if (cursor.isNull(smallUrlIndex)) {
                                smallUrl = null;
                            } else {
                                smallUrl = cursor.getString(smallUrlIndex);
                            }
                            if (!cursor.isNull(middleUrlIndex)) {
                                middleUrl = cursor.getString(middleUrlIndex);
                            }
                            // Arguments must follow TimelineItemDto's constructor order; the last
                            // three use the same inline null checks as the fields above.
                            arrayList.add(new TimelineItemDto(photoAutoId, backendId, userId, createdOrigAt, updatedAt, description, mediaType, width, height, previewUrl, smallUrl, middleUrl, cursor.getLong(sizeIndex), cursor.isNull(filePathIndex) ? null : cursor.getString(filePathIndex), cursor.isNull(fileLocalIdIndex) ? null : Long.valueOf(cursor.getLong(fileLocalIdIndex)), cursor.isNull(uploadStatusIndex) ? null : cursor.getString(uploadStatusIndex)));
                        }
                        return arrayList;
                    }
                };
            }
        }.asPagingSourceFactory().invoke();
    }

    /**
     * Pages the album hits as AlbumWithCoverDto, with the most recently updated album first.
     */
    @Override // com.evsatro.cloudikephotos.core.data.dao.PhotoDao
    public PagingSource<Integer, AlbumWithCoverDto> getPagedAlbumItems() {
        // INNER JOIN album drops hits whose album row is missing. The LEFT JOINs keep albums
        // without a matching cover, leaving the photo columns NULL. Albums of type 'hidden_shared'
        // are filtered out.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT album.*, photo_master.*, photo_attr.*\n        FROM album_search_result\n            INNER JOIN album ON album_search_result.album_id = album.album_id\n            LEFT JOIN photo_master ON album.cover_id = photo_master.backend_id \n            LEFT JOIN photo_attr ON photo_master.attr_id_p = photo_attr.attr_autoid\n        WHERE album.album_type != 'hidden_shared'\n        ORDER BY album.album_updated_at DESC\n    ", 0);
        return (PagingSource) new DataSource.Factory<Integer, AlbumWithCoverDto>() {
            @Override // androidx.paging.DataSource.Factory
            public LimitOffsetDataSource<AlbumWithCoverDto> create() {
                return new LimitOffsetDataSource<AlbumWithCoverDto>(SearchResultDao.this.__db, query, false, false, "album_search_result", "album", "photo_master", "photo_attr") {
                    @Override // androidx.room.paging.LimitOffsetDataSource
                    protected List<AlbumWithCoverDto> convertRows(Cursor cursor) {
                        // Each index is found by bare column name among the columns produced by
                        // the album.*, photo_master.* and photo_attr.* selects.
                        int albumIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "album_id");
                        int coverIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cover_id");
                        int albumCreatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "album_created_at");
                        int albumUpdatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "album_updated_at");
                        int albumDescriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "album_description");
                        int albumDescriptionLowerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "album_description_lower");
                        int albumTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "album_type");
                        int photoCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "photo_count");
                        int firstPhotoCreatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "first_photo_created_at");
                        int lastPhotoCreatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "last_photo_created_at");
                        int sharedHashIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shared_hash");
                        int sharedEditIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shared_edit");
                        int sharedLinkIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shared_link");
                        int isExistIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_exist");
                        int photoAutoIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "photo_autoid");
                        int attrIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "attr_id_p");
                        int backendIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "backend_id");
                        int userIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
                        int createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
                        int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
                        int deletedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deleted_at");
                        int createdOrigAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created_orig_at");
                        int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
                        int previewUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preview_url");
                        int smallUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "small_url");
                        int middleUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "middle_url");
                        int clientCreatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "client_created_at");
                        int clientModifiedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "client_modified_at");
                        int backendIsExistIndex = CursorUtil.getColumnIndexOrThrow(cursor, "backend_is_exist");
                        int backendTrashIsExistIndex = CursorUtil.getColumnIndexOrThrow(cursor, "backend_trash_is_exist");
                        int uploadStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "upload_status");
                        int isDeletedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_deleted");
                        int attrAutoIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "attr_autoid");
                        int fileIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_id");
                        int filePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_path");
                        int fileLocalIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "file_local_id");
                        int mediaTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "media_type");
                        int mimeTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mime_type");
                        int widthIndex = CursorUtil.getColumnIndexOrThrow(cursor, "width");
                        int heightIndex = CursorUtil.getColumnIndexOrThrow(cursor, "height");
                        int longitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
                        int latitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
                        int sizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "size");
                        int checksumIndex = CursorUtil.getColumnIndexOrThrow(cursor, "checksum");
                        int isBucketEnabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_bucket_enabled_a");
                        ArrayList arrayList = new ArrayList(cursor.getCount());
                        while (cursor.moveToNext()) {
                            // An embedded entity whose columns are all NULL (no joined row) stays null
                            AlbumEntity albumEntity = null;
                            if (!(cursor.isNull(albumIdIndex) && cursor.isNull(coverIdIndex) && cursor.isNull(albumCreatedAtIndex) && cursor.isNull(albumUpdatedAtIndex) && cursor.isNull(albumDescriptionIndex) && cursor.isNull(albumDescriptionLowerIndex) && cursor.isNull(albumTypeIndex) && cursor.isNull(photoCountIndex) && cursor.isNull(firstPhotoCreatedAtIndex) && cursor.isNull(lastPhotoCreatedAtIndex) && cursor.isNull(sharedHashIndex) && cursor.isNull(sharedEditIndex) && cursor.isNull(sharedLinkIndex) && cursor.isNull(isExistIndex))) {
                                // Integer flags such as shared_edit and is_exist are turned into
                                // booleans by comparing with 0.
                                albumEntity = new AlbumEntity(cursor.isNull(albumIdIndex) ? null : cursor.getString(albumIdIndex), cursor.isNull(coverIdIndex) ? null : cursor.getString(coverIdIndex), cursor.getLong(albumCreatedAtIndex), cursor.getLong(albumUpdatedAtIndex), cursor.isNull(albumDescriptionIndex) ? null : cursor.getString(albumDescriptionIndex), cursor.isNull(albumDescriptionLowerIndex) ? null : cursor.getString(albumDescriptionLowerIndex), cursor.isNull(albumTypeIndex) ? null : cursor.getString(albumTypeIndex), cursor.getInt(photoCountIndex), cursor.getLong(firstPhotoCreatedAtIndex), cursor.getLong(lastPhotoCreatedAtIndex), cursor.isNull(sharedHashIndex) ? null : cursor.getString(sharedHashIndex), cursor.getInt(sharedEditIndex) != 0, cursor.isNull(sharedLinkIndex) ? null : cursor.getString(sharedLinkIndex), cursor.getInt(isExistIndex) != 0);
                            }
                            // For example, if an album's cover_id matches no photo_master row,
                            // every photo_master and photo_attr column is NULL. The row then
                            // yields a real AlbumEntity with null photo and attr parts.
                            PhotoMasterEntity photoMasterEntity = null;
                            if (!(cursor.isNull(photoAutoIdIndex) && cursor.isNull(attrIdIndex) && cursor.isNull(backendIdIndex) && cursor.isNull(userIdIndex) && cursor.isNull(createdAtIndex) && cursor.isNull(updatedAtIndex) && cursor.isNull(deletedAtIndex) && cursor.isNull(createdOrigAtIndex) && cursor.isNull(descriptionIndex) && cursor.isNull(previewUrlIndex) && cursor.isNull(smallUrlIndex) && cursor.isNull(middleUrlIndex) && cursor.isNull(clientCreatedAtIndex) && cursor.isNull(clientModifiedAtIndex) && cursor.isNull(backendIsExistIndex) && cursor.isNull(backendTrashIsExistIndex) && cursor.isNull(uploadStatusIndex) && cursor.isNull(isDeletedIndex))) {
                                photoMasterEntity = new PhotoMasterEntity(cursor.getLong(photoAutoIdIndex), cursor.getLong(attrIdIndex), cursor.isNull(backendIdIndex) ? null : cursor.getString(backendIdIndex), cursor.isNull(userIdIndex) ? null : Long.valueOf(cursor.getLong(userIdIndex)), cursor.isNull(createdAtIndex) ? null : Long.valueOf(cursor.getLong(createdAtIndex)), cursor.isNull(updatedAtIndex) ? null : Long.valueOf(cursor.getLong(updatedAtIndex)), cursor.isNull(deletedAtIndex) ? null : Long.valueOf(cursor.getLong(deletedAtIndex)), cursor.getLong(createdOrigAtIndex), cursor.isNull(descriptionIndex) ? null : cursor.getString(descriptionIndex), cursor.isNull(previewUrlIndex) ? null : cursor.getString(previewUrlIndex), cursor.isNull(smallUrlIndex) ? null : cursor.getString(smallUrlIndex), cursor.isNull(middleUrlIndex) ? null : cursor.getString(middleUrlIndex), cursor.isNull(clientCreatedAtIndex) ? null : Long.valueOf(cursor.getLong(clientCreatedAtIndex)), cursor.isNull(clientModifiedAtIndex) ? null : Long.valueOf(cursor.getLong(clientModifiedAtIndex)), cursor.getInt(backendIsExistIndex) != 0, cursor.getInt(backendTrashIsExistIndex) != 0, cursor.isNull(uploadStatusIndex) ? null : cursor.getString(uploadStatusIndex), cursor.getInt(isDeletedIndex) != 0);
                            }
                            PhotoAttrEntity photoAttrEntity = null;
                            if (!(cursor.isNull(attrAutoIdIndex) && cursor.isNull(fileIdIndex) && cursor.isNull(filePathIndex) && cursor.isNull(fileLocalIdIndex) && cursor.isNull(mediaTypeIndex) && cursor.isNull(mimeTypeIndex) && cursor.isNull(widthIndex) && cursor.isNull(heightIndex) && cursor.isNull(longitudeIndex) && cursor.isNull(latitudeIndex) && cursor.isNull(sizeIndex) && cursor.isNull(checksumIndex) && cursor.isNull(isBucketEnabledIndex))) {
                                // Ids, width, height, coordinates and size are read straight into
                                // primitives; only the object-typed columns get a null branch.
                                long attrAutoId = cursor.getLong(attrAutoIdIndex);
                                long fileId = cursor.getLong(fileIdIndex);
                                String filePath = cursor.isNull(filePathIndex) ? null : cursor.getString(filePathIndex);
                                Long fileLocalId = cursor.isNull(fileLocalIdIndex) ? null : Long.valueOf(cursor.getLong(fileLocalIdIndex));
                                String mediaType = cursor.isNull(mediaTypeIndex) ? null : cursor.getString(mediaTypeIndex);
                                String mimeType = cursor.isNull(mimeTypeIndex) ? null : cursor.getString(mimeTypeIndex);
                                int width = cursor.getInt(widthIndex);
                                int height = cursor.getInt(heightIndex);
                                double longitude = cursor.getDouble(longitudeIndex);
                                double latitude = cursor.getDouble(latitudeIndex);
                                long size = cursor.getLong(sizeIndex);
                                String checksum = cursor.isNull(checksumIndex) ? null : cursor.getString(checksumIndex);
                                photoAttrEntity = new PhotoAttrEntity(attrAutoId, fileId, filePath, fileLocalId, mediaType, mimeType, width, height, longitude, latitude, size, checksum, cursor.getInt(isBucketEnabledIndex) != 0);
                            }
                            // One DTO is built per row, and any of its three parts may be null.
                            arrayList.add(new AlbumWithCoverDto(albumEntity, photoMasterEntity, photoAttrEntity));
                        }
                        return arrayList;
                    }
                };
            }
        }.asPagingSourceFactory().invoke();
    }

    /**
     * Emits month summaries of the non-cover photo hits and re-emits them whenever
     * photo_search_result or photo_master changes.
     */
    @Override // com.evsatro.cloudikephotos.core.data.dao.PhotoDao
    public io.reactivex.Observable<List<MonthSectionDto>> observePhotoGroups() {
        // Rows are grouped by the local year-month of created_orig_at, which is divided by 1000 to
        // turn milliseconds into unixepoch seconds. Per group, created_orig_at is the latest
        // timestamp plus 1, and header_year is that timestamp's local year. For example, hits at
        // 1000 and 5000 ms in one month give created_orig_at 5001 and photo_count 2. The LEFT JOIN
        // keeps hits with no photo_master row, and they are counted because is_deleted is then
        // NULL.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT\n            max(photo_search_result.created_orig_at + 1) AS created_orig_at,\n            count(*) AS photo_count,\n            strftime('%Y', datetime(max(photo_search_result.created_orig_at)/1000, 'unixepoch', 'localtime')) AS header_year\n        FROM photo_search_result\n            LEFT JOIN photo_master ON photo_search_result.backend_id = photo_master.backend_id\n        WHERE\n            (is_deleted = 0 OR is_deleted IS NULL)\n            AND\n            photo_search_result.is_cover = 0\n        GROUP BY strftime('%Y-%m', datetime(photo_search_result.created_orig_at/1000, 'unixepoch', 'localtime')) \n    ", 0);
        // The false flag runs the callable outside a Room transaction, and the table array decides
        // which changes trigger a new query.
        return RxRoom.createObservable(this.__db, false, new String[]{"photo_search_result", "photo_master"}, new Callable<List<MonthSectionDto>>() {
            @Override
            protected void finalize() {
                query.release();
            }

            @Override // java.util.concurrent.Callable
            public List<MonthSectionDto> call() throws Exception {
                // The cursor is closed in finally whether the mapping succeeds or throws.
                Cursor cursor = DBUtil.query(SearchResultDao.this.__db, query, false, null);
                try {
                    int createdOrigAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "created_orig_at");
                    int photoCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "photo_count");
                    int headerYearIndex = CursorUtil.getColumnIndexOrThrow(cursor, "header_year");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Only header_year is null-checked; the count and timestamp are read as
                        // primitives.
                        arrayList.add(new MonthSectionDto(cursor.getLong(createdOrigAtIndex), cursor.getInt(photoCountIndex), cursor.isNull(headerYearIndex) ? null : cursor.getString(headerYearIndex)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Sets is_cover to 0 on the photo hits whose backend_id is in the list; no row is removed.
     */
    @Override // com.evsatro.cloudikephotos.core.data.dao.PhotoDao
    public void deleteBatchByBackendIds(List<String> list) {
        this.__db.assertNotSuspendingTransaction();
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("\n");
        builder.append("        UPDATE photo_search_result");
        builder.append("\n");
        builder.append("        SET is_cover = 0");
        builder.append("\n");
        builder.append("        WHERE backend_id in (");
        // Adds one comma-separated ? per list element, so a two-id list yields in (?,?) with the
        // ids bound at positions 1 and 2.
        StringUtil.appendPlaceholders(builder, list.size());
        builder.append(")");
        builder.append("\n");
        builder.append("    ");
        // Compiled on every call, because the placeholder count changes with the list size.
        SupportSQLiteStatement statement = this.__db.compileStatement(builder.toString());
        int index = 1;
        for (String backendId : list) {
            // A null id is bound as NULL, which never compares equal in SQL, so it matches no row.
            if (backendId == null) {
                statement.bindNull(index);
            } else {
                statement.bindString(index, backendId);
            }
            index++;
        }
        // Binding happens before the transaction opens; only the execution runs inside it.
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Room reads this list, and because it is empty no type converter classes are needed for these
     * queries.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
