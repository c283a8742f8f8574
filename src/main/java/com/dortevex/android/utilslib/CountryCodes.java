/*
 * Builds an in-memory country table from a bundled CSV or Excel raw resource and looks up entries
 * by name, dialling code or ISO code. Both readers feed rows through addCountry, which reduces the
 * code to digits and stores the same Country object in a name map, a code map and an ordered list.
 * Code lookups reduce their input the same way, so "+44" and "44" match. Loading twice duplicates
 * the list, while each map keeps the last entry per key. getCurrentCountry matches the network's
 * ISO country code against the table.
 */
package com.dortevex.android.utilslib;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

/**
 * A class for resolving country's code and that's country.
 *
 */
public class CountryCodes 
{
	private static final String TAG = "CountryCodes";
	/**
	 * An inner class, so each Country belongs to a CountryCodes instance. Code holds digits only,
	 * and ISO_code may list several codes.
	 */
	public class Country
	{
		public String Name;
		public String Code;
		public String ISO_code;
	}

	private HashMap<String,Country> mCountryByName = new HashMap<String,Country>(); 
	private HashMap<String,Country> mCountryByCode = new HashMap<String,Country>(); 
	/**
	 * 240 is only the starting capacity; the list grows as needed.
	 */
	private ArrayList<Country> mCountries = new ArrayList<Country>(240);
	
	public void addCountry(String countryName, String ISO_code, String countryCode)
	{
		// Keeps only digits, e.g. "1-264" becomes "1264". Rows that share a code overwrite each
		// other in the code map, so the last one wins.
		String s = PhoneNumberUtil.normalizeDigitsOnly(countryCode);
		Country country = new Country();
		country.Name = countryName;
		country.Code = s;
		country.ISO_code = ISO_code;
		mCountryByName.put(countryName, country);
		mCountryByCode.put(s, country);
		mCountries.add(country);
	}

	public Country getCountryByCode(String countryCode)
	{
		String s = PhoneNumberUtil.normalizeDigitsOnly(countryCode);
		return mCountryByCode.get(s);
	}

	public Country getCountryByName(String countryName)
	{
		return mCountryByName.get(countryName);
	}

	public Country getCountryByIsoCode(String ISO_code)
	{
		// Only the query is upper-cased, so stored codes must already be upper case to match. The
		// scan follows insertion order and returns the first match.
		String s = ISO_code.toUpperCase(Locale.ROOT);
		// a country's ISO_code may hold several codes separated by '/' or ' '
		for(Country country : mCountries)
		{
			String[] countryISO_code = country.ISO_code.split("/| ");
			for(String code : countryISO_code)
			{
				if(s.equals(code))
				{
					return country;
				}
			}
		}
		return null;
	}
	
	public String[] getCountryNamesList()
	{
		// Names come out in file order, duplicates included.
		String[] res = new String[mCountries.size()];
		int i = 0;
		for(Country c : mCountries)
		{
			res[i] = c.Name;
			i++;
		}
		return res;
	}
	public void readCountryCodesFromCSV(Context context)
	{
		InputStream myRawResource = context.getResources().openRawResource(R.raw.countrycode_org_csv);
		if (myRawResource == null)
		{
			Log.e(TAG, "CountryCodes.readCountryCodesFromCSV Error: CSVL file not found");
		}
		else
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(myRawResource));
			String line;
			try {
				try {
					while ((line = br.readLine()) != null) {
						// A plain comma split, so a name containing a comma gives more than three
						// columns and the row is skipped.
						String [] columns = line.split(",");
						
						if(columns.length == 3)
						{
							addCountry(columns[0], columns[1], columns[2]);
						}
					}
				}catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			finally
			{
				try {
					myRawResource.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads the countries from the workbook in the raw resource countrycode_org_xls.
	 * 
	 * @param context
	 */
	public void readCountryCodesFromExcelWorkbook(Context context)
	{
		InputStream myRawResource = context.getResources().openRawResource(R.raw.countrycode_org_xls);
		if (myRawResource == null)
		{
	        Toast.makeText(context, "XML file not found", Toast.LENGTH_LONG).show();
		}
		else
		{
			try
			{
				WorkbookSettings ws = new WorkbookSettings(); 
				ws.setEncoding("Cp1252");
				Workbook workbook = Workbook.getWorkbook(myRawResource, ws);
				Sheet sheet = workbook.getSheet(0);
				String[] rowResult;//columns are read as: Country, ISO_code, Code.
				int numRows = sheet.getRows();
				// The header row is skipped.
				for(int rowNum = 1; rowNum < numRows; rowNum++)
				{
					// A row with any empty cell is skipped. Of the cells read, only the first
					// three are used.
					int numColumns = sheet.getColumns();
					rowResult = new String[numColumns];
					boolean validData = true;
					for(int colNum = 0; colNum < numColumns; colNum++ )
					{
						rowResult[colNum] = sheet.getCell(colNum, rowNum).getContents();
						if(rowResult[colNum].length() == 0)
						{
							validData = false;
						}
					}

					if(validData)
					{
						addCountry(rowResult[0], rowResult[1], rowResult[2]);
					}
				}
				workbook.close();

			} catch (BiffException e) {
				Toast.makeText(context, "Error Reading xml file: BiffException", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			} catch (IOException e) {
				Toast.makeText(context, "Error Reading xml file: IOException", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			} finally {
				try {
					myRawResource.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public Country[] getCountries()
	{
		// The array is new, but its elements are the same objects held in the maps.
		return mCountries.toArray(new Country [0]);
	}
	
	public Country getCurrentCountry(Context context) {
		Country country = null;
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String CountryIso = tMgr.getNetworkCountryIso();
		// An empty string, for example when no network is available, skips the lookup and returns
		// null.
		if((CountryIso != null) && (CountryIso.length() >1))
		{
			country = getCountryByIsoCode(CountryIso);
		}
		   return country;
		}

}
