/*
 * Holds the app's shared constants: endpoint URLs built from one base address, string keys,
 * notification action strings and a dialog-type enum. Every URL field is computed once when the
 * class is first loaded, so the base address must be settled before any of them is read.
 */
package com.weltetor.kasssaccomobileloan;

public class Constants {

    //BASE_URL
    public static  final  String BASE_URL = System.getProperty("kasssacco.base_url", "https://app.lender.example/");
    public static  final  String SERVER_URL = BASE_URL;
    //API
    public static final String LOAN_APPLY_URL = BASE_URL + "app_apply_loan";
    public static final String LOAN_TYPES_URL = BASE_URL + "app_loan_types";
    public static final String LOAN_TYPE_URL = BASE_URL + "app_loan_type";
    public static final String LOAN_REPAY_URL = BASE_URL + "app_repay_loan";
    public static final String LOAN_BALANCE_URL = BASE_URL + "app_loan_balance";
    public static final String LOAN_STATEMENT_URL = BASE_URL + "app_loan_statement";
    public static final String LOAN_TYPES_AVAILABLE_URL = BASE_URL + "app_loan_type_available";
    public static final String LOGIN_URL = BASE_URL + "app_verify_login";
    public static final String IMEA_REGISTERED_URL = BASE_URL + "app_imea_registered";
    public static final String LOANEE_DETAILS_URL = BASE_URL + "app_loanee_details";
    public static final String NEW_LOANEE_URL = BASE_URL + "app_new_loanee";
    public static final String SIGNUP_URL = BASE_URL + "app_loanee_signup";
    public static final String FORGOT_PASSWORD_URL = BASE_URL + "app_loanee_forgot_password";
    public static final String NEW_PASSWORD_URL = BASE_URL + "app_loanee_new_password";
    public static final String CHANGE_PASSWORD_URL = BASE_URL + "app_loanee_change_password";
    public static final  String SET_FCM_TOKEN = BASE_URL + "app_set_fcm_token";
    public static final String COMPANY_NAME="COMPANY_NAME";
    public static final String NOTIFICATIONS_URL = BASE_URL + "app_notifications";

    /**
     * Each of these keys has a value that matches its own name, except REGISTERED, which is lower
     * case.
     */
    public static final String BALANCE = "BALANCE";
    public static final String TELEPHONE = "TELEPHONE";
    public static final String STATUS = "STATUS";
    public static final String REGISTERED = "registered";
    public static final String LOAN_DETAILS = "LOAN_DETAILS";
    public static final String DEFAULTER = "DEFAULTER";
    public static final String MINIMUM_AMOUNT = "MINIMUM_AMOUNT";
    public static final String QUALIFY_AMOUNT = "QUALIFY_AMOUNT";
    public static final String REPAYMENT_DATE = "REPAYMENT_DATE";
    public static final String COMPANY_ID = "COMPANY_ID";
    public static final String LOGIN_ID = "LOGIN_ID";
    public static final String STAFF_NAME = "STAFF_NAME";
    public static final String STAFF_NUMBER = "STAFF_NUMBER";
    public static final String STAFF_ID = "STAFF_ID";

    //Shared Preference
    public static final String SHARED_PREF = "KASSSACCO";
    /**
     * Holds the same value as SHARED_PREF, so either name refers to the same string.
     */
    public static final String SHARED_PREF_NAME = "KASSSACCO";
    public static final String TAG_TOKEN = "devicetoken";

    //Firebase app
    public static final String FIREBASE_APP = "https://YOUR_FIREBASE_PROJECT.firebaseio.com";

    //STRING VARIABLE
    public static final String UNIQUE_ID = "KASSSACCO";

    /**
     * Used as the log tag, for example when ForgotPassword logs the raw server response.
     */
    public static final String TAG = "MICROLEND";

    //FINAL INT FOR SMS PERMISSION
    public static final int SMS_PERMISSION_CODE = 0;

    public static final String LOAN_EXISTS = "com.weltetor.KASSSACCO.LOAN_EXISTS";
    public static final String LOAN_APPLIED = "com.weltetor.KASSSACCO.LOAN_APPLIED";
    public static final String PAYMENT_NOTIFICATION = "com.weltetor.KASSSACCO.PAYMENT_RECEIVED";
    public static final String PUSH_NOTIFICATION = "KASSSACCO";


    /**
     * Each constant carries an int code equal to its position, from DEPOSIT at 0 to REPAY at 4.
     */
    public enum DialogType{
        DEPOSIT (0),
        WITHDRAW(1),
        TRANSFER(2),
        REQUEST(3),
        REPAY(4);

        private  int dialogType;

        DialogType(int dialogType) {
            this.dialogType = dialogType;
        }

        public int getDialogType() {
            return dialogType;
        }

        /**
         * Enum constants are single shared instances, so a value set here is seen by every user of
         * that constant for the rest of the process.
         */
        public void setDialogType(int dialogType) {
            this.dialogType = dialogType;
        }

        /**
         * Delegates to Enum.toString, which returns the constant's declared name, such as REPAY.
         */
        @Override
        public String toString() {
            return super.toString();
        }
    }

}
