package jaltetix.phone.task;

/**
 * The listener used to listen the finishing of the AsyncTask.
 * 
 */
public interface TaskListener {
	/**
	 * Called when the AsyncTask is finished.
	 */
	public void onFinished();
}
