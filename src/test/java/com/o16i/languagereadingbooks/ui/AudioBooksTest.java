/*
 * Drives the audiobooks tab and PlayerActivity end to end against a local books service on a free
 * port. Judging by its checks, the service lists two books, three chapters (101 to 103) for book 1
 * with short WAV files, and answers 404 for an unknown book. A shadow AudioTrack and a registered
 * raw-audio decoder let the player advance in looper time under Robolectric, so position, duration
 * and saved progress can be checked. Robolectric only records a started activity, so the helpers
 * build each PlayerActivity from the intent that MainActivity started.
 */
package com.o16i.languagereadingbooks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.o16i.languagereadingbooks.AppTestSupport;
import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.MainActivity;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.managers.AudioBooksManager;
import com.o16i.languagereadingbooks.managers.FKExoPlayer;
import com.o16i.languagereadingbooks.managers.LRBGlobals;
import com.o16i.languagereadingbooks.models.AudioBook;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodecList;

import booksservice.BooksServiceServer;

/**
 * The audiobooks tab and the player, against the books service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioBooksTest.ShadowPlayingAudioTrack.class)
public class AudioBooksTest {

    /**
     * A device's AudioTrack plays what it was given only while it plays, at the audio's own rate;
     * Robolectric's counts everything written as played at once.
     */
    @Implements(AudioTrack.class)
    public static class ShadowPlayingAudioTrack extends ShadowAudioTrack {
        /**
         * The real track whose play state and sample rate pace the count.
         */
        @RealObject
        private AudioTrack track;
        /**
         * Frames counted as played so far; the count grows only while the track is playing.
         */
        private long playedFrames;
        /**
         * Uptime of the previous query, or -1 before the first one, so the first call adds
         * nothing.
         */
        private long lastUptime = -1;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            // Robolectric's uptime moves only as the main looper is idled, so played time follows
            // the tests' idle calls rather than wall time.
            long now = SystemClock.uptimeMillis();
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && lastUptime >= 0) {
                // Adds elapsed milliseconds times the sample rate over 1000; for example, 50 ms at
                // 8000 Hz adds 400 frames.
                playedFrames += (now - lastUptime) * track.getSampleRate() / 1000;
            }
            lastUptime = now;
            // Capped at the super count of frames written so far, so playback never runs ahead of
            // the data the player has supplied.
            playedFrames = Math.min(playedFrames, super.getPlaybackHeadPosition());
            return (int) playedFrames;
        }
    }

    private HttpServer server;
    private int port;
    private MainActivity main;

    @Before
    public void startService() throws Exception {
        // A device has a decoder for raw audio; Robolectric's codec list is empty.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.google.raw.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/raw", 8000, 1)).build()).build());
        // Port 0 picks a free port. The port is kept so a test can restart the service on the same
        // address after stopping it.
        server = BooksServiceServer.start(0);
        port = server.getAddress().getPort();
        // Each fetch builds its Retrofit from this value, so it must be set before any activity
        // starts.
        LRBGlobals.booksServiceUrl = "http://127.0.0.1:" + port + "/";
    }

    @After
    public void stopService() {
        // Stops whichever server instance is current, including one a test restarted on the same
        // port.
        server.stop(0);
    }

    private AudioBooksManager manager() {
        // This is the app's single AudioBooksManager, so its player, chapters and current chapter
        // carry across PlayerActivity instances within a test.
        return LRBApp.getInstance().audioBooksManager;
    }

    private ListView showAudioTab() {
        // Starts MainActivity, switches to the audio tab and idles 100 ms so the fragment commits.
        // The list's adapter is set later, once the fetch returns.
        main = AppTestSupport.startMainActivity().get();
        ((BottomNavigationView) main.findViewById(R.id.mainNavigation)).setSelectedItemId(R.id.navigationAudio);
        AppTestSupport.idle(100);
        return main.findViewById(R.id.audioBooksListView);
    }

    private ActivityController<PlayerActivity> openBook(ListView books, int position) {
        // performItemClick with a null view still calls the list's listener.
        books.performItemClick(null, position, 0);
        AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // getNextStartedActivity also consumes the recorded intent, so the next peek sees only a
        // later start.
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private ActivityController<PlayerActivity> openFirstBookAndWaitForPlay() {
        ListView books = showAudioTab();
        AppTestSupport.waitFor(() -> books.getAdapter() != null);
        // Ready here means the list adapter is set, the first book is opened and its first chapter
        // is playing.
        ActivityController<PlayerActivity> player = openBook(books, 0);
        AppTestSupport.waitFor(() -> manager().mediaPlayer.isPlaying());
        return player;
    }

    private static void click(PlayerActivity player, int id) {
        player.findViewById(id).performClick();
        // Idling 100 ms after the click lets posted work, such as player state changes, run.
        AppTestSupport.idle(100);
    }

    /** A drag on the seek bar as the bar reports it: its listener sees the thumb at progress. */
    private static void drag(PlayerActivity player, int action, int progress) {
        SeekBar seekBar = player.findViewById(R.id.playerSeekBar);
        // Progress is set first because the listener reads the bar's progress, not the event's
        // coordinates.
        seekBar.setProgress(progress);
        // Only the action matters. The event has zero coordinates and goes straight to the
        // listener, bypassing the bar's own touch handling.
        shadowOf(seekBar).getOnTouchListener().onTouch(seekBar, MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static int playImage(PlayerActivity player) {
        // Returns the resource id the play button's drawable was created from, which the tests
        // compare against ic_play_arrow or ic_pause.
        return shadowOf(((ImageView) player.findViewById(R.id.playerPlayImageView)).getDrawable()).getCreatedFromResId();
    }

    private static SharedPreferences prefs() {
        // The keys the tests read from this file are LastChapter-<book> and
        // LastSecond-<book>-<chapter>.
        return LRBApp.getInstance().getSharedPreferences("FamousFiveSharedPref", Context.MODE_PRIVATE);
    }

    @Test
    public void listShowsTheServicesBooks_andRetryFetchesAgainOnceTheServiceIsUp() throws Exception {
        // The service is stopped before the tab opens, so the first fetch fails.
        server.stop(0);
        ListView books = showAudioTab();
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Opps!", shadowOf(dialog).getTitle());
        assertEquals(null, books.getAdapter());

        // Restarted on the saved port because the app keeps the same base URL; the dialog's
        // positive button then fetches again.
        server = BooksServiceServer.start(port);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> books.getAdapter() != null);
        assertEquals(2, books.getAdapter().getCount());
        // getView builds a fresh row for position 1, the second book, to read its title.
        TextView title = books.getAdapter().getView(1, null, books).findViewById(R.id.listViewBookName);
        assertEquals("Поездка на дачу", title.getText().toString());
    }

    @Test
    public void openingABookListsItsChaptersAndPlaysTheFirst() {
        PlayerActivity player = openFirstBookAndWaitForPlay().get();

        ListView chapters = player.findViewById(R.id.playerListView);
        assertEquals(3, chapters.getAdapter().getCount());
        TextView first = chapters.getAdapter().getView(0, null, chapters).findViewById(R.id.chapterTextView);
        assertEquals("Глава 1. Приглашение", first.getText().toString());
        assertEquals("Лиса и журавль", player.getSupportActionBar().getTitle());
        // The first chapter in the list, id 101, is the one prepared, and its audio address comes
        // from the service's chapter entry.
        assertEquals(101, manager().currentChapter.chapterId);
        assertEquals("http://127.0.0.1:" + port + "/files/101.wav", manager().mediaPlayer.currentUri);
        // A position above zero shows that audio actually advances under the shadow track, not
        // just that play was requested.
        AppTestSupport.waitFor(() -> manager().mediaPlayer.getCurrentPosition() > 0);
        assertEquals(R.mipmap.ic_pause, playImage(player));
    }

    @Test
    public void aBookOpensEvenWhenItsTabIsLeftBeforeTheStart() {
        ListView books = showAudioTab();
        AppTestSupport.waitFor(() -> books.getAdapter() != null);
        // The tab is switched right after the tap, and the started intent must still carry the
        // tapped book.
        books.performItemClick(null, 1, 0);
        ((BottomNavigationView) main.findViewById(R.id.mainNavigation)).setSelectedItemId(R.id.navigationMenu);
        // Forces the pending fragment replace to run now, so the audio fragment is really gone
        // before the wait.
        main.getSupportFragmentManager().executePendingTransactions();
        AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Position 1 is the second book, whose id is 2.
        assertEquals(2, ((AudioBook) shadowOf(main).getNextStartedActivity().getSerializableExtra("audiobook")).bookId);
    }

    @Test
    public void aFailedOrRefusedChapterFetchShowsTheRetryDialog() {
        ListView books = showAudioTab();
        AppTestSupport.waitFor(() -> books.getAdapter() != null);
        // A book the service doesn't know: it answers 404, with no chapter list.
        AudioBook unknown = new AudioBook();
        unknown.bookId = 99;
        unknown.title = "Нет книги";
        // Built directly with an intent like the one the list sends, carrying book id 99, which
        // the service refuses.
        Robolectric.buildActivity(PlayerActivity.class, new Intent(main, PlayerActivity.class).putExtra("audiobook", unknown)).setup();
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // The refused answer shows the same message as a network failure.
        assertEquals("Failed to fetch chapters. You need to have internet connection for audiobooks", shadowOf(refused).getMessage());

        server.stop(0);
        // With the service stopped, a real book's chapter fetch now fails outright.
        openBook(books, 0);
        // Waits for a dialog other than the first, so the second failure is known to have shown
        // its own.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != refused);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to fetch chapters. You need to have internet connection for audiobooks", shadowOf(dialog).getMessage());
        // Neither fetch gave a chapter list, so no chapter was ever prepared.
        assertEquals(null, manager().currentChapter);
    }

    @Test
    public void controlsPauseTurnAndSeek_andTheTimeTextFollows() {
        PlayerActivity player = openFirstBookAndWaitForPlay().get();

        // Each tap toggles play, and the button image follows the state.
        click(player, R.id.playerPlayPauseView);
        assertFalse(manager().mediaPlayer.isPlaying());
        assertEquals(R.mipmap.ic_play_arrow, playImage(player));
        click(player, R.id.playerPlayPauseView);
        AppTestSupport.waitFor(() -> manager().mediaPlayer.isPlaying());
        assertEquals(R.mipmap.ic_pause, playImage(player));

        // Forward and backward move one step through the list order 101, 102, 103.
        click(player, R.id.playerForwardView);
        assertEquals(102, manager().currentChapter.chapterId);
        click(player, R.id.playerBackwardView);
        assertEquals(101, manager().currentChapter.chapterId);
        ListView chapters = player.findViewById(R.id.playerListView);
        // Tapping row 2 jumps straight to the third chapter and loads its audio.
        chapters.performItemClick(null, 2, 0);
        assertEquals(103, manager().currentChapter.chapterId);
        assertTrue(manager().mediaPlayer.currentUri.endsWith("/files/103.wav"));
        AppTestSupport.waitFor(() -> manager().mediaPlayer.isPlaying() && manager().mediaPlayer.getDuration() > 0);
        // After about a second of play, the time text reads elapsed time over total time, here for
        // a 20 second chapter.
        AppTestSupport.idle(1100);
        assertTrue(((TextView) player.findViewById(R.id.playerTimeTextView)).getText().toString()
                .matches("00:00:0\\d / 00:00:20"));

        // Touching the bar pauses playback while the thumb moves.
        drag(player, MotionEvent.ACTION_DOWN, 0);
        assertFalse(manager().mediaPlayer.isPlaying());
        // While dragging, the time text follows the thumb: a progress of 3000 ms shows 00:00:03.
        drag(player, MotionEvent.ACTION_MOVE, 3000);
        assertEquals("00:00:03 / 00:00:20", ((TextView) player.findViewById(R.id.playerTimeTextView)).getText().toString());
        // Releasing seeks to the thumb and resumes play, so the position reaches at least 3000 ms.
        drag(player, MotionEvent.ACTION_UP, 3000);
        AppTestSupport.waitFor(() -> manager().mediaPlayer.isPlaying());
        assertTrue(manager().mediaPlayer.getCurrentPosition() >= 3000);

        // A drag that begins while a tapped chapter still loads ends in play all the same.
        chapters.performItemClick(null, 1, 0);
        drag(player, MotionEvent.ACTION_DOWN, 0);
        AppTestSupport.waitFor(() -> manager().mediaPlayer.isPlaying());
        // The release at 5000 ms must seek within the newly loaded chapter, ending with the
        // position at or past 5000.
        drag(player, MotionEvent.ACTION_UP, 5000);
        AppTestSupport.waitFor(() -> manager().mediaPlayer.isPlaying() && manager().mediaPlayer.getCurrentPosition() >= 5000);
    }

    @Test
    public void positionAndChapterAreSaved_andReopeningTheBookRestoresThem() {
        ActivityController<PlayerActivity> controller = openFirstBookAndWaitForPlay();
        click(controller.get(), R.id.playerForwardView);
        AppTestSupport.waitFor(() -> manager().mediaPlayer.isPlaying() && manager().mediaPlayer.getCurrentPosition() > 0);
        click(controller.get(), R.id.playerPlayPauseView);
        // Pausing saved the position under the key for book 1 and chapter 102, and the chapter
        // under the book's key.
        int position = prefs().getInt("LastSecond-1-102", 0);
        assertTrue(position > 0);
        assertEquals(102, prefs().getInt("LastChapter-1", 0));
        // The player is fully closed before the book is reopened.
        controller.pause().stop().destroy();

        // The same book reuses the manager's chapters: the service is not asked again.
        server.stop(0);
        // The book list is already in the adapter, so the stopped service matters only for
        // chapters, which must come from the manager.
        PlayerActivity reopened = openBook(main.findViewById(R.id.audioBooksListView), 0).get();
        AppTestSupport.idle(200);
        assertEquals(3, ((ListView) reopened.findViewById(R.id.playerListView)).getAdapter().getCount());
        assertEquals(102, manager().currentChapter.chapterId);
        // The restored position equals the saved one exactly, and the reopened player waits
        // paused, showing the play image.
        assertEquals(position, manager().mediaPlayer.getCurrentPosition());
        assertEquals(R.mipmap.ic_play_arrow, playImage(reopened));
    }

    @Test
    public void aClosedPlayerStopsUpdatingItsTime() {
        ActivityController<PlayerActivity> controller = openFirstBookAndWaitForPlay();
        TextView time = controller.get().findViewById(R.id.playerTimeTextView);
        // Waits until the text has shown the one-second mark, the value that must then stay
        // unchanged.
        AppTestSupport.waitFor(() -> time.getText().toString().startsWith("00:00:01"));
        controller.pause().stop().destroy();
        long closedAt = manager().mediaPlayer.getCurrentPosition();
        // Closing the activity does not stop the shared player. Two more seconds of play pass, and
        // the old text view must not change.
        AppTestSupport.waitFor(() -> manager().mediaPlayer.getCurrentPosition() > closedAt + 2000);
        assertTrue(time.getText().toString().startsWith("00:00:01"));
    }

    @Test
    public void speedPickerSetsAndKeepsTheSpeed() {
        PlayerActivity player = openFirstBookAndWaitForPlay().get();
        TextView speed = player.findViewById(R.id.textViewPlaybackSpeed);
        // Medium is the label shown when the player opens.
        assertEquals("Medium", speed.getText().toString());

        float[] expected = {0.75f, 1.0f, 1.25f};
        String[] labels = {"Slow", "Medium", "Fast"};
        for (int value = 0; value < 3; value++) {
            speed.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog's view has the picker as its first child; picker values 0, 1 and 2 map to
            // Slow, Medium and Fast.
            NumberPicker picker = (NumberPicker) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
            picker.setValue(value);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The 400 ms idle gives the chosen speed time to reach the player.
            AppTestSupport.idle(400);
            assertEquals(labels[value], speed.getText().toString());
            assertEquals(expected[value], manager().mediaPlayer.exoPlayer.getPlaybackParameters().speed, 0.001f);
        }
        // A brand-new FKExoPlayer starts at 1.25, the last choice, so the speed persists beyond
        // one player instance.
        assertEquals(1.25f, new FKExoPlayer().exoPlayer.getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void chapterTurnsStopAtBothEnds_andAFinishedChapterGoesBackToItsStart() {
        PlayerActivity player = openFirstBookAndWaitForPlay().get();
        // Backward on the first chapter stays on 101, and forward on the last chapter stays on
        // 103.
        click(player, R.id.playerBackwardView);
        assertEquals(101, manager().currentChapter.chapterId);
        ((ListView) player.findViewById(R.id.playerListView)).performItemClick(null, 2, 0);
        click(player, R.id.playerForwardView);
        assertEquals(103, manager().currentChapter.chapterId);

        SeekBar seekBar = player.findViewById(R.id.playerSeekBar);
        // Waits until the bar's max equals the duration, so a seek near the end is in range.
        AppTestSupport.waitFor(() -> manager().mediaPlayer.isPlaying() && seekBar.getMax() == manager().mediaPlayer.getDuration());
        drag(player, MotionEvent.ACTION_DOWN, 0);
        // Seeks to 300 ms before the end, so the chapter finishes shortly after.
        drag(player, MotionEvent.ACTION_UP, seekBar.getMax() - 300);
        // playWhenReady turning false marks the end handling. The position returns to 0, the saved
        // second resets to 0 and the play image shows, while the duration stays known.
        AppTestSupport.waitFor(() -> !manager().mediaPlayer.exoPlayer.getPlayWhenReady());
        assertEquals(0, manager().mediaPlayer.getCurrentPosition());
        assertEquals(0, prefs().getInt("LastSecond-1-103", -1));
        assertEquals(R.mipmap.ic_play_arrow, playImage(player));
        assertNotEquals(0, manager().mediaPlayer.getDuration());
    }
}
