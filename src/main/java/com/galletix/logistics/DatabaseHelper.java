/*
 * Builds the app's local SQLite store by creating ten tables in one pass on first open. The tables
 * cover kanban records, task lists, and scan results and summary lists for the collate, stock-up,
 * skid and ship steps, plus barcode rules. Each table's DDL is built into one reused string and
 * run before the next is started. The upgrade hook does nothing, and the delete helper removes the
 * database file by a fixed name so the next open rebuilds it from scratch.
 */
package com.galletix.logistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Callers pick the file name and, through the first constructor, the schema version; the schema
 * itself is fixed in onCreate.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context, String name, int version){
        // The null factory gives default cursors; SQLiteOpenHelper rejects a version below 1 with
        // an IllegalArgumentException.
        super(context, name, null, version);
    }

    public DatabaseHelper(Context context, String name) {
        // Opens at the version every plug-in uses, so this constructor never calls onUpgrade.
        super(context, name, null, Constant.DB_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this only when the file has no schema yet, inside a transaction, so a
     * failing statement rolls back every table created before it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // One builder string is reassigned at each CREATE TABLE line, so a table's text never
        // carries over into the next statement.
        String sql;

        //发货看板信息表
        sql = "CREATE TABLE AppKanbanInfo (";
        // AppKanbanInfo is the only table with a primary key: inserting a second row with the same
        // KANBAN_GUID fails, while every other table accepts duplicate rows.
        sql += "KANBAN_GUID VARCHAR(36)  PRIMARY KEY  NOT NULL,";
        // SQLite gives VARCHAR(n) text affinity and does not check n, so a 6-character
        // SUPPLIER_CODE is still stored; only NOT NULL is enforced.
        sql += "SUPPLIER_CODE          VARCHAR(4)  NOT NULL,";
        sql += "SUPPLIER_PLANT         VARCHAR(1)  NOT NULL,";
        sql += "SHIPPING_DOCK          VARCHAR(3)  NOT NULL,";
        sql += "COMPANY_CODE           VARCHAR(4)  NOT NULL,";
        sql += "RCV_PLANT_CODE         VARCHAR(1)  NOT NULL,";
        sql += "DOCK_CODE              VARCHAR(2)  NOT NULL,";
        sql += "PART_NO                VARCHAR(12)  NOT NULL,";
        sql += "QTY_PER_CONTAINER      INT,";
        sql += "KNBN_NO                VARCHAR(4),";
        sql += "ORDER_KANBAN_NO        INT  NOT NULL,";
        sql += "INVOICE_NO             VARCHAR(25)  NOT NULL,";
        sql += "ORDER_NO               VARCHAR(12)  NOT NULL,";
        sql += "PALLET_CODE            VARCHAR(5),";
        sql += "SKID_NO                VARCHAR(50),";
        sql += "MIXSKID_FLAG           VARCHAR(1),";
        sql += "NEW_SHIP_PLAN_DATE     VARCHAR(16),";
        sql += "NEW_SHIP_ROUTE         VARCHAR(10),";
        sql += "NEW_SHIP_SEQ           VARCHAR(2),";
        sql += "NEW_ARRIVAL_PLAN_DATE  VARCHAR(16),";
        sql += "ORDER_TYPE             VARCHAR(5),";
        sql += "LIFE_CYCLE             VARCHAR(2),";
        sql += "SKID_FLAG              VARCHAR(1),";
        sql += "COLLATE_FLAG           VARCHAR(1),";
        sql += "STOCKUP_FLAG           VARCHAR(1),";
        // The last column has no trailing comma; a column added after it must put a comma on this
        // fragment or the statement fails to parse.
        sql += "SHIP_FLAG              VARCHAR(1)";
        sql += ")";
        db.execSQL(sql);

        //装载任务列表
        sql = "CREATE TABLE AppTaskList (";
        // The plan date, route and sequence columns are nullable here, unlike the supplier and
        // order columns below them.
        sql += "NEW_SHIP_PLAN_DATE  VARCHAR(16),";
        sql += "NEW_SHIP_ROUTE      VARCHAR(10),";
        sql += "NEW_SHIP_SEQ        VARCHAR(2),";
        sql += "SUPPLIER_CODE       VARCHAR(4)  NOT NULL,";
        sql += "SUPPLIER_PLANT      VARCHAR(1)  NOT NULL,";
        sql += "DOCK_CODE           VARCHAR(2)  NOT NULL,";
        sql += "SHIPPING_DOCK       VARCHAR(3)  NOT NULL,";
        sql += "ORDER_NO            VARCHAR(12)  NOT NULL,";
        // The four SUM columns hold per-step counts in one row, whereas the collate, stock-up and
        // ship list tables below each keep only PLAN_SUM and their own step's sum.
        sql += "PLAN_SUM            INT,";
        sql += "COLLATE_SUM         INT,";
        sql += "STOCKUP_SUM         INT,";
        sql += "SHIPPING_SUM        INT,";
        sql += "ORDER_TYPE          VARCHAR(5)";
        sql +=")";
        db.execSQL(sql);

        //配货扫码结果信息表
        sql = "CREATE TABLE AppCollateResult (";
        // Here KANBAN_GUID is NOT NULL but not unique, so the same GUID can appear in several
        // rows.
        sql += "KANBAN_GUID        VARCHAR(36) NOT NULL,";
        sql += "SUPPLIER_CODE      VARCHAR(4) NOT NULL,";
        sql += "SUPPLIER_PLANT     VARCHAR(1) NOT NULL,";
        sql += "SHIPPING_DOCK      VARCHAR(3) NOT NULL,";
        sql += "DOCK_CODE          VARCHAR(2) NOT NULL,";
        sql += "PART_NO            VARCHAR(12) NOT NULL,";
        sql += "QTY_PER_CONTAINER  INT,";
        sql += "KNBN_NO            VARCHAR(4),";
        sql += "ORDER_KANBAN_NO    INT NOT NULL,";
        sql += "INVOICE_NO         VARCHAR(25) NOT NULL,";
        sql += "ORDER_NO           VARCHAR(12) NOT NULL,";
        sql += "PALLET_CODE        VARCHAR(5),";
        sql += "SUPPLIER_PART_NO   VARCHAR(50),";
        sql += "SUPPLIER_BAR_CODE  VARCHAR(200),";
        sql += "COLLATE_USER       VARCHAR(20),";
        // COLLATE_TIME is plain text, so ordering by it sorts strings character by character
        // rather than by time.
        sql += "COLLATE_TIME       VARCHAR(19)";
        sql +=")";
        db.execSQL(sql);

        //配货列表
        sql = "CREATE TABLE AppCollateList (";
        sql += "NEW_SHIP_PLAN_DATE  VARCHAR(16),";
        sql += "NEW_SHIP_ROUTE      VARCHAR(10),";
        sql += "NEW_SHIP_SEQ        VARCHAR(2),";
        sql += "SUPPLIER_CODE       VARCHAR(4)  NOT NULL,";
        sql += "SUPPLIER_PLANT      VARCHAR(1)  NOT NULL,";
        sql += "DOCK_CODE           VARCHAR(2)  NOT NULL,";
        sql += "ORDER_NO            VARCHAR(12)  NOT NULL,";
        sql += "PLAN_SUM            INT,";
        sql += "COLLATE_SUM         INT";
        sql +=")";
        db.execSQL(sql);

        //上架扫码结果信息
        sql = "CREATE TABLE AppStockUpResult (";
        // Unlike the collate and ship result tables, this one also requires COMPANY_CODE and
        // RCV_PLANT_CODE.
        sql += "KANBAN_GUID        VARCHAR(36)  NOT NULL,";
        sql += "SUPPLIER_CODE      VARCHAR(4)  NOT NULL,";
        sql += "SUPPLIER_PLANT     VARCHAR(1)  NOT NULL,";
        sql += "SHIPPING_DOCK      VARCHAR(3)  NOT NULL,";
        sql += "COMPANY_CODE       VARCHAR(4)  NOT NULL,";
        sql += "RCV_PLANT_CODE     VARCHAR(1)  NOT NULL,";
        sql += "DOCK_CODE          VARCHAR(2)  NOT NULL,";
        sql += "PART_NO            VARCHAR(12)  NOT NULL,";
        sql += "QTY_PER_CONTAINER  INT,";
        sql += "KNBN_NO            VARCHAR(4),";
        sql += "ORDER_KANBAN_NO    INT  NOT NULL,";
        sql += "INVOICE_NO         VARCHAR(25)  NOT NULL,";
        sql += "ORDER_NO           VARCHAR(12)  NOT NULL,";
        sql += "PALLET_CODE        VARCHAR(5),";
        sql += "LIFE_CYCLE         VARCHAR(2),";
        sql += "SKID_NO            VARCHAR(50),";
        sql += "SCAN_FLAG          VARCHAR(1),";
        sql += "MIXSKID_FLAG       VARCHAR(1),";
        sql += "STOCKUP_USER       VARCHAR(20),";
        sql += "SCAN_TIME          VARCHAR(19)";
        sql +=")";
        db.execSQL(sql);

        //Skid码扫码结果
        sql = "CREATE TABLE AppSkidResult (";
        sql += "KANBAN_GUID        VARCHAR(36)  NOT NULL,";
        sql += "SUPPLIER_CODE      VARCHAR(4)  NOT NULL,";
        sql += "SUPPLIER_PLANT     VARCHAR(1)  NOT NULL,";
        sql += "SHIPPING_DOCK      VARCHAR(3)  NOT NULL,";
        sql += "COMPANY_CODE       VARCHAR(4)  NOT NULL,";
        sql += "RCV_PLANT_CODE     VARCHAR(1)  NOT NULL,";
        sql += "DOCK_CODE          VARCHAR(2)  NOT NULL,";
        sql += "PART_NO            VARCHAR(12)  NOT NULL,";
        sql += "QTY_PER_CONTAINER  INT,";
        sql += "KNBN_NO            VARCHAR(4),";
        sql += "ORDER_KANBAN_NO    INT  NOT NULL,";
        sql += "INVOICE_NO         VARCHAR(25)  NOT NULL,";
        sql += "ORDER_NO           VARCHAR(12)  NOT NULL,";
        sql += "PALLET_CODE        VARCHAR(5),";
        sql += "LIFE_CYCLE         VARCHAR(2),";
        // OLD_SKID_NO and SKID_NO sit side by side, so one row can hold a previous and a current
        // skid value.
        sql += "OLD_SKID_NO        VARCHAR(50),";
        sql += "SKID_NO            VARCHAR(50),";
        sql += "MIXSKID_FLAG       VARCHAR(1),";
        // This table names its flag ERR_FLAG while AppShipResult uses ERROR_FLAG, so queries must
        // use each table's exact column name.
        sql += "ERR_FLAG           VARCHAR(1),";
        sql += "STOCKUP_USER       VARCHAR(20),";
        sql += "STOCKUP_TIME       VARCHAR(19)";
        sql +=")";
        db.execSQL(sql);

        //上架列表
        sql = "CREATE TABLE AppStockUpList (";
        sql += "NEW_SHIP_PLAN_DATE  VARCHAR(16),";
        sql += "NEW_SHIP_ROUTE      VARCHAR(10),";
        sql += "NEW_SHIP_SEQ        VARCHAR(2),";
        sql += "SUPPLIER_CODE       VARCHAR(4)  NOT NULL,";
        sql += "SUPPLIER_PLANT      VARCHAR(1)  NOT NULL,";
        sql += "DOCK_CODE           VARCHAR(2)  NOT NULL,";
        sql += "ORDER_NO            VARCHAR(12)  NOT NULL,";
        sql += "PLAN_SUM            INT,";
        sql += "STOCKUP_SUM         INT";
        sql +=")";
        db.execSQL(sql);

        //装载扫码结果信息表
        sql = "CREATE TABLE AppShipResult (";
        // Besides its scan fields, this table repeats the NEW_SHIP_* and arrival columns of
        // AppKanbanInfo.
        sql += "KANBAN_GUID        VARCHAR(36)  NOT NULL,";
        sql += "SUPPLIER_CODE      VARCHAR(4)  NOT NULL,";
        sql += "SUPPLIER_PLANT     VARCHAR(1)  NOT NULL,";
        sql += "SHIPPING_DOCK      VARCHAR(3)  NOT NULL,";
        sql += "DOCK_CODE          VARCHAR(2)  NOT NULL,";
        sql += "PART_NO            VARCHAR(12)  NOT NULL,";
        sql += "QTY_PER_CONTAINER  INT,";
        sql += "KNBN_NO            VARCHAR(4),";
        sql += "ORDER_KANBAN_NO    INT  NOT NULL,";
        sql += "INVOICE_NO         VARCHAR(25)  NOT NULL,";
        sql += "ORDER_NO           VARCHAR(12)  NOT NULL,";
        sql += "PALLET_CODE        VARCHAR(5),";
        sql += "LIFE_CYCLE         VARCHAR(2),";
        sql += "SKID_FLAG          VARCHAR(1),";
        sql += "SKID_NO            VARCHAR(50),";
        sql += "MIXSKID_FLAG       VARCHAR(1),";
        sql += "SCAN_FLAG          VARCHAR(1),";
        sql += "SHIP_USER          VARCHAR(20),";
        sql += "SCAN_TIME          VARCHAR(19),";
        // The extra spacing inside the string is ignored by SQLite; only the column name and type
        // matter.
        sql += "ERROR_FLAG          VARCHAR(1),";
        sql += "NEW_SHIP_PLAN_DATE     VARCHAR(16),";
        sql += "NEW_SHIP_ROUTE         VARCHAR(10),";
        sql += "NEW_SHIP_SEQ           VARCHAR(2),";
        sql += "NEW_ARRIVAL_PLAN_DATE  VARCHAR(16)";
        sql +=")";
        db.execSQL(sql);

        //装载列表
        sql = "CREATE TABLE AppShipList (";
        sql += "NEW_SHIP_PLAN_DATE  VARCHAR(16),";
        sql += "NEW_SHIP_ROUTE      VARCHAR(10),";
        sql += "NEW_SHIP_SEQ        VARCHAR(2),";
        sql += "SUPPLIER_CODE       VARCHAR(4)  NOT NULL,";
        sql += "SUPPLIER_PLANT      VARCHAR(1)  NOT NULL,";
        sql += "DOCK_CODE           VARCHAR(2)  NOT NULL,";
        sql += "ORDER_NO            VARCHAR(12)  NOT NULL,";
        sql += "PLAN_SUM            INT,";
        sql += "SHIPPING_SUM        INT";
        sql +=")";
        db.execSQL(sql);

        //配货条码规则
        sql = "CREATE TABLE AppCollateMaster (";
        // AppCollateMaster has no key, so several rows may share one supplier, dock and part
        // combination.
        sql += "SUPPLIER_CODE       VARCHAR(4)  NOT NULL,";
        sql += "SUPPLIER_PLANT      VARCHAR(1)  NOT NULL,";
        sql += "SHIPPING_DOCK       VARCHAR(3)  NOT NULL,";
        sql += "DOCK_CODE           VARCHAR(2)  NOT NULL,";
        sql += "TFTM_PART_NO        VARCHAR(20)  NOT NULL,";
        sql += "SUPPLIER_PART_NO    VARCHAR(50)  NOT NULL,";
        sql += "BAR_CODE_TYPE       VARCHAR(1),";
        sql += "BAR_CODE_SEPARATOR  VARCHAR(10),";
        // START_POSITION must be given, but END_POSITION may be null.
        sql += "START_POSITION      INT  NOT NULL,";
        sql += "END_POSITION        INT,";
        sql += "UPDATE_TIME         VARCHAR(19)";
        sql +=")";
        db.execSQL(sql);
    }

    /**
     * With an empty body, raising the version leaves existing tables as they were; a column added
     * in onCreate appears only in databases created after that change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * This deletes the file named by Constant.DB_NAME, whatever name was passed to the
     * constructor, and returns whether the Context removed it; the next open of that name runs
     * onCreate again.
     */
    public boolean deleteDatabase(Context context) {
        return context.deleteDatabase(Constant.DB_NAME);
    }
}
