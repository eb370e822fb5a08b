// Replaces: the device's contacts provider (ContactsContract) for Robolectric runs, where no phone book exists.
// Serves contacts.txt as the Contacts and Data rows (name, phones, email, postal address) that Settings'
// phone-contact import reads. Test/start-host code: compiled onto the test class path only (pom.xml).
package com.brinorel.lifecompanion.stubs.contacts

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import org.robolectric.Robolectric
import java.io.File

/** Registers the stand-in phone book under ContactsContract.AUTHORITY for the running Robolectric test. */
fun registerStandInContacts(): StandInContactsProvider =
    Robolectric.buildContentProvider(StandInContactsProvider::class.java).create(ContactsContract.AUTHORITY).get()

class StandInContactsProvider : ContentProvider() {
    private val contactColumns = arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)
    private val dataColumns = arrayOf("_id", "contact_id", "mimetype") + (1..10).map { "data$it" }
    private var contacts = listOf<List<String>>()
    private var data = listOf<Map<String, Any?>>()

    override fun onCreate(): Boolean {
        contacts = File(System.getProperty("lifecompanion.contacts.file", "stubs/contacts/contacts.txt")).readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|').map(String::trim) }
        data = contacts.flatMap { c ->
            val id = c[0]
            fun row(mime: String, vararg values: Pair<Int, Any?>) = mapOf("contact_id" to id, "mimetype" to mime) + values.map { "data${it.first}" to it.second }
            listOfNotNull(
                row(StructuredName.CONTENT_ITEM_TYPE, 1 to "${c[1]} ${c[2]}".trim(), 2 to c[1], 3 to c[2]),
                c[3].takeIf { it.isNotEmpty() }?.let { row(Phone.CONTENT_ITEM_TYPE, 1 to it, 2 to Phone.TYPE_MOBILE) },
                c[4].takeIf { it.isNotEmpty() }?.let { row(Phone.CONTENT_ITEM_TYPE, 1 to it, 2 to Phone.TYPE_HOME) },
                c[5].takeIf { it.isNotEmpty() }?.let { row(Phone.CONTENT_ITEM_TYPE, 1 to it, 2 to Phone.TYPE_WORK) },
                c[6].takeIf { it.isNotEmpty() }?.let { row(Email.CONTENT_ITEM_TYPE, 1 to it, 2 to Email.TYPE_HOME) },
                c[7].takeIf { it.isNotEmpty() }?.let { row(StructuredPostal.CONTENT_ITEM_TYPE, 4 to it, 7 to c[8], 8 to c[9], 9 to c[10], 10 to c[11]) },
            )
        }.mapIndexed { i, r -> r + ("_id" to i + 1) }
        return true
    }

    /** Contacts, Data, Data/phones and Data/emails; the selection is "column = ?" terms joined by AND. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // sortOrder is ignored here and rows come in file order, whereas the real contacts
        // provider sorts by it; a selection other than AND-joined equality terms is misread
        // instead of being evaluated as SQL.
        val (columns, rows) = when (uri.path) {
            "/contacts" -> contactColumns to contacts.map { c -> "${c[1]} ${c[2]}".trim().let { mapOf("_id" to c[0], "display_name" to it, "display_name_primary" to it) } }
            "/data/phones" -> dataColumns to data.filter { it["mimetype"] == Phone.CONTENT_ITEM_TYPE }
            "/data/emails" -> dataColumns to data.filter { it["mimetype"] == Email.CONTENT_ITEM_TYPE }
            "/data" -> dataColumns to data
            else -> throw IllegalArgumentException("stand-in contacts provider: unknown uri $uri")
        }
        val terms = selection?.split(Regex(" AND ", RegexOption.IGNORE_CASE))?.map { it.substringBefore('=').trim() }.orEmpty()
        val matching = rows.filter { r -> terms.withIndex().all { (i, col) -> r[col]?.toString() == selectionArgs?.getOrNull(i) } }
        val out = projection ?: columns
        return MatrixCursor(out).apply { matching.forEach { r -> addRow(out.map { r[it] }) } }
    }

    // getType and the write methods do nothing here and answer null or 0, while the real contacts
    // provider reports MIME types and stores, changes and deletes rows.
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
