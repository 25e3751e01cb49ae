/*
 * Tests the message board reached from another member's person page: posting to an empty board,
 * paging ten at a time with the newest first, showing text as written, and asking before leaving
 * with an unsent message. Messages are either typed and sent through the board or seeded through
 * MessageServlet, whose body fields are joined with '&'.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivo.Flow;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeaveWorkActivityTest {

    /**
     * Taps 留言 on the person page and opens the board that the tap started.
     */
    private static LeaveWorkActivity board(PersonPage page) {
        Pages.tap(page, "留言");
        return Flow.open(Flow.awaitStarted(page));
    }

    private static int rows(LeaveWorkActivity board) {
        ListView list = board.findViewById(R.leave_word_id.lvLeaveWords);
        // Counts message rows only: the footer with the more button is left out, and a list with
        // no adapter yet counts as none.
        return list.getAdapter() == null ? 0 : list.getCount() - list.getFooterViewsCount();
    }

    /** The first message on an empty board goes on top and is counted; the board shows it when opened again, its '&' and ';' as '＆' and '；'. */
    @Test
    public void firstMessageOnAnEmptyBoard() {
        String[] me = Pages.member("留言人");
        String[] owner = Pages.member("板主");
        // Logs in as one member and opens the owner's page, so the message goes on the owner's
        // board.
        PersonPage page = Pages.pageOf(Pages.logIn(me), owner);
        LeaveWorkActivity board = board(page);
        Flow.await("empty board", () -> "暂时还没有人来留过言".equals(Pages.text(board, R.leave_word_id.tvReviews)));
        ((EditText) board.findViewById(R.leave_word_id.etLeaveMessage)).setText("周末一起爬山&野餐;吗");
        Pages.tap(board, "发表");
        Flow.awaitToast("留言成功");
        assertEquals("留言(1)", Pages.text(board, R.leave_word_id.tvReviews));
        assertEquals(1, rows(board));
        LeaveWorkActivity again = board(page);
        Flow.await("the message", () -> rows(again) == 1);
        assertEquals("留言(1)", Pages.text(again, R.leave_word_id.tvReviews));
        ListView list = again.findViewById(R.leave_word_id.lvLeaveWords);
        assertEquals("周末一起爬山＆野餐；吗", ((Map<?, ?>) list.getItemAtPosition(0)).get("leaveword"));
        assertEquals("留言人", ((Map<?, ?>) list.getItemAtPosition(0)).get("petName"));
    }

    /** Paging: 10 a page, newest first; "更多留言" brings the rest, the count covers them all. */
    @Test
    public void boardPagesByTenNewestFirst() {
        String[] me = Pages.member("翻页人");
        String[] owner = Pages.member("多言板");
        // Twelve messages are numbered in order, so 第12条 is the newest.
        for (int i = 1; i <= 12; i++) {
            Flow.call("MessageServlet", me[1] + "&" + owner[1] + "&第" + i + "条&2");
        }
        LeaveWorkActivity board = board(Pages.pageOf(Pages.logIn(me), owner));
        Flow.await("first page", () -> rows(board) == 10);
        // The count covers all twelve, though only ten are shown.
        assertEquals("留言(12)", Pages.text(board, R.leave_word_id.tvReviews));
        ListView list = board.findViewById(R.leave_word_id.lvLeaveWords);
        assertEquals("第12条", ((Map<?, ?>) list.getItemAtPosition(0)).get("leaveword"));
        // Taps the more button in the footer, at the last adapter position.
        list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.foot_view_id.btnMore).performClick();
        Flow.await("second page", () -> rows(board) == 12);
        // After the second page, position 11 holds the oldest message, 第1条.
        assertEquals("第1条", ((Map<?, ?>) list.getItemAtPosition(11)).get("leaveword"));
    }

    /** A message is shown as written, a "null" inside a word too. */
    @Test
    public void aMessageShowsAsWritten() {
        String[] me = Pages.member("读言人");
        String[] owner = Pages.member("全言板");
        // 'annullato' has 'null' inside it, and the word must still show unchanged.
        Flow.call("MessageServlet", me[1] + "&" + owner[1] + "&annullato&2");
        LeaveWorkActivity board = board(Pages.pageOf(Pages.logIn(me), owner));
        Flow.await("the message", () -> rows(board) == 1);
        ListView list = board.findViewById(R.leave_word_id.lvLeaveWords);
        TextView shown = list.getAdapter().getView(0, null, list).findViewById(R.leave_word_item_id.tvLeaveWord);
        assertEquals("annullato", shown.getText().toString());
    }

    /** Back with a message typed and not sent asks first; the board stays open. */
    @Test
    public void backWithAnUnsentMessageAsks() {
        String[] me = Pages.member("离板人");
        String[] owner = Pages.member("留板主");
        LeaveWorkActivity board = board(Pages.pageOf(Pages.logIn(me), owner));
        ((EditText) board.findViewById(R.leave_word_id.etLeaveMessage)).setText("还没写完");
        // Both the down and the up event are sent, as a real back press would send them.
        board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The dialog asks first, and the board is still open while it is unanswered.
        assertEquals("确定不发表已经输入的留言?", shadowOf(Pages.dialog()).getMessage().toString());
        assertFalse(board.isFinishing());
    }
}
