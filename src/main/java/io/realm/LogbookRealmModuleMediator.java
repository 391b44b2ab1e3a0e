/*
 * Routes Realm's per-class persistence calls to the matching proxy class for each of the ten event
 * model classes. Every dispatch method resolves the model class, then walks an equals chain in the
 * same fixed order, calls the static helper on that type's proxy, and throws the inherited
 * missing-proxy exception for any class it does not recognise. MODEL_CLASSES is built once in the
 * static initialiser and handed out read-only, while newInstance depends on a context object that
 * must be filled before a proxy is constructed and emptied afterwards. Adding a model class means
 * adding it to the set, the schema map and every branch chain.
 */
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;

import java.util.List;
import java.util.Set;

/**
 * Setting library to false declares this the application's own Realm module rather than a library
 * module, so it covers the model classes listed in this mediator.
 */
@RealmModule(
        library = false
)
class LogbookRealmModuleMediator extends io.realm.internal.RealmProxyMediator {
    /**
     * Holds the ten model classes this mediator accepts. It is assigned once in the static block
     * and never reassigned, and getModelClasses returns this same instance on every call.
     */
    private static final java.util.Set<Class<? extends RealmModel>> MODEL_CLASSES;

    static {
        // A requested capacity of 10 is rounded up by HashSet's backing HashMap to a 16-slot table
        // with a resize threshold of 12 at the default 0.75 load factor. The ten adds below
        // therefore never trigger a rehash.
        java.util.Set<Class<? extends RealmModel>> modelClasses = new java.util.HashSet<Class<? extends RealmModel>>(10);
        // The insertion order here matches the branch order used by every dispatch method below.
        // Iteration order of a HashSet is unspecified, though, so callers must not rely on it.
        modelClasses.add(com.evsatro.cloudikelogbook.entity.CoreEventModel.class);
        modelClasses.add(com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel.class);
        modelClasses.add(com.evsatro.cloudikelogbook.entity.EnableBackupEventModel.class);
        modelClasses.add(com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel.class);
        modelClasses.add(com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel.class);
        modelClasses.add(com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel.class);
        modelClasses.add(com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel.class);
        modelClasses.add(com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel.class);
        modelClasses.add(com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel.class);
        modelClasses.add(com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel.class);
        // The set is wrapped only after all ten adds, and no other reference to the local HashSet
        // escapes. Callers that try to add or remove through the returned view get an
        // UnsupportedOperationException.
        MODEL_CLASSES = java.util.Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a fresh map on every call, pairing each model class with the schema description its
     * proxy reports. The keys must stay in step with MODEL_CLASSES, because a class that is in the
     * set but missing here has no expected schema to compare against the stored one.
     */
    @Override
    public java.util.Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // Capacity 10 rounds up to 16 slots with a threshold of 12, so the ten puts fit without
        // resizing. Because the map is new per call, a caller that mutates it affects no later
        // caller.
        final java.util.Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new java.util.HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(10);
        map.put(com.evsatro.cloudikelogbook.entity.CoreEventModel.class, io.realm.com_evsatro_cloudikelogbook_entity_CoreEventModelRealmProxy.getExpectedObjectSchemaInfo());
        map.put(com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel.class, io.realm.com_evsatro_cloudikelogbook_entity_LocalMediaUploadedEventModelRealmProxy.getExpectedObjectSchemaInfo());
        map.put(com.evsatro.cloudikelogbook.entity.EnableBackupEventModel.class, io.realm.com_evsatro_cloudikelogbook_entity_EnableBackupEventModelRealmProxy.getExpectedObjectSchemaInfo());
        map.put(com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel.class, io.realm.com_evsatro_cloudikelogbook_entity_LocalFamilyCreatedEventModelRealmProxy.getExpectedObjectSchemaInfo());
        map.put(com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel.class, io.realm.com_evsatro_cloudikelogbook_entity_FamilyPhotoUploadedEventModelRealmProxy.getExpectedObjectSchemaInfo());
        map.put(com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel.class, io.realm.com_evsatro_cloudikelogbook_entity_ContactsBackupCompletedEventModelRealmProxy.getExpectedObjectSchemaInfo());
        map.put(com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel.class, io.realm.com_evsatro_cloudikelogbook_entity_LocalAlbumCreatedEventModelRealmProxy.getExpectedObjectSchemaInfo());
        map.put(com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel.class, io.realm.com_evsatro_cloudikelogbook_entity_FamilyAlbumDeletedEventModelRealmProxy.getExpectedObjectSchemaInfo());
        map.put(com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel.class, io.realm.com_evsatro_cloudikelogbook_entity_LocalStorageCleanedEventModelRealmProxy.getExpectedObjectSchemaInfo());
        map.put(com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel.class, io.realm.com_evsatro_cloudikelogbook_entity_FamilyMembersChangeEventModelRealmProxy.getExpectedObjectSchemaInfo());
        return map;
    }

    /**
     * Validates the class with the inherited checkClass and then compares it against each model
     * class in turn, so FamilyMembersChangeEventModel costs ten equals checks and CoreEventModel
     * costs one. The matching proxy builds its column info from the given schemaInfo.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        checkClass(clazz);

        // Class.equals is identity comparison, so a subclass of a model class does not match here
        // and falls through to the final throw.
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.CoreEventModel.class)) {
            return io.realm.com_evsatro_cloudikelogbook_entity_CoreEventModelRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel.class)) {
            return io.realm.com_evsatro_cloudikelogbook_entity_LocalMediaUploadedEventModelRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.EnableBackupEventModel.class)) {
            return io.realm.com_evsatro_cloudikelogbook_entity_EnableBackupEventModelRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel.class)) {
            return io.realm.com_evsatro_cloudikelogbook_entity_LocalFamilyCreatedEventModelRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel.class)) {
            return io.realm.com_evsatro_cloudikelogbook_entity_FamilyPhotoUploadedEventModelRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel.class)) {
            return io.realm.com_evsatro_cloudikelogbook_entity_ContactsBackupCompletedEventModelRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel.class)) {
            return io.realm.com_evsatro_cloudikelogbook_entity_LocalAlbumCreatedEventModelRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel.class)) {
            return io.realm.com_evsatro_cloudikelogbook_entity_FamilyAlbumDeletedEventModelRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel.class)) {
            return io.realm.com_evsatro_cloudikelogbook_entity_LocalStorageCleanedEventModelRealmProxy.createColumnInfo(schemaInfo);
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel.class)) {
            return io.realm.com_evsatro_cloudikelogbook_entity_FamilyMembersChangeEventModelRealmProxy.createColumnInfo(schemaInfo);
        }
        // Reached only when checkClass has returned normally yet no branch matched, so the set and
        // this chain have drifted apart.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Returns a hard-coded simple name for each model class rather than calling
     * clazz.getSimpleName(). Renaming a model class therefore also requires editing the matching
     * literal below.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(com.evsatro.cloudikelogbook.entity.CoreEventModel.class)) {
            // Each literal is the unqualified class name with no package prefix, unlike the fully
            // qualified strings passed in updateEmbeddedObject.
            return "CoreEventModel";
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel.class)) {
            return "LocalMediaUploadedEventModel";
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.EnableBackupEventModel.class)) {
            return "EnableBackupEventModel";
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel.class)) {
            return "LocalFamilyCreatedEventModel";
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel.class)) {
            return "FamilyPhotoUploadedEventModel";
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel.class)) {
            return "ContactsBackupCompletedEventModel";
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel.class)) {
            return "LocalAlbumCreatedEventModel";
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel.class)) {
            return "FamilyAlbumDeletedEventModel";
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel.class)) {
            return "LocalStorageCleanedEventModel";
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel.class)) {
            return "FamilyMembersChangeEventModel";
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * The proxy constructors take no arguments, so the realm, row, column info, default-value flag
     * and excluded fields reach the new object through the context returned by
     * BaseRealm.objectContext.get(). The context must be filled before any constructor runs.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The same context object is reused across calls. Its fields are only meaningful between
        // the set call and the clear call below.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // The context is set before checkClass and inside the try block, so a rejected class
            // still reaches the finally clause and leaves no stale row or realm behind.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            // Each proxy extends its model class, so clazz.cast always succeeds for a matching
            // branch and gives the caller an E typed as the requested model.
            if (clazz.equals(com.evsatro.cloudikelogbook.entity.CoreEventModel.class)) {
                return clazz.cast(new io.realm.com_evsatro_cloudikelogbook_entity_CoreEventModelRealmProxy());
            }
            if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel.class)) {
                return clazz.cast(new io.realm.com_evsatro_cloudikelogbook_entity_LocalMediaUploadedEventModelRealmProxy());
            }
            if (clazz.equals(com.evsatro.cloudikelogbook.entity.EnableBackupEventModel.class)) {
                return clazz.cast(new io.realm.com_evsatro_cloudikelogbook_entity_EnableBackupEventModelRealmProxy());
            }
            if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel.class)) {
                return clazz.cast(new io.realm.com_evsatro_cloudikelogbook_entity_LocalFamilyCreatedEventModelRealmProxy());
            }
            if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel.class)) {
                return clazz.cast(new io.realm.com_evsatro_cloudikelogbook_entity_FamilyPhotoUploadedEventModelRealmProxy());
            }
            if (clazz.equals(com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel.class)) {
                return clazz.cast(new io.realm.com_evsatro_cloudikelogbook_entity_ContactsBackupCompletedEventModelRealmProxy());
            }
            if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel.class)) {
                return clazz.cast(new io.realm.com_evsatro_cloudikelogbook_entity_LocalAlbumCreatedEventModelRealmProxy());
            }
            if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel.class)) {
                return clazz.cast(new io.realm.com_evsatro_cloudikelogbook_entity_FamilyAlbumDeletedEventModelRealmProxy());
            }
            if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel.class)) {
                return clazz.cast(new io.realm.com_evsatro_cloudikelogbook_entity_LocalStorageCleanedEventModelRealmProxy());
            }
            if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel.class)) {
                return clazz.cast(new io.realm.com_evsatro_cloudikelogbook_entity_FamilyMembersChangeEventModelRealmProxy());
            }
            // This throw also passes through the finally clause, so the context is cleared even
            // when no proxy was created.
            throw getMissingProxyClassException(clazz);
        } finally {
            // Clearing in finally covers every exit: a normal return, the missing-proxy throw, or
            // an exception thrown by a proxy constructor. Without it, a later newInstance could
            // see the previous call's row and column info.
            objectContext.clear();
        }
    }

    /**
     * Returns the shared unmodifiable set itself, not a copy, so repeated calls return the
     * identical object.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Resolves the model class from obj, then passes the realm, the type-specific column info, the
     * update flag, the cache and the import flags unchanged to that proxy's copyOrUpdate. Unlike
     * createColumnInfo, this method does not call checkClass, so an unknown class is caught only
     * by the final throw. A null obj fails at obj.getClass() with a NullPointerException.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, java.util.Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // The column info is looked up by the same model class and downcast to that proxy's nested
        // ColumnInfo subtype. Pairing a class with a different proxy's ColumnInfo type here would
        // fail with a ClassCastException at run time.
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.CoreEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_CoreEventModelRealmProxy.copyOrUpdate(realm, (io.realm.com_evsatro_cloudikelogbook_entity_CoreEventModelRealmProxy.CoreEventModelColumnInfo) realm.getSchema().getColumnInfo(com.evsatro.cloudikelogbook.entity.CoreEventModel.class), (com.evsatro.cloudikelogbook.entity.CoreEventModel) obj, update, cache, flags));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_LocalMediaUploadedEventModelRealmProxy.copyOrUpdate(realm, (io.realm.com_evsatro_cloudikelogbook_entity_LocalMediaUploadedEventModelRealmProxy.LocalMediaUploadedEventModelColumnInfo) realm.getSchema().getColumnInfo(com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel.class), (com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel) obj, update, cache, flags));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.EnableBackupEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_EnableBackupEventModelRealmProxy.copyOrUpdate(realm, (io.realm.com_evsatro_cloudikelogbook_entity_EnableBackupEventModelRealmProxy.EnableBackupEventModelColumnInfo) realm.getSchema().getColumnInfo(com.evsatro.cloudikelogbook.entity.EnableBackupEventModel.class), (com.evsatro.cloudikelogbook.entity.EnableBackupEventModel) obj, update, cache, flags));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_LocalFamilyCreatedEventModelRealmProxy.copyOrUpdate(realm, (io.realm.com_evsatro_cloudikelogbook_entity_LocalFamilyCreatedEventModelRealmProxy.LocalFamilyCreatedEventModelColumnInfo) realm.getSchema().getColumnInfo(com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel.class), (com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel) obj, update, cache, flags));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_FamilyPhotoUploadedEventModelRealmProxy.copyOrUpdate(realm, (io.realm.com_evsatro_cloudikelogbook_entity_FamilyPhotoUploadedEventModelRealmProxy.FamilyPhotoUploadedEventModelColumnInfo) realm.getSchema().getColumnInfo(com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel.class), (com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel) obj, update, cache, flags));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_ContactsBackupCompletedEventModelRealmProxy.copyOrUpdate(realm, (io.realm.com_evsatro_cloudikelogbook_entity_ContactsBackupCompletedEventModelRealmProxy.ContactsBackupCompletedEventModelColumnInfo) realm.getSchema().getColumnInfo(com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel.class), (com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel) obj, update, cache, flags));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_LocalAlbumCreatedEventModelRealmProxy.copyOrUpdate(realm, (io.realm.com_evsatro_cloudikelogbook_entity_LocalAlbumCreatedEventModelRealmProxy.LocalAlbumCreatedEventModelColumnInfo) realm.getSchema().getColumnInfo(com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel.class), (com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel) obj, update, cache, flags));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_FamilyAlbumDeletedEventModelRealmProxy.copyOrUpdate(realm, (io.realm.com_evsatro_cloudikelogbook_entity_FamilyAlbumDeletedEventModelRealmProxy.FamilyAlbumDeletedEventModelColumnInfo) realm.getSchema().getColumnInfo(com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel.class), (com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel) obj, update, cache, flags));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_LocalStorageCleanedEventModelRealmProxy.copyOrUpdate(realm, (io.realm.com_evsatro_cloudikelogbook_entity_LocalStorageCleanedEventModelRealmProxy.LocalStorageCleanedEventModelColumnInfo) realm.getSchema().getColumnInfo(com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel.class), (com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel) obj, update, cache, flags));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_FamilyMembersChangeEventModelRealmProxy.copyOrUpdate(realm, (io.realm.com_evsatro_cloudikelogbook_entity_FamilyMembersChangeEventModelRealmProxy.FamilyMembersChangeEventModelColumnInfo) realm.getSchema().getColumnInfo(com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel.class), (com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel) obj, update, cache, flags));
        }
        // Reached when obj's resolved class is none of the ten, for example an unrelated
        // RealmModel implementation.
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Resolves the model class exactly as copyOrUpdate does and forwards the object and the
     * Long-valued cache to that proxy's static insert. The if/else-if chain runs at most one
     * branch and returns nothing. An unrecognised class throws instead of being silently skipped.
     */
    @Override
    public void insert(Realm realm, RealmModel object, java.util.Map<RealmModel,Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        // For a LocalAlbumCreatedEventModel instance, the first six comparisons fail and the
        // seventh branch casts the object and calls that proxy's insert.
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.CoreEventModel.class)) {
            io.realm.com_evsatro_cloudikelogbook_entity_CoreEventModelRealmProxy.insert(realm, (com.evsatro.cloudikelogbook.entity.CoreEventModel) object, cache);
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel.class)) {
            io.realm.com_evsatro_cloudikelogbook_entity_LocalMediaUploadedEventModelRealmProxy.insert(realm, (com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel) object, cache);
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.EnableBackupEventModel.class)) {
            io.realm.com_evsatro_cloudikelogbook_entity_EnableBackupEventModelRealmProxy.insert(realm, (com.evsatro.cloudikelogbook.entity.EnableBackupEventModel) object, cache);
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel.class)) {
            io.realm.com_evsatro_cloudikelogbook_entity_LocalFamilyCreatedEventModelRealmProxy.insert(realm, (com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel) object, cache);
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel.class)) {
            io.realm.com_evsatro_cloudikelogbook_entity_FamilyPhotoUploadedEventModelRealmProxy.insert(realm, (com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel) object, cache);
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel.class)) {
            io.realm.com_evsatro_cloudikelogbook_entity_ContactsBackupCompletedEventModelRealmProxy.insert(realm, (com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel) object, cache);
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel.class)) {
            io.realm.com_evsatro_cloudikelogbook_entity_LocalAlbumCreatedEventModelRealmProxy.insert(realm, (com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel) object, cache);
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel.class)) {
            io.realm.com_evsatro_cloudikelogbook_entity_FamilyAlbumDeletedEventModelRealmProxy.insert(realm, (com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel) object, cache);
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel.class)) {
            io.realm.com_evsatro_cloudikelogbook_entity_LocalStorageCleanedEventModelRealmProxy.insert(realm, (com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel) object, cache);
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel.class)) {
            io.realm.com_evsatro_cloudikelogbook_entity_FamilyMembersChangeEventModelRealmProxy.insert(realm, (com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Always takes the superclass without an instanceof check, so realmObject must be a proxy
     * instance. A plain model object would resolve to its own parent type, match no branch and
     * throw the missing-proxy exception.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, java.util.Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(com.evsatro.cloudikelogbook.entity.CoreEventModel.class)) {
            // Passes 0 as the starting depth alongside the caller's maxDepth and cache. The cache
            // type holds CacheData entries, which the proxies use while building the copy.
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_CoreEventModelRealmProxy.createDetachedCopy((com.evsatro.cloudikelogbook.entity.CoreEventModel) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_LocalMediaUploadedEventModelRealmProxy.createDetachedCopy((com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.EnableBackupEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_EnableBackupEventModelRealmProxy.createDetachedCopy((com.evsatro.cloudikelogbook.entity.EnableBackupEventModel) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_LocalFamilyCreatedEventModelRealmProxy.createDetachedCopy((com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_FamilyPhotoUploadedEventModelRealmProxy.createDetachedCopy((com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_ContactsBackupCompletedEventModelRealmProxy.createDetachedCopy((com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_LocalAlbumCreatedEventModelRealmProxy.createDetachedCopy((com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_FamilyAlbumDeletedEventModelRealmProxy.createDetachedCopy((com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_LocalStorageCleanedEventModelRealmProxy.createDetachedCopy((com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel) realmObject, 0, maxDepth, cache));
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel.class)) {
            return clazz.cast(io.realm.com_evsatro_cloudikelogbook_entity_FamilyMembersChangeEventModelRealmProxy.createDetachedCopy((com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel) realmObject, 0, maxDepth, cache));
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Reports false for all ten model classes, so none of them is an embedded type. A class
     * outside the list throws rather than returning false, so callers cannot use this method to
     * probe arbitrary classes. No checkClass call is made here.
     */
    @Override
    public <E extends RealmModel> boolean isEmbedded(Class<E> clazz) {
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.CoreEventModel.class)) {
            return false;
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel.class)) {
            return false;
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.EnableBackupEventModel.class)) {
            return false;
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel.class)) {
            return false;
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel.class)) {
            return false;
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel.class)) {
            return false;
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel.class)) {
            return false;
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel.class)) {
            return false;
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel.class)) {
            return false;
        }
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel.class)) {
            return false;
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Because none of the ten model classes is embedded, this method never returns normally. A
     * known class throws the not-embedded exception with its fully qualified name, and any other
     * class throws the missing-proxy exception. The class comes from newValue's superclass, so
     * newValue is expected to be a proxy instance; realmObject, the cache and the flags are not
     * read.
     */
    @Override
    public <E extends RealmModel> void updateEmbeddedObject(Realm realm, E realmObject, E newValue, java.util.Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) newValue.getClass().getSuperclass();

        // For example, a CoreEventModel proxy as newValue resolves to CoreEventModel and lands in
        // this first branch, which throws immediately.
        if (clazz.equals(com.evsatro.cloudikelogbook.entity.CoreEventModel.class)) {
            throw getNotEmbeddedClassException("com.evsatro.cloudikelogbook.entity.CoreEventModel");
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel.class)) {
            throw getNotEmbeddedClassException("com.evsatro.cloudikelogbook.entity.LocalMediaUploadedEventModel");
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.EnableBackupEventModel.class)) {
            throw getNotEmbeddedClassException("com.evsatro.cloudikelogbook.entity.EnableBackupEventModel");
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel.class)) {
            throw getNotEmbeddedClassException("com.evsatro.cloudikelogbook.entity.LocalFamilyCreatedEventModel");
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel.class)) {
            throw getNotEmbeddedClassException("com.evsatro.cloudikelogbook.entity.FamilyPhotoUploadedEventModel");
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel.class)) {
            throw getNotEmbeddedClassException("com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel");
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel.class)) {
            throw getNotEmbeddedClassException("com.evsatro.cloudikelogbook.entity.LocalAlbumCreatedEventModel");
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel.class)) {
            throw getNotEmbeddedClassException("com.evsatro.cloudikelogbook.entity.FamilyAlbumDeletedEventModel");
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel.class)) {
            throw getNotEmbeddedClassException("com.evsatro.cloudikelogbook.entity.LocalStorageCleanedEventModel");
        } else if (clazz.equals(com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel.class)) {
            throw getNotEmbeddedClassException("com.evsatro.cloudikelogbook.entity.FamilyMembersChangeEventModel");
        } else {
            // Covers a newValue whose superclass is not a model class, including a non-proxy model
            // instance.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns a constant true that does not depend on any argument or state of this mediator.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
