package com.cyrevik.nihayat_alalam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** The jobs of each playlist screen, run through the screen as the app joins it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio24471"}});
    }

    private final Class<? extends Activity> screenClass;
    private AppHost host;
    private Activity screen;
    private AudioService player;

    public ScreenTest(String screen) throws ClassNotFoundException {
        screenClass = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
    }

    @Before
    public void open() {
        host = new AppHost();
        screen = host.open(screenClass);
        player = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.runFor(Duration.ofSeconds(1));
    }

    /** Opens a row's context menu as a long press does and chooses the entry with that title. */
    private boolean chooseFromRowMenu(int index, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (screen.getString(titleRes).equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                host.run();
                return true;
            }
        }
        return false;
    }

    private Menu optionsMenu() {
        return shadowOf(screen).getOptionsMenu();
    }

    private void chooseOption(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    @Test
    public void listShowsExpandedPlaylistAndRefreshSpins() {
        String[] titles = {"Intro", "Remote tone", "Live tone", "Chime", "Remote tone two"};
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(titles.length, rows.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; ++i) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }

        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void tappingRowPlaysItAndControlsFollowPlayer() {
        row(0).performClick();
        host.runFor(Duration.ofMillis(5500));
        assertTrue(player.isPlaying());
        assertEquals("Intro", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        assertEquals("0:05", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Dragging the seek bar seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        assertEquals(60000, player.getPosition());
        assertEquals("1:00", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(61000, player.getPosition(), 500);

        click(R.id.next);
        assertEquals("Remote tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Intro", text(R.id.track_title));

        chooseOption(R.id.stop);
        assertTrue(player.isIdle());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        chooseOption(R.id.repeat_mode_off);
        chooseOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        chooseOption(R.id.repeat_mode_single);

        // A new screen starts with the modes chosen last.
        ActivityController<? extends Activity> again = Robolectric.buildActivity(screenClass).setup();
        host.run();
        Menu menu = shadowOf(again.get()).getOptionsMenu();
        again.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromMenuAndRowAndGotoCurrentTrack() {
        row(0).performClick();
        host.runFor(Duration.ofSeconds(1));
        chooseOption(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Intro"), shared.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(chooseFromRowMenu(1, R.string.audio_context_menu_share));
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Remote tone http://localhost:8765/files/remote1.wav"),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        chooseOption(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
