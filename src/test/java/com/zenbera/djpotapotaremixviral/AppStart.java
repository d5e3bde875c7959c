package com.zenbera.djpotapotaremixviral;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Starts the app under Robolectric as a launcher would: each launcher activity of the manifest is
 * started twice, its services are run, and what the screen shows is printed. The first start finds
 * no playlist file, so the playlist is expanded from the track arrays and saved; the second start
 * loads the saved file. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(main, 0)) {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
            for (int start = 1; start <= 2; start++) {
                File playlistFile = new File(app.getFilesDir(), screen.getSimpleName() + ".playlist");
                String how = playlistFile.exists() ? "loaded from the saved " + playlistFile.getName()
                        : "expanded from the track arrays and saved";
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(screen, new Intent(main).setClassName(app, screen.getName())).setup();
                AppHost.runStartedServices();
                System.out.println("== " + controller.get().getTitle() + " (" + screen.getSimpleName() + "), start " + start
                        + ": playlist " + how);
                for (String title : AppHost.shownTracks(controller.get())) {
                    System.out.println("   " + title);
                }
                controller.pause().stop().destroy();
            }
        }
    }
}
