import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.appx.AdTestHost;
import com.baidu.appx.BDAppWallAd;
import com.baidu.appx.BDNativeAd;
import com.baidu.appx.BDSplashAd;
import com.baidu.appx.protocol.AdServerSupport;
import com.baidu.appx.uikit.BDActivity;
import com.drarodex.lastestrecorder.free.HostMediaStore;
import com.drarodex.lastestrecorder.free.app.ActivityTracker;
import com.drarodex.lastestrecorder.free.model.VideoItem;
import com.drarodex.lastestrecorder.free.storage.VideoRepository;
import com.github.johnpersano.supertoasts.library.b_2;

import java.io.File;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app and the SDK in the host (Robolectric) against the ad server stand-in,
 * printing what each step gives. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** Lets the main looper run until done holds, for ten seconds at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms each, about ten seconds. The loop ends early once done
        // holds. On timeout it returns without error, so the later prints show whatever state was
        // reached.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Robolectric does not run tasks posted to the main looper on its own, so they run
            // here between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The host creates the activity that the SDK started. */
    private static Activity showStarted(Activity host) {
        // Each call consumes the intent it returns, so the next call sees the next started
        // activity. It is null when nothing was started.
        Intent started = shadowOf(host).getNextStartedActivity();
        // setup takes the activity through create, start and resume, so its views exist when they
        // are read later.
        return started == null ? null : Robolectric.buildActivity(BDActivity.class, started).setup().get();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("app started: " + app.getClass().getSimpleName()
                + ", tracker context is the app: " + (ActivityTracker.getInstance().getContext() == app));
        // The host's part: a connected network and the permissions the manifest asks for.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(AdTestHost.wifi());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AdServer server = AdServerSupport.start();
        System.out.println("ad server stand-in at " + server.baseUrl());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        final StringBuilder splashEvents = new StringBuilder();
        BDSplashAd splash = new BDSplashAd(host, "example-app", "example-splash");
        splash.setAdListener(new BDSplashAd.SplashAdListener() {
            public void onAdvertisementDataDidLoadSuccess() { splashEvents.append(" loaded"); }
            public void onAdvertisementDataDidLoadFailure() { splashEvents.append(" failed"); }
            public void onAdvertisementViewDidShow() { splashEvents.append(" shown"); }
            public void onAdvertisementViewDidClick() { splashEvents.append(" clicked"); }
            public void onAdvertisementViewWillStartNewIntent() { splashEvents.append(" new-intent"); }
            public void onAdvertisementViewDidHide() { splashEvents.append(" hidden"); }
        });
        splash.loadAd();
        // The wait ends on the first listener event, failure included, so isLoaded may still be
        // false here.
        waitFor(() -> splashEvents.length() > 0);
        System.out.println("splash ad loaded: " + splash.isLoaded());
        boolean shown = splash.showAd();
        // The screen exists only if showAd started an activity; otherwise it stays null and the
        // close step is skipped.
        Activity splashScreen = showStarted(host);
        // Lets callbacks posted while the screen was created reach the listener before its events
        // are printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("splash ad shown: " + shown + ", listener heard:" + splashEvents);
        if (splashScreen != null) {
            // The print after this shows any events the listener heard on close, added to the ones
            // already heard.
            splashScreen.onBackPressed();
            System.out.println("splash closed, listener heard:" + splashEvents);
        }

        BDNativeAd nativeAd = new BDNativeAd(host, "example-app", "example-native");
        nativeAd.loadAd();
        // When loading fails, isLoaded never holds and the wait runs its full ten seconds.
        waitFor(nativeAd::isLoaded);
        System.out.println("native ads loaded: " + nativeAd.getAdInfos().size());
        for (BDNativeAd.AdInfo info : nativeAd.getAdInfos()) {
            System.out.println("  " + info);
        }

        BDAppWallAd wall = new BDAppWallAd(host, "example-app", "example-wall");
        wall.loadAd();
        waitFor(wall::isLoaded);
        System.out.println("app wall loaded: " + wall.isLoaded());
        wall.doShowAppWall();
        Activity wallScreen = showStarted(host);
        System.out.println("app wall shown: " + (wallScreen != null) + ", titles:");
        // The wall's titles are read from the view tree of the started activity's window.
        if (wallScreen != null) {
            printTexts(wallScreen.getWindow().getDecorView());
        }

        File logger = new File(Environment.getExternalStorageDirectory(), "logger");
        HostMediaStore.register();
        HostMediaStore.addVideo(1, new File(logger, "recording-2.mp4"), true, 125400);
        HostMediaStore.addVideo(2, new File(logger, "recording-1.mp4"), true, 59000);
        for (VideoItem video : new VideoRepository(app).getVideos()) {
            System.out.println("recording: " + video.getPath() + " " + video.getDuration());
        }

        Animator animator = com.github.johnpersano.supertoasts.library.a.b_2.a(new b_2(new TextView(app), 2));
        System.out.println("toast fly-in animator: " + animator.getDuration() + " ms on "
                + ((android.animation.ObjectAnimator) animator).getTarget().getClass().getSimpleName());

        // Lists the action of every request the server received, in order, so the calls the run
        // made can be seen.
        System.out.println("ad server saw actions: " + server.requests().stream().map(r -> r.action).toList());
        AdServerSupport.stop(server);
    }

    /**
     * Walks the tree depth first, children in index order, and prints only TextViews with
     * non-empty text.
     */
    private static void printTexts(android.view.View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
