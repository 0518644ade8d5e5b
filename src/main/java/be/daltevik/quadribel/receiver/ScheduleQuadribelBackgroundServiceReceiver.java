package be.daltevik.quadribel.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class ScheduleQuadribelBackgroundServiceReceiver extends BroadcastReceiver {
    /**
     * Measured in seconds; the alarm call multiplies it by 1000L, giving 10000 ms.
     */
    private static final int REPEAT_TIME = 10;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("WifiBellService", "Schedule wifi bell service: " + intent.getAction());

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent startServiceIntent = new Intent(context, StartQuadribelBackgroundServiceReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent, so an alarm set by an
        // earlier receipt with it no longer delivers.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, startServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 1);

        // Inexact repeating, so the system may shift and batch firings. RTC_WAKEUP wakes the
        // device, with the first firing one second from now.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), REPEAT_TIME * 1000L, pendingIntent);
    }
}
