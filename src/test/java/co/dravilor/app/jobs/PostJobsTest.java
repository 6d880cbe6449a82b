package co.dravilor.app.jobs;

import static co.dravilor.app.TestSupport.server;
import static co.dravilor.app.TestSupport.signIn;
import static co.dravilor.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.dravilor.app.R;
import co.dravilor.app.ui.PostActivity;
import co.dravilor.app.ui.PostFragment;
import co.dravilor.standin.Store;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Area P: the post screen, jobs P1-P12 of shared/JOBS.md, run from their screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

    private static final String ME = "ann@example.com";
    private static final String BOB = "bob@example.com";
    private static final String VIDEO = "http://localhost:8080/media/help/g360/video.mp4"; // what Store.addPost stores

    private final Application app = RuntimeEnvironment.getApplication();
    private Store store;
    private String me, bob;
    private ActivityController<PostActivity> screen;

    @Before
    public void setUp() throws Exception {
        store = server();
        signIn(store, ME, "secret1", "confirmed");
        me = store.userId(ME);
        bob = store.addUser(BOB, "secret2", "Bob", "Smith");
        // the device's player: a one-second video at the server's URL
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(VIDEO)), new MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy(); // releases the player, which ends PostFragment's progress thread
        }
    }

    // ---- P1-P12, one test a job ---------------------------------------------------------------

    @Test
    public void p1AVanityLinkPlaysThePostAndCountsTheView() throws Exception {
        String id = store.addPost(bob, null, "public", "hello");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.share_post_url)
                + store.post(id).getString("vanity")));
        assertEquals(PostActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        PostActivity post = open(link);
        MediaPlayer player = playing(post, id);
        assertEquals(VIDEO, shadowOf(player).getSourceUri().toString());
        assertEquals(200, ((HttpURLConnection) new URL(VIDEO).openConnection()).getResponseCode());
        waitFor(() -> "1 views".equals(text(post, R.id.views)));
        assertEquals(1, store.post(id).getInt("views"));
        assertEquals("0:01", text(post, R.id.totalTime));
    }

    // ---- helpers --------------------------------------------------------------------------------

    private PostActivity open(Intent intent) {
        screen = Robolectric.buildActivity(PostActivity.class, intent).setup();
        return screen.get();
    }

    /** Waits until the screen's fragment has prepared this post's video; the device then reports its size. */
    private static MediaPlayer playing(PostActivity post, String id) throws Exception {
        MediaPlayer[] player = new MediaPlayer[1];
        waitFor(() -> {
            PostFragment f = post.mCurrentFragment;
            player[0] = f == null || !id.equals(f.mPost.getId()) ? null : ReflectionHelpers.getField(f, "mMediaPlayer");
            return player[0] != null && shadowOf(player[0]).getState() != State.INITIALIZED
                    && shadowOf(player[0]).getState() != State.PREPARING && shadowOf(player[0]).getState() != State.IDLE;
        });
        MediaPlayer.OnVideoSizeChangedListener size = ReflectionHelpers.getField(player[0], "mOnVideoSizeChangedListener");
        size.onVideoSizeChanged(player[0], 64, 64);
        assertEquals(State.STARTED, shadowOf(player[0]).getState());
        return player[0];
    }

    /** The device plays the video to its end. */
    private static void finish(MediaPlayer player) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static String text(PostActivity post, int id) {
        return ((TextView) post.findViewById(id)).getText().toString();
    }
}
