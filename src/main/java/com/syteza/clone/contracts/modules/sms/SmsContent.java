package com.syteza.clone.contracts.modules.sms;

import android.net.Uri;

import java.text.MessageFormat;

/**
 * @Description 短英皆内容提供者资料
 **/
public class SmsContent {

    public static final String AUTHORITY = "sms";

    /**
     * Both orders sort on the date column only, so rows with equal dates come back in no defined
     * order.
     */
    public static final String SORT_ORDER_ASC = SmsField.DATE + " ASC";

    public static final String SORT_ORDER_DESC = SmsField.DATE + " DESC";

    public static final Uri SMS_Uri = Uri.parse("content://" + AUTHORITY);

    public static final Uri MMS_Uri = Uri.parse("content://mms");

    public static final Uri MMS_PART_Uri = Uri.parse("content://mms/part");

    public static Uri   getMmsAddressUri(long id) {
        // The id is made a string first because MessageFormat would format a raw number with
        // grouping separators, so 1234 would become "1,234" and give a wrong path.
        return Uri.parse(MessageFormat.format("content://mms/{0}/addr", String.valueOf(id)));
    }

    public static class SmsField {
        public static final String ID        		= "_id";
        public static final String ADDRESS    		= "address";
        public static final String PERSON      		= "person";
        public static final String DATE        		= "date";
        public static final String DATE_SENT  		= "date_sent";
        public static final String PROTOCOL    		= "protocol";
        public static final String READ       		= "read";
        public static final String STATUS      		= "status";
        public static final String TYPE        		= "type";
        public static final String REPLY_PATH 		= "reply_path_present";
        public static final String SERVER_CENTER  	= "service_center";
        public static final String SUBJECT     		= "subject";
        public static final String BODY        		= "body";
        public static final String LOCKED        	= "locked";
        public static final String SEEN        	    = "seen";
    }

    public static class MmsPduField {
        public static final String ID        		= "_id";
        public static final String DATE        		= "date";
        public static final String DATE_SENT        = "date_sent";
        public static final String MSG_BOX        	= "msg_box";
        public static final String READ        	    = "read";
        public static final String M_id        	    = "m_id";
        public static final String SUB        	    = "sub";
        public static final String SUB_CS        	= "sub_cs";
        public static final String CT_T        	    = "ct_t";
        public static final String CT_L        	    = "ct_l";
        public static final String M_CLS        	= "m_cls";
        public static final String M_TYPE        	= "m_type";
        public static final String V_PROTOCOL      	= "v";
        public static final String M_SIZE        	= "m_size";
        public static final String PRI        	    = "pri";
        public static final String RR        	    = "rr";
        public static final String TR_ID        	= "tr_id";
        public static final String D_RPT        	= "d_rpt";
        public static final String SEEN        	    = "seen";
        public static final String LOCKED       	= "locked";
        public static final String THREAD_ID        = "thread_id";
    }
    /**
     * db field of mms_addr table
     *
     */
    public static class MmsAddrField {
        /**
         * These names are package-private, so code outside this package reaches the mms_addr
         * columns only through MMS_ADDR_INSERT_SQL.
         */
        static final String ID                 = "_id";
        static final String MESSAGE_ID         = "msg_id";
        static final String ADDRESS            = "address";
        static final String TYPE               = "type";
        static final String CHARSET            = "charset";
        static final String LOCAL_ADDRESS      = "local_address";
    }

    public static class MmsPartField {
        /**
         * Package-private like MmsAddrField, so outside this package these columns are used only
         * through MMS_PART_INSERT_SQL.
         */
        static final String ID                  = "_id";
        static final String MID                 = "mid";
        static final String SEQ                 = "seq";
        static final String CT                  = "ct";
        static final String NAME                = "name";
        static final String CHARSET             = "chset";
        static final String CID                 = "cid";
        static final String CL                  = "cl";
        static final String CTT_S               = "ctt_s";
        static final String CTT_T               = "ctt_t";
        static final String DATA                = "_data";
        static final String TEXT                = "text";
    }

    /**
     * These are the local tables that the insert statements below write to. Their names differ
     * from the provider paths above.
     */
    public static final String SMS_TABLE_NAME      = "sms_infos";
    public static final String MMS_PDU_TABLE_NAME  = "mms_pdu";
    public static final String MMS_ADDR_TABLE_NAME = "mms_addr";
    public static final String MMS_PART_TABLE_NAME = "mms_part";

    /**
     * Fifteen columns and fifteen placeholders. Values must be bound in this column order, where
     * SUBJECT and BODY come before SERVER_CENTER even though SmsField declares them the other way
     * round.
     */
    public static final String SMS_INSERT_SQL      =
            "insert into " + SMS_TABLE_NAME + "(" +
                    SmsField.ID + ", " +
                    SmsField.ADDRESS + ", " +
                    SmsField.PERSON + ", " +
                    SmsField.DATE + ", " +
                    SmsField.DATE_SENT + ", " +
                    SmsField.PROTOCOL + ", " +
                    SmsField.READ + "," +
                    SmsField.STATUS + ", " +
                    SmsField.TYPE + ", " +
                    SmsField.REPLY_PATH + ", " +
                    SmsField.SUBJECT + ", " +
                    SmsField.BODY + "," +
                    SmsField.SERVER_CENTER + ", " +
                    SmsField.SEEN + ", " +
                    SmsField.LOCKED + ") " +
                    " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Twenty columns and twenty placeholders. THREAD_ID from MmsPduField is not part of this
     * insert, and any added column needs its own "?".
     */
    public static final String MMS_PDU_INSERT_SQL     = "insert into " + MMS_PDU_TABLE_NAME
            + "(" +
            MmsPduField.ID + ", " +
            MmsPduField.DATE + ", " +
            MmsPduField.DATE_SENT + ", " +
            MmsPduField.MSG_BOX + ", " +
            MmsPduField.READ + "," +
            MmsPduField.M_id + ", " +
            MmsPduField.SUB + ", " +
            MmsPduField.SUB_CS + ", " +
            MmsPduField.CT_T + ", " +
            MmsPduField.CT_L + "," +
            MmsPduField.M_CLS + ", " +
            MmsPduField.M_TYPE + ", " +
            MmsPduField.V_PROTOCOL + ", " +
            MmsPduField.M_SIZE + ", " +
            MmsPduField.PRI + "," +
            MmsPduField.RR + ", " +
            MmsPduField.TR_ID + ", " +
            MmsPduField.D_RPT + ", " +
            MmsPduField.SEEN + ", " +
            MmsPduField.LOCKED + ") " +
            " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Six columns and six placeholders, bound in the order listed here.
     */
    public static final String MMS_ADDR_INSERT_SQL    = "insert into " + MMS_ADDR_TABLE_NAME
            + "("
            + MmsAddrField.ID + ", "
            + MmsAddrField.MESSAGE_ID + ", "
            + MmsAddrField.ADDRESS + ", "
            + MmsAddrField.TYPE + ", "
            + MmsAddrField.CHARSET + ", "
            + MmsAddrField.LOCAL_ADDRESS + ")"
            + "  values(?,?,?,?,?,?)";
    /**
     * Twelve columns and twelve placeholders, bound in the order listed here.
     */
    public static final String MMS_PART_INSERT_SQL    = "insert into " + MMS_PART_TABLE_NAME + "("
            + MmsPartField.ID + ", "
            + MmsPartField.MID + ", "
            + MmsPartField.SEQ + ", "
            + MmsPartField.CT + ", "
            + MmsPartField.NAME + ","
            + MmsPartField.CHARSET + ", "
            + MmsPartField.CID + ", "
            + MmsPartField.CL + ", "
            + MmsPartField.CTT_S + ", "
            + MmsPartField.CTT_T + ","
            + MmsPartField.DATA + ", "
            + MmsPartField.TEXT + ")"
            + "  values(?,?,?,?,?,?,?,?,?,?,?,?)";

}
