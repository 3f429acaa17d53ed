/*
 * A single eagerly created instance fetches currency names and exchange rates for a given date
 * through Resources.RQ, passing Resources.Id; any Verr from those requests passes to the caller
 * unchanged.
 */
package ua.jalnedex.nokk.cb.data.service;

import my.Vega.ValCurs;
import my.Vega.ValName;
import my.Vega.Verr;
import my.Vega._VDate;
import my.pack34.Resources;

public class CurrenciesManager
{
    private static final CurrenciesManager ourInstance = new CurrenciesManager();

    public static CurrenciesManager getInstance()
    {
        return ourInstance;
    }

    private CurrenciesManager()
    {
    }

    public ValName[] getCurrenciesName() throws Verr
    {
        return Resources.RQ.R_ValName(Resources.Id);
    }

    public ValCurs[] getExchangesRate(_VDate date) throws Verr
    {
        return Resources.RQ.R_ValCurs0(Resources.Id, date);
    }
}
