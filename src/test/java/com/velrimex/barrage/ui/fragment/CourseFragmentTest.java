/*
 * Opens MainActivity on the course tab and checks two things: the course list is filled from the
 * server's answer, and tapping a course starts an activity on that course's page url. openCourses
 * lets RxJava io and main-thread work run on whatever scheduler was requested. It then polls until
 * the adapter holds data and lays the list out by hand so that view holders exist. tearDown
 * destroys the activity and resets both handlers to trampoline so that later tests run that work
 * in place.
 */
package com.velrimex.barrage.ui.fragment;

import static com.velrimex.barrage.ui.activity.MainActivityTest.grantPermissions;
import static com.velrimex.barrage.ui.activity.MainActivityTest.idle;
import static com.velrimex.barrage.ui.activity.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.adapter.CourseAdapter;
import com.velrimex.barrage.bean.CourseBean;
import com.velrimex.barrage.ui.activity.MainActivity;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class CourseFragmentTest {
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    private ActivityController<MainActivity> controller;

    /** The course tab, with the server's answer arriving after the page is built, as on a device. */
    private RecyclerView openCourses() throws InterruptedException {
        // Returning each scheduler unchanged keeps real background threads, so the answer arrives
        // after the page is built, which is why the loop below waits for it.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> scheduler);
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> scheduler);
        // Permissions are granted before start so that home opens without the permission popup
        // over it.
        grantPermissions();
        controller = start();
        MainActivity activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_course);
        idle();
        RecyclerView list = activity.findViewById(R.id.rv_course);
        // Polls at most 500 times at 20 ms, about ten seconds, idling the looper each round so a
        // result posted to the main thread is delivered. If nothing arrives, the size assertion
        // fails on an empty list.
        for (int wait = 0; wait < 500 && courses(list).isEmpty(); wait++) {
            Thread.sleep(20);
            idle();
        }
        // lays the list out with the answer, whatever the page's own layout pass has reached
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // Without this pass, findViewHolderForAdapterPosition can return null for rows that
        // arrived after the page's last layout.
        list.layout(0, 0, 720, 1280);
        return list;
    }

    @After
    public void tearDown() {
        idle();
        // controller is only set in openCourses, so every test here must call it before tearDown
        // runs.
        controller.pause().stop().destroy();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    /**
     * The adapter must already be attached and be a CourseAdapter, or the cast fails.
     */
    private static List<CourseBean> courses(RecyclerView list) {
        return ((CourseAdapter) list.getAdapter()).getData();
    }

    @Test
    public void listsTheServersCoursesAndATapOpensTheCourse() throws InterruptedException {
        RecyclerView list = openCourses();
        // The list's context is the hosting MainActivity, whose shadow records the activity the
        // tap starts.
        MainActivity activity = (MainActivity) list.getContext();
        assertEquals(2, courses(list).size());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("创建第一条弹幕规则", ((TextView) first.itemView.findViewById(R.id.title_view)).getText().toString());
        // A tap on the first course must open its page under the server's url.
        first.itemView.findViewById(R.id.root_view).performClick();
        assertEquals(standIn.server.url() + "pages/course-first", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
