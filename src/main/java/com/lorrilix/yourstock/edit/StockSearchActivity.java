/*
 * Searches for stocks by keyword and adds the chosen one to a page's stored list. Pressing the
 * search button starts a SearchSuggestionFetcher with the keywords and searchHandler.
 * SearchHandler, bound to the main looper, turns the fetcher's messages into calls to showResults
 * or onSearchFailed. showResults fills five parallel lists and the map list shown by
 * StockResultAdapter. Tapping a row prepends that stock to storage unless the page already holds
 * its id, then returns AppConfig.resultOk to the caller.
 */
package com.lorrilix.yourstock.edit;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.xmystock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.StockResultAdapter;
import app.network.SearchSuggestionFetcher;
import config.AppConfig;
import config.CurrencySettings;

public class StockSearchActivity extends AppCompatActivity implements View.OnClickListener{
	   
	 private final String logTag = "StockSearchActivity";
   
	 private Button searchButton;
	 private ListView resultList;
	 private EditText searchInput;

	 /**
	  * Created in onCreate before any search can start, since each fetcher is given it.
	  */
	 private SearchHandler searchHandler;  // current class
     private ProgressDialog progressDialog;

	 /**
	  * Holds one map per result row, keyed by the names in the from-array of setupResultList.
	  */
	 private List results;
	 private StockResultAdapter resultAdapter; 
     
     /**
      * Index i of these lists and of results describes the same search row.
      */
     private ArrayList stockNumbers;  
     private ArrayList stockNames;  
     private ArrayList stockTypes;
     private ArrayList stockExchanges;
     private ArrayList stockIds;
     
     private CurrencySettings stockStorage;  // 儲存設定類型的類別
     private String pageName;
     private int storeLimit;
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
  	    super.onCreate(savedInstanceState);

  		stockStorage = new CurrencySettings( this );
  		storeLimit = stockStorage.getStoreLimit();

  		// 開始屬性定義
  		setContentView(R.layout.activity_search_stock);
	    
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// The caller must pass a "page" extra; it selects which stored list is checked and
		// written.
		pageName = extras.getString("page");

		 CheckBox allsStockBox = (CheckBox) findViewById(R.id.chkAllsStock);
		 boolean fUseAllsStock = stockStorage.isAllsStock();
		 allsStockBox.setChecked( fUseAllsStock );
		 // The stored choice is mirrored into the static AppConfig.acceptAllSymbols, and the click
		 // listener below keeps the two in step.
		 AppConfig.acceptAllSymbols = fUseAllsStock;

		 LinearLayout allsStockLayout = (LinearLayout) findViewById(R.id.layoutAllsStock);
		 // The row is shown only when AppConfig.allsStockEnabled is true, but the checkbox state
		 // is loaded either way.
		 allsStockLayout.setVisibility((AppConfig.allsStockEnabled==true) ? View.VISIBLE : View.GONE );

		 resultList = (ListView) findViewById(R.id.stockList);

		 // 儲存股票資料用途
		 stockIds = new ArrayList();
		 stockNumbers = new ArrayList();
		 stockNames = new ArrayList();
		 stockTypes = new ArrayList();
		 stockExchanges = new ArrayList();

		 searchHandler = new SearchHandler();		 
		 
		 searchButton = (Button) this.findViewById(R.id.btnSearchStock);
		 searchButton.setOnClickListener(this);

		 // setupResultList needs resultList and the lists created above, and setupItemClick needs
		 // resultList.
		 bindSearchInput();
		 setupResultList();
		 setupItemClick();
		 
		 allsStockBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox chkBox = (CheckBox)v; // v是CheckBox
					stockStorage.setAllsStock( chkBox.isChecked() );
					AppConfig.acceptAllSymbols = chkBox.isChecked();
				}// end_onClick
		 });       
  	}
    
    
    @Override
    public void onPause() {
		super.onPause();

	}
	
	@Override
    public void onResume() {
		super.onResume();
		
	}

	@Override
    public void onDestroy() {
    	super.onDestroy();

        // Closes a progress dialog left open by a search that has not reported back.
        dismissProgress();
        
    	// 回收資源 
        if( results!=null )
        	results.clear();
    	if( stockIds!=null )
    		stockIds.clear();
    	if( stockNumbers!=null )
    	   stockNumbers.clear();
    	if( stockNames!=null )
      	   stockNames.clear();
    	if( stockTypes!=null )
     	   stockTypes.clear();
    	if( stockExchanges!=null )
       	   stockExchanges.clear();
    }
    

   @Override
   public void onBackPressed() {
     // Backing out returns RESULT_OK, while StockEditActivity reloads only on AppConfig.resultOk.
     setResult( RESULT_OK );
     super.onBackPressed();
   }

   private void bindSearchInput() {
        searchInput = (EditText) findViewById(R.id.eTxtInput);
    }

   /**
    * Binds the adapter to a new, empty results list; showResults later fills that same list
    * instance and notifies the adapter.
    */
   private void setupResultList() {
        results = new ArrayList();
        stockNumbers.clear();
        stockNames.clear();
        stockTypes.clear();
        stockExchanges.clear();
        stockIds.clear();

        // 股票查詢結果列表
        resultAdapter = new StockResultAdapter(this,
        		                               results,
        		                               R.layout.stock_list_item_main_activity,
        		                               new String[] { "stock_number" ,
		                                                          "stock_name",
		                                                          "stock_type",
		                                                          "stock_exch_disp"
		                                },
                                                    new int[] { R.id.stock_number, 
		                                                         R.id.stock_name,
		                                                         R.id.stock_type,
		                                                         R.id.stock_exch_disp }, 
        		                                 storeLimit );
        
        resultList.setAdapter(resultAdapter);
    }

    private void setupItemClick() {
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
            	
            	int lenSize = stockNumbers.size();
                // Ignores a tap on a row that the lists do not back, such as after they were
                // cleared.
                if( position >= 0 && position<lenSize)
                {
                   // retrieve stock item from Stock list.
                   String stock_number= (String) stockNumbers.get(position); 
                   String stock_id= (String) stockIds.get(position); 
                   
                   // Duplicates are checked by id on this page; a stock already there only shows a
                   // toast, and the screen stays open.
                   if( stockStorage.hasStock( stock_id , pageName) == false)
                   {
                     // 將從清單裡選到的股票項目(Item)存入本頁的股票清單
                     saveSelectedStock( position );
          	         Toast.makeText(getApplicationContext(), stock_number + " " + getResourceText(R.string.str_has_added_success) , Toast.LENGTH_SHORT).show();
	  
                     closeWithResult();
                   }
                   else
                   {
          	         Toast.makeText(getApplicationContext(), stock_number + " " + getResourceText(R.string.str_has_existed_in_list) , Toast.LENGTH_SHORT).show();
                   }
                }
            }
        });
    }

    /**
     * Clears the shown results for any error code. Only STOCK_CONNECTION_ERROR shows a message, so
     * STOCK_PARSER_ERROR empties the list silently.
     */
    public void onSearchFailed(int errorCode)
    {
    	this.dismissProgress();

        // Arrays   	
        stockNumbers.clear();
        stockNames.clear();
        stockTypes.clear();
        stockExchanges.clear();
        results.clear();
        stockIds.clear();
       
        // 顯示查詢失敗的資訊
        switch( errorCode )
        {
          case SearchHandler.STOCK_CONNECTION_ERROR:
               String msg= getResourceText(R.string.str_network_connection_error);
               Toast.makeText(getApplicationContext(), msg , Toast.LENGTH_SHORT).show();
              break;
         }
        
    	if( resultAdapter!=null )
    	{
    		resultAdapter.notifyDataSetChanged();
    	}
    }

	private void showProgress(String message) {
		// Reuses one dialog while it exists and changes only its text; dismissProgress nulls the
		// field, so the next search creates a new dialog.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, message );
		} else {
			progressDialog.setMessage(message);
		}
	}

	public String getResourceText( int sourceId )
	{
		return getString( sourceId );
	}
	
	private void dismissProgress()
	{
		try
		{
		  if (progressDialog != null && progressDialog.isShowing()) 
		  {
			progressDialog.dismiss();
			progressDialog = null;
		  }
		}
		catch( Exception ex )
		{}
	}
	
	/**
	 * Prepends a record in the id;type;number;name layout that the edit screen parses, with "-"
	 * for the four fields the search does not supply, so the new stock comes first on the page.
	 * For example, id X, type T, number N and name M give "X;T;N;M;-;-;-;-@@" ahead of the
	 * existing records.
	 */
	private void saveSelectedStock( int index )
	{
		String stocks_string=stockStorage.getNewStockList(pageName);
	    
		String stock=(String) stockNumbers.get(index);
		String name=(String) stockNames.get(index);
		String stock_type=(String) stockTypes.get(index);
		String stock_id=(String) stockIds.get(index);
	      
		// add data to the stored list
		stocks_string = stock_id + ";" + stock_type + ";" + stock + ";" + name + ";-;-;-;-@@" + stocks_string;
	    
		stockStorage.setStockList(pageName, stocks_string );
    }
    
	private void closeWithResult()
	{
      // AppConfig.resultOk is the code that StockEditActivity waits for before reloading its list.
      setResult( AppConfig.resultOk );
      finish();
	}
	
	@Override
	public void onClick(View v) 
    {
        // Perform action on click
            switch(v.getId()) 
            {
                case R.id.btnSearchStock:
                    String keywords = searchInput.getText().toString().trim();
                    // Blank or whitespace-only input trims to empty and only shows a hint toast.
                    if(keywords.length() > 0 )
                    {
                    	// 1. 顯示進度條
                    	String msg = getResourceText(R.string.str_us_stock_searching);
                        showProgress( msg);
                        
                        // 2. 開始查詢資料, 結果由 searchHandler 回傳
                        SearchSuggestionFetcher helper = new SearchSuggestionFetcher(
                        		searchHandler, keywords  );
                        // The fetch reports back only through messages to searchHandler, and the
                        // progress dialog stays up until showResults or onSearchFailed dismisses
                        // it.
                        helper.start();
                        
                    }else
                    {
                        String msg = getResourceText(R.string.str_preferred_characters);
                        Toast.makeText(getApplicationContext(), msg , Toast.LENGTH_SHORT).show();
                    }
            }
    }   
	
    /**
     * Reads resultCount rows from the bundle, each field stored under the row index, "_" and the
     * field name from AppConfig.stockFields. For a count of 2, keys begin with "0_" and "1_", and
     * ids sit under "0_id" and "1_id". Earlier results are cleared first, so each search replaces
     * the whole list.
     */
    private void showResults(Bundle bundle)
    {
    	          // 搜尋結果顯示於UI上的ListView
                  String stock_number;
                  String stock_name;
                  String stock_type;
                  String stock_exch_disp;
                  String stock_id;
                  
                  int resultCount = bundle.getInt("StockSize");
                    
                  stockNumbers.clear();
                  stockNames.clear();
                  stockTypes.clear();
                  stockExchanges.clear();
                  results.clear();
                  stockIds.clear();
                    
                  Map value;
                  String num = "";
                  String field_name="";
                    
                  for(int i=0; i<resultCount; i++)
                  {
                        num = i + "_";
                          
                        value = new HashMap(); 
                        
                        field_name = num + AppConfig.stockFields[AppConfig.fieldNumber][0];
                        stock_number= bundle.getString( field_name );
                        
                        field_name = num + AppConfig.stockFields[AppConfig.fieldName][0];
                        String name = bundle.getString( field_name );
                        // Names may carry HTML markup or entities, which Html.fromHtml reduces to
                        // plain text; a missing name becomes "".
                        stock_name  = ((name != null)?Html.fromHtml(name).toString():"");
                        
                        field_name = num + AppConfig.stockFields[AppConfig.fieldType][0];
                        stock_type=bundle.getString( field_name );
                        
                        field_name = num + AppConfig.stockFields[AppConfig.fieldExchDisp][0];
                        stock_exch_disp=bundle.getString( field_name );
                        
                        stock_id=bundle.getString( num + "id" );
                          
                        // store stock item
                        stockNumbers.add(stock_number);    
                        stockNames.add(stock_name);
                        stockTypes.add(stock_type);
                        stockExchanges.add(stock_exch_disp);
                        stockIds.add(stock_id);
                          
                        // These keys must match the from-array given to StockResultAdapter in
                        // setupResultList.
                        value.put("stock_number", stock_number);
                        value.put("stock_name", stock_name);
                        value.put("stock_type", stock_type);
                        value.put("stock_exch_disp", stock_exch_disp);
                        results.add(value);
                   }//end_for
                   
                   if( resultAdapter!=null )
                   {
                       resultAdapter.notifyDataSetChanged();
                   }

               	   this.dismissProgress();

                   // When nothing matches, the old list is still cleared and a toast explains why
                   // it is empty.
                   if(resultCount==0)
                   {
	         	      String msg = getResourceText(R.string.str_no_stock_found);
                      Toast.makeText(getApplicationContext(), msg , Toast.LENGTH_SHORT).show();
                   }
    }

    
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and may touch views
     * whatever thread sends the message. STOCK_SEARCH_FINISHED carries the results in the message
     * data, the two error codes go to onSearchFailed, and any other code is ignored.
     */
    public class SearchHandler extends Handler {

        public static final int STOCK_SEARCH_FINISHED = 1;  	
        public static final int STOCK_CONNECTION_ERROR = 5;
        public static final int STOCK_PARSER_ERROR = 8;
        
        public SearchHandler()
        {
        	super(Looper.getMainLooper());
        }

		@Override
		public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOCK_SEARCH_FINISHED:
                    Bundle bundle = msg.getData();
                    showResults( bundle );
         	        break;
                    
                case STOCK_PARSER_ERROR:
                case STOCK_CONNECTION_ERROR:
                    onSearchFailed( msg.what );
                    break;
                    
                default:
                    break;
            }
		}
    }

}
