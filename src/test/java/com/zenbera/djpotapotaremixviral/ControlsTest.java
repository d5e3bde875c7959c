package com.zenbera.djpotapotaremixviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The grid that lays out a player's tracks, and the preference whose title wraps.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private static RecyclerView laidOutTracks(int width) {
        RecyclerView tracks = AppHost.trackList(Robolectric.buildActivity(Audioplayer.class).setup().get(), width);
        // The grid recomputes its columns once the laid-out list reports its layout.
        tracks.getViewTreeObserver().dispatchOnGlobalLayout();
        return tracks;
    }

    private static int spanCountAtWidth(int width) {
        return ((GridLayoutManager) laidOutTracks(width).getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw600dp-w1080dp-mdpi")
    public void adaptiveGridFitsItsColumnsToTheWidth() {
        // Reference width 360 px for 1 column: 1080 px holds three such columns.
        RecyclerView tracks = laidOutTracks(1080);
        assertEquals(3, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
        // Attached again at the same width, the grid starts again from the requested column.
        ViewGroup parent = (ViewGroup) tracks.getParent();
        parent.removeView(tracks);
        parent.addView(tracks);
        assertEquals(3, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-mdpi")
    public void fixedGridKeepsTheRequestedColumns() {
        assertEquals(1, spanCountAtWidth(1080));
    }

    @Test
    public void customCheckboxPreferenceTitleWraps() {
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        FrameLayout item = new FrameLayout(RuntimeEnvironment.getApplication());
        item.addView(title);
        new CustomCheckboxPreference(RuntimeEnvironment.getApplication()).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertFalse(title.isSingleLine());
    }
}
