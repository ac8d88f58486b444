/*
 * Persists string pairs as Realm objects, one object per distinct key.
 */
package com.raltatia.gamesbundle

import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey

public open class KeyValue : RealmObject {
    /**
     * Realm rejects a second object with an existing key unless told to update.
     */
    @PrimaryKey
    public var key: String = ""

    public var value: String = ""
}
