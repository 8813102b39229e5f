/*
 * Waits for the borrow-text request that BorrowScannerFragment starts in onCreateView, then shows
 * the returned text at the top of that fragment. It reads both the task and the text view directly
 * from the fragment's package-private fields.
 */
package jaltetix.phone.targettype.hylib;

import android.view.View;

import jaltetix.phone.model2.BookDetailResult;
import jaltetix.phone.task.TaskListener;

final class BookTxtCallback implements TaskListener {
    
    final BorrowScannerFragment fragment;
    
    BookTxtCallback(BorrowScannerFragment f) {
        fragment = f;
    }
    
    @Override
    public final void onFinished() {
        // A missing result or a failed task leaves contentText untouched.
        if (fragment.txtApiTask.getHandler() == null || !fragment.txtApiTask.isSucceeded())
            return;
        
        BookDetailResult result =
                (BookDetailResult) fragment.txtApiTask.getHandler();
        // Only a resultMsg of exactly "success" makes the text view visible; any other message is
        // ignored without notice.
        if ("success".equals(result.resultMsg)) {
            String bookDetail = result.resultData;
            // the server sends line breaks as a literal "\n"
            if (bookDetail.contains("\\n"))
                bookDetail = bookDetail.replace("\\n", System.getProperty("line.separator"));

            fragment.contentText.setVisibility(View.VISIBLE);
            fragment.contentText.setText(bookDetail);
        }
    }
}
