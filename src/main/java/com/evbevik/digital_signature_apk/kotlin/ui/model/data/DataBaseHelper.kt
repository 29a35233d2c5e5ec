/*
 * Defines the SQLite schema for the app's database file: names for five tables and their columns,
 * CREATE statements built from those names, and the creation and upgrade hooks. SQLiteOpenHelper
 * calls onCreate the first time the database is opened, and onUpgrade when DATABASE_VERSION is
 * higher than the stored version. DBManager reads the same name fields, and its list methods read
 * columns in the order these CREATE strings declare them.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.model.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DataBaseHelper (val context: Context): SQLiteOpenHelper(
    context, DATABASE_NAME,
    null, DATABASE_VERSION) {

    /**
     * Both values are passed to the superclass constructor once. Raising the version from 1 to 2
     * before a helper is built makes the next open call onUpgrade with oldVersion 1.
     */
    companion object {
        var DATABASE_NAME = "efirma.sqlite"
        var DATABASE_VERSION = 1
    }

    val table_Name_ImportedFile = "ImportedFile"
    val importedFile_id = "importedFile_id"
    val importedFile_name = "importedFile_name"
    val importedFile_path = "importedFile_path"

    val table_Name_KeyStore = "KeyStore"
    val keystore_id = "keystore_id"
    val keystore_path = "keystore_path"

    val table_Name_Certificate = "Certificate"
    val certificate_id = "certificate_id"
    val issuer_CN = "issuer_CN"
    val subject_CN = "subject_CN"
    val alias = "alias"
    val certificate_validFrom = "certificate_validFrom"
    val certificate_validTo = "certificate_validTo"
    val keystoreId = "keystoreId"
    val certificateStatusId = "certificateStatusId"

    val table_Name_CertificateStatus = "CertificateStatus"
    val certificateStatus_id = "certificateStatus_id"
    val certificateStatus_name = "certificateStatus_name"

    val table_Name_FileSignature = "FileSignature"
    val importedFileId = "importedFileId"
    val certificateId = "certificateId"
    val fileSignature_date = "fileSignature_date"

    /**
     * onCreate runs only when the database is first opened, after these fields are set, so the
     * strings are ready by then. AUTOINCREMENT stops SQLite from reusing the ids of deleted rows.
     */
    val CREATE_TABLE = "create table "+ table_Name_ImportedFile +"(" +
            importedFile_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            importedFile_name + " TEXT NOT NULL, "+
            importedFile_path + " TEXT NOT NULL) "

    val CREATE_TABLE_KeyStore = "create table  "+ table_Name_KeyStore +"(" +
            keystore_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
            keystore_path + " TEXT NOT NULL) "

    /**
     * LONG is not a SQLite type name, so these columns get NUMERIC affinity and whole Long values
     * stay integers. Certificate references CertificateStatus before that table exists; SQLite
     * accepts this because the target is not looked up at creation time.
     */
    val CREATE_TABLE_Certificate = "create table  "+ table_Name_Certificate +"(" +
            certificate_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            issuer_CN + " TEXT NOT NULL, "+
            subject_CN + " TEXT NOT NULL, "+
            alias + " TEXT, "+
            certificate_validFrom + " LONG NOT NULL, "+
            certificate_validTo + " LONG NOT NULL, "+
            keystoreId + " INTEGER REFERENCES "+ table_Name_KeyStore +"(" + keystore_id +"), "+
            certificateStatusId + " INTEGER REFERENCES "+ table_Name_CertificateStatus +"(" + certificateStatus_id +"))  "

    /**
     * No AUTOINCREMENT here: the ids 1 to 3 are given explicitly by the seed insert in onCreate.
     */
    val CREATE_TABLE_CertificateStatus = "create table  "+ table_Name_CertificateStatus +"(" +
            certificateStatus_id + " INTEGER PRIMARY KEY, " +
            certificateStatus_name + " TEXT NOT NULL) "

    /**
     * importedFileId is the primary key, and certificateId carries no REFERENCES clause.
     */
    val CREATE_TABLE_FileSignature = "create table  "+ table_Name_FileSignature +"(" +
            importedFileId + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            certificateId + " INTEGER, "+
            fileSignature_date + " TEXT NOT NULL) "

    /**
     * db is nullable in this override, so each ?. call skips its statement when db is null. The
     * tables are created first and the statuses seeded last.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(CREATE_TABLE)
        db?.execSQL(CREATE_TABLE_KeyStore)
        db?.execSQL(CREATE_TABLE_Certificate)
        db?.execSQL(CREATE_TABLE_CertificateStatus)
        db?.execSQL(CREATE_TABLE_FileSignature)

        // Seed the fixed set of certificate statuses
        db?.execSQL("INSERT into "+ table_Name_CertificateStatus +" ("+ certificateStatus_id
                +", "+ certificateStatus_name +") VALUES (1, 'Válido'), (2, 'Caduco'), (3, 'Revocado')")
    }

    /**
     * Ignores oldVersion and newVersion: every upgrade drops all five tables, discarding every
     * stored row, then rebuilds the schema and re-seeds the statuses through onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL("DROP TABLE IF EXISTS " + table_Name_ImportedFile)
        db?.execSQL("DROP TABLE IF EXISTS " + table_Name_KeyStore)
        db?.execSQL("DROP TABLE IF EXISTS " + table_Name_Certificate)
        db?.execSQL("DROP TABLE IF EXISTS " + table_Name_CertificateStatus)
        db?.execSQL("DROP TABLE IF EXISTS " + table_Name_FileSignature)

        onCreate(db)
    }
}
