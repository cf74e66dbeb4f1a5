/*
 * Fetches the audiobook list from the books service with Retrofit, keeps it, and owns the single
 * FKExoPlayer the app plays through. prepareAudioPlayer records the book and chapter and hands the
 * chapter's audio address to the player, so currentBook and currentChapter describe what the
 * player was last asked to load. currentBookChapters is kept here so callers can fill it and reuse
 * it across screens.
 */
package com.o16i.languagereadingbooks.managers;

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
 * Holds the audiobook list from the books service and the one player the app plays with, with
 * the book and chapter it was last prepared for.
 */
public class AudioBooksManager {

    /**
     * Replaced whole by each successful fetch, and empty until the first one arrives.
     */
    public ArrayList<AudioBook> books = new ArrayList<>();
    public FKExoPlayer mediaPlayer = new FKExoPlayer();

    public AudioBook currentBook;
    public ArrayList<AudioBookChapter> currentBookChapters = new ArrayList<>();
    public AudioBookChapter currentChapter;

    /**
     * Fetches the list; the block is called on the main thread, didFail when no list arrives.
     */
    public void getBooks(final GetBooksBlock block) {
        // A new Retrofit instance is built on every call, so a changed LRBGlobals.booksServiceUrl
        // takes effect on the next fetch.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(LRBGlobals.booksServiceUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        retrofit.create(BooksService.class).getBooks().enqueue(new Callback<ArrayList<AudioBook>>() {
            @Override
            public void onResponse(Call<ArrayList<AudioBook>> call, Response<ArrayList<AudioBook>> response) {
                // Retrofit gives a null body for a non-2xx answer such as 404, so a refused
                // request is reported through didFail just like a network error.
                if (response.body() == null) {
                    block.didFail();
                    return;
                }
                // Assigned before the block runs, so the block's handler reads the new list from
                // books.
                books = response.body();
                block.didReceiveBooks();
            }

            @Override
            public void onFailure(Call<ArrayList<AudioBook>> call, Throwable t) {
                block.didFail();
            }
        });
    }

    /**
     * currentChapter is set before the player is asked to load, so it names the requested chapter
     * even while that chapter's audio is still loading.
     */
    public void prepareAudioPlayer(AudioBook book, AudioBookChapter chapter) {
        currentBook = book;
        currentChapter = chapter;
        mediaPlayer.preparePlayer(chapter.audioHref);
    }

    public interface GetBooksBlock {
        void didReceiveBooks();
        void didFail();
    }
}
