/*
 * Three projection arrays for contacts-provider queries: raw contacts, data rows and groups. A
 * cursor built with one of them returns its columns in the listed order, so inserting or moving an
 * entry shifts the index of every later column for code that reads by position.
 */
package com.syteza.clone.contracts.modules.contacts;

import android.provider.ContactsContract;

/**
 * Columns read from the contacts provider. contactDataFields also names the columns of the
 * backup's contact_data table, which is read back with it on restore.
 */
public class ContactContent {

    /**
     * CONTACT_ID links each raw contact to the aggregated contact it belongs to.
     */
    public static final String[] rawContactFields = {
            ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.ACCOUNT_NAME,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.RawContacts.DIRTY,
            ContactsContract.RawContacts.STARRED,
            ContactsContract.RawContacts.AGGREGATION_MODE,
            ContactsContract.RawContacts.SYNC1,
            ContactsContract.RawContacts.SYNC2,
            ContactsContract.RawContacts.SYNC3,
            ContactsContract.RawContacts.SYNC4,
            ContactsContract.RawContacts.CONTACT_ID
    };

    /**
     * ACCOUNT_TYPE is the one RawContacts column among Data columns; DATA1 to DATA15 are the
     * generic value columns whose meaning depends on the row's MIMETYPE. Any change here must also
     * be made to that backup table's columns.
     */
    public static final String[] contactDataFields = {
            ContactsContract.Data._ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.STARRED,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA3,
            ContactsContract.Data.DATA4,
            ContactsContract.Data.DATA5,
            ContactsContract.Data.DATA6,
            ContactsContract.Data.DATA7,
            ContactsContract.Data.DATA8,
            ContactsContract.Data.DATA9,
            ContactsContract.Data.DATA10,
            ContactsContract.Data.DATA11,
            ContactsContract.Data.DATA12,
            ContactsContract.Data.DATA13,
            ContactsContract.Data.DATA14,
            ContactsContract.Data.DATA15
    };

    /**
     * Fields of group rows, with the same four SYNC columns as raw contacts.
     */
    public static final String[] groupFields = {
            ContactsContract.Groups._ID,
            ContactsContract.Groups.TITLE,
            ContactsContract.Groups.DIRTY,
            ContactsContract.Groups.NOTES,
            ContactsContract.Groups.FAVORITES,
            ContactsContract.Groups.GROUP_VISIBLE,
            ContactsContract.Groups.GROUP_IS_READ_ONLY,
            ContactsContract.Groups.SYNC1,
            ContactsContract.Groups.SYNC2,
            ContactsContract.Groups.SYNC3,
            ContactsContract.Groups.SYNC4
    };
}
