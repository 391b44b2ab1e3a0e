/*
 * Streams a book update document to a file as JSON. writeTo writes version, mode and the books
 * list through a JsonWriter. It then subscribes to a ContactsLoader wrapped in an Observable and
 * appends every emitted contact to the cards array. Meanwhile the loader's progress values go to
 * the caller's callback. The interruption controller goes to the loader, so stopping the stream is
 * handled there.
 */
package com.evsatro.cloudikecontacts.rest.dto

import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikecontacts.core.tools.ContactsLoader
import com.evsatro.cloudikecontacts.core.tools.InterruptionController
import com.evsatro.logging.Logger
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonWriter
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

/**
 * version defaults to 2 and books to null. mode and cards must always be supplied.
 */
class BookNewUpdate(
    @SerializedName("version") val version: Int = 2,
    @SerializedName("mode") val mode: String,
    @SerializedName("cards") private val cards: List<ContactItem>,
    @SerializedName("books") val books: List<String>? = null,
) {

    /**
     * FileOutputStream replaces any existing content of the file, and the text is encoded as
     * UTF-8.
     */
    fun writeTo(
        file: File,
        interruptedController: InterruptionController,
        progress: (Float) -> Unit,
    ) {
        val gson = GsonBuilder().create()
        val compositeDisposable: CompositeDisposable = CompositeDisposable()
        // The loader is both the progress source and the subscribe callback passed to
        // Observable.create.
        val loader = ContactsLoader(interruptedController)
        JsonWriter(OutputStreamWriter(FileOutputStream(file), "UTF-8")).use { writer ->
            compositeDisposable += loader.progress
                .subscribeBy { progress(it) }
            writer.beginObject()
            writer.name("version").value(version)
            writer.name("mode").value(mode)
            // A null books list still produces an empty array, so the key is always present.
            writer.name("books").beginArray()
            books?.forEach {
                writer.value(it)
            }
            writer.endArray()
            writer.name("cards").beginArray()
            // The contacts must land inside the open "cards" array. Closing that array below
            // assumes every emission has been written by the time subscribeBy returns. On error
            // the failure is logged and rethrown, so the document is left unclosed.
            var failure: Throwable? = null
            compositeDisposable += Observable.create(loader)
                .subscribeBy(
                    onError = {
                        failure = it
                        Logger.getDefaultLogger().error("BookNewUpdate", "The process of fetching the contact failed", it)
                    },
                    onComplete = {
                        Logger.getDefaultLogger().info("BookNewUpdate", "Contact fetch process completed")
                    },
                    onNext = { list ->
                        list.forEach {
                            // Each contact is serialized straight into the open writer. Every item
                            // of every emitted list becomes one array element, and an empty list
                            // writes nothing.
                            gson.toJson(it, ContactItem::class.java, writer)
                        }
                    }
                )
            // Throwing here skips the closing calls below, while use still closes the stream on
            // the way out.
            failure?.let { throw it }
            // endObject finishes the document. use then calls close again after this explicit
            // close.
            writer.endArray().endObject().close()
        }
    }

    companion object {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BookNewUpdate) return false
        if (version != other.version) return false
        if (mode != other.mode) return false
        if (cards != other.cards) return false
        if (books != other.books) return false
        return true
    }

    /**
     * Folds version, mode, cards and books in the same order equals compares them. A null books
     * counts as 0.
     */
    override fun hashCode(): Int {
        var result = version.hashCode()
        result = 31 * result + mode.hashCode()
        result = 31 * result + cards.hashCode()
        result = 31 * result + (books?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "BookNewUpdate(version=$version, mode=$mode, cards=$cards, books=$books)"
    }


}
