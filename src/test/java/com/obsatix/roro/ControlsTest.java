/*
 * Checks two pieces of UI under Robolectric: how a ColumnGridLayoutManager changes its span count
 * once its RecyclerView is laid out on a screen of a given size and orientation, and how a
 * CustomCheckboxPreference's title is bound compared with a plain CheckBoxPreference's. The grid
 * tests share showGrid, which puts a RecyclerView with a two-span ColumnGridLayoutManager on a
 * fresh activity. The span count changes only after TestSupport.idle runs the pending main-thread
 * work, so each check of the new count must come after that call.
 */
package com.obsatix.roro;

import android.app.Activity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Returns the layout manager rather than the view; a test reaches the view again through its
     * recyclerViewRef.
     */
    private static ColumnGridLayoutManager showGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // 2 is the starting span count that each test compares against.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w1800dp-h1000dp-land")
    public void landscapeRaisesSpanCountOnceLaidOut() {
        ColumnGridLayoutManager layoutManager = showGrid();
        // The queued layout has not run yet, so the count is still the constructor's 2.
        assertEquals(2, layoutManager.getSpanCount());
        TestSupport.idle();
        // Card width 1000 / 2 = 500; 1800 / 4 = 450 is the nearest column width.
        assertEquals(4, layoutManager.getSpanCount());
        // Attached again, the count is worked out from 2 once more.
        RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
        // Removing the view from its content parent and adding it back detaches and re-attaches
        // it, and idling lets the count be worked out again; landing on 4 once more shows the
        // second pass does not build on the first result.
        ViewGroup content = (ViewGroup) recyclerView.getParent();
        content.removeView(recyclerView);
        content.addView(recyclerView);
        TestSupport.idle();
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1000dp-h1800dp-port")
    public void portraitKeepsSpanCount() {
        ColumnGridLayoutManager layoutManager = showGrid();
        TestSupport.idle();
        // On a portrait screen the count stays at 2 even after layout.
        assertEquals(2, layoutManager.getSpanCount());
    }

    @Test
    public void customCheckboxTitleWraps() {
        // The support preference layouts are inflated under an AppCompat theme here.
        ContextThemeWrapper context = new ContextThemeWrapper(TestSupport.app(),
                android.support.v7.appcompat.R.style.Theme_AppCompat);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference custom = new CustomCheckboxPreference(context);
        custom.setTitle("A title long enough to need more than one line on a narrow screen");
        CheckBoxPreference plain = new CheckBoxPreference(context);
        plain.setTitle("Plain");
        screen.addPreference(custom);
        screen.addPreference(plain);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        RecyclerView parent = new RecyclerView(context);
        parent.setLayoutManager(new LinearLayoutManager(context));
        // Index 0 holds the custom preference and index 1 the plain one, the order in which they
        // were added to the screen.
        int[] maxLines = new int[2];
        for (int position = 0; position < 2; position++) {
            // Each holder is created for its item's view type and then bound, as the RecyclerView
            // itself would do, so the title view shows what binding set.
            PreferenceViewHolder holder =
                    adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            maxLines[position] = ((TextView) holder.findViewById(android.R.id.title)).getMaxLines();
        }
        // The custom title only has to allow more than one line, while the plain title is held to
        // exactly one.
        assertTrue(maxLines[0] > 1);
        assertEquals(1, maxLines[1]);
    }
}
