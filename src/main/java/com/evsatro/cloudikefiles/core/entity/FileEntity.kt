/*
 * Realm model for one node of the file tree, holding its path, parent path, kind and name plus
 * optional remote, sync, size and timing metadata.
 */
package com.evsatro.cloudikefiles.core.entity

import io.realm.RealmObject

public open class FileEntity : RealmObject() {
    public lateinit var path: String

    public lateinit var parentPath: String

    public lateinit var kind: String
    public lateinit var name: String
    /**
     * Only the root node inserted by FileTreeBrowser sets this, with path "/" and an empty
     * parentPath.
     */
    public var isRoot: Boolean = false
    public var previewUrl: String? = null
    public var thumbnailUrl: String? = null
    public var mimeType: String? = null

    public var fileHash: String? = null
    public var syncState: String? = null
    public var localPath: String? = null

    public var size: Long = 0

    public var modifiedAt: Long = 0
    public var createdAt: Long = 0

    public var accessedAt: Long = 0

    public var ownerName: String? = null

    public var version: Long = 0
    public var remoteId: String? = null
}
