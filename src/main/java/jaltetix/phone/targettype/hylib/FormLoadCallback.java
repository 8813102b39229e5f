/*
 * Listens for the end of the form-loading task. When the task succeeded with a result handler, it
 * hands the first form section and the insert attributes to the fragment, then has it rebuild the
 * form views.
 */
package jaltetix.phone.targettype.hylib;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.model2.BookDetailResult;
import jaltetix.phone.task.TaskListener;

final class FormLoadCallback implements TaskListener {
	private final QuestionnaireFragment qF;
	FormLoadCallback(QuestionnaireFragment qF) {
		this.qF = qF;
	}

	@Override
	public void onFinished() {
		if (qF.formTask.getHandler() != null && qF.formTask.isSucceeded()) {
			AppConfig.logDebug("task getHandler != null");
			qF.formFields = ((BookDetailResult) qF.formTask.getHandler()).formSections.get(0);
			qF.insertAttrs = ((BookDetailResult) qF.formTask.getHandler()).insertAttributes;

			qF.cancelAction();
		}
	}
}
