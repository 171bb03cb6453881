/*
 * Lets the user edit one page's stored stock list: reorder rows by dragging, delete checked rows,
 * and add rows through StockSearchActivity. The page name from the "page" extra keys every read
 * and write on CurrencySettings. setupList parses the stored "@@"-separated, ";"-split records
 * into five parallel lists that it shares with StockEditAdapter, plus stockTable for the fields
 * the list does not show. Edits live only in the lists until saveStocks rebuilds the record
 * string, which happens after a delete and in onPause. After a search adds a stock, reloadStocks
 * rereads storage and updateCountLabel shows the stored count.
 */
package com.lorrilix.yourstock.edit;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.xmystock.R;

import java.util.ArrayList;

import ads.AdManager;
import drag.StockTouchCallback;
import config.AppConfig;
import config.CurrencySettings;

public class StockEditActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Parallel lists: index i of stockNumbers, stockNames, checkedFlags, stockTypes and stockIds
     * describes the same row, so every insert, remove or move must touch all five together.
     */
    private ArrayList stockNumbers;
    private ArrayList stockNames;
    /**
     * Holds an Integer 0 or 1 per row, and readers parse its toString, so 1 means the row is
     * checked for deletion.
     */
    private ArrayList checkedFlags;
    private ArrayList stockTypes;
    private ArrayList stockIds;
    private CurrencySettings stockStorage;
    /**
     * Keeps the fields the list does not show so saveStocks can write them back: column 0 id, 1
     * number, 2 exch timezone, 3 suppress market, 4 exch, 5 currency display. setupList and
     * reloadStocks fill it; rows past the loaded stocks stay null.
     */
    private String[][] stockTable = new String[AppConfig.MAX_ROWS_PER_PAGE][6];
    private String pageName;
    private ItemTouchHelper touchHelper;
    private StockEditAdapter stockAdapter;
    private Button addButton;
    private Button deleteButton;
    private int storeLimit;
    
    private boolean adsEnabled = AppConfig.ENABLE_ADS;
    
    private AdManager adsHelper;
    
    // 使用 ActivityResult 的 API 取得搜尋頁面的結果
    ActivityResultLauncher<Intent> addLauncher = registerForActivityResult(
    		new ActivityResultContracts.StartActivityForResult(),
    		result -> {
                onSearchResult(result);
            }
    );
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		stockStorage = new CurrencySettings( this );
		storeLimit = stockStorage.getStoreLimit();

		// 開始屬性定義
		setContentView(R.layout.activity_stock_edit);
		
		// The caller must pass a "page" extra, because it is read here without a check and selects
		// the stored list to edit.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		pageName = extras.getString("page");
		
		TextView titleText = (TextView)findViewById(R.id.tvTitle);
		titleText.setText( getString(R.string.str_edit_stock) + "("+ pageName + ")" );
		
		stockNumbers = new ArrayList();
	    stockNames = new ArrayList();
	    checkedFlags = new ArrayList();
	    stockTypes = new ArrayList();
	    stockIds = new ArrayList();
	    
	    addButton = (Button)findViewById(R.id.btnAddStockItem);
	    addButton.setOnClickListener(this);
	    deleteButton = (Button)findViewById(R.id.btnDeleteStockItem);
	    deleteButton.setOnClickListener(this);
	    
	    // Runs after the lists are created, since setupList fills them and hands these same
	    // instances to the adapter.
	    setupList();
	    
        // --- update page count ---
      	this.updateCountLabel();

        // 底部廣告區
		if( adsEnabled )
		{
			adsHelper = new AdManager(this);
			adsHelper.initialize();
		}

	}

    @Override
    public void onPause() {
        if(adsEnabled )
            adsHelper.pause();
        super.onPause();
        // Saving on pause also covers the search screen: launching it pauses this activity first,
        // so the reordered or trimmed list is already stored before StockSearchActivity prepends
        // to it.
        this.saveStocks();  // save the stock list
    }
    
    @Override
    public void onResume() {
        super.onResume();

        if(adsEnabled )
            adsHelper.resume();
        
    }
    
    @Override
	public void onBackPressed() {
	     setResult( RESULT_OK );
	     super.onBackPressed();
	 }
    
	@Override
	public void onDestroy() {
		if(adsEnabled )
			adsHelper.destroy();
		super.onDestroy();
		
		// 回收資源 
		stockNumbers.clear();
		stockNames.clear();
		checkedFlags.clear();
		stockTypes.clear();
		stockIds.clear();
		
		// updateCountLabel checks stockStorage for null, so it does nothing once this has run.
		stockStorage = null;
	}

	   @Override
	    public void onClick(View v) 
	    {
		   Context context;
		   String msg;
	    	
		   // Perform action on click
	            switch(v.getId()) 
	            {
	                case R.id.btnAddStockItem: 
	                	// The limit is checked against the in-memory row count, so a full page
	                	// opens no search and shows the limit in a toast instead.
	                	if( stockNumbers.size() < AppConfig.MAX_ROWS_PER_PAGE )
	                		openSearch();
	                	else
	                	{
	                		context = getApplicationContext();
	                		msg = getString(R.string.str_the_max_item) + " " + AppConfig.MAX_ROWS_PER_PAGE;
	                		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	                	}
	                    break;
	                    
	                case R.id.btnDeleteStockItem:
	                	// Deleting needs at least one checked row, and the confirmation dialog
	                	// then counts them.
	                	if( hasCheckedStocks() )
	                		showDeleteDialog();  // delete stock item from the list
	                	else
	                	{
	                		context = getApplicationContext();
	                		msg = "Please check the deleted stock items";
	                		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	                	}
	                	
	                	break;
	            }
	    }
	   
	    private void openSearch() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("page", pageName);
        intent.putExtras(bundle);
        intent.setClass( StockEditActivity.this , StockSearchActivity.class );
        // The result comes back through addLauncher to onSearchResult.
        addLauncher.launch(intent);
    }

	    /**
	     * Reloads only when the search screen returns AppConfig.resultOk, which its
	     * closeWithResult sets after storing a pick; any other code leaves the list unchanged.
	     */
	    private void onSearchResult( ActivityResult result ) {
        // Make sure the request was successful
        if( result.getResultCode() == AppConfig.resultOk )
        {
            // refresh the stock list
        	reloadStocks();
        	
        	// --- update page count ---
        	this.updateCountLabel();
            	
        }
       }

	   /**
	    * Removes each row flagged 1 from all five lists at the same index, refreshes the view,
	    * then stores the result through saveStocks so that the stored count read by
	    * updateCountLabel matches.
	    */
	   private void deleteCheckedStocks()
	   {
		  int len = checkedFlags.size();
		
		  for( int i = 0 ; i < len ; i++ )
		  {
			int val = Integer.parseInt( checkedFlags.get(i).toString() );
			if( val == 1 )
		    {
			   stockIds.remove(i);
			   stockNumbers.remove(i);
			   stockNames.remove(i);
			   checkedFlags.remove(i);
			   stockTypes.remove(i);
		                                                   
			   // Stepping back re-examines index i, which now holds the next row; with flags
			   // [1,1,0], index 0 is removed twice and only the last row stays.
			   i--; //外部i不用增加
			   len = checkedFlags.size();//外部len長度在變化
		    }	
		  }
		
		  if( stockAdapter!=null )
			  stockAdapter.notifyDataSetChanged();  // refresh
	
		  this.saveStocks(); // save the results
      }

	   /**
	    * Counts the flags equal to 1 for the dialog message; the direction of the loop does not
	    * change the count.
	    */
	   private int countCheckedStocks()
	    {
		   int n=0;
		   int len = checkedFlags.size();
	       
	    	  for ( int i= len-1 ; i>=0 ; i-- )
	    	  {
	    	    int val = Integer.parseInt( checkedFlags.get(i).toString().trim() );
	    	    if( val == 1 )
	    	        n++;
	    	  }
	     
	    	 return n;
	    }
	   
	   /**
	    * Builds a non-cancelable confirmation dialog, so it closes only through its two buttons.
	    * The number is counted once when the dialog opens. OK deletes the checked rows and then
	    * refreshes the count label, which reads the storage that deleteCheckedStocks has just
	    * written.
	    */
	   public void showDeleteDialog()
	   {
		  final int num = countCheckedStocks();
		  String stock_ch = "stock";
	   
		  Dialog dialog_stock = new Dialog(this);     
		  dialog_stock.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  dialog_stock.setCancelable(false);
		  dialog_stock.setContentView( R.layout.dialog_delete_stock);
	      
	      // init UI object in Dialog
		  TextView msgText = (TextView)dialog_stock.findViewById(R.id.tvMsg);
		  
		  // A count of 1 uses the singular string, and any higher count uses the plural.
		  stock_ch  = ( (num>1 ) ? (getString(R.string.str_stocks)) : getString(R.string.str_stock) );	   
	      msgText.setText( getString(R.string.str_removed) + ": " + num + " " + stock_ch );
		  
		    // ok button
			Button  okButton = (Button)dialog_stock.findViewById(R.id.btnOK);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					deleteCheckedStocks(); //delete stock item from the list
			    	dialog_stock.dismiss();
	  
			        // --- update page count ---
			    	updateCountLabel(); 
				}
			});
			
			// close the dlg
			Button  cancelButton = (Button) dialog_stock.findViewById(R.id.btnCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog_stock.dismiss();
				}
			});

			dialog_stock.show();
	   }
	   
	    /**
	     * Returns true at the first flag equal to 1; an empty list gives false.
	     */
	    public boolean hasCheckedStocks()
	    {
	        int len = checkedFlags.size();
	        for ( int i= 0; i<len; i++ )
	        {
	        	int val = Integer.parseInt( checkedFlags.get(i).toString() );   
	            if( val == 1 )
	            {
	               return true;
	            }
	        }
	        
	        return false;
	    }

      /**
       * Returns the stockTable row whose id column equals stock_code, or 1000 when none does, and
       * saveStocks treats 1000 as not found. Rows left null by setupList never match because
       * equals(null) is false, and rows blanked by reloadStocks are excluded by the empty-string
       * check.
       */
      private int findStockRow( String stock_code )
      {
        int n=1000;
      
        for( int i=0; i<AppConfig.MAX_ROWS_PER_PAGE; i++ )
        {
        	if( stock_code.equals( stockTable[i][0]) && !stockTable[i][0].equals("") )
          { 
            n = i;
            break;
          }
        }
      
        return n;
      }
      
      // when the stock item is changed, reload the stocks from the settings
      private void reloadStocks()
      {
    	 int num = stockStorage.getNewStockCount(pageName);
    	 
    	 // The lists are cleared in place, not replaced, because the adapter holds these same
    	 // instances.
    	 stockNumbers.clear();
         stockNames.clear();
         checkedFlags.clear();
         stockTypes.clear();
         stockIds.clear();
      
         // init stockTable
    	 for(int row=0; row<AppConfig.MAX_ROWS_PER_PAGE; row++ )
    	 {
    		// Blanking every row keeps ids from an earlier load from matching in findStockRow.
    		stockTable[row][0] = "";
    		stockTable[row][1] = "";
    		stockTable[row][2] = "";
    		stockTable[row][3] = "";
    		stockTable[row][4] = "";
    		stockTable[row][5] = "";
    	 }

         // With a stored count of 0, nothing is parsed and the lists and table stay empty.
         if( num>0 )
	     {
            // split the stocks data to string array
            String[] stockItems = stockStorage.getNewStockList(pageName).split("@@");
            
            int o=0;
            for ( String stock : stockItems ) 
       		{
       			// Records beyond AppConfig.MAX_ROWS_PER_PAGE are skipped. saveStocks writes only the
       			// lists, so those records are dropped from storage at the next save.
       			if( o>= AppConfig.MAX_ROWS_PER_PAGE )
       				break;
	        	// 分解股票資料
       			String[] data = stock.split(";");
	        	// Record layout is id;type;number;name;exch timezone;suppress market;exch;currency
	        	// display. A record with fewer than eight fields throws
	        	// ArrayIndexOutOfBoundsException here.
	        	String sid = data[0];
	        	String stype = data[1];
	        	String snumber = data[2];
	        	String sname = data[3];
	        	String sexch_timezone = data[4];
	        	String suppress_market = data[5];
	        	String sexch = data[6];
	        	String scurr_disp = data[7];
	        	
	        	// add to stocks list
	        	stockIds.add( sid );
	    		stockNumbers.add( snumber );
	    		stockNames.add( sname );
	    		checkedFlags.add( 0 );
	    		stockTypes.add( stype );
	    		
	    		// 放入股票資料至表格存放
	    		stockTable[o][0] = sid;
	    		stockTable[o][1] = snumber;
	    		stockTable[o][2] = sexch_timezone;
	    		stockTable[o][3] = suppress_market;
	    		stockTable[o][4] = sexch;
	    		stockTable[o][5] = scurr_disp;
	    		
	    		o++;
		     } 
	      } 
          
          // stockAdapter is null only before setupList has run.
          if( stockAdapter!=null  )
          {
            // reload the list to UI
            stockAdapter.notifyDataSetChanged();
          }
      }
      
      // 將目前的股票清單組成字串後儲存
      private void saveStocks()
      {
        // Rebuilds the whole record string in list order, so the drag order and any deletions
        // become the stored order. Fields the list does not hold come from the stockTable row with
        // the same id, or are "-" when the id is not in the table. For example, with stock A
        // loaded at table row 0, A's timezone, market flag, exchange and currency are copied from
        // row 0.
        int size = stockIds.size();
        int row = 1000;
    	String stock = "";
    	String sid = "";
    	String stype = "";
    	String snumber = "";
    	String sname = "";
    	String sexch_timezone = "";
    	String suppress_market = "";
    	String sexch = "";
    	String scurr_disp = "";
    	
        for( int i = 0; i<size; i++ )
    	{
          // 取出股票代號
          sid = stockIds.get(i).toString().trim();
          snumber = stockNumbers.get(i).toString().trim();
    	  sname = stockNames.get(i).toString().trim();
    	  // Types are cast, not converted, so every entry must be a String.
    	  stype = (String) stockTypes.get(i);
          
    	  // 從表格尋找股票代號所在列, 找到後取出上次儲存的相關資料
    	  row = this.findStockRow( sid ); // 取得原本股票資訊所在列
    	  if( row!=1000 )
          {
    		  sexch_timezone = stockTable[row][2];
    		  suppress_market = stockTable[row][3];
    		  sexch = stockTable[row][4];
    		  scurr_disp = stockTable[row][5];
          }
          else
          {
        	  sexch_timezone = "-";
    		  suppress_market = "-";
    		  sexch = "-";
    		  scurr_disp = "-";
          }
    	  // Each record ends in "@@", the separator that setupList and reloadStocks split on;
    	  // String.split drops the trailing empty item, and an empty list stores the empty string.
    	  stock += sid + ";" + 
        		   stype + ";" + 
        		   snumber + ";" + 
        		   sname + ";" + 
        		   sexch_timezone + ";" + 
        		   suppress_market + ";" + 
        		   sexch + ";" + 
        		   scurr_disp + "@@";
    	}

        // save the result to the settings
    	stockStorage.setStockList( pageName, stock );
      }
      
      private void setupList()
      {
    	// load the stored stocks into the lists
	 	int num = stockStorage.getNewStockCount(pageName);
         // With no stored stocks the lists stay empty, but the adapter and the drag helper are
         // still attached.
         if( num > 0 )
	 	 {
    		String stocks_string = stockStorage.getNewStockList(pageName);
	        
	        // split the stock items to string array
	        String[] stockItems = stocks_string.split("@@");
		 	
	        int o = 0;
	        for ( String stock : stockItems ) 
	 		{
	 			if( o>= AppConfig.MAX_ROWS_PER_PAGE )
	 				break;
	 			
	        	// 分解股票資料
	 			String[] data = stock.split(";");
	        	String sid = data[0];
	        	String stype = data[1];
	        	String snumber = data[2];
	        	String sname = data[3];

	        	// add to stocks list
	        	stockIds.add( sid );
	    		stockNumbers.add( snumber );
	    		stockNames.add( sname );
	    		checkedFlags.add( 0 );
	    		stockTypes.add( stype );
	    		// Replaces the whole row with a fresh array holding id, number and the four hidden
	    		// fields data[4] to data[7], in the column order that stockTable documents.
	    		stockTable[o] = new String[] { sid, snumber, data[4], data[5], data[6], data[7] };
        	
	        	o++;
	 		}
         }

        // The fifth argument is stockIds, so the adapter's moveItem reorders the ids along with the
        // other lists.
        stockAdapter = new StockEditAdapter( stockNumbers, stockNames, checkedFlags, stockTypes, stockIds , 
        	     						   holder -> startDrag(holder)
        	                              );

        RecyclerView stockListView = (RecyclerView) findViewById(R.id.rvEditStocks);
        stockListView.setAdapter(stockAdapter);

        // 建立拖曳事件處理類別
        StockTouchCallback callback = new StockTouchCallback(stockAdapter);
        // The helper is kept in a field because startDrag needs it when a row's drag handle is
        // pressed.
        touchHelper = new ItemTouchHelper( callback );
        touchHelper.attachToRecyclerView(stockListView);

      }

    /**
     * 開始拖曳
     */
    private void startDrag(StockEditAdapter.StockEditViewHolder holder) {
        if (touchHelper != null) {

            touchHelper.startDrag(holder);
        }
    }
    
       private void updateCountLabel()
        {
        	if( stockStorage!=null )
        	{
        		// Shows the count stored for the page, not the list size, so the label is right
        		// only after saveStocks or a search has written storage; for example, 3 stored
        		// stocks with a limit of 20 shows "3/20".
        		int count = stockStorage.getNewStockCount(pageName);
        	
        		TextView tCount = (TextView)findViewById(R.id.tvCount);
        		tCount.setText(  count + "/"+ AppConfig.MAX_ROWS_PER_PAGE );
        	}
        }

}
