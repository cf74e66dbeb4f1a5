/*
 * Plays the chapters of one audiobook through a player held by the app-wide audio books manager,
 * so the chapter list and playback outlive this screen. onCreate either reuses the manager's
 * chapters when the same book is already loaded or fetches them over the network, and
 * handleChaptersList then picks the saved or first chapter and starts it. prepareMediaPlayer ties
 * the parts together: it saves the chapter choice, points the player's auto-save key at this book
 * and chapter, rebuilds the list and starts a once-per-second timer. That timer drives the seek
 * bar and time label, and rewinds the chapter once it reaches its end.
 */
package com.o16i.languagereadingbooks.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.C;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.adapters.PlayerActivityAdapter;
import com.o16i.languagereadingbooks.managers.LRBGlobals;
import com.o16i.languagereadingbooks.models.AudioBook;
import com.o16i.languagereadingbooks.models.AudioBookChapter;
import com.o16i.languagereadingbooks.models.BooksService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Also serves as the seek bar's touch listener and as a MediaPlayer completion listener that moves
 * on to the next chapter.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnTouchListener, MediaPlayer.OnCompletionListener{

    private RelativeLayout playView;
    private ImageView playImageView;
    private RelativeLayout backwardView;
    private RelativeLayout forwardView;
    private AppCompatSeekBar seekBar;
    private TextView timeTextView;
    private TextView textViewPlaybackSpeed;
    private AdView adView;
    private ListView listView;
    private CountDownTimer timer;

    private AudioBook book;
    /**
     * Starts empty, so size checks and lookups find nothing before any chapters arrive.
     */
    private ArrayList<AudioBookChapter> chapters = new ArrayList<>();
    /**
     * The chapter this screen shows; timerDidReachInterval compares it with the manager's current
     * chapter and stops updating the views when they differ.
     */
    private AudioBookChapter currentChapter;

    private PlayerActivityAdapter adapter;

    /**
     * Set by loadBanner, so a banner is requested at most once per activity instance.
     */
    private boolean didLoadBannerOnce = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorRichBlack));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorRichBlack));

        // The book passed in the launching intent under "audiobook" decides the title, the chapter
        // fetch and every preference key used below.
        this.book = (AudioBook) this.getIntent().getSerializableExtra("audiobook");
        this.getSupportActionBar().setTitle(this.book.title);

        this.listView = this.findViewById(R.id.playerListView);
        this.textViewPlaybackSpeed = this.findViewById(R.id.textViewPlaybackSpeed);
        this.playView = this.findViewById(R.id.playerPlayPauseView);
        // Play stays disabled until a chapter list is available, either reused below or delivered
        // to handleChaptersList.
        this.playView.setEnabled(false);
        this.playImageView = this.findViewById(R.id.playerPlayImageView);
        this.backwardView = this.findViewById(R.id.playerBackwardView);
        this.forwardView = this.findViewById(R.id.playerForwardView);
        this.seekBar = this.findViewById(R.id.playerSeekBar);
        this.timeTextView = this.findViewById(R.id.playerTimeTextView);

        this.seekBar.setOnTouchListener(this);
        this.backwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToPrevChapter();
            }
        });
        this.forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToNextChapter();
            }
        });
        this.playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        // The label mirrors the shared player's current speed, which may have been chosen on an
        // earlier visit.
        this.textViewPlaybackSpeed.setText(LRBApp.getInstance().audioBooksManager.mediaPlayer.playbackSpeedText(LRBApp.getInstance().audioBooksManager.mediaPlayer.getPlaybackSpeed()));
        this.textViewPlaybackSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeedPicker();
            }
        });

        // Books are matched by bookId, and the reused list is the same ArrayList object the
        // manager holds.
        if(LRBApp.getInstance().audioBooksManager.currentBook != null && LRBApp.getInstance().audioBooksManager.currentBook.bookId == this.book.bookId) {
            // If the book is the same, grab the list of chapters and current chapter instead of re-fetching
            this.chapters = LRBApp.getInstance().audioBooksManager.currentBookChapters;
            this.currentChapter = LRBApp.getInstance().audioBooksManager.currentChapter;

            // While audio is already playing, loadState and prepareMediaPlayer are skipped; only
            // the icon, timer and list are set up, and currentChapter stays the manager's.
            if(LRBApp.getInstance().audioBooksManager.mediaPlayer.isPlaying()) {
                this.playImageView.setImageDrawable(this.getResources().getDrawable(R.mipmap.ic_pause));
                this.startTimer();
                this.startAdapter();
            } else {
                // Paused on the same book: the saved chapter may replace the manager's chapter,
                // then the player is prepared but not started.
                this.loadState();
                this.prepareMediaPlayer();
                this.playImageView.setImageDrawable(this.getResources().getDrawable(R.mipmap.ic_play_arrow));
            }

            this.playView.setEnabled(true);

            this.adView = this.findViewById(R.id.playerAdView);
            loadBanner();
        } else {
            // Don't continue playing if the player wasn't playing audio for the same book
            LRBApp.getInstance().audioBooksManager.mediaPlayer.pause();

            // The loading text stays until a tick finds a known duration to display.
            this.setTimeTextViewPleaseWait();

            this.fetchChapters();

            this.adView = this.findViewById(R.id.playerAdView);
            loadBanner();
        }
    }

    @Override
    protected void onDestroy() {
        // The player outlives this screen, but its once-per-second timer ends with it.
        if(this.timer != null) {
            this.timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each call builds a new Retrofit client and enqueues the request so the UI thread is not
     * blocked; Retrofit delivers the callbacks on the Android main thread, which lets them touch
     * views. The retry button in showNoInternetConnectionError calls this again.
     */
    private void fetchChapters() {
        LRBApp.getInstance().showProgressDialog(this, LRBGlobals.getText(R.string.please_wait));

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(LRBGlobals.booksServiceUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        BooksService service = retrofit.create(BooksService.class);
        Call<ArrayList<AudioBookChapter>> call = service.getChapters(this.book.bookId);

        call.enqueue(new Callback<ArrayList<AudioBookChapter>>() {
            @Override
            public void onResponse(Call<ArrayList<AudioBookChapter>> call, Response<ArrayList<AudioBookChapter>> response) {
                // An error status brings no list, and is handled as a failed fetch.
                if (response.body() == null) {
                    // The null Throwable is never read, because onFailure only dismisses the
                    // dialog and shows the retry prompt.
                    onFailure(call, null);
                    return;
                }
                handleChaptersList(response.body());
            }

            @Override
            public void onFailure(Call<ArrayList<AudioBookChapter>> call, Throwable t) {
                // Closes the progress dialog opened at the top of fetchChapters before offering a
                // retry.
                LRBApp.getInstance().progressDialog.dismiss();
                showNoInternetConnectionError();
            }
        });
    }


    /**
     * Publishes the list to the manager so a later visit to the same book can reuse it, then
     * restores the saved chapter and starts it; startChapter prepares the player again before
     * calling play. With an empty list currentChapter stays null, nothing is prepared and playback
     * does not start.
     */
    private void handleChaptersList(ArrayList<AudioBookChapter> chapters) {
        LRBApp.getInstance().progressDialog.dismiss();

        this.chapters = chapters;

        LRBApp.getInstance().audioBooksManager.currentBookChapters = this.chapters;

        this.playView.setEnabled(true);

        this.loadState();
        this.prepareMediaPlayer();

        if(this.currentChapter != null) {
            this.startChapter(this.currentChapter);
        }
    }


    /**
     * Moves one step forward, doing nothing when no chapter is current or the current one is last.
     * Example: with 5 chapters at index 4, the next index 5 is not below size 5, so it returns.
     */
    private void switchToNextChapter() {
        int index = this.getCurrentChapterIndex();
        if(index < 0) { return; }

        index = index + 1;
        if(index >= chapters.size()) { return; }

        AudioBookChapter chapter = chapters.get(index);
        this.startChapter(chapter);
    }

    /**
     * Moves one step back; at index 0 the computed -1 is rejected by the second bound check.
     */
    private void switchToPrevChapter() {
        int index = this.getCurrentChapterIndex();
        if(index < 0) { return; }

        index = index - 1;
        if(index >= chapters.size()) { return; }
        if(index < 0) { return; }

        AudioBookChapter chapter = chapters.get(index);
        this.startChapter(chapter);
    }

    /**
     * Linear search by chapterId that returns the first matching position, or -1 when there is no
     * current chapter or it is not in the list.
     */
    private int getCurrentChapterIndex() {
        if(this.currentChapter == null) { return -1; }

        for(int t = 0; t < this.chapters.size(); t++) {
            if(chapters.get(t).chapterId == this.currentChapter.chapterId) {
                return t;
            }
        }

        return -1;
    }

    /**
     * A new adapter is built each time prepareMediaPlayer runs; tapping a row starts that chapter
     * through startChapter.
     */
    private void startAdapter() {
        this.adapter = new PlayerActivityAdapter(this.chapters);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AudioBookChapter chapter = chapters.get(position);
                startChapter(chapter);
            }
        });
    }

    /**
     * Restores the chapter that saveState stored for this book. The default -1 and the > 0 check
     * mean ids of zero or below are never restored. The loop does not stop at a match, so with
     * duplicate ids the last one wins. If nothing matches, an already set currentChapter is kept,
     * otherwise the first chapter is chosen; an empty list leaves it null.
     */
    private void loadState() {
        SharedPreferences sharedPref = this.getSharedPreferences("FamousFiveSharedPref", Context.MODE_PRIVATE);
        int lastChapterId = sharedPref.getInt("LastChapter-" + this.book.bookId, -1);

        if(lastChapterId > 0){
            for(int index = 0; index < this.chapters.size(); index++) {
                AudioBookChapter chapter = this.chapters.get(index);

                if(chapter.chapterId == lastChapterId) {
                    this.currentChapter = chapter;
                }
            }
        }

        // If last chapter wasn't found, let's default to play the first one
        if(this.currentChapter == null && this.chapters.size() > 0) {
            this.currentChapter = this.chapters.get(0);
        }
    }

    /**
     * Stores the chapter id under a per-book key; commit writes synchronously before returning, so
     * the choice is stored before prepareMediaPlayer goes on.
     */
    private void saveState() {
        if(this.currentChapter == null) { return; }

        SharedPreferences sharedPref = this.getSharedPreferences("FamousFiveSharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("LastChapter-" + this.book.bookId, this.currentChapter.chapterId);
        editor.commit();
    }

    /**
     * The chapter is saved and the auto-save key "LastSecond-<bookId>-<chapterId>" set before
     * prepareAudioPlayer runs, so the key already names this book and chapter when the player is
     * prepared. startTimer ignores repeat calls, so preparing again adds no second timer.
     */
    private void prepareMediaPlayer() {
        if(this.currentChapter == null) { return; }

        this.saveState();
        LRBApp.getInstance().audioBooksManager.mediaPlayer.setAutoSaveStateKey("LastSecond-" + this.book.bookId + "-" + this.currentChapter.chapterId);
        LRBApp.getInstance().audioBooksManager.prepareAudioPlayer(this.book, this.currentChapter);
        this.startAdapter();
        this.startTimer();
    }

    /**
     * Shows the loading text, which a later tick replaces once a duration is known, then prepares
     * the chapter and plays from the position the player reports after preparation.
     */
    private void startChapter(AudioBookChapter chapter) {
        this.setTimeTextViewPleaseWait();
        this.currentChapter = chapter;
        this.prepareMediaPlayer();
        LRBApp.getInstance().audioBooksManager.mediaPlayer.play(LRBApp.getInstance().audioBooksManager.mediaPlayer.getCurrentPosition());
        this.playImageView.setImageDrawable(this.getResources().getDrawable(R.mipmap.ic_pause));
    }

    private void setSeekBarProgress() {
        // Progress and max are both in milliseconds, as set in timerDidReachInterval.
        this.seekBar.setProgress((int)LRBApp.getInstance().audioBooksManager.mediaPlayer.getCurrentPosition());
    }

    private void setTimeTextViewPleaseWait() {
        this.timeTextView.setText(LRBGlobals.getText(R.string.loading));
    }

    /**
     * Formats both values as HH:MM:SS joined by " / ". Example: 3725 seconds gives 3725 % 60 = 5
     * s, 3725 / 60 = 62, 62 % 60 = 2 min and 62 / 60 = 1 h, so "01:02:05". Hours are not wrapped,
     * so 100 hours prints as "100".
     */
    private void setTimeTextViewText(int totalSeconds, int currentSeconds) {
        int seconds = (currentSeconds % 60);
        int minutes = (currentSeconds / 60) % 60;
        int hours = (currentSeconds / 60) / 60;

        String currentString = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

        seconds = (totalSeconds % 60);
        minutes = (totalSeconds / 60) % 60;
        hours = (totalSeconds / 60) / 60;

        String totalString = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

        currentString = currentString + " / " + totalString;

        this.timeTextView.setText(currentString);
    }

    /**
     * Any exception from the player schedules another toggle one second later on this thread's
     * looper, repeating each second for as long as it keeps throwing. When starting, the icon is
     * switched before play is called.
     */
    private void togglePlay() {
        try {
            if (LRBApp.getInstance().audioBooksManager.mediaPlayer.isPlaying()) {
                LRBApp.getInstance().audioBooksManager.mediaPlayer.pause();
                this.playImageView.setImageDrawable(this.getResources().getDrawable(R.mipmap.ic_play_arrow));
            } else {
                this.playImageView.setImageDrawable(this.getResources().getDrawable(R.mipmap.ic_pause));
                LRBApp.getInstance().audioBooksManager.mediaPlayer.play(LRBApp.getInstance().audioBooksManager.mediaPlayer.getCurrentPosition());
            }
        } catch(Exception ex) {
            new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        togglePlay();
                    }
                }, 1000);
        }
    }

    /**
     * At most one timer. Its onFinish restarts it, so it acts as a repeating tick until onDestroy
     * cancels it.
     */
    private void startTimer() {
        if(this.timer != null) {
            return;
        }

        // 1000 ms total with 20 ms ticks; onTick does nothing, only onFinish matters.
        this.timer = new CountDownTimer(1000, 20) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                timerDidReachInterval();
            }
        }.start();

    }

    /**
     * Runs once per tick. If the manager has moved to a different chapter than this screen shows,
     * it returns before touching the views and before restarting the timer, so no further ticks
     * follow.
     */
    private void timerDidReachInterval() {
        if(this.currentChapter != null && LRBApp.getInstance().audioBooksManager.currentChapter != null && this.currentChapter.chapterId != LRBApp.getInstance().audioBooksManager.currentChapter.chapterId) {
            return;
        }

        // The max is set on every tick because the duration becomes known only after preparation.
        this.seekBar.setMax((int) LRBApp.getInstance().audioBooksManager.mediaPlayer.getDuration());

        long duration = LRBApp.getInstance().audioBooksManager.mediaPlayer.getDuration();

        // Duration is not known yet
        if(duration == C.TIME_UNSET) {
            // Keeps ticking with the loading text still shown until ExoPlayer reports a duration.
            this.timer.start();
            return;
        }

        // Both values are truncated to whole seconds, so for example 90999 ms counts as 90 s.
        int totalSeconds = (int)(duration / 1000);
        int currentSeconds = (int)(LRBApp.getInstance().audioBooksManager.mediaPlayer.getCurrentPosition() / 1000);

        this.setSeekBarProgress();
        this.setTimeTextViewText(totalSeconds, currentSeconds);

        // When the position reaches the truncated duration, playback stops, the player seeks to 0
        // and saveStateToZero is called, so the chapter is rewound rather than advanced. The
        // currentSeconds > 0 guard keeps a chapter at 0 of 0 seconds from triggering it.
        if(currentSeconds >= totalSeconds && currentSeconds > 0) {
            LRBApp.getInstance().audioBooksManager.mediaPlayer.exoPlayer.setPlayWhenReady(false);
            LRBApp.getInstance().audioBooksManager.mediaPlayer.seekTo(0);
            LRBApp.getInstance().audioBooksManager.mediaPlayer.pause();
            LRBApp.getInstance().audioBooksManager.mediaPlayer.saveStateToZero();
            this.playImageView.setImageDrawable(this.getResources().getDrawable(R.mipmap.ic_play_arrow));
        }

        // Each restart schedules the next onFinish one second later, giving roughly one update per
        // second.
        this.timer.start();
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Advances to the next chapter; at the last chapter switchToNextChapter does nothing.
        this.switchToNextChapter();
    }

    /**
     * Pauses while the thumb is held, shows the dragged time while moving and plays from the
     * dragged millisecond position on release. Example: max 180000 and progress 90500 display
     * "00:01:30 / 00:03:00". Returning false leaves the event to the seek bar, so it still moves
     * its thumb.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v.getId() == R.id.playerSeekBar) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                LRBApp.getInstance().audioBooksManager.mediaPlayer.pause();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                LRBApp.getInstance().audioBooksManager.mediaPlayer.play(this.seekBar.getProgress());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                this.setTimeTextViewText(this.seekBar.getMax() / 1000, this.seekBar.getProgress() / 1000);
            }
        }

        return false;
    }


    /**
     * Requests a banner only when the ads manager allows ads, and at most once per instance;
     * adView must be found first, as onCreate does in both branches.
     */
    private void loadBanner() {
        if(!LRBApp.getInstance().adsManager.canShowAds) {
            return;
        }

        if(this.didLoadBannerOnce) {
            return;
        }

        this.didLoadBannerOnce = true;

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
    }

    /**
     * The only button, Retry, calls fetchChapters again, which reopens the progress dialog.
     */
    private void showNoInternetConnectionError() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PlayerActivity.this);
        alertDialog.setTitle("Opps!");
        alertDialog.setMessage("Failed to fetch chapters. You need to have internet connection for audiobooks");
        alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                fetchChapters();
            }
        });

        alertDialog.show();
    }


    /**
     * Pauses playback, then shows a non-cancelable dialog whose picker always starts at Slow,
     * whatever the current speed. Ok maps picker values 0, 1 and 2 to speeds 0.75, 1 and 1.25;
     * Cancel closes the dialog and leaves playback paused.
     */
    private void startSpeedPicker() {
        LRBApp.getInstance().audioBooksManager.mediaPlayer.pause();

        final NumberPicker numberPicker = new NumberPicker(this);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(2);
        numberPicker.setValue(0);
        // Labels 0, 1 and 2 as Slow, Medium and Fast; the picker's range of 0 to 2 keeps the final
        // branch to value 2.
        numberPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                if(value == 0) {
                    return LRBGlobals.getText(R.string.Slow);
                } else if(value == 1) {
                    return LRBGlobals.getText(R.string.Medium);
                } else {
                    return LRBGlobals.getText(R.string.Fast);
                }
            }
        });

        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams onlyTextParams = new RelativeLayout.LayoutParams(50, 50);
        RelativeLayout.LayoutParams pickerParams = new RelativeLayout.LayoutParams(300, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The wrapper layout holds the picker at 300 pixels wide, centred horizontally.
        layout.setLayoutParams(onlyTextParams);
        layout.addView(numberPicker, pickerParams);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select playback speed");
        builder.setView(layout);

        builder.setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The default of 1 is kept only if the value matches none of the three
                    // branches.
                    float tempSpeed = 1;
                    if(numberPicker.getValue() == 0) {
                        tempSpeed = 0.75f;
                    } else if(numberPicker.getValue() == 1) {
                        tempSpeed = 1;
                    } else if(numberPicker.getValue() == 2) {
                        tempSpeed = 1.25f;
                    }

                    final float newSpeed = tempSpeed;

                    // The new speed is applied 300 ms after Ok, then the label is updated and
                    // playback resumes from the current position.
                    new Handler().postDelayed(
                        new Runnable() {
                             public void run() {
                                 LRBApp.getInstance().audioBooksManager.mediaPlayer.selectNewPlaybackSpeed(newSpeed);
                                 textViewPlaybackSpeed.setText(LRBApp.getInstance().audioBooksManager.mediaPlayer.playbackSpeedText(newSpeed));
                                 LRBApp.getInstance().audioBooksManager.mediaPlayer.play(LRBApp.getInstance().audioBooksManager.mediaPlayer.getCurrentPosition());
                          }
                    }, 300);
                }
            })

            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   dialog.cancel();
                }
            });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
