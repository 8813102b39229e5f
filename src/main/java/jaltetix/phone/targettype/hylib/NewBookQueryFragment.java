/*
 * Fetches a new-book query form definition as soon as the fragment is created, using a
 * BookHoldTask whose action is module:method from the arguments. On success, it takes the first
 * returned action and packs its name, submit module and method, submit type and tab lists into a
 * Bundle. That Bundle goes to the inherited readArguments, after which the title is set and
 * cancelAction is called. An unfinished request is cancelled in both onStop and onDestroy.
 */
package jaltetix.phone.targettype.hylib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.model2.BookDetailResult;
import jaltetix.phone.task.BookHoldTask;
import jaltetix.phone.task.TaskListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewBookQueryFragment extends QuestionnaireFragment {
	private String module;
	private String method;
	private BookHoldTask queryTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		module = bundle.getString(AppConfig.moduleAttr);
		method = bundle.getString(AppConfig.methodAttr);
		queryTask = new BookHoldTask(getActivity(), null, module + ":"
				+ method);
		queryTask.addListener(new TaskListener() {

			@Override
			public void onFinished() {

				/* 取得伺服器回傳資料 */
				if (queryTask.getHandler()!=null&&queryTask.isSucceeded()) {
					ArrayList<Map<String, Object>> listTab = ((BookDetailResult) queryTask
							.getHandler()).tabList;
					HashMap<String, Object> listTabAttributes = ((BookDetailResult) queryTask
							.getHandler()).tabListAttributes;
					List<Map<String, String>> hyAction = ((BookDetailResult) queryTask
							.getHandler()).actions;
					/* 如果沒有回傳則結束執行 */
					if (hyAction == null
							|| (hyAction != null && hyAction.size() == 0))
						return;
					Map<String, String> action = hyAction.get(0);
					Bundle bundle = new Bundle();
					// The name "NewBookQueryItem" is replaced by a fixed display title; any other
					// name is shown as is. The keys name, submitModule, submitMethod and
					// submitType are read without null checks.
					bundle.putString("title",
							action.get("name").toString().equals("NewBookQueryItem") ? "新到圖書" : action.get("name").toString());
					bundle.putString(
							"action",
							action.get("submitModule").toString() + ":"
									+ action.get("submitMethod").toString());
					bundle.putString("name", action.get("name").toString());
					bundle.putString("submitType", action.get("submitType").toString());
					bundle.putSerializable("tabList", listTab);
					bundle.putSerializable("tabListAttributes",
							listTabAttributes);
					readArguments(bundle);
					AppConfig.setTitleAndResetIcon(getActivity(), "新到圖書");
					cancelAction();
				}
			}
		});
		queryTask.execute();
	}

	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds a single confirm item in group 0 with id 1, shown in the bar with its text when
		// there is room.
		menu.add(0, 1, 0, "確定").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	/**
	 * Cancels queryTask only when it exists and has not reached FINISHED.
	 */
	private void validateInputs() {
		if (null!=queryTask && queryTask.getStatus() != AsyncTask.Status.FINISHED) {
			queryTask.cancel(true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		validateInputs();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		validateInputs();
	}
}
