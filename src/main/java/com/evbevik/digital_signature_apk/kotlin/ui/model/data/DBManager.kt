/*
 * Keeps one writable SQLite connection, opened through DataBaseHelper, and offers insert, list and
 * delete calls for imported files, keystores, certificates, certificate statuses and file
 * signatures. Every table and column name comes from the helper's fields, so the SQL here follows
 * the schema defined there. The list methods read cells by column position, so they depend on the
 * column order in the helper's CREATE statements. Callers build one instance, make their calls,
 * then call close; calls after close hit a closed database.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.model.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.evbevik.digital_signature_apk.kotlin.ui.model.Certificate
import com.evbevik.digital_signature_apk.kotlin.ui.model.CertificateStatus
import com.evbevik.digital_signature_apk.kotlin.ui.model.ImportedFile
import com.evbevik.digital_signature_apk.kotlin.ui.model.KeyStore

class DBManager (context: Context) {
    var dataBaseHelper: DataBaseHelper = DataBaseHelper(context)
    /**
     * Opened at construction, so creating a DBManager can run DataBaseHelper.onCreate on first
     * use, or onUpgrade when the version rises; every method below shares this one handle.
     */
    var sqLiteDatabase: SQLiteDatabase = dataBaseHelper.writableDatabase

    /**
     * Closes the handle and then the helper; both fields still point at the closed objects
     * afterwards, so the instance cannot be reused.
     */
    fun close() {
        sqLiteDatabase.close()
        dataBaseHelper.close()
    }

    /**
     * Returns the row id that AUTOINCREMENT assigned to importedFile_id, or -1 if SQLite rejects
     * the row.
     */
    fun insertImportedFile(fileName: String, filePath: String): Long {
        val values = ContentValues().apply {
            put(dataBaseHelper.importedFile_name, fileName)
            put(dataBaseHelper.importedFile_path, filePath)
        }

        return sqLiteDatabase.insert(dataBaseHelper.table_Name_ImportedFile, null, values)
    }

    /**
     * Deletes by primary key through a bound ? argument; an id that matches no row deletes nothing
     * and raises no error.
     */
    fun deleteImportedFile(importedFile_id: Int) {
        val selectionArgs = arrayOf(importedFile_id.toString())
        sqLiteDatabase.delete(dataBaseHelper.table_Name_ImportedFile, "${dataBaseHelper.importedFile_id}=?", selectionArgs)
    }

    /**
     * Same bound-argument delete, on the Certificate table keyed by certificate_id.
     */
    fun deleteImportedCertificate(certificate_id: Int) {
        val selectionArgs = arrayOf(certificate_id.toString())
        sqLiteDatabase.delete(dataBaseHelper.table_Name_Certificate, "${dataBaseHelper.certificate_id}=?", selectionArgs)
    }

    /**
     * Indexes 0, 1 and 2 map to id, name and path in the order the helper creates them. On an
     * empty table moveToFirst is false, so an empty list comes back and the cursor is still
     * closed.
     */
    fun listImportedFile(): ArrayList<ImportedFile> {
        val arrayListImportedFile = arrayListOf<ImportedFile>()
        val query = "SELECT * FROM  ${dataBaseHelper.table_Name_ImportedFile}"
        val cursor = sqLiteDatabase.rawQuery(query, null)
        // A do-while is used because moveToFirst already sits on the first row; a plain while on
        // moveToNext would skip that row.
        if (cursor.moveToFirst()) {
            do {
                val importedFileId = cursor.getInt(0)
                val importedFileName = cursor.getString(1)
                val importedFilePath = cursor.getString(2)
                arrayListImportedFile.add(ImportedFile(importedFileId, importedFileName, importedFilePath))
            }while (cursor.moveToNext())
        }
        cursor.close()

        return arrayListImportedFile
    }

    /**
     * Only the path is stored; keystore_id comes from AUTOINCREMENT and is returned, or -1 on
     * failure.
     */
    fun insertKeyStore(keyStorePath: String): Long {
        val values = ContentValues().apply {
            put(dataBaseHelper.keystore_path, keyStorePath)

        }

        return sqLiteDatabase.insert(dataBaseHelper.table_Name_KeyStore, null, values)
    }

    /**
     * Same cursor pattern as listImportedFile: index 0 is the id and index 1 is the path.
     */
    fun listKeyStore(): ArrayList<KeyStore> {
        val arrayListKeyStore = arrayListOf<KeyStore>()
        val query = "SELECT * FROM  ${dataBaseHelper.table_Name_KeyStore}"
        val cursor = sqLiteDatabase.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                val keystore_id = cursor.getInt(0)
                val keystore_path = cursor.getString(1)
                arrayListKeyStore.add(KeyStore(keystore_id, keystore_path))
            }while (cursor.moveToNext())
        }
        cursor.close()

        return arrayListKeyStore
    }

    /**
     * Removes one keystore by id; Certificate rows whose keystoreId holds that id are not touched
     * here.
     */
    fun deleteKeyStore(keystore_id: Int) {
        val selectionArgs = arrayOf(keystore_id.toString())
        sqLiteDatabase.delete(dataBaseHelper.table_Name_KeyStore, "${dataBaseHelper.keystore_id}=?", selectionArgs)
    }

    /**
     * Yields the status rows seeded in DataBaseHelper.onCreate, with id at index 0 and name at
     * index 1.
     */
    fun listCertificateStatus(): ArrayList<CertificateStatus> {
        val arrayListCertificateStatus = arrayListOf<CertificateStatus>()
        val query = "SELECT * FROM  ${dataBaseHelper.table_Name_CertificateStatus}"
        val cursor = sqLiteDatabase.rawQuery(query, null)
        if (cursor.moveToFirst()) {
            do {
                val certificateStatus_id = cursor.getInt(0)
                val certificateStatus_name = cursor.getString(1)
                arrayListCertificateStatus.add(CertificateStatus(certificateStatus_id, certificateStatus_name))
            }while (cursor.moveToNext())
        }
        cursor.close()

        return arrayListCertificateStatus
    }

    /**
     * keystoreId and certificateStatusId are stored as given and should match existing ids, for
     * example 1 for the 'Válido' status row seeded by the helper. Returns the new certificate_id,
     * or -1 on failure.
     */
    fun insertCertificate(issuer_CN: String, subject_CN: String, alias: String, certificate_validFrom: Long, certificate_validTo: Long, keystoreId: Int, certificateStatusId: Int): Long {
        val values = ContentValues().apply {
            put(dataBaseHelper.issuer_CN, issuer_CN)
            put(dataBaseHelper.subject_CN, subject_CN)
            put(dataBaseHelper.alias, alias)
            put(dataBaseHelper.certificate_validFrom, certificate_validFrom)
            put(dataBaseHelper.certificate_validTo, certificate_validTo)
            put(dataBaseHelper.keystoreId, keystoreId)
            put(dataBaseHelper.certificateStatusId, certificateStatusId)

        }

        return sqLiteDatabase.insert(dataBaseHelper.table_Name_Certificate, null,values)
    }

    /**
     * Indexes 0 to 7 follow the CREATE order: id, issuer_CN, subject_CN, alias, validFrom,
     * validTo, keystoreId, certificateStatusId. Adding or reordering columns in the helper shifts
     * every read below.
     */
    fun listCertificates(): ArrayList<Certificate> {
        val arrayListCertificate = arrayListOf<Certificate>()
        val query = "SELECT * FROM  ${dataBaseHelper.table_Name_Certificate}"
        val cursor = sqLiteDatabase.rawQuery(query, null)

        if (cursor.moveToFirst()) {
            do {
                val certificateId = cursor.getInt(0)
                val issuerCN = cursor.getString(1)
                val subjectCN = cursor.getString(2)
                // alias is the only nullable text column in Certificate, so getString can yield
                // null here.
                val alias = cursor.getString(3)
                val certificateValidFrom = cursor.getLong(4)
                val certificateValidTo = cursor.getLong(5)
                val keyStoreId = cursor.getInt(6)
                val certificateStatusId = cursor.getInt(7)

                arrayListCertificate.add(Certificate(certificateId, issuerCN, subjectCN, alias, certificateValidFrom, certificateValidTo, keyStoreId, certificateStatusId))
            }while (cursor.moveToNext())
        }
        cursor.close()

        return arrayListCertificate
    }

    /**
     * importedFileId is FileSignature's primary key, so each imported file id can hold at most one
     * signature row; unlike the other inserts, this one returns nothing.
     */
    fun insertFileSignature(fileSignature_date: String, importedFileId: Int, certificateId: Int) {
        val values = ContentValues().apply {
            put(dataBaseHelper.fileSignature_date, fileSignature_date)
            put(dataBaseHelper.importedFileId, importedFileId)
            put(dataBaseHelper.certificateId, certificateId)

        }

        sqLiteDatabase.insert(dataBaseHelper.table_Name_FileSignature, null, values)
    }
}
