/*
 * Robolectric tests for the Library screen reached from the main menu's drawer. One test walks the
 * sitemap's sectioned list, opens a category in a new LibraryActivity and opens an article as a
 * view Intent. The other points the library address at a failing URL and checks for the error
 * dialog. Both tests use openLibrary to sign in and reach the list. rows flattens a list into one
 * string so a whole screen is compared in a single assertEquals, and pinnedHeader reads the
 * SectionListView's floating header after scrolling and drawing the list by hand.
 */
package com.quavivia.manager.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.LibraryActivity;
import com.quavivia.manager.activity.MainMenuActivity;

import oak.widget.SectionListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest extends AppTestBase {

    /** Signs in and picks the drawer's Library entry. */
    private static MainMenuActivity openLibrary() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity activity = launch(MainMenuActivity.class);
        // Drawer position 3 is taken to be the Library entry. The await only checks that the list
        // view exists, not that rows have loaded, so callers still wait for rows.
        chooseFromDrawer(activity, 3);
        await("library", () -> activity.findViewById(android.R.id.list) != null);
        return activity;
    }

    /** Row texts, each prefixed with its inline section header when one shows. */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a fresh row for each position, so the
            // result does not depend on what the ListView has laid out or recycled.
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.section_header);
            // A visible header marks the first row of a section. For example, position 0 yields
            // "[Getting Started] Setting Up Your First Server; " while position 1 yields only
            // "Securing Your Server; ".
            if (header.getVisibility() == View.VISIBLE) rows.append('[').append(header.getText()).append("] ");
            rows.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append("; ");
        }
        return rows.toString();
    }

    /**
     * Scrolls so topRow is first, then measures, lays out and draws the list once so its pinned
     * header is updated. It then reads the private mHeaderView field.
     */
    private static String pinnedHeader(SectionListView list, int topRow) throws Exception {
        list.setSelection(topRow);
        // short enough to scroll; Robolectric draws no frames, so the test draws the list itself
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 150);
        list.draw(new Canvas(Bitmap.createBitmap(480, 150, Bitmap.Config.ARGB_8888)));
        // getDeclaredField throws NoSuchFieldException if SectionListView has no field of that
        // name, which fails the test instead of returning a wrong header.
        java.lang.reflect.Field header = SectionListView.class.getDeclaredField("mHeaderView");
        header.setAccessible(true);
        return ((TextView) header.get(list)).getText().toString();
    }

    @Test
    public void sitemapShowsInSectionsACategoryOpensItsChildrenAndAnArticleItsPage() throws Exception {
        MainMenuActivity activity = openLibrary();
        SectionListView list = (SectionListView) activity.findViewById(android.R.id.list);
        await("sitemap", () -> list.getAdapter().getCount() > 0);
        assertEquals("[Getting Started] Setting Up Your First Server; Securing Your Server; "
                + "[Guides] Web Servers; Databases; Using Load Balancers; "
                + "[Networking] DNS Records Explained; Adding IP Addresses; ", rows(list));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());
        // Positions 0–1 are Getting Started and 2–4 are Guides, so with position 3 (Databases) at
        // the top the pinned header reads Guides.
        assertEquals("Guides", pinnedHeader(list, 3));

        // A null view is passed with position and id 2, so the click handling must work from the
        // position alone.
        list.performItemClick(null, 2, 2); // Web Servers, a category
        LibraryActivity level = follow(activity, LibraryActivity.class);
        assertEquals("Web Servers", level.getTitle().toString());
        ListView children = (ListView) level.findViewById(android.R.id.list);
        // filled from the extra at once, with no request and no overlay
        assertEquals("Apache; Nginx Basics; ", rows(children));
        assertEquals(View.GONE, level.findViewById(R.id.loading_overlay).getVisibility());

        // Position 1 of the child list is Nginx Basics. An article starts ACTION_VIEW with its
        // page URL rather than another LibraryActivity.
        children.performItemClick(null, 1, 1); // Nginx Basics, an article
        Intent page = shadowOf(level).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://library.quavivia.com/guides/web-servers/nginx-basics/", page.getDataString());
    }

    @Test
    public void aLibraryAddressThatFailsShowsTheErrorAndDropsTheOverlay() throws Exception {
        // Set before openLibrary so the very first sitemap request already goes to the missing
        // path on the test server.
        System.setProperty("quavivia.library", server.url("missing.json"));
        MainMenuActivity activity = openLibrary();
        await("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_overlay).getVisibility());
        // After the failure the adapter stays empty, so no partial sitemap shows behind the
        // dialog.
        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
