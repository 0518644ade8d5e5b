/*
 * Starts QuadribelBackgroundService on every broadcast it receives, such as the repeating alarm
 * set by ScheduleQuadribelBackgroundServiceReceiver.
 */
package be.daltevik.quadribel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.daltevik.quadribel.service.QuadribelBackgroundService;

public class StartQuadribelBackgroundServiceReceiver extends BroadcastReceiver {

    public StartQuadribelBackgroundServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, QuadribelBackgroundService.class));
    }
}
