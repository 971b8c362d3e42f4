/*
 * Holds the database file names and CREATE TABLE statements that DBHelper.onCreate runs. DBHelper
 * matches its own database name against the three file-name constants by substring, so these
 * strings decide which table set a new file gets. Every table declares _id as "int" or "long"
 * primary key rather than "integer primary key", so under SQLite's rules _id is not an alias for
 * the rowid: each insert must supply it, and a duplicate value is rejected. SQLite does not
 * enforce the varchar lengths declared here.
 */
package com.syteza.clone.contracts.common;

public class DbContents {
    /*calllog*/
    public static final String CALLLOG_DB_NAME = "calllog.db";

    /**
     * Table name used only in the call log create statement below.
     */
    public static final String CALLLOG_TABLE_NAME = "calllogs";

    /**
     * A database whose name contains this text gets sms_infos plus the three MMS tables.
     */
    public static final String SMS_DB_NAME = "sms.db";

    /**
     * A database whose name contains this text gets raw_contacts, contact_data and contact_group.
     */
    public static final String CONTACT_DB_NAME = "contact.db";

    /**
     * The only statement built from a table-name constant; the others spell their table names
     * inline.
     */
    public static final String CALLLOG_TAB_CREATE_SQL="create table " + CALLLOG_TABLE_NAME + "("
            + "  _id int not null primary key,"
            + "  number varchar(32),"
            + "  date integer,"
            + "  type int," + "  is_read int,"
            + "  lookup_uri text,"
            + "  numbertype int,"
            + "  name varchar(128),"
            + "  geocoded_location text,"
            + "  duration integer,"
            + "  matched_number varchar(64),"
            + "  formatted_number varchar(64),"
            + "  countryiso varchar(64))";

    /*sms*/

    public static final String SMS_TAB_CREATE_SQL = "create table sms_infos(" +
            "  _id int not null primary key," +
            "  address varchar(64)," +
            "  person int default null," +
            "  date integer," +
            "  date_sent integer," +
            "  protocol int," +
            "  read int," +
            "  status int," +
            "  type int," +
            "  reply_path_present int," +
            "  subject text," +
            "  body text," +
            "  service_center varchar(64)," +
            "  seen int," +
            "  locked int" +
            ")";

    /**
     * m_size is declared "long", a type name SQLite maps to NUMERIC affinity, not INTEGER.
     */
    public static final String MMS_PDU_TAB_CREATE_SQL = "create table mms_pdu(" +
            "  _id int not null primary key," +
            "  date integer," +
            "  date_sent integer," +
            "  msg_box int," +
            "  read int," +
            "  m_id varchar(64)," +
            "  sub text," +
            "  sub_cs int," +
            "  ct_t varchar(64)," +
            "  ct_l varchar(64)," +
            "  m_cls varchar(32)," +
            "  m_type int," +
            "  v int," +
            "  m_size long," +
            "  pri int," +
            "  rr int," +
            "  tr_id varchar(64)," +
            "  d_rpt int," +
            "  seen int," +
            "  locked int" +
            ")";

    /**
     * No constraint links msg_id to any other table; the stored values alone relate rows here to
     * other tables.
     */
    public static final String MMS_ADDR_TAB_CREATE_SQL = "create table mms_addr(" +
            "  _id int not null primary key," +
            "  msg_id integer," +
            "  address text," +
            "  type int," +
            "  charset int," +
            "  local_address text)";

    /**
     * One column is itself named "text", which SQLite accepts as a column name next to its type.
     */
    public static final String MMS_PART_TAB_CREATE_SQL = "create table mms_part(" +
            "  _id int not null primary key," +
            "  mid int," +
            "  seq int," +
            "  ct varchar(32)," +
            "  name text," +
            "  chset int," +
            "  cid text," +
            "  cl text," +
            "  ctt_s int," +
            "  ctt_t varchar(64)," +
            "  _data text," +
            "  text text" +
            ")";

    /**
     * The _id type "long" gives NUMERIC affinity, and the key must still be supplied on insert.
     */
    public static final String CONTACT_RAW_TAB_CREATE_SQL = "create table raw_contacts(" +
            "  _id long not null primary key," +
            "  account_name varchar(64)," +
            "  account_type varchar(64)," +
            "  dirty int," +
            "  starred int," +
            "  aggregation_mode int," +
            "  sync1 text," +
            "  sync2 text," +
            "  sync3 text," +
            "  sync4 text" +
            ")";

    /**
     * data15 is the only blob column; data1 to data14 hold text.
     */
    public static final String CONTACT_DATA_TAB_CREATE_SQL = "create table contact_data(" +
            "  _id long not null primary key," +
            "  mimetype varchar(64)," +
            "  raw_contact_id long," +
            "  starred int," +
            "  account_type varchar(64)," +
            "  data1 text," +
            "  data2 text," +
            "  data3 text," +
            "  data4 text," +
            "  data5 text," +
            "  data6 text," +
            "  data7 text," +
            "  data8 text," +
            "  data9 text," +
            "  data10 text," +
            "  data11 text," +
            "  data12 text," +
            "  data13 text," +
            "  data14 text," +
            "  data15 blob" +
            ")";

    /**
     * Same sync1 to sync4 columns as raw_contacts, plus group visibility and read-only flags.
     */
    public static final String CONTACT_GROUP_TAB_CREATE_SQL = "create table contact_group(" +
            "  _id long not null primary key," +
            "  title text," +
            "  dirty int," +
            "  notes text," +
            "  favorites int," +
            "  group_visible int," +
            "  group_is_read_only int," +
            "  sync1 text," +
            "  sync2 text," +
            "  sync3 text," +
            "  sync4 text" +
            ")";
}
