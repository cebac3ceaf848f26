/*
 * Robolectric tests of the feed screens against the stub HTTP server that StubServerRule starts
 * for each test. Most tests build MainActivity, take the CategoryFeedHandle in content_frame and
 * check its package-visible fields (adapter, feed_details, listview, label, dialog, pagined,
 * loading, frompulltorefresh) along with its views. Replies reach the fragment asynchronously, so
 * every check that depends on one goes through waitFor, which polls while idling the main looper.
 * frames also moves the looper clock forward, so delayed list and image callbacks run.
 */
package com.zendatia.android;

import static com.zendatia.android.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Rule
    public StubServerRule stubServer = new StubServerRule();
    /**
     * Null until a test builds the screen; open reuses it, so later calls switch rows on the same
     * activity instead of starting another.
     */
    private Activity main;

    private CategoryFeedHandle feed() {
        return (CategoryFeedHandle) main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the main screen and waits for the first page of the feed of drawer row `row`. */
    private CategoryFeedHandle open(int row) throws Exception {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // MainActivity already selects row 0 on a fresh start, so only other rows need a click;
        // the click runs the drawer listener, which queues a fragment replace.
        if (row > 0) {
            ListView drawer = main.findViewById(R.id.left_drawer);
            drawer.performItemClick(drawer.getChildAt(row), row, row);
        }
        // Runs the queued fragment transaction, so content_frame holds the new feed before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        CategoryFeedHandle feed = feed();
        // Makes sure the fragment read is the one for the requested row, not the one it replaced.
        assertEquals(row, feed.getArguments().getInt(CategoryFeedHandle.CATEGORY_NUMBER));
        // As this helper's comment states, a non-null adapter marks that the first page has come
        // back.
        waitFor(() -> feed.adapter != null);
        return feed;
    }

    private static List<String> titles(CategoryFeedHandle feed) {
        List<String> titles = new ArrayList<>();
        for (FeedsObject post : feed.feed_details) {
            titles.add(post.getTitle());
        }
        return titles;
    }

    /** Lets the UI thread draw the next frames. */
    private static void frames() {
        // idleFor moves the paused looper's clock 100 ms ahead and runs whatever becomes due,
        // while idle runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void scrollToEnd(CategoryFeedHandle feed) {
        // Jumping to the top first makes the move to the last row a real position change, so the
        // list reports reaching the end again even if it was already there.
        feed.listview.setSelection(0);
        frames();
        // getCount includes the footer view, so the last index selects the footer.
        feed.listview.setSelection(feed.listview.getCount() - 1);
        frames();
    }

    @Test
    public void mainScreenAfterASignInListsTheCategoriesAndShowsThePickedOne() throws Exception {
        // Registers the account on the stub server directly, so the sign-in form below has one to
        // match.
        StubServerRule.post("/app_server/index.php/clientes/create", "name", "Leitor", "email", "leitor@example.com",
                "facebook", "false", "password", "senha");
        Activity login = StartTest.launch();
        login.findViewById(R.id.btn_signin).performClick();
        ((EditText) login.findViewById(R.id.signin_email)).setText("leitor@example.com");
        ((EditText) login.findViewById(R.id.signin_password)).setText("senha");
        login.findViewById(R.id.btn_signinform).performClick();
        // Login finishes after it starts the next screen; the intent it started is then used to
        // build MainActivity as the system would.
        waitFor(login::isFinishing);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        CategoryFeedHandle feed = open(0);
        ListView drawer = main.findViewById(R.id.left_drawer);
        String[] names = main.getResources().getStringArray(R.array.category_array);
        // Six categories, and each drawer row shows its category_array string unchanged.
        assertEquals(6, drawer.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], drawer.getItemAtPosition(i));
        }
        assertEquals(names[0], feed.label.getText().toString());

        // Row 3 is the Jungle Fight category, and the stub serves it three posts in the order
        // checked below.
        feed = open(3);
        assertEquals("Jungle Fight", feed.label.getText().toString());
        assertEquals(List.of("Jungle Fight volta a Manaus", "Resultados do Jungle Fight 130",
                "Jungle Fight anuncia nova edi\u00e7\u00e3o em S\u00e3o Paulo"), titles(feed));
    }

    @Test
    public void firstPageShowsItsRowsUnderTheDialogAndLeavesOutTheMalformedPost() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog is read right after setup, while the first request is still pending, so it is
        // still showing.
        ProgressDialog dialog = feed().dialog;
        assertEquals("Carregando...", shadowOf(dialog).getMessage().toString());
        assertTrue(ShadowDialog.getShownDialogs().contains(dialog));
        CategoryFeedHandle feed = open(0);
        frames();
        assertFalse(dialog.isShowing());
        // The malformed post titled Pesagem sem imagem is left out, so nine posts remain from the
        // first page.
        assertEquals(9, feed.feed_details.size());
        assertFalse(titles(feed).contains("Pesagem sem imagem"));
        // A single footer row shows while further pages may still come.
        assertEquals(1, feed.listview.getFooterViewsCount());

        // Child 0 is not a post row, so the first post is child 1, and tappingARowOpensItsPost
        // checks that tapping child 0 opens nothing.
        View first = feed.listview.getChildAt(1);
        assertEquals("UFC anuncia card principal de dezembro", ((TextView) first.findViewById(R.id.title)).getText());
        assertEquals("Resumo do post 1.", ((TextView) first.findViewById(R.id.excerpt)).getText());
        assertEquals(View.VISIBLE, first.findViewById(R.id.video_play).getVisibility());
        View second = feed.listview.getChildAt(2);
        assertEquals(View.GONE, second.findViewById(R.id.video_play).getVisibility());

        // The thumbnail's file name has a space, so it loads only when the path encodes it as %20.
        ImageView thumbnail = first.findViewById(R.id.thumbnail);
        // A check on one pixel's colour tells the served image apart from any placeholder drawable
        // that could also be a BitmapDrawable.
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0) == 0xff2e7d32);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilThe500() throws Exception {
        CategoryFeedHandle feed = open(0);
        scrollToEnd(feed);
        // The second page adds four posts: 9 + 4 = 13, and the Jungle Fight post ends up at index
        // 12.
        waitFor(() -> feed.feed_details.size() == 13);
        assertEquals("Jungle Fight anuncia nova edi\u00e7\u00e3o em S\u00e3o Paulo", titles(feed).get(12));
        assertEquals(1, feed.listview.getFooterViewsCount());

        // The following page request gets a 500 from the stub, and losing the footer shows paging
        // has stopped.
        scrollToEnd(feed);
        waitFor(() -> feed.listview.getFooterViewsCount() == 0);
        assertEquals(4, feed.pagined);
        scrollToEnd(feed);
        // A real sleep gives any unwanted request time to reach the stub and reply before the
        // looper runs again.
        Thread.sleep(200);
        frames();
        // Neither pagined nor the post count changes, so no request follows the last page.
        assertEquals(4, feed.pagined);
        assertEquals(13, feed.feed_details.size());
    }

    @Test
    public void turningTheScreenKeepsTheRowsOnTheNewList() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        CategoryFeedHandle feed = open(0);
        // recreate destroys and rebuilds the activity; the same fragment instance comes back with
        // the same ListView.
        main = screen.recreate().get();
        assertSame(feed, feed());
        ListView list = feed.getView().findViewById(R.id.feedsListView);
        waitFor(() -> feed.feed_details.size() == 13 && !feed.dialog.isShowing());
        assertSame(list, feed.listview);
        frames();
        // 15 list rows: the 13 posts, plus the row at child 0 before the first post, plus the
        // footer.
        assertEquals(15, list.getCount());
        assertEquals("UFC anuncia card principal de dezembro",
                ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText());
    }

    @Test
    public void pullingDownAtTheTopReloadsTheFirstPage() throws Exception {
        CategoryFeedHandle feed = open(0);
        scrollToEnd(feed);
        waitFor(() -> feed.feed_details.size() == 13);
        feed.listview.setSelection(0);
        frames();

        // The three events share one downTime, so the list treats them as a single gesture: a
        // downward drag from y 10 to y 300 while the list sits at its top.
        long now = SystemClock.uptimeMillis();
        feed.listview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        feed.listview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        feed.listview.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        // After the refresh only the first page's nine posts remain, with the first post back at
        // index 0.
        waitFor(() -> feed.feed_details.size() == 9);
        assertEquals("UFC anuncia card principal de dezembro", titles(feed).get(0));
        assertEquals(2, feed.pagined);
        // The pull-to-refresh flag must be cleared once the reload is done.
        assertFalse(feed.frompulltorefresh);
    }

    /** The latest alert that is not the progress dialog, or null. */
    private static AlertDialog errorAlert() {
        // ProgressDialog is a subclass of AlertDialog and gets recorded too, so the loading dialog
        // is screened out here.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert instanceof ProgressDialog ? null : alert;
    }

    /** Opens the main screen and waits for the error alert, which must replace the dialog. */
    private void assertFirstPageFails() throws Exception {
        // Clears the recorded alerts, so an alert from an earlier step is not taken for this one.
        ShadowAlertDialog.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> errorAlert() != null);
        AlertDialog alert = errorAlert();
        assertTrue(alert.isShowing());
        assertEquals("Um erro acorreu. Por favor tente novamente.", shadowOf(alert).getMessage().toString());
        // After the failure neither the progress dialog nor the loading flag may stay set.
        assertFalse(feed().dialog.isShowing());
        assertFalse(feed().loading);
    }

    @Test
    public void unreachableServerOrAReplyThatIsNoPageShowsTheError() throws Exception {
        // With the server stopped, the first page's connection is refused.
        stubServer.server.stop(0);
        assertFirstPageFails();

        // A new server on the same port, taken from the app_server string, answers the feed path
        // with status 500 and no body, since a length of -1 means none.
        stubServer.server = StubServer.start(URI.create(StubServerRule.address()).getPort());
        stubServer.server.createContext("/feed/json/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        assertFirstPageFails();
    }

    @Test
    public void aPageThatFailsIsAskedAgainAndLeavingBeforeItFailsIsSafe() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        CategoryFeedHandle feed = open(0);
        // HttpExchange::close ends the exchange without sending headers, so the app sees a dropped
        // connection.
        stubServer.server.createContext("/feed/json/", HttpExchange::close);
        scrollToEnd(feed);
        waitFor(() -> errorAlert() != null);
        errorAlert().dismiss();

        // Once the failing handler is removed, the next scroll gets the page the failed attempt
        // missed, which brings the count to 13.
        stubServer.server.removeContext("/feed/json/");
        scrollToEnd(feed);
        waitFor(() -> feed.feed_details.size() == 13);
        assertEquals("B\u00f4nus da noite v\u00e3o para o co-evento", titles(feed).get(9));

        // Leave the screen while the next page is asked, then the server drops the request.
        CountDownLatch left = new CountDownLatch(1);
        // The handler holds the request on a latch until the activity is destroyed and only then
        // drops it, so the failure arrives after the screen is gone.
        stubServer.server.createContext("/feed/json/", exchange -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.close();
        });
        scrollToEnd(feed);
        screen.pause().stop().destroy();
        left.countDown();
        // The test passes if handling the late failure throws nothing after the destroy.
        Thread.sleep(500);
        frames();
    }

    @Test
    public void tappingARowOpensItsPost() throws Exception {
        ListView list = open(0).listview;
        // Taps on the row before the posts and on the last row, the footer, must start no
        // activity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(list.getChildCount() - 1), list.getCount() - 1, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        CategoryFeedHandle feed = open(1);
        list = feed.listview;
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InternalFeedView.class.getName(), intent.getComponent().getClassName());
        assertEquals("UFC", intent.getStringExtra("feedcategory"));
        assertEquals("UFC anuncia card principal de dezembro", intent.getStringExtra("title"));
        assertEquals("Resumo do post 1.", intent.getStringExtra("excerpt"));

        // The intent that the row tap built is fed into InternalFeedView, as the system would do.
        Activity post = Robolectric.buildActivity(InternalFeedView.class, intent).setup().get();
        String server = StubServerRule.address();
        assertEquals("UFC", post.getTitle().toString());
        assertEquals("UFC anuncia card principal de dezembro", ((TextView) post.findViewById(R.id.title)).getText());
        assertEquals("2026-12-10 21:00:00", ((TextView) post.findViewById(R.id.date)).getText());
        ShadowWebView content = shadowOf((android.webkit.WebView) post.findViewById(R.id.content));
        assertEquals(server + "/ufc/post-1/", content.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(intent.getStringExtra("content"), content.getLastLoadDataWithBaseURL().data);
        assertEquals(server + "/videos/post-1/",
                shadowOf((android.webkit.WebView) post.findViewById(R.id.webview_video)).getLastLoadedUrl());
        ImageView appthumb = post.findViewById(R.id.appthumb);
        waitFor(() -> appthumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) appthumb.getDrawable()).getBitmap().getPixel(0, 0) == 0xffef6c00);

        // Child 2 is a post without a video, so its screen hides the video WebView.
        list.performItemClick(list.getChildAt(2), 2, 2);
        post = Robolectric.buildActivity(InternalFeedView.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Ex-campe\u00e3o anuncia aposentadoria", ((TextView) post.findViewById(R.id.title)).getText());
        assertEquals(View.GONE, post.findViewById(R.id.webview_video).getVisibility());
    }
}
