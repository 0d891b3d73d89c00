/*
 * Static helpers shared across the app's screens: toasts, a connectivity check, a screen density
 * label, UTC date parsing and formatting, back navigation that replaces the current activity with
 * the login or subscription screen, subscription period labels, a fixed URI-to-content-id lookup,
 * keyboard hiding and the app's version code. The class keeps no fields, so no call depends on an
 * earlier one and any screen holding a Context can use them in any order. Several methods turn
 * null or failing input into a neutral result such as false, "", null or -1 instead of throwing,
 * while others use their arguments without a check, as noted at each. Both date helpers read the
 * same full ISO pattern from Defines and render with the month-date-year pattern, both in UTC.
 */
package com.garnelix.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.garnelix.R;
import com.garnelix.activities.ActivityLogin;
import com.garnelix.activities.ActivitySubscription;
import com.garnelix.constants.Defines;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {
	
	// display toast message
	public static void ShowToast(Context context, String message) {
		// A null context is silently skipped, so callers from detached fragments or finished
		// screens need no check of their own.
		if (context != null) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns true only when a context is given, the connectivity service exists, and there is an
	 * active network that is both available and connected; every other case, including no active
	 * network, gives false.
	 */
	public static boolean isOnline(Context context) {
		if (context == null) {
			return false;
		}
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// isAvailable alone is not enough; a network can be available but still connecting,
			// which this check treats as offline.
			if (ni != null && ni.isAvailable() && ni.isConnected()) {
				// internet connection available...
				return true;
			} else {
				// internet connection not available...
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Maps the display's exact densityDpi bucket to a label of scale factor plus bucket name, for
	 * example 320 dpi (DENSITY_XHIGH) gives "2.0 xhdpi". The context is used without a null check,
	 * so it must not be null.
	 */
	public static String getDeviceDensity(Context context){
		String densityName = "Not found";
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Only the six named buckets match; any other densityDpi value, such as an in-between or
		// tv density, falls through and keeps "Not found".
		switch(metrics.densityDpi){
			case DisplayMetrics.DENSITY_LOW:
				densityName = "0.75 ldpi";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				densityName = "1.0 mdpi";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				densityName = "1.5 hdpi";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				densityName = "2.0 xhdpi";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				densityName = "3.0 xxhdpi";
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				densityName = "4.0 xxxhdpi";
				break;
		}
		return densityName;
	}
	
	/**
	 * Returns a Date reduced to what the month-date-year pattern keeps, or null when the input is
	 * null or does not match the ISO pattern; failures are logged, not thrown.
	 */
	public static Date parseDate(String time) {
		Date d = null;
		try {
			TimeZone utc = TimeZone.getTimeZone("UTC");
			// Both formatters are pinned to UTC so the instant read here and the day printed below
			// come from the same zone, independent of the device's own time zone.
			SimpleDateFormat sdf = new SimpleDateFormat(Defines.ISO_8601_24H_FULL_FORMAT);
			sdf.setTimeZone(utc);
			Date dateTime = sdf.parse(time);
			// New SimpleDateFormat objects are made on each call, so concurrent callers never
			// share a formatter.
			SimpleDateFormat sdfDate = new SimpleDateFormat(Defines.FORMAT_MONTH_DATE_COMMA_YEAR);
			sdfDate.setTimeZone(utc);
			String dateString = sdfDate.format(dateTime);
			// The format-then-parse round trip drops every field the second pattern does not
			// print, so the returned Date holds only the fields that pattern carries, read back in
			// UTC.
			d = sdfDate.parse(dateString);

		} catch (Exception e) {
			// Any exception, including a parse failure or a null time string, ends here and leaves
			// d as null.
			DevLogger.error("Utils parseDate ", e.getMessage());
		}
		return d;
	}

	/**
	 * Returns the input instant rendered with the month-date-year pattern, or "" for null, empty
	 * or unparsable input.
	 */
	public static String getDateString(String time){
		try{
			// The emptiness check keeps null and "" away from the parser, so they return ""
			// without going through the catch block.
			if (TextUtil.isNotNullEmpty(time)){
				SimpleDateFormat sdf = new SimpleDateFormat(Defines.ISO_8601_24H_FULL_FORMAT);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date dateTime = sdf.parse(time);
				SimpleDateFormat sdfDate = new SimpleDateFormat(Defines.FORMAT_MONTH_DATE_COMMA_YEAR);
				// The day is read in UTC too, so a late UTC time does not show as another day.
				sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
				return(sdfDate.format(dateTime));
			}
		}catch (Exception e){

		}
		// Reached both for empty input and for any swallowed exception, so callers cannot tell the
		// two apart.
		return "";
	}

	/**
	 * The context must be an Activity, since it is cast directly; any other Context type throws
	 * ClassCastException here.
	 */
	public static void onActivitySignupBackPressed(final Context context) {
		final Activity activity = (Activity) context;
		Intent intent = new Intent(context, ActivityLogin.class);
		// The login screen is started before finish so the current screen is removed from the back
		// stack and pressing back from login does not return to it.
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * A null context does nothing; a non-null one must be an Activity, as it is cast below.
	 */
	public static void onActivityVoucherBackPressed(final Context context, String accountId, String email) {
		if (context != null) {
			Intent intent = new Intent(context, ActivitySubscription.class);
			// The account id and email travel as extras under the Defines keys, where the
			// subscription screen can read them back when it starts.
			intent.putExtra(Defines.KEY_ACCOUNT_ID, accountId);
			intent.putExtra(Defines.KEY_EMAIL, email);

			final Activity activity = (Activity) context;
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * Turns an ISO-8601 style period such as "P1M" into a display label from string resources; a
	 * null context or empty period gives "". In full mode "p3m" becomes "P3M", then "For 3M", then
	 * "For 3 " plus the months string.
	 */
	public static String getSubscriptionDurationString(final Context context, String period, boolean brief){
		if (context != null){
			if (!TextUtils.isEmpty(period)){
				// Full mode always spells out the count and unit; brief mode first tries the fixed
				// daily, weekly, monthly and yearly labels.
				if (!brief){
					String temp = period.toUpperCase();
					String ret = "";
					if (temp.startsWith("P")){
						// Every "P" is replaced, not just the first; the prefix "For " is mixed
						// case, so its letters never match the uppercase D, M or Y checked next.
						ret = temp.replace("P", "For ");
						// Only the last character picks the unit, and only D, M and Y are handled;
						// a period such as "P2W" keeps its letter and comes out as "For 2W". Input
						// not starting with P returns "".
						if (ret.endsWith("D")){
							ret = ret.replace("D", " " + context.getResources().getString(R.string.subscription_days));
						}else if (ret.endsWith("M")){
							ret = ret.replace("M", " " + context.getResources().getString(R.string.subscription_months));
						}else if (ret.endsWith("Y")){
							ret = ret.replace("Y", " " + context.getResources().getString(R.string.subscription_years));
						}
					}

					return ret;

				}else{
					// Uppercasing here makes the equalsIgnoreCase checks below match in any case;
					// the later startsWith and endsWith checks rely on it.
					String temp = period.toUpperCase();

					// Day counts of 30 or 31, and one month, all map to the same monthly label;
					// likewise 365 days, 12 months or 1 year map to yearly below.
					if (temp.equalsIgnoreCase("P30D") || temp.equalsIgnoreCase("P31D") ||temp.equalsIgnoreCase("P1M")){
						return context.getResources().getString(R.string.subscription_monthly);

					}else if (temp.equalsIgnoreCase("P7D")){
						return context.getResources().getString(R.string.subscription_weekly);

					}else if (temp.equalsIgnoreCase("P1D")){
						return context.getResources().getString(R.string.subscription_daily);

					}else if (temp.equalsIgnoreCase("P365D") || temp.equalsIgnoreCase("P12M") || temp.equalsIgnoreCase("P1Y")){
						return context.getResources().getString(R.string.subscription_yearly);

					}else {
						String ret = "";
						if (temp.startsWith("P")){
							// Unmatched periods become a label that begins with a comma and space,
							// for example "P6M" gives ", 6 " plus the months string, and "P14D"
							// gives ", 14 " plus the days string.
							ret = temp.replace("P", ", ");
							if (ret.endsWith("D")){
								ret = ret.replace("D", " " + context.getResources().getString(R.string.subscription_days));
							} else if (ret.endsWith("M")) {
								ret = ret.replace("M", " " + context.getResources().getString(R.string.subscription_months));
							}else if (ret.endsWith("Y")){
								ret = ret.replace("Y", " " + context.getResources().getString(R.string.subscription_years));
							}
						}

						return ret;
					}

				}
			}else{
				return "";
			}
		}else{
			return "";
		}
	}

	/**
	 * Looks up a fixed content id for an exact, case-sensitive URI match, returning "" when none
	 * matches. The uri is dereferenced directly, so null throws NullPointerException.
	 */
	public static String getContentUriFromUri(String uri){
		// Each branch is independent because the URIs differ, so their order does not affect the
		// result; a new entry can go anywhere before the final else.
		if (uri.equals("app://etisalat.garnelix.com.angpanday")){
			return "8ec7fb6b-0a25-45b5-820f-7662266ca874";

		} else if (uri.equals("app://etisalat.garnelix.com.bakitmanipis")){
			return "07450700-9436-4211-a990-951d1817cf00";

		} else if (uri.equals("app://etisalat.garnelix.com.glamorosa")){
			return "82a6475d-4a54-482f-a651-352297b4c02c";

		} else if (uri.equals("app://etisalat.garnelix.com.misibisbay")){
			return "b579aeb2-0ba4-4861-9283-104afda3b6d6";

		} else if (uri.equals("app://etisalat.garnelix.com.obsession")){
			return "0960a79b-04fc-49c8-bd09-4f15bea08885";

		} else if (uri.equals("app://etisalat.garnelix.com.forloveormoney")){
			return "e2f50a27-89c7-46ba-895c-5f0fc3399200";

		} else if (uri.equals("app://etisalat.garnelix.com.happinashappyhour")){
			return "25dfdd59-42a3-4e77-bc33-6e4e6a577ebe";

		} else if (uri.equals("app://etisalat.garnelix.com.foxsquirrel")){
			return "8a50e075-82bb-4f90-9bb7-3266c7155bc5";

		} else if (uri.equals("app://etisalat.garnelix.com.hanumanmighty")){
			return "3b671086-467e-43d5-8feb-4229ee7dad88";

		} else if (uri.equals("app://etisalat.garnelix.com.popularmeetsnobody")){
			return "6f285bcb-a368-4eae-b731-ee7a8f663398";

		} else if (uri.equals("app://etisalat.garnelix.com.loveinmalaysia")){
			return "f0e9e54f-2b1f-4ca1-b737-34a8ea93eb6c";

		} else if (uri.equals("app://etisalat.garnelix.com.trenderas")){
			return "dd80ebe8-ad19-4888-9e91-fe1f3ac008f1";

		} else if (uri.equals("app://etisalat.garnelix.com.dementia")){
			return "98706c29-eaef-4b7f-99e4-a097aa80c779";

		} else if (uri.equals("app://etisalat.garnelix.com.amexico")){
			return "3dfafddf-a607-4c99-a44b-65e56f2d4bce";

		} else if (uri.equals("app://etisalat.garnelix.com.pandavsinhiding")){
			return "c194778c-7ba3-40c7-96b7-bddb423c88bc";

		} else if (uri.equals("app://etisalat.garnelix.com.talesofshivaji")){
			return "56b9e61b-0cd2-48ba-8efd-44bfbbd8f336";

		} else if (uri.equals("app://etisalat.garnelix.com.karna")){
			return "74df5fc2-9b52-46e4-8a7a-85e6adeabf41";

		} else if (uri.equals("app://etisalat.garnelix.com.drona")){
			return "6acb66fe-aa02-4345-b0ab-16943372ec41";

		} else if (uri.equals("app://etisalat.garnelix.com.bheemnagas")){
			return "96cbc049-888a-4f8d-880e-8615257c3a62";

		} else if (uri.equals("app://etisalat.garnelix.com.abhimanyu")){
			return "188ffcf3-10ea-4412-b42a-3de870ec9695";

		} else if (uri.equals("app://etisalat.garnelix.com.jawaharlalnehru")){
			return "382f2419-021a-49a2-9bd2-67409331095c";

		} else if (uri.equals("app://etisalat.garnelix.com.fourfriends")){
			return "04b9942c-3951-4692-8b0a-927b33d37ec4";

		} else if (uri.equals("app://etisalat.garnelix.com.tara")){
			return "1a22e3bf-6c4c-4c30-8315-1f7b4470013f";

		} else if (uri.equals("app://etisalat.garnelix.com.tropaunli")){
			return "f8c962a1-b107-4431-b928-6b0eaca92a3b";

		} else if (uri.equals("app://etisalat.garnelix.com.wowmaliparin")){
			return "5c24f19e-4d6e-4d6c-a240-20ceeab649c9";

		} else if (uri.equals("app://etisalat.garnelix.com.englishplease")){
			return "e50a4fd1-0868-41fe-b6ae-8eae12716798";

		} else if (uri.equals("app://etisalat.garnelix.com.skoolits")){
			return "a94378c7-ffff-4fb8-8341-8fc0103a313e";

		} else if (uri.equals("app://etisalat.garnelix.com.beautybeks")){
			return "7bf693e0-accc-4420-a66e-00c96e39f06d";

		} else if (uri.equals("app://etisalat.garnelix.com.mistakenlymeant")){
			return "4a900d99-1570-4916-b430-1bcc6371fe2e";

		} else if (uri.equals("app://etisalat.garnelix.com.gameoflove")){
			return "88c2f619-1960-42a4-9cc0-d5b193102676";

		} else if (uri.equals("app://etisalat.garnelix.com.almostcinderella")){
			return "06e13007-23c2-4322-afbe-ee656412bb2d";

		} else if (uri.equals("app://etisalat.garnelix.com.diarynghindi")){
			return "f97994e5-479d-4150-9c22-c8eabfb463c0";

		} else if (uri.equals("app://etisalat.garnelix.com.pinoyexplorer")){
			return "39fe0957-9fd9-493b-91c7-560f57b8bfcc";

		} else if (uri.equals("app://etisalat.garnelix.com.enchantedgarden")){
			return "dc80d516-aa9d-4342-a9cc-438260ad3a3f";

		} else if (uri.equals("app://etisalat.garnelix.com.peopleedumanzano")){
			return "d85049b4-6e55-4d8f-9a10-b0e90802bf92";

		} else if (uri.equals("app://etisalat.garnelix.com.ganitonakami")){
			return "0af20e92-5d6c-4ef1-b933-53bc0413a0cd";

		} else if (uri.equals("app://etisalat.garnelix.com.pinoysamurai")){
			return "a8a9d8ef-6193-4675-9cb9-45709064c1fe";

		} else if (uri.equals("app://etisalat.garnelix.com.babaenghampa")){
			return "aa74ac6d-27df-43e1-a996-27a52178e94c";

		} else if (uri.equals("app://etisalat.garnelix.com.bagets")){
			return "e9931bc0-12b5-4b21-abae-93c2cf2ac21d";

		} else if (uri.equals("app://etisalat.garnelix.com.confessionstorpe")){
			return "5ec4a0c0-b5bf-4879-ad15-1d4905d5be37";

		} else if (uri.equals("app://etisalat.garnelix.com.madamchairman")){
			return "f03ede6f-0d21-45af-bf67-d64a1e29765c";

		} else if (uri.equals("app://etisalat.garnelix.com.rishtonsaanjh")){
			return "6a122cf1-33a6-41ae-8711-f98c23da0d1b";

		} else if (uri.equals("app://etisalat.garnelix.com.poser")){
			return "ec2a3d62-af2d-4eff-9d81-f90a42520743";

		} else if (uri.equals("app://etisalat.garnelix.com.lalalaiters")){
			return "20923aa6-ed21-4766-ae79-97a5b78bf5a7";

		} else if (uri.equals("app://etisalat.garnelix.com.hissecretary")){
			return "b04e11ab-0dd8-44a2-911a-a11b407c667a";

		} else if (uri.equals("app://etisalat.garnelix.com.breakupbadboy")){
			return "c27c4955-af3d-42b3-97f7-f49ec17aca01";

		} else if (uri.equals("app://etisalat.garnelix.com.skyrobotprince")){
			return "3d1b9624-3231-462c-a49d-27a2c6a92e1d";

		} else if (uri.equals("app://etisalat.garnelix.com.hotandcold")){
			return "974fbd52-ddb5-43ce-9180-133c059bb480";

		} else if (uri.equals("app://etisalat.garnelix.com.exprofessor")){
			return "2d7af02d-d693-4863-bab0-bb11c5a8216d";

		} else if (uri.equals("app://etisalat.garnelix.com.wordoflourd")){
			return "64c06e3a-6fb9-436b-964f-1605ab2829c7";

		} else if (uri.equals("app://etisalat.garnelix.com.talentadong")){
			return "fa5b96b4-2402-4693-af58-32bad4acd793";

		} else if (uri.equals("app://etisalat.garnelix.com.valiente")){
			return "3fe0ae30-1dc8-4687-b477-21d1b8c5aa5b";

		} else if (uri.equals("app://etisalat.garnelix.com.ladynextdoor")){
			return "33525868-29ff-40e2-815a-80d4f396fb2a";

		} else if (uri.equals("app://etisalat.garnelix.com.guerillapoet")){
			return "3765eedb-a68c-4018-970f-1676b5043779";

		} else if (uri.equals("app://etisalat.garnelix.com.bluejackal")){
			return "6129335b-37f0-472b-83e3-51bf01e2b724";

		} else if (uri.equals("app://etisalat.garnelix.com.terrytarsier")){
			return "2961a3a0-7c06-4f9c-b3e6-329d2d4cbe42";

		} else if (uri.equals("app://etisalat.garnelix.com.talesofganesh")){
			return "8f5771be-15a7-4ac5-a085-dab25ddff062";

		} else if (uri.equals("app://etisalat.garnelix.com.nikomagika")){
			return "3382b234-9040-422e-b801-1e6de3b3a8e4";

		} else if (uri.equals("app://etisalat.garnelix.com.nevergoodbye")){
			return "e0e47412-c469-4ec9-83ef-855983e7befe";

		} else if (uri.equals("app://etisalat.garnelix.com.mganagbabagang")){
			return "3fd30364-7ae4-485d-8552-85d9aa32b8ea";

		} else if (uri.equals("app://etisalat.garnelix.com.kidlat")){
			return "a87eda22-c4dd-4004-b983-fb4ee025894c";

		} else if (uri.equals("app://etisalat.garnelix.com.isangdakotna")){
			return "717e4388-206a-4eb2-8a70-7fed9fa6d2ce";

		} else if (uri.equals("app://etisalat.garnelix.com.felina")){
			return "6bf0e0f7-40d6-41ec-8ee0-f06222053872";

		} else if (uri.equals("app://etisalat.garnelix.com.cassandrawarrior")){
			return "2d1bda34-7022-4b18-ad6d-b5f5a1687b1c";

		} else if (uri.equals("app://etisalat.garnelix.com.pidolwonderland")){
			return "c6885087-6b81-42bc-82ab-f1e43675fbd9";

		} else if (uri.equals("app://etisalat.garnelix.com.okagramamlo")){
			return "fbc382d4-80a2-44a6-965c-f38b37e6b34f";

		} else if (uri.equals("app://etisalat.garnelix.com.aaichisath")){
			return "7ff4bf16-673f-429a-b97e-9824e09556a7";

		} else if (uri.equals("app://etisalat.garnelix.com.aakasame")){
			return "47ee2e40-0952-49d8-ac28-02cc5bf0cb1b";

		} else if (uri.equals("app://etisalat.garnelix.com.abhay")){
			return "122d23f3-bc74-431e-ac44-152ecf940bdc";

		} else if (uri.equals("app://etisalat.garnelix.com.abhiman")){
			return "b85e9d05-424f-45cf-822b-8d8b21f815ef";

		} else if (uri.equals("app://etisalat.garnelix.com.agnivarsha")){
			return "f7d1c162-d75a-4d59-85dc-cbcdbea7f976";

		} else if (uri.equals("app://etisalat.garnelix.com.akkalkotache")){
			return "f68076eb-cc1d-4fde-b22c-673f2c974416";

		} else if (uri.equals("app://etisalat.garnelix.com.babaeng")){
			// The same content id is returned here as for the babaenghampa URI, so an id does not
			// identify a single URI.
			return "aa74ac6d-27df-43e1-a996-27a52178e94c";

		} else if (uri.equals("app://etisalat.garnelix.com.anghulingcha")){
			return "7e52dae8-4e7d-475d-be21-f87bc6276790";

		} else if (uri.equals("app://etisalat.garnelix.com.atm")){
			return "ca57181b-9e7e-465f-b6ba-d55c9f6311a1";

		} else if (uri.equals("app://etisalat.garnelix.com.apnaasmaan")){
			return "e85763f1-649f-40a3-ab2f-ecdca5be654b";

		} else if (uri.equals("app://etisalat.garnelix.com.ankahee")){
			return "7de8f447-7995-4e38-a448-1681890e6c55";

		} else if (uri.equals("app://etisalat.garnelix.com.angturkeyman")){
			return "21837351-ec59-4729-ba44-42c7f0e9c27a";

		} else {
			// An unknown URI yields an empty string rather than null, so callers compare against
			// "" to detect no match.
			return "";
		}
	}

	/**
	 * Closes the soft keyboard for the given activity; the activity itself must not be null, as it
	 * is used without a check.
	 */
	public static void hideKeyboard(Activity activity) {
		// Check if no view has focus:
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View currentFocusedView = activity.getCurrentFocus();
		// With nothing focused, a fresh View built on the activity stands in so there is still a
		// view to take a window token from.
		if(currentFocusedView == null) {
			currentFocusedView = new View(activity);
		}
		// Flag 0 passes no extra hide conditions, so the request does not depend on how the
		// keyboard was opened.
		inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
	}

	/**
	 * Reads the versionCode of the app's own package from the PackageManager; the context must not
	 * be null.
	 */
	public static int getVersionCode(final Context context) {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// -1 signals that the package lookup failed, a value no installed build reports as its
			// version code.
			return -1;
		}
	}
}
