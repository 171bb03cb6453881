/*
 * Three parallel arrays indexed by currency: code, country-name string and flag drawable. All
 * three must keep the same order and length.
 */
package j1;

import com.lorrilix.xmystock.R;

/**
 * The currencies the exchange rate screen lists, index-aligned: code, country name and flag.
 */
public class CurrencyCodes {

    /**
     * Index 0 is the default base currency in CurrencySettings.
     */
    public static final String[] codes = { "MYR", "USD", "EUR", "GBP", "JPY", "CNY", "SGD" };

    public static final int[] countryNames = { R.string.str_country_malaysia, R.string.str_country_united_states,
            R.string.str_country_euro_area, R.string.str_country_united_kingdom, R.string.str_country_japan,
            R.string.str_country_china, R.string.str_country_singapore };

    public static final int[] flags = { R.drawable.flag_myr, R.drawable.flag_usd, R.drawable.flag_eur,
            R.drawable.flag_gbp, R.drawable.flag_jpy, R.drawable.flag_cny, R.drawable.flag_sgd };
}
