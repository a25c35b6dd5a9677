/*
 * Robolectric tests of the blocked-users screen against the stub server's account data. Each test
 * resets AppUtils to its defaults, makes the stub server record four blocked ids for account 4001
 * and signs in. open builds the screen and waits until its loading layout is gone, and rows reads
 * each list row through the adapter. The tests cover listing with masked emails, the empty state,
 * unblocking with a valid session and with a refused one, and the home and back buttons.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talmelia.pro.library.SignUpLoginTest.signIn;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import stubserver.Accounts;
import talmelia.pro.library.account.BlockedUsers_cPro;
import talmelia.pro.library.commons.AppUtils;

public class BlockedUsersTest extends TestSupport {
    @Before
    public void ninaBlocksFour() throws Exception {
        AppUtils.initDefaults();
        // Four ids are blocked, yet the tests expect three rows because one stored record is
        // malformed.
        Accounts.setBlocked("4001", List.of("1001", "1201", "1002", "1202"));
        assertEquals("ok", signIn("nina", "ninapass1"));
    }

    private static BlockedUsers_cPro open() {
        BlockedUsers_cPro screen = Robolectric.buildActivity(BlockedUsers_cPro.class).setup().get();
        // The list fills asynchronously, so the tests read it only after the loading layout is
        // hidden.
        waitFor(() -> screen.findViewById(ViewIds.loadingLayout).getVisibility() == View.GONE);
        return screen;
    }

    /** Each row as "name|email", bound by the screen's adapter (behind the list's header). */
    private static List<String> rows(BlockedUsers_cPro screen) {
        ListView list = screen.findViewById(ViewIds.blockedUsersList);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Starts after the header views, which the adapter counts first.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(ViewIds.blockedUserName)).getText() + "|"
                    + ((TextView) row.findViewById(ViewIds.blockedUserEmail)).getText());
        }
        return rows;
    }

    @Test
    public void listsTheBlockedUsersWithMaskedEmailsSkippingMalformedRecords() {
        BlockedUsers_cPro screen = open();
        // 1201's name holds a comma: its record has four fields and is skipped
        assertEquals(List.of("Maria Lopez|m***a@example.com", "Tom Baker|t*m@example.com", "Al Kim|al@example.com"), rows(screen));
        assertEquals(View.GONE, screen.findViewById(ViewIds.noBlockedUsersText).getVisibility());
    }

    @Test
    public void anEmptyListSaysSo() {
        Accounts.setBlocked("4001", List.of());
        BlockedUsers_cPro screen = open();
        assertTrue(rows(screen).isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.noBlockedUsersText).getVisibility());
    }

    @Test
    public void unblockShowsTheRowInTransitThenRemovesIt() {
        BlockedUsers_cPro screen = open();
        ListView list = screen.findViewById(ViewIds.blockedUsersList);
        // Takes the first data row, just after the header.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(ViewIds.unblockButton).performClick();
        // While the request runs, the row shows its progress layout and hides the button without
        // freeing its space.
        assertEquals(View.VISIBLE, row.findViewById(ViewIds.unblockingLayout).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(ViewIds.unblockButton).getVisibility());
        // Waits for the reply to remove the row; the stub's list then no longer holds the first
        // id.
        waitFor(() -> rows(screen).size() == 2);
        assertEquals(List.of("Tom Baker|t*m@example.com", "Al Kim|al@example.com"), rows(screen));
        assertEquals(List.of("1201", "1002", "1202"), Accounts.blocked("4001"));
    }

    @Test
    public void aRefusedUnblockKeepsTheRow() {
        BlockedUsers_cPro screen = open();
        // An expired session key makes the unblock fail, so the button comes back and the stored
        // list is unchanged.
        AppUtils.account.sessionKey = "expired";
        ListView list = screen.findViewById(ViewIds.blockedUsersList);
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(ViewIds.unblockButton).performClick();
        // Fetches the row again on each check, since the adapter may rebuild it.
        waitFor(() -> list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(ViewIds.unblockButton).getVisibility() == View.VISIBLE);
        assertEquals(3, rows(screen).size());
        assertEquals(List.of("1001", "1201", "1002", "1202"), Accounts.blocked("4001"));
    }

    @Test
    public void homeOpensTheMainScreenAndBackFinishes() {
        BlockedUsers_cPro screen = open();
        screen.findViewById(ViewIds.homeButton).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainScreen_Integrated.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly clear-top plus single-top, so an existing main screen is
        // brought forward rather than a new one being stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        screen.findViewById(ViewIds.backButton).performClick();
        assertTrue(screen.isFinishing());
    }
}
