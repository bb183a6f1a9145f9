/*
 * Checks that the book chooser hides the groups of publishers named by a message until the stored
 * book status becomes active. Each call of groupsShown builds a fresh activity and waits for its
 * first list. It then stores the status and posts a publisher message, then a three-book list, to
 * the activity's handlers. Finally it idles the main looper and counts the adapter rows.
 */
package com.fenvenex.xxyysngt.book;

import android.widget.ListView;

import com.fenvenex.xxyysngt.R;
import com.fenvenex.xxyysngt.user.AppTuijian;
import com.fenvenex.xxyysngt.util.SharedUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import stub.host.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BookFilterTest {
    static Book book(String id, String publisher) {
        Book b = new Book();
        b.setId(id);
        b.setPublisher(publisher);
        return b;
    }

    /** Groups from the old-account book list (what 1); while the book is not active, the listed publishers are hidden. */
    static int groupsShown(String status) {
        BookDetailActivity chooser = Robolectric.buildActivity(BookDetailActivity.class).setup().get();
        ListView groups = chooser.findViewById(R.id.listview);
        Host.waitFor(() -> groups.getAdapter() != null); // the new-account list has come first
        // The status is stored before either message is handled, because posted messages wait in
        // the main looper until it is idled below.
        SharedUtils.putBookStatus(chooser, status);
        AppTuijian off = new AppTuijian();
        off.setContent("外研版");
        chooser.appsHandler.obtainMessage(17, off).sendToTarget();
        // Two books share one publisher and the third has another, so at most two groups can form.
        // With status "0" the test expects the group matching the posted content to be dropped,
        // leaving 1.
        ArrayList<Book> books = new ArrayList<>();
        books.add(book("11", "人教版(PEP)"));
        books.add(book("12", "人教版(PEP)"));
        books.add(book("21", "外研版(三起)"));
        chooser.booksHandler.obtainMessage(1, books).sendToTarget();
        // Messages sent with sendToTarget only run once the looper is idled, so the count is read
        // after this call and not before.
        ShadowLooper.idleMainLooper();
        return groups.getAdapter().getCount();
    }

    @Test
    public void listedPublishersAreHiddenUntilTheBookIsActive() throws Exception {
        Host.start();
        assertEquals(1, groupsShown("0"));
        assertEquals(2, groupsShown("1"));
    }
}
