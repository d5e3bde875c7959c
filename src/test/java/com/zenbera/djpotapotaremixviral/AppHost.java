package com.zenbera.djpotapotaremixviral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Android host under Robolectric, which only records startService: each started service
 * is handed to its class, and the main looper is idled so that the broadcasts it sends arrive.
 */
final class AppHost {
    private AppHost() {
    }

    /**
     * Runs every service started so far, and those that they start in turn. An IntentService
     * handles its intent on this thread; another service gets onCreate and onStartCommand.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, next).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<? extends Service>) type, next).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The track list of a player screen, laid out at the given width.
     */
    static RecyclerView trackList(Activity player, int width) {
        RecyclerView tracks = (RecyclerView) player.findViewById(R.id.tracks);
        tracks.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        tracks.layout(0, 0, width, 800);
        return tracks;
    }

    static List<String> shownTracks(Activity player) {
        RecyclerView tracks = trackList(player, 480);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
