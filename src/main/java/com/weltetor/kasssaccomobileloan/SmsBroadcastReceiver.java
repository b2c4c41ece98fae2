/*
 * Watches incoming SMS and, when the joined text of one broadcast contains a fixed phrase, opens
 * Login with empty login and staff_no extras.
 */
package com.weltetor.kasssaccomobileloan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SmsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String myaction="android.provider.Telephony.SMS_RECEIVED";
        if(intent.getAction().equals(myaction))
        {
            SmsMessage msgs[]=Telephony.Sms.Intents.getMessagesFromIntent(intent);
            String body="";
            // A long SMS arrives as several parts, and joining them lets the phrase match even
            // when it spans a part boundary.
            for(SmsMessage msg:msgs)
            {
                body+=msg.getMessageBody();
            }
            if(body.contains("LITTLE PESA LIMITED"))
            {
                goto_login(context);
            }
        }
    }
    private void goto_login(Context ctx) {
        Intent i=new Intent(ctx,Login.class);

        i.putExtra("login","");
        i.putExtra("staff_no","");
        // NEW_TASK is needed because a receiver's context is not an activity, and CLEAR_TOP clears
        // the activities above an existing Login in the task.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }
}
