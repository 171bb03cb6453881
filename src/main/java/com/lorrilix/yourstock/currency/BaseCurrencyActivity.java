/*
 * Lists every configured currency code with its country name and returns the tapped row's position
 * to the caller. onCreate reads the theme from CurrencySettings, then populateList builds one map
 * per code and passes the rows, theme and base-currency index to an AppConstants adapter. The
 * click listener is attached afterwards because it needs the listView that populateList looks up.
 */
package com.lorrilix.yourstock.currency;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorrilix.xmystock.R;

import j1.AppConstants;
import j1.CurrencyCodes;

import config.CurrencySettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseCurrencyActivity extends Activity
{
	private CurrencySettings settings;
	
	private ListView listView;
	private AppConstants adapter;	
	
	private int selectedTheme;
	private List rows;
	
	/**
	 * 取得国家名
	 * 
	 * @param currencyCode 货币代码
	 * @return String
	 * 
	 */
	private String getCountryName(String currencyCode) {
		
		int ndx = -1;
		int lth = CurrencyCodes.codes.length;
		
		// Scans the whole table without breaking, so if a code appears twice the last match's
		// resource id wins; an unknown code leaves -1 and yields an empty name.
		for (int i = 0; i < lth; i++){
			if (currencyCode.equals(CurrencyCodes.codes[i])){
				ndx = CurrencyCodes.countryNames[i];
			}
		}		
		
		if (ndx != -1){
			return getLabel(ndx);
		}
		else{
			return "";
		}		
	}	
		
	/**
	 * 设定域值
	 * 
	 */	
	private void populateList() {		
		
		rows = new ArrayList();
		
		String[] names = settings.getCurrencies();
		String baseCurrency = settings.getBaseCurrency();
		int default_index = 0; 		
		
		listView = (ListView) this.findViewById(R.id.erList);
		
		int len = names.length;
		
		for(int i = 0; i < len; i++)
		{			
			Map map = new HashMap();
			
			String name = names[i];
			
			// Remembers which row holds the base currency; if none matches, row 0 stays the
			// default.
			if (baseCurrency.equals(name)){				
				default_index = i;						
			}
			
			map.put("tvName", name);
			map.put("tvCountry", getCountryName(names[i]));			
			
			rows.add(map);			
		}
		
		// 设定适配器
		adapter = new AppConstants(this,
				rows,
				R.layout.exchange_rate_base_currency_list,
				new String[] {"tvName", "tvCountry" }, 
				new int[] {R.id.tvName, R.id.tvCountry }, selectedTheme, default_index);
		
		listView.setAdapter(adapter);
		// Scrolls the list so the base currency row is in view when the screen opens.
		listView.setSelection(default_index);
	}
	
	/**
	 * 列表项点击事件
	 * 
	 */	
	private void setupItemClickListener() {	
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView parent, View view, int position, long id) {
		    		    	
		    	view.setBackgroundColor(0x8877F2FF);
		    	
				Intent intent = new Intent();
				// The position indexes the same settings.getCurrencies() array this list was built
				// from, which lets the caller map it back to a code.
				intent.putExtra("position", position);
				setResult(RESULT_OK, intent);			
				finish();
		    }
		});  
	}
	
	/**
	 * 取得域值
	 * 
	 * @param rid
	 * @return String
	 * 
	 */
	public String getLabel(int rid) {
		return this.getString(rid);
	}	
	
	/**
	 * 画面初始化
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base_currency);

		settings = new CurrencySettings(this);
		selectedTheme = settings.getTheme();

		populateList();
		setupItemClickListener();
	}
	
}
