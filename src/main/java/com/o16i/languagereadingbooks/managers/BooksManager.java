/*
 * Holds the catalogue of written books and turns a book's bundled EPUB into an ordered list of
 * chapter file URLs. The constructor reads the books array of the data.json asset into the public
 * books list, which adapters read directly, and getBook searches it by numeric id. extractBook
 * starts a background thread that unzips books/<uid>.epub from assets into lrb/<uid> under the
 * files directory unless lrb/<uid>/META-INF/container.xml already exists. getContentOpfPath then
 * finds the package file from container.xml, and readXml pairs manifest ids with hrefs and walks
 * the spine. The chapters go to the callback in the shared doneBlock field, on that thread.
 */
package com.o16i.languagereadingbooks.managers;

import android.util.Log;

import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.models.Book;
import com.o16i.languagereadingbooks.models.BookChapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BooksManager {

    /**
     * Filled once by the constructor; stays empty when data.json can't be read.
     */
    public ArrayList<Book> books = new ArrayList<>();

    public BooksManager() {

        String json = null;
        try {

            InputStream is = LRBApp.getInstance().getApplicationContext().getAssets().open("data.json");

            // The whole asset is read in one read call into a buffer sized by available().
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (Exception ex) {
            Log.i("BooksManager", ex.getMessage());
        }

        // A failed read leaves books empty and skips parsing.
        if (json == null) {
            return;
        }

        try {
            
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.getJSONArray("books");

            // Each entry needs an integer id and string uid and title, e.g.
            // {"id":1,"uid":"abc","title":"..."}; a missing key throws, ends the loop and keeps
            // the books added before it.
            for (int i=0; i<array.length(); i++) {
                JSONObject currentBookObject = array.getJSONObject(i);
                int id = currentBookObject.getInt("id");
                String uid = currentBookObject.getString("uid");
                String title = currentBookObject.getString("title");
                Book currentBook = new Book(id, uid, title);
                books.add(currentBook);
            }

            Log.i("BooksManager", "DidParseBooks");

        } catch (Exception e) {
            Log.i("BooksManager", e.getMessage());
        }
    }

    /**
     * Linear search returning the first book with the id, or null when none matches.
     */
    public Book getBook(int bookId) {
        for (int i=0; i<books.size(); i++) {
            Book currentBook = books.get(i);
            if (currentBook.bookId == bookId) {
                return currentBook;
            }
        }
        return null;
    }

    //
    // Epub extraction and parsing
    //

    public BookExtractBlock doneBlock;

    public void extractBook(Book book, BookExtractBlock doneBlock) {

        // Stored in the field and read only when the thread finishes, so overlapping calls deliver
        // every result to the most recent callback.
        this.doneBlock = doneBlock;

        new Thread()
        {
            @Override
            public void run()
            {
                ArrayList<BookChapter> bookChapters;

                // container.xml is the marker of a finished extraction, so books already unpacked
                // are read without touching the zip.
                if (isBookExtracted(book)) {
                    Log.i("unzip", "Already extracted");
                    bookChapters = readXml(book);
                } else {
                    Log.i("unzip", "Will extract");
                    unzip(book);
                    bookChapters = readXml(book);
                }

                // Runs on the worker thread, so the callback must move any view work to the main
                // thread itself.
                callDoneBlock(bookChapters);

            }
        }.start();
    }

    private boolean isBookExtracted(Book book) {

        String xmlFilePath = "lrb/" + book.bookUid + "/META-INF/" + "container.xml";
        File xmlFile = new File(LRBApp.getInstance().getFilesDir(), xmlFilePath);

        if (xmlFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Joins dir and path as plain strings, so path must start with a slash: "/OEBPS/" under <out>
     * gives <out>/OEBPS/.
     */
    public void handleDirectory(String path, String dir) {
        File f = new File(dir + path);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    private void unzip(Book book) {

        File outputDir = new File(LRBApp.getInstance().getFilesDir(), "lrb/" + book.bookUid);

        if(!outputDir.exists()){
            outputDir.mkdirs();
        }

        String outputPath = outputDir.getAbsolutePath();



        // File entries are written with FileOutputStream, which needs their folder to exist; these
        // usual EPUB folders are made up front, and any other folder must come as a directory
        // entry before its files.
        handleDirectory("/META-INF/",outputPath);
        handleDirectory("/OEBPS/",outputPath);
        handleDirectory("/OEBPS/Misc/",outputPath);
        handleDirectory("/Text/",outputPath);
        handleDirectory("/OEBPS/Images/",outputPath);
        handleDirectory("/OEBPS/images/",outputPath);
        handleDirectory("/OEBPS/Styles/",outputPath);
        handleDirectory("/OEBPS/fonts/",outputPath);
        handleDirectory("/OEBPS/css/",outputPath);
        handleDirectory("/OEBPS/Text/",outputPath);

        // The EPUB is read from the app's assets, named by uid: uid "abc" opens books/abc.epub.
        String zipPath = "books/" + book.bookUid + ".epub";

        try (ZipInputStream zis = new ZipInputStream(LRBApp.getInstance().getAssets().open(zipPath))) {



            ZipEntry ze;
            int size;
            int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];

            while ((ze = zis.getNextEntry()) != null) {

                if(ze.isDirectory()) {
                    // Directory entries only create folders; a leading slash is added to fit
                    // handleDirectory.
                    handleDirectory("/" + ze.getName(),outputPath);
                    continue;
                }

                // The entry name is appended to the book folder: "OEBPS/Text/ch1.xhtml" becomes
                // <filesDir>/lrb/<uid>/OEBPS/Text/ch1.xhtml, replacing any earlier file.
                try (BufferedOutputStream bufferOut = new BufferedOutputStream(new FileOutputStream(outputPath + "/" + ze.getName()))) {
                    // Copies the current entry in 1024-byte chunks; read returns -1 at the end of
                    // that entry, not of the whole zip.
                    while ((size = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        bufferOut.write(buffer, 0, size);
                    }
                }

                /* cleanup */
                zis.closeEntry();

            }
        }
        catch(Exception e) {
            // Any failure ends extraction quietly and removes container.xml, the mark of a finished
            // extraction, so readXml finds no chapters and the next opening extracts again.
            new File(outputDir, "META-INF/container.xml").delete();
            e.printStackTrace();
        }

    }

    /**
     * Returns the full-path attribute of the first rootfile tag in container.xml, such as
     * "OEBPS/content.opf", or "" when none is found or parsing fails.
     */
    private String getContentOpfPath(Book book) {
        String toReturn = "";

        String xmlFilePath = "lrb/" + book.bookUid + "/META-INF/" + "container.xml";
        File file = new File(LRBApp.getInstance().getFilesDir(),xmlFilePath);

        try (FileInputStream stream = new FileInputStream(file)) {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            // Namespaces are off, so tag and attribute names are matched as written, with case
            // ignored.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);


            boolean didEnd = false;

            while (!didEnd) {

                int eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT){
                    didEnd = true;
                    break;
                }

                if (eventType == XmlPullParser.START_TAG){

                    String tagName = parser.getName();

                    if (tagName.equalsIgnoreCase("rootfile")) {
                        for (int ii=0; ii<parser.getAttributeCount(); ii++) {
                            String attributeName = parser.getAttributeName(ii);
                            // Returning from inside the try still closes the stream through
                            // try-with-resources.
                            if (attributeName.equalsIgnoreCase("full-path")) {
                                return parser.getAttributeValue(ii);
                            }

                        }
                    }

                }


            }

        } catch (XmlPullParserException e) {
            Log.i("xmlparser-exc", e.getMessage());
        } catch (Exception e ) {
            Log.i("xmlparser-exc", e.getMessage());
        }

        // With "", readXml opens the book folder itself, which fails and gives an empty chapter
        // list.
        return toReturn;
    }

    private ArrayList<BookChapter> readXml(Book book) {

        ArrayList<BookChapter> toReturn = new ArrayList<>();

        HashMap<String,String> dictHref = new HashMap<>();
        ArrayList<String> itemRefsList = new ArrayList<>();

        // Manifest hrefs are relative to the OPF's own folder, e.g. "OEBPS/" for
        // "OEBPS/content.opf", or "" when it lies at the book's root.
        String opfPath = getContentOpfPath(book);
        // lastIndexOf gives -1 when there is no slash, so the +1 makes the cut at 0: "content.opf"
        // gives "" and "OEBPS/content.opf" gives "OEBPS/".
        String opfFolder = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);

        String xmlFilePath = "lrb/" + book.bookUid + "/" + opfPath;

        try (FileInputStream stream = new FileInputStream(new File(LRBApp.getInstance().getFilesDir(),xmlFilePath))) {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);


            boolean didEnd = false;

            while (!didEnd) {

                int eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT){
                    didEnd = true;
                    break;
                }

                if (eventType == XmlPullParser.START_TAG){
                    String tagName = parser.getName();

                    // Manifest items map id to href; an item lacking either attribute stores ""
                    // for it, and a repeated id keeps the last href.
                    if (tagName.equalsIgnoreCase("item")) {

                        String myId = "";
                        String myHref = "";

                        for (int ii=0; ii<parser.getAttributeCount(); ii++) {

                            String attributeName = parser.getAttributeName(ii);

                            if (attributeName.equalsIgnoreCase("id")) {
                                myId = parser.getAttributeValue(ii);
                            } else if (attributeName.equalsIgnoreCase("href")) {
                                myHref = parser.getAttributeValue(ii);
                            }
                        }

                        dictHref.put(myId, myHref);

                    } else if (tagName.equalsIgnoreCase("itemref")) {

                        String value = "";

                        for (int ii=0; ii<parser.getAttributeCount(); ii++) {
                            String attributeName = parser.getAttributeName(ii);
                            if (attributeName.equalsIgnoreCase("idref")) {
                                value = parser.getAttributeValue(ii);
                            }
                        }

                        // Spine itemrefs are kept in document order, which becomes the reading
                        // order; one with no idref adds "".
                        itemRefsList.add(value);

                    }

                }


            }

        } catch (XmlPullParserException e) {
            // A parse error ends reading but keeps what was collected, so a truncated OPF gives
            // only the chapters whose itemrefs came before the error.
            Log.i("xmlparser-exc", e.getMessage());
        } catch (Exception e ) {
            Log.i("xmlparser-exc", e.getMessage());
        }

        for (int i=0; i<itemRefsList.size(); i++) {
            String currentItemRef = itemRefsList.get(i);

            String hrefOfRef = dictHref.get(currentItemRef);

            String finalPath = "file://" + LRBApp.getInstance().getFilesDir() + "/lrb/" + book.bookUid + "/" + opfFolder + hrefOfRef;

            // Chapter numbers are spine positions counted from 0.
            BookChapter bookChapter = new BookChapter(i, finalPath);
            toReturn.add(bookChapter);
        }


        return toReturn;
    }

    private void callDoneBlock(ArrayList<BookChapter> chapters) {
        doneBlock.didReceiveBookChapters(chapters);
    }

    public interface BookExtractBlock {
        void didReceiveBookChapters(ArrayList<BookChapter> bookChapters);
    }

}
