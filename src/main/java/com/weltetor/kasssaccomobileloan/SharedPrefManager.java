/*
 * Keeps session and loan values in one private SharedPreferences file named "KASSSACCO", one
 * string key per value, behind a lazily created singleton. Each save method writes with apply(),
 * which updates the in-memory copy at once and writes to disk in the background. Each get method
 * returns null when its key was never saved. Screens such as RepayLoanActivity and Sign_Up read
 * these values here instead of receiving them from other screens, so a value has to be saved
 * before a reader runs or the reader gets null.
 */
package com.weltetor.kasssaccomobileloan;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SharedPrefManager mInstance;
    /**
     * Static and set only once: the context of the first getInstance caller is kept and later
     * arguments are ignored. The shown callers pass getApplicationContext(), which is not tied to
     * any one activity.
     */
    private static Context mCtx;

    private SharedPrefManager(Context context)
    {
        mCtx=context;
    }
    /**
     * synchronized so two threads calling at once cannot each build an instance.
     */
    public static synchronized SharedPrefManager getInstance(Context context){

        if(mInstance==null)
        {
            mInstance=new SharedPrefManager(context);
        }
        return mInstance;
    }
    public boolean saveDeviceToken(String token)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        // This key is lower case unlike the others. Keys are case-sensitive, so renaming any key
        // leaves values already stored under the old name unread.
        editor.putString("devicetoken",token);
        editor.apply();

        // Returns true whether or not the later disk write succeeds, since apply() reports no
        // error; the other save methods behave the same way.
        return  true;
    }
    public String getDeviceToken()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        // Read by Sign_Up and sent as its fcm field; null until a token has been saved.
        return  sharedPreferences.getString("devicetoken",null);
    }
    public boolean saveLoginID(String login_id)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        // Sent as the "login" field of the repayment request and passed as the "login" extra when
        // Login or Home is opened.
        editor.putString("LOGIN_ID",login_id);
        editor.apply();
        return  true;
    }
    public String getLoginID()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        return  sharedPreferences.getString("LOGIN_ID",null);
    }
    public boolean saveStaffName(String staff_name)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("STAFF_NAME",staff_name);
        editor.apply();
        return  true;
    }
    public String getStaffName()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        // RepayLoanActivity upper-cases the first character of this value and lower-cases the rest
        // for its greeting.
        return  sharedPreferences.getString("STAFF_NAME",null);
    }
    public boolean saveStaffNumber(String staff_number)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("STAFF_NUMBER",staff_number);
        editor.apply();
        return  true;
    }
    public String getStaffNumber()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        // Passed as the "staff_no" extra to Login and Home.
        return  sharedPreferences.getString("STAFF_NUMBER",null);
    }

    public boolean saveStaffID(String staff_id)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("STAFF_ID",staff_id);
        editor.apply();
        return  true;
    }

    public String getStaffID()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        return  sharedPreferences.getString("STAFF_ID",null);
    }

    public boolean saveStatus(String status)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("STATUS",status);
        editor.apply();
        return  true;
    }

    public String getStatus()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        return  sharedPreferences.getString("STATUS",null);
    }

    public boolean saveCompanyName(String company_name)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("COMPANY_NAME",company_name);
        editor.apply();
        return  true;
    }

    public String getCompanyName()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        return  sharedPreferences.getString("COMPANY_NAME",null);
    }

    public String getCompanyID()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        // Sent as the "company" field of the repayment request.
        return  sharedPreferences.getString("COMPANY_ID",null);
    }

    public boolean saveCompanyID(String company_id)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("COMPANY_ID",company_id);
        editor.apply();
        return  true;
    }

    public boolean saveTelephone(String telephone)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("TELEPHONE",telephone);
        editor.apply();

        return  true;
    }

    public String  getTelephone()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        return  sharedPreferences.getString("TELEPHONE",null);
    }

    public String  getRepaymentDate()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        // RepayLoanActivity shows values of ten or more characters reordered from yyyy-mm-dd to
        // dd/mm/yyyy, and shorter ones as stored.
        return  sharedPreferences.getString("REPAYMENT_DATE",null);
    }

    public boolean saveRepaymentDate(String repayment_date)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("REPAYMENT_DATE",repayment_date);
        editor.apply();

        return  true;
    }

    public String  getBalance()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        // Stored as text. RepayLoanActivity shows it as stored and parses it with
        // Double.parseDouble as the repayment ceiling.
        return  sharedPreferences.getString("BALANCE",null);
    }

    public boolean saveBalance(String balance)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("BALANCE",balance);
        editor.apply();

        return  true;
    }

    public String  getQualifyAmount()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        return  sharedPreferences.getString("QUALIFY_AMOUNT",null);
    }

    public boolean saveQualifyAmount(String qualify_amount)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("QUALIFY_AMOUNT",qualify_amount);
        editor.apply();
        return  true;
    }

    public String  getMinimumAmount()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        return  sharedPreferences.getString("MINIMUM_AMOUNT",null);
    }

    public boolean saveMinimumAmount(String minimum_amount)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("MINIMUM_AMOUNT",minimum_amount);
        editor.apply();

        return  true;
    }

    public String getLoanDetails()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        return  sharedPreferences.getString("LOAN_DETAILS",null);
    }

    public boolean saveLoanDetails(String loan_details)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("LOAN_DETAILS",loan_details);
        editor.apply();
        return  true;
    }

    public String getDefaulter()
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        return  sharedPreferences.getString("DEFAULTER",null);
    }

    public boolean saveDefaulter(String defaulter)
    {
        SharedPreferences sharedPreferences=mCtx.getSharedPreferences("KASSSACCO",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("DEFAULTER",defaulter);
        editor.apply();
        return  true;
    }
}
