/*
 * Lets the user pick a date and a currency, then opens ExchangeRateDetailActivity with the
 * matching rate lines, which CurrenciesManager fetches on AsyncTask background threads. The first
 * load fetches currency names and today's rates together, keeps only the names that have a rate on
 * the newest returned day, and fills the spinner. Later clicks fetch rates again only when the
 * picked day differs from the day last loaded. Rates, names and both dates live in static fields,
 * so they outlive the activity and are reused when it is created again.
 */
package ua.jalnedex.nokk.cb.presentation.view.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import my.Vega.ValCurs;
import my.Vega.ValName;
import my.Vega.Verr;
import my.Vega._VDate;
import my.pack34.Resources;

import ua.jalnedex.nokk.cb.R;
import ua.jalnedex.nokk.cb.data.service.CurrenciesManager;
import ua.jalnedex.nokk.cb.data.service.LocaleManager;
import ua.jalnedex.nokk.cb.data.util.Utils;
import ua.jalnedex.nokk.cb.presentation.view.custom.CustomToast;
import ua.jalnedex.nokk.cb.presentation.view.custom.DatePicker;

public class ExchangesRateActivity extends Activity {

    /**
     * Static cache shared by every instance of this activity: the names that have a rate on the
     * newest day, that day's rates, the day asked for by the last load, and the picker date saved
     * in onStop.
     */
    private static List<ValName> rightCurrenciesName;
    private static List<ValCurs> ratesWithTheNewestDate;
    private static Date lastLoadedDate;
    private static Date lastSelectedDate;

    /**
     * Outside code can replace the cache through these setters. Setting rightCurrenciesName to
     * null makes the next onCreate or click do the full names-and-rates load.
     */
    public static void setRatesWithTheNewestDate(List<ValCurs> theRatesWithTheNewestDate) {
        ratesWithTheNewestDate = theRatesWithTheNewestDate;
    }

    public static void setRightCurrenciesName(List<ValName> theRightCurrenciesName) {
        rightCurrenciesName = theRightCurrenciesName;
    }

    public static void setLastSelectedDate(Date theLastSelectedDate) {
        lastSelectedDate = theLastSelectedDate;
    }

    public static void setLastLoadedDate(Date theLastLoadedDate) {
        lastLoadedDate = theLastLoadedDate;
    }

    private DatePicker datePicker;
    private Spinner currenciesSpinner;

    /**
     * Reloads rates for the picker date when names are already cached. On success it rebuilds the
     * newest-day rates and opens the detail screen.
     */
    private class CurrenciesRateTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        private ValCurs[] exchangesRate;
        /**
         * The day of the cached rates, put back when this load brings no rates.
         */
        private Date cachedDate;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ExchangesRateActivity.this);
            progressDialog.setMessage(getString(R.string.loading_exchanges_rate) + "...");
            progressDialog.show();
            // The previous day is saved before lastLoadedDate is overwritten. doInBackground then
            // reads that static field on the worker thread to build the request date.
            cachedDate = lastLoadedDate;
            lastLoadedDate = datePicker.getTime();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean errWhileLoadingExchangesRate = false;
            CurrenciesManager currencies = CurrenciesManager.getInstance();
            try {
                _VDate date = new _VDate(lastLoadedDate);
                exchangesRate = currencies.getExchangesRate(date);
            } catch (Verr e) {
                Resources.wLog.Write("Error while loading exchanges rate. " + Resources.VegaErrorSt(e));
                errWhileLoadingExchangesRate = true;
            }
            // True means the request threw. A null or empty result is not an error here;
            // onPostExecute tells it apart.
            return errWhileLoadingExchangesRate;
        }

        @Override
        protected void onPostExecute(Boolean errWhileLoadingExchangesRate) {
            super.onPostExecute(errWhileLoadingExchangesRate);
            progressDialog.dismiss();
            // Both failure branches restore the earlier day, so the next click compares against
            // the day whose rates are still cached and tries the picked day again.
            if (errWhileLoadingExchangesRate) {
                lastLoadedDate = cachedDate;
                CustomToast.makeText(ExchangesRateActivity.this,
                        getString(R.string.error_while_loading_currency_rate), Toast.LENGTH_LONG).show();
            } else if (exchangesRate == null || exchangesRate.length == 0) {
                lastLoadedDate = cachedDate;
                CustomToast.makeText(ExchangesRateActivity.this,
                        getString(R.string.list_currencies_is_empty), Toast.LENGTH_LONG).show();
            } else {
                // Only a non-empty array gets here, which findExchangesDateWithNewestDate needs
                // because it reads the last element.
                findExchangesDateWithNewestDate(exchangesRate);
                showCurrenciesDetailActivity();
            }
        }
    }

    /**
     * Runs when no names are cached: it loads names, then today's rates, and fills the spinner
     * instead of opening the detail screen.
     */
    private class CurrenciesNameAndRateTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        private ValName[] currenciesName;
        private ValCurs[] exchangesRate;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ExchangesRateActivity.this);
            progressDialog.setMessage(getString(R.string.loading_exchanges_rate) + "...");
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean errWhileLoadingCurrenciesName = false;
            // Starts as true, so a failure of either call reports an error. It becomes false only
            // once the rate call returns, because errWhileLoadingCurrenciesName is known to be
            // false at that point.
            boolean errWhileLoadingExchangesRate = true;
            CurrenciesManager currencies = CurrenciesManager.getInstance();
            try {
                currenciesName = currencies.getCurrenciesName();
            } catch (Verr e) {
                Resources.wLog.Write("Error while loading currency names. " + Resources.VegaErrorSt(e));
                errWhileLoadingCurrenciesName = true;
            }
            if (!errWhileLoadingCurrenciesName) {
                // Records today as the loaded day, so a later click on today's date reuses these
                // rates instead of fetching again.
                lastLoadedDate = new Date();
                try {
                    _VDate date = new _VDate(lastLoadedDate);
                    exchangesRate = currencies.getExchangesRate(date);
                    errWhileLoadingExchangesRate = errWhileLoadingCurrenciesName;
                } catch (Verr e) {
                    Resources.wLog.Write("Error while loading exchanges rate. " + Resources.VegaErrorSt(e));
                }
            }
            return errWhileLoadingExchangesRate;
        }

        @Override
        protected void onPostExecute(Boolean errWhileLoadingExchangesRate) {
            super.onPostExecute(errWhileLoadingExchangesRate);
            progressDialog.dismiss();
            if (errWhileLoadingExchangesRate) {
                CustomToast.makeText(ExchangesRateActivity.this,
                        getString(R.string.error_while_loading_currency_rate), Toast.LENGTH_LONG).show();
            } else if (exchangesRate == null || exchangesRate.length == 0) {
                CustomToast.makeText(ExchangesRateActivity.this,
                        getString(R.string.list_currencies_is_empty), Toast.LENGTH_LONG).show();
            } else {
                findExchangesDateWithNewestDate(exchangesRate);
                rightCurrenciesName = new ArrayList<>();
                // For each rate, in ascending dCod order, keeps the first name with the same dCod
                // and drops names with no rate on the newest day. For example, rates for codes 36
                // and 840 with names for 36, 124 and 840 keep the names for 36 and 840.
                for (ValCurs rateWithTheNewestDate : ratesWithTheNewestDate) {
                    for (ValName currencyName : currenciesName) {
                        if (rateWithTheNewestDate.dCod == currencyName.dCod) {
                            rightCurrenciesName.add(currencyName);
                            break;
                        }
                    }
                }
                setSpinnerAdapter();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        LocaleManager localeManager = LocaleManager.getInstance();
        super.attachBaseContext(localeManager.setLocale(newBase,
                localeManager.getCurrentLocale(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exchanges_rate);

        setTitle(R.string.exchange_rates_nbu);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        datePicker = findViewById(R.id.date_picker);
        currenciesSpinner = findViewById(R.id.currencies_spinner);
        if (lastSelectedDate != null) {
            // Make default date that the date was entered last time if it was not null.
            datePicker.setTime(lastSelectedDate);
        }
        Button showExchangesRateButton = findViewById(R.id.show_exchange_rate);
        showExchangesRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date currentDate = new Date();
                Date selectedDate = datePicker.getTime();
                // Accepts any date not after now, and also a later time on today's date, since
                // Date values carry a time of day. For example, at 10:00 a picked 15:00 today
                // passes the second test even though currentDate.before is true. A later day gets
                // a toast instead.
                if (!currentDate.before(selectedDate) ||
                        Utils.areDaysAndMonthsAndYearsEqual(currentDate, selectedDate)) {
                    // No names means nothing is cached, so both are fetched. A calendar day
                    // different from the last loaded one needs new rates. Otherwise the cached
                    // rates are shown at once.
                    if (rightCurrenciesName == null) {
                        new CurrenciesNameAndRateTask().execute();
                    } else if (!Utils.areDaysAndMonthsAndYearsEqual(
                            lastLoadedDate, datePicker.getTime())) {
                        new CurrenciesRateTask().execute();
                    } else {
                        showCurrenciesDetailActivity();
                    }
                } else {
                    CustomToast.makeText(ExchangesRateActivity.this,
                            getString(R.string.the_entered_date_is_not_correct), Toast.LENGTH_LONG).show();
                }
            }
        });

        // When names are cached from an earlier instance, the spinner is rebuilt without a network
        // call.
        if (rightCurrenciesName == null) {
            new CurrenciesNameAndRateTask().execute();
        } else {
            setSpinnerAdapter();
        }
    }

    private void showCurrenciesDetailActivity() {
        // If either list is empty there is nothing to show, so a toast takes the place of
        // navigation.
        if (rightCurrenciesName.size() == 0 || ratesWithTheNewestDate.size() == 0) {
            CustomToast.makeText(ExchangesRateActivity.this,
                    getString(R.string.list_exchanges_rate_is_empty), Toast.LENGTH_LONG).show();
        } else {
            List<String> exchangesRate = new ArrayList<>();
            int selectedCurrency = currenciesSpinner.getSelectedItemPosition();
            // Position 0 is the all-currencies entry that setSpinnerAdapter adds first, so
            // position n maps to rightCurrenciesName index n - 1. For example, position 3 picks
            // index 2.
            if (selectedCurrency == 0) {
                for (ValCurs rateWithTheNewestDate : ratesWithTheNewestDate) {
                    for (ValName currencyName : rightCurrenciesName) {
                        if (rateWithTheNewestDate.dCod == currencyName.dCod) {
                            // Each line gives the base amount, the name, the code in parentheses,
                            // the rate and the R.string.grn text.
                            exchangesRate.add(String.format(Locale.getDefault(), "%s %s (%d) = %s %s.",
                                    rateWithTheNewestDate.Base, currencyName.Name,
                                    rateWithTheNewestDate.dCod, rateWithTheNewestDate.Curs,
                                    getString(R.string.grn)));
                            break;
                        }
                    }
                }
            } else {
                ValName currencyName = rightCurrenciesName.get(selectedCurrency - 1);
                for (ValCurs rateWithTheNewestDate : ratesWithTheNewestDate) {
                    if (rateWithTheNewestDate.dCod == currencyName.dCod) {
                        exchangesRate.add(String.format(Locale.getDefault(), "%s %s (%d) = %s %s.",
                                rateWithTheNewestDate.Base, currencyName.Name, rateWithTheNewestDate.dCod,
                                rateWithTheNewestDate.Curs, getString(R.string.grn)));
                        break;
                    }
                }
            }
            if (exchangesRate.size() == 0) {
                CustomToast.makeText(ExchangesRateActivity.this,
                        getString(R.string.list_exchanges_rate_is_empty), Toast.LENGTH_LONG).show();
            } else {
                Intent exchangesRateDetailIntent = new Intent(
                        ExchangesRateActivity.this, ExchangeRateDetailActivity.class);
                // The list is created as an ArrayList above, so the cast matches. The date extra
                // comes from the first newest-day rate, because every entry in that list shares
                // its day.
                exchangesRateDetailIntent.putStringArrayListExtra(ExchangeRateDetailActivity.EXTRA_EXCHANGES_RATE, (ArrayList<String>) exchangesRate);
                exchangesRateDetailIntent.putExtra(ExchangeRateDetailActivity.EXTRA_DATE,
                        ratesWithTheNewestDate.get(0).Dt.cal.getTime());
                startActivity(exchangesRateDetailIntent);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved here and restored in onCreate, so the next instance opens on the date picked last.
        lastSelectedDate = datePicker.getTime();
    }

    private void setSpinnerAdapter() {
        List<String> arrayAdapterList = new ArrayList<>();
        // The all-currencies entry at position 0 shifts every currency down by one, which
        // showCurrenciesDetailActivity undoes.
        arrayAdapterList.add(getString(R.string.all_currencies));
        for (ValName currencyName : rightCurrenciesName) {
            arrayAdapterList.add(String.format(Locale.getDefault(), "%s (%d)",
                    currencyName.Name, currencyName.dCod));
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, arrayAdapterList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currenciesSpinner.setAdapter(arrayAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.back_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the date-selection help section and passes this screen's title for the help
            // title.
            case R.id.help:
                Intent intent = new Intent(this, NewHelpActivity.class);
                intent.putExtra(NewHelpActivity.EXTRA_HELP_KEY,
                        NewHelpActivity.EXTRA_EXCHANGE_RATES_DATE_SELECTION);
                intent.putExtra(NewHelpActivity.EXTRA_TRANSITION_FROM,
                        getString(R.string.exchange_rates_nbu));
                startActivity(intent);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void findExchangesDateWithNewestDate(ValCurs[] exchangesRate) {
        // Sorts the caller's array in place: by timestamp when the calendar days differ, by
        // ascending dCod within one day. The newest day's rates therefore form a block at the end,
        // ordered by code.
        Arrays.sort(exchangesRate, new Comparator<ValCurs>() {
            @Override
            public int compare(ValCurs currencyRate1, ValCurs currencyRate2) {
                if (Utils.areDaysAndMonthsAndYearsEqual(currencyRate1.Dt.cal.getTime(),
                        currencyRate2.Dt.cal.getTime())) {
                    if (currencyRate1.dCod > currencyRate2.dCod) return 1;
                    else if (currencyRate1.dCod < currencyRate2.dCod) return -1;
                    else return 0;
                } else {
                    return currencyRate1.Dt.cal.getTime().compareTo(currencyRate2.Dt.cal.getTime());
                }
            }
        });
        // Walks back from the last element until the day changes, inserting at the front to keep
        // ascending dCod order. For days 1, 1, 2, 2, 2 the last three are kept. The array must not
        // be empty, which both callers check.
        ratesWithTheNewestDate = new LinkedList<>();
        ValCurs rateWithTheNewestDate = exchangesRate[exchangesRate.length - 1];
        for (int index = exchangesRate.length - 1; index >= 0; index--) {
            if (!Utils.areDaysAndMonthsAndYearsEqual(
                    rateWithTheNewestDate.Dt.cal.getTime(),
                    exchangesRate[index].Dt.cal.getTime())) {
                break;
            }
            ratesWithTheNewestDate.add(0, exchangesRate[index]);
        }
    }
}
