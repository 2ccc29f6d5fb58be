/*
 * Copies stock-up records into the local SQLite table AppStockUpResult, in a plugin class built on
 * the DCloud StandardFeature base. Each of the three private helpers runs in one transaction on
 * the shared db field. Two of them first delete any result rows with the same eight-column key,
 * then copy at most one matching row from AppKanbanInfo or AppSkidResult. The third inserts one
 * row built from caller-supplied values. Every inserted row gets SCAN_FLAG '0' and the current
 * local time as SCAN_TIME, and each helper returns true only when its transaction was marked
 * successful.
 */
package com.galletix.logistics;
import android.database.sqlite.SQLiteDatabase;
import io.dcloud.common.DHInterface.StandardFeature;

/**
 * 这是一个StockUp插件接口。
 **/
public class StockUpPlugin extends StandardFeature 
{
	/**
	 * All three helpers use this field, and this class never assigns it, so it must already hold
	 * an open database before any helper runs; if it is null, endTransaction in the finally block
	 * also throws, and that exception escapes instead of a false result.
	 */
	SQLiteDatabase db;

	/**
	 * deleteWhereArgs needs eight values in the order of the delete filter below. insertWhereArgs
	 * needs nine: STOCKUP_USER first, then the same eight key values in that order. For example,
	 * with key values k1..k8 and user u, deleteWhereArgs is {k1..k8} and insertWhereArgs is {u,
	 * k1..k8}.
	 */
	private Boolean InsertStockUpFromKanbanInfo(String[] deleteWhereArgs, String[] insertWhereArgs, String mixSkid)
	{
		Boolean result = false;

		try
		{
			// The delete and the insert share this transaction, so if the insert fails, the
			// rollback in endTransaction also restores the deleted rows.
			db.beginTransaction();

			String deleteWhere = "SUPPLIER_CODE =? AND SUPPLIER_PLANT =? AND SHIPPING_DOCK =? AND DOCK_CODE =? AND PART_NO =? AND ORDER_KANBAN_NO =? AND INVOICE_NO =? AND ORDER_NO =? ";
			// Clears earlier results for this key first, so repeated calls leave at most one row
			// per key instead of piling up duplicates.
			db.delete("AppStockUpResult", deleteWhere, deleteWhereArgs);

			String insertStockUpResultSQL = "";
			insertStockUpResultSQL += "INSERT INTO AppStockUpResult( ";
			insertStockUpResultSQL += "KANBAN_GUID, ";
			insertStockUpResultSQL += "SUPPLIER_CODE, ";
			insertStockUpResultSQL += "SUPPLIER_PLANT, ";
			insertStockUpResultSQL += "SHIPPING_DOCK, ";
			insertStockUpResultSQL += "COMPANY_CODE, ";
			insertStockUpResultSQL += "RCV_PLANT_CODE, ";
			insertStockUpResultSQL += "DOCK_CODE, ";
			insertStockUpResultSQL += "PART_NO, ";
			insertStockUpResultSQL += "QTY_PER_CONTAINER, ";
			insertStockUpResultSQL += "KNBN_NO, ";
			insertStockUpResultSQL += "ORDER_KANBAN_NO, ";
			insertStockUpResultSQL += "INVOICE_NO, ";
			insertStockUpResultSQL += "ORDER_NO, ";
			insertStockUpResultSQL += "PALLET_CODE, ";
			insertStockUpResultSQL += "LIFE_CYCLE, ";
			insertStockUpResultSQL += "SKID_NO, ";
			insertStockUpResultSQL += "SCAN_FLAG, ";
			insertStockUpResultSQL += "MIXSKID_FLAG, ";
			insertStockUpResultSQL += "STOCKUP_USER, ";
			insertStockUpResultSQL += "SCAN_TIME ";
			insertStockUpResultSQL += ") ";
			
			insertStockUpResultSQL += "SELECT ";
			insertStockUpResultSQL += "KANBAN_GUID, ";
			insertStockUpResultSQL += "SUPPLIER_CODE, ";
			insertStockUpResultSQL += "SUPPLIER_PLANT, ";
			insertStockUpResultSQL += "SHIPPING_DOCK, ";
			insertStockUpResultSQL += "COMPANY_CODE, ";
			insertStockUpResultSQL += "RCV_PLANT_CODE, ";
			insertStockUpResultSQL += "DOCK_CODE, ";
			insertStockUpResultSQL += "PART_NO, ";
			insertStockUpResultSQL += "QTY_PER_CONTAINER, ";
			insertStockUpResultSQL += "KNBN_NO, ";
			insertStockUpResultSQL += "ORDER_KANBAN_NO, ";
			insertStockUpResultSQL += "INVOICE_NO, ";
			insertStockUpResultSQL += "ORDER_NO, ";
			insertStockUpResultSQL += "PALLET_CODE, ";
			insertStockUpResultSQL += "LIFE_CYCLE, ";
			insertStockUpResultSQL += "SKID_NO, ";
			// The copied row keeps the source columns but always starts with SCAN_FLAG '0',
			// whatever flag an earlier result row had.
			insertStockUpResultSQL += "'0' AS SCAN_FLAG, ";
			insertStockUpResultSQL += "? AS MIXSKID_FLAG, ";
			insertStockUpResultSQL += "? AS STOCKUP_USER, ";
			// SQLite writes this as local wall-clock text such as 2000-01-31 08:15:00, not as UTC.
			insertStockUpResultSQL += "datetime('now', 'localtime') AS SCAN_TIME ";
			insertStockUpResultSQL += "FROM AppKanbanInfo ";
			insertStockUpResultSQL += "WHERE ";
			insertStockUpResultSQL += "AppKanbanInfo.SUPPLIER_CODE =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.SUPPLIER_PLANT =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.SHIPPING_DOCK =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.DOCK_CODE =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.PART_NO =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.ORDER_KANBAN_NO =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.INVOICE_NO =? ";
			insertStockUpResultSQL += "AND AppKanbanInfo.ORDER_NO =? ";
			insertStockUpResultSQL += "ORDER BY SUPPLIER_CODE,SUPPLIER_PLANT,SHIPPING_DOCK,DOCK_CODE,PART_NO,ORDER_KANBAN_NO,INVOICE_NO,ORDER_NO ";
			// At most one source row is copied; when no AppKanbanInfo row matches, the delete
			// still commits and the method returns true with no new row.
			insertStockUpResultSQL += "LIMIT 1 ";

			// The MIXSKID_FLAG placeholder comes before all other placeholders
			String[] bindArgs = new String[insertWhereArgs.length + 1];
			// String.valueOf turns a null mixSkid into the text "null" rather than SQL NULL.
			bindArgs[0] = String.valueOf(mixSkid);
			System.arraycopy(insertWhereArgs, 0, bindArgs, 1, insertWhereArgs.length);
			
			db.execSQL(insertStockUpResultSQL, bindArgs);

			// Placed after execSQL so that an exception from either statement skips it, and
			// endTransaction then rolls everything back.
			db.setTransactionSuccessful();

			result = true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			// Runs on every path; it commits only if setTransactionSuccessful was reached, and
			// otherwise undoes both the delete and the insert.
			db.endTransaction();
			// Any failure is reported as false instead of being thrown
			return result;
		}
	}

	/**
	 * values must hold 15 entries: the 14 columns from KANBAN_GUID to PALLET_CODE in column order,
	 * then STOCKUP_USER. With fewer than 14, the first arraycopy throws and the method returns
	 * false.
	 */
	private Boolean InsertStockUpFromScan(String[] values, String mixSkid)
	{
		Boolean result = false;

		try
		{
			db.beginTransaction();

			String insertStockUpResultSQL = "";
			insertStockUpResultSQL += "INSERT INTO AppStockUpResult( ";
			insertStockUpResultSQL += "KANBAN_GUID, ";
			insertStockUpResultSQL += "SUPPLIER_CODE, ";
			insertStockUpResultSQL += "SUPPLIER_PLANT, ";
			insertStockUpResultSQL += "SHIPPING_DOCK, ";
			insertStockUpResultSQL += "COMPANY_CODE, ";
			insertStockUpResultSQL += "RCV_PLANT_CODE, ";
			insertStockUpResultSQL += "DOCK_CODE, ";
			insertStockUpResultSQL += "PART_NO, ";
			insertStockUpResultSQL += "QTY_PER_CONTAINER, ";
			insertStockUpResultSQL += "KNBN_NO, ";
			insertStockUpResultSQL += "ORDER_KANBAN_NO, ";
			insertStockUpResultSQL += "INVOICE_NO, ";
			insertStockUpResultSQL += "ORDER_NO, ";
			insertStockUpResultSQL += "PALLET_CODE, ";
			insertStockUpResultSQL += "LIFE_CYCLE, ";
			insertStockUpResultSQL += "SKID_NO, ";
			insertStockUpResultSQL += "SCAN_FLAG, ";
			insertStockUpResultSQL += "MIXSKID_FLAG, ";
			insertStockUpResultSQL += "STOCKUP_USER, ";
			insertStockUpResultSQL += "SCAN_TIME ";
			insertStockUpResultSQL += ") ";
			insertStockUpResultSQL += "VALUES(";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?,";
			// LIFE_CYCLE and SKID_NO are always stored as empty strings and SCAN_FLAG as '0'; none
			// of these three come from values.
			insertStockUpResultSQL += "'',";
			insertStockUpResultSQL += "'',";
			insertStockUpResultSQL += "'0',";
			insertStockUpResultSQL += "?,";
			insertStockUpResultSQL += "?, ";
			insertStockUpResultSQL += "datetime('now', 'localtime') ";
			insertStockUpResultSQL += ") ";

			// The MIXSKID_FLAG placeholder follows the first 14 value placeholders
			String[] bindArgs = new String[values.length + 1];
			// Copies values[0..13] unchanged into bindArgs[0..13], one for each of the first 14
			// placeholders.
			System.arraycopy(values, 0, bindArgs, 0, 14);
			bindArgs[14] = String.valueOf(mixSkid);
			// Copies whatever follows index 13 into slot 15 onward; with 15 values that is only
			// STOCKUP_USER, which gives 16 binds for the 16 placeholders.
			System.arraycopy(values, 14, bindArgs, 15, values.length - 14);

			db.execSQL(insertStockUpResultSQL, bindArgs);

			db.setTransactionSuccessful();

			result = true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			// Ends the transaction on every path; without the successful mark, the single insert
			// is rolled back.
			db.endTransaction();
			// Any failure is reported as false instead of being thrown
			return result;
		}
	}

	/**
	 * Uses the same delete-then-copy steps and the same argument layout as
	 * InsertStockUpFromKanbanInfo, but the source row comes from AppSkidResult.
	 */
	private Boolean InsertStockUpFromSkidResult(String[] deleteWhereArgs, String[] insertWhereArgs, String mixSkid)
	{
		Boolean result = false;

		try
		{
			db.beginTransaction();

			String deleteWhere = "SUPPLIER_CODE =? AND SUPPLIER_PLANT =? AND SHIPPING_DOCK =? AND DOCK_CODE =? AND PART_NO =? AND ORDER_KANBAN_NO =? AND INVOICE_NO =? AND ORDER_NO =? ";
			// Uses the same eight-column key as the copy below, so the old result row for this key
			// is replaced rather than duplicated.
			db.delete("AppStockUpResult", deleteWhere, deleteWhereArgs);

			String insertStockUpResultSQL = "";
			insertStockUpResultSQL += "INSERT INTO AppStockUpResult( ";
			insertStockUpResultSQL += "KANBAN_GUID, ";
			insertStockUpResultSQL += "SUPPLIER_CODE, ";
			insertStockUpResultSQL += "SUPPLIER_PLANT, ";
			insertStockUpResultSQL += "SHIPPING_DOCK, ";
			insertStockUpResultSQL += "COMPANY_CODE, ";
			insertStockUpResultSQL += "RCV_PLANT_CODE, ";
			insertStockUpResultSQL += "DOCK_CODE, ";
			insertStockUpResultSQL += "PART_NO, ";
			insertStockUpResultSQL += "QTY_PER_CONTAINER, ";
			insertStockUpResultSQL += "KNBN_NO, ";
			insertStockUpResultSQL += "ORDER_KANBAN_NO, ";
			insertStockUpResultSQL += "INVOICE_NO, ";
			insertStockUpResultSQL += "ORDER_NO, ";
			insertStockUpResultSQL += "PALLET_CODE, ";
			insertStockUpResultSQL += "LIFE_CYCLE, ";
			insertStockUpResultSQL += "SKID_NO, ";
			insertStockUpResultSQL += "SCAN_FLAG, ";
			insertStockUpResultSQL += "MIXSKID_FLAG, ";
			insertStockUpResultSQL += "STOCKUP_USER, ";
			insertStockUpResultSQL += "SCAN_TIME ";
			insertStockUpResultSQL += ") ";
			
			insertStockUpResultSQL += "SELECT ";
			insertStockUpResultSQL += "KANBAN_GUID, ";
			insertStockUpResultSQL += "SUPPLIER_CODE, ";
			insertStockUpResultSQL += "SUPPLIER_PLANT, ";
			insertStockUpResultSQL += "SHIPPING_DOCK, ";
			insertStockUpResultSQL += "COMPANY_CODE, ";
			insertStockUpResultSQL += "RCV_PLANT_CODE, ";
			insertStockUpResultSQL += "DOCK_CODE, ";
			insertStockUpResultSQL += "PART_NO, ";
			insertStockUpResultSQL += "QTY_PER_CONTAINER, ";
			insertStockUpResultSQL += "KNBN_NO, ";
			insertStockUpResultSQL += "ORDER_KANBAN_NO, ";
			insertStockUpResultSQL += "INVOICE_NO, ";
			insertStockUpResultSQL += "ORDER_NO, ";
			insertStockUpResultSQL += "PALLET_CODE, ";
			insertStockUpResultSQL += "LIFE_CYCLE, ";
			// The source row's OLD_SKID_NO, not its SKID_NO, fills the SKID_NO column of the
			// result.
			insertStockUpResultSQL += "OLD_SKID_NO, ";
			insertStockUpResultSQL += "'0' AS SCAN_FLAG, ";
			insertStockUpResultSQL += "? AS MIXSKID_FLAG, ";
			insertStockUpResultSQL += "? AS STOCKUP_USER, ";
			insertStockUpResultSQL += "datetime('now', 'localtime') AS SCAN_TIME ";
			insertStockUpResultSQL += "FROM AppSkidResult ";
			insertStockUpResultSQL += "WHERE ";
			insertStockUpResultSQL += "AppSkidResult.SUPPLIER_CODE =? ";
			insertStockUpResultSQL += "AND AppSkidResult.SUPPLIER_PLANT =? ";
			insertStockUpResultSQL += "AND AppSkidResult.SHIPPING_DOCK =? ";
			insertStockUpResultSQL += "AND AppSkidResult.DOCK_CODE =? ";
			insertStockUpResultSQL += "AND AppSkidResult.PART_NO =? ";
			insertStockUpResultSQL += "AND AppSkidResult.ORDER_KANBAN_NO =? ";
			insertStockUpResultSQL += "AND AppSkidResult.INVOICE_NO =? ";
			insertStockUpResultSQL += "AND AppSkidResult.ORDER_NO =? ";
			insertStockUpResultSQL += "ORDER BY SUPPLIER_CODE,SUPPLIER_PLANT,SHIPPING_DOCK,DOCK_CODE,PART_NO,ORDER_KANBAN_NO,INVOICE_NO,ORDER_NO ";
			// If no AppSkidResult row matches, the delete still commits and true is returned with
			// nothing inserted.
			insertStockUpResultSQL += "LIMIT 1 ";

			// The MIXSKID_FLAG placeholder comes before all other placeholders
			String[] bindArgs = new String[insertWhereArgs.length + 1];
			bindArgs[0] = String.valueOf(mixSkid);
			// bindArgs[1] becomes STOCKUP_USER and bindArgs[2..9] the eight key values, matching
			// the placeholder order after MIXSKID_FLAG.
			System.arraycopy(insertWhereArgs, 0, bindArgs, 1, insertWhereArgs.length);
			
			db.execSQL(insertStockUpResultSQL, bindArgs);

			db.setTransactionSuccessful();

			result = true;
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			db.endTransaction();
			// Any failure is reported as false instead of being thrown
			return result;
		}
	}
	
}
