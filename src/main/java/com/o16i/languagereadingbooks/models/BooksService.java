/*
 * Retrofit builds the implementation of this interface. The paths are relative to the base URL,
 * which must end with a slash, and the chapters path takes bookId from the argument.
 */
package com.o16i.languagereadingbooks.models;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The books service's calls, made through Retrofit with the Gson converter.
 */
public interface BooksService {

    @GET("books")
    Call<ArrayList<AudioBook>> getBooks();

    @GET("books/{bookId}/chapters")
    Call<ArrayList<AudioBookChapter>> getChapters(@Path("bookId") int bookId);
}
