/*
 * Runs after the BookHoldTask started by GipApplication.setBookPickup finishes. When that task
 * succeeded with a handler, it copies the handler's serverUrl into the application's serverUrl
 * field; otherwise the field is left unchanged.
 */
package jaltetix.phone.app;

import jaltetix.phone.task.BookHoldTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.model2.BookDetailResult;

final class ServerUrlListener implements TaskListener {
    final GipApplication application;
    final BookHoldTask task;

    ServerUrlListener(GipApplication application,
            BookHoldTask task) {
        this.application = application;
        this.task = task;
    }

    @Override
    public void onFinished() {

    	if (task.getHandler() != null && task.isSucceeded()) {
            BookDetailResult bookDetailResult = (BookDetailResult) task.getHandler();
            application.serverUrl = bookDetailResult.serverUrl;
        }
    }
}
