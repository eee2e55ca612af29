/*
 * A stand-in for the Meizu push receiver of the push SDK, which no registry serves. It only lets
 * MeizuTestReceiver compile and be declared; it does nothing with what it receives.
 */
package org.android.agoo.mezu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MeizuPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
