package com.galletix.logistics;

public class Constant {
    
    /**
     * The schema version that every plug-in passes to DatabaseHelper.
     */
    public static final int DB_VERSION = 1;
    public static final String DB_NAME = "ext-logistics.db";
    public static final String SPLIT_STRING = "|";
    public static final String SECRET_KEY ="YOUR_SECRET_KEY";
    
    
    public static final String STOCK_FILENAME = "SkidData.tftm";
    public static final String STOCK_TEMPFILENAME = "Temp.txt";
    public static final String SHIP_FILENAME = "ShipData.tftm";
	public static final String COLLATE_FILENAME_TFTM = "CollateData.tftm";
    public static final String COLLATE_FILENAME_SUPPLIER = "CollateData.supplier";
    
    //TASKLIST 附加属性标识
    public static final String TASKLIST_STOCKUP_FLAG_OK = "1";  //  表示其中的 一个托盘 或者批次货 已经扫描完成
    /**
     * The stock-up, ship and collate flags share the value "1", so only the field they are stored
     * in tells them apart.
     */
    public static final String TASKLIST_SHIP_FLAG_OK = "1"; //装车操作 标志位
    public static final String TASKLIST_COLLATE_FLAG_OK = "1";
    //TASKLIST 包装数量标识  [1]:标识装车拣货单或上架托盘里面只有一个最小包装 [0]:标识含有至少一个最小包装 
    public static final String TASKLIST_SUM_ONE = "1";
    /**
     * Pairs with TASKLIST_SUM_ONE. Only "1" and "0" are used.
     */
    public static final String TASKLIST_SUM_ZERO = "0";
    
}
