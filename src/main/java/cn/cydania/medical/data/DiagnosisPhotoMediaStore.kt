/*
 * Media store operations that address each item by a URI string: create a pending entry, write and
 * read bytes, publish it, query it, rename it and delete it. Most failures come back as false or
 * null rather than as exceptions.
 */
package cn.cydania.medical.data

import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

interface DiagnosisPhotoMediaStore {
    fun createPending(displayName: String, relativePath: String): String?
    @Throws(FileNotFoundException::class)
    fun openOutputStream(uri: String): OutputStream?
    fun openInputStream(uri: String): InputStream?
    fun publish(uri: String): Boolean
    fun canResolve(uri: String): Boolean
    fun existence(uri: String): DiagnosisPhotoExistence
    fun rename(uri: String, displayName: String): Boolean
    fun displayName(uri: String): String?
    fun delete(uri: String): Boolean
}
