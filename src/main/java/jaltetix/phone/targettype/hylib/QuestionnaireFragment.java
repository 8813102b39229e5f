/*
 * Builds a questionnaire or query form at runtime from field descriptions, then sends what the
 * user enters as "&parameter=name:value" pieces of an action string. onCreate reads the arguments,
 * and onCreateView inflates the template. The fields come either from the arguments or, once per
 * target id, from a BookHoldTask whose FormLoadCallback fills formFields and insertAttrs and then
 * calls cancelAction. cancelAction turns each field map into views inside add_layout and records
 * one lookup map per field in fieldViews. The menu handler runs validateInputs, which reads
 * fieldViews into queryParams. It then goes on to submitForm, submitQuery or openQueryResult. The
 * date dialog shares static fields with the fragment.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.task.AccountTask;
import jaltetix.phone.task.AccountUrlTask;
import jaltetix.phone.task.BookHoldTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.model2.MultiSectionXmlHandler;
import jaltetix.phone.model2.StatusXmlHandler;
import jaltetix.phone.targettype.TargetTypeCpFragment;
import jaltetix.phone.utils.AreaCodeLoader;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most state comes from the fragment arguments. The lists built here are rebuilt each time the
 * form is drawn or validated.
 */
public class QuestionnaireFragment extends PagedListFragment {
	
	/**
	 * Taken from the "name" argument. When it is non-null, the submit menu item reads "確定" and the
	 * confirm dialog uses it as its title.
	 */
	private String dialogTitle;

	/**
	 * Name/value pairs from the "param" argument. They are appended without URL encoding by
	 * submitForm, and by submitQuery when there are no key attributes.
	 */
	private ArrayList<Map<String, String>> extraParams;

	private int retryCount = 0;
	private int retryLimit = 0;
	private UserSession sessionHelper;
	private String action;
	/**
	 * Set when action contains "CollectionAdd" and never cleared in this instance. It adds an
	 * empty placeholder option to the "oldcate" select.
	 */
	private boolean isCollectionAdd = false;

	/**
	 * Text/value options for the extra select that cancelAction appends when otherParamId is
	 * non-empty; this list must then be non-null.
	 */
	private ArrayList<Map<String, String>> otherParamValues;

	private String otherParamId;

	/**
	 * Filled by validateInputs from the keep-site selections; only openQueryResult appends it.
	 */
	private String extraQuery;

	/**
	 * The "item" list of the search section whose id is "keepsite". MultiChoiceSpinner positions
	 * index straight into it.
	 */
	private List<Map<String, String>> keepSiteList;

	/**
	 * Index into tabs. formFields is always the "tab_field" list of this tab.
	 */
	private int selectedTabIndex = 0;

	private ArrayList<Map<String, Object>> tabs;
	private Map<String, Object> tabAttributes;

	private String confirmText;

	/**
	 * Rebuilt on every validateInputs call and holds only non-empty values, in field order. The
	 * three submit paths read it.
	 */
	private List<Map<String, String>> queryParams;
	/**
	 * One map per built field, in build order, with keys type, name, text, view, required and
	 * sometimes option_value. Lookups by name take the first match.
	 */
	private List<Map<String, Object>> fieldViews;
	private List<Map<String, Object>> rows;
	private List<String> keyAttributes;
	/**
	 * Checked flags that line up by index with rows; submitQuery reads both together.
	 */
	private boolean[] checkedStates;
	private Map<String, Object> currentField; // 代表目前正在處理的field
	/**
	 * Set by FormLoadCallback; submitForm uses only entry 0.
	 */
	List<Map<String, String>> insertAttrs;

	// 郵遞區號下拉選單容器的tag
	private final String spinnerTag = "spinner";

	/**
	 * Each entry holds a "field" map and, for selects, an "option" list. FormLoadCallback assigns
	 * it directly.
	 */
	ArrayList<Map<String, Object>> formFields;
	protected List<Map<String, Object>> searchItems;

	private String title;
	private View view;
	private String submitType;
	/**
	 * Package-visible so FormLoadCallback can read its handler and success flag.
	 */
	BookHoldTask formTask;
	private AccountUrlTask submitTask;
	private AccountTask searchTask;

	public QuestionnaireFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setHasOptionsMenu(true);
		AppConfig.logDebug("TargetTypeHyLibSdi onCreate");

		readArguments(getArguments());
	}

	@SuppressWarnings("unchecked")
	protected final void readArguments(Bundle args) {
		if (args == null)
			return;
		// fragment傳過來的參數
		title = action = args.getString("title");
		// action is taken from this key; the line above only leaves title set from "title".
		action = args.getString(AppConfig.actionAttr);
		submitType = args.getString("submitType");

		tabs = (ArrayList<Map<String, Object>>) args.getSerializable("tabList");
		tabAttributes = (Map<String, Object>) args.getSerializable("tabListAttributes");

		// With tabs present, the form starts from the tab at selectedTabIndex (0 on creation), and
		// the "data" argument is ignored.
		if (tabs != null) {
			formFields = (ArrayList<Map<String, Object>>) tabs
					.get(selectedTabIndex).get("tab_field");
		} else {
			formFields = (ArrayList<Map<String, Object>>) args
					.getSerializable("data");
		}

		sessionHelper = UserSession.getInstance();

		// No fields means the form will be fetched by onCreateView, so the remaining arguments are
		// not read.
		if (formFields == null) {
			return;
		}

		extraParams = (ArrayList<Map<String, String>>) args
				.getSerializable("param");
		keyAttributes = (List<String>) args.getSerializable("KeyAttribute");
		checkedStates = args.getBooleanArray("checkBoxStateList");
		rows = (List<Map<String, Object>>) args.getSerializable("rows");
		confirmText = args.getString("confirmText");
		dialogTitle = args.getString("name");

		otherParamId = args.getString("other_param_id");
		otherParamValues = (ArrayList<Map<String, String>>) args
				.getSerializable("other_param_value");
	}

	@SuppressWarnings("unchecked")
	protected final void cancelAction() {
		if (formFields == null) {
			return;
		}

		// A fresh list, together with removeAllViews below, keeps entries from an earlier build
		// (for example the previous tab) out of lookups and validation.
		fieldViews = new ArrayList<Map<String, Object>>();

		// linearlayout是放動態產生的view元件
		LinearLayout linearLayout = (LinearLayout) view
				.findViewById(ResourceIds.IdRes2.add_layout);
		linearLayout.removeAllViews();
		AppConfig.logDebug("" + formFields.size());

		// For 資料或申請，設定Tab的值
		if (tabAttributes != null
				&& !tabAttributes.get("text").toString().trim().equals("")) {
			TextView textView = new TextView(getActivity());
			textView.setText(tabAttributes.get("text").toString());
			textView.setTextSize(getActivity() // 文字大小
					.getResources().getInteger(
							ResourceIds.IntegerRes.lib_add_title_text_size));
			textView.setPadding(0, getActivity().getResources().getInteger(// 距離上面間隔幾個pixel
					ResourceIds.IntegerRes.lib_add_title_space_top), 0, 0);
			linearLayout.addView(textView); // 加入view在linearLayout上

			List<String> valueList = new ArrayList<String>();
			for (Map<String, Object> map : tabs) {
				valueList.add(((Map<String, Object>) map.get("tab_attr")).get(
						"text").toString());
			}

			Spinner spinner = new Spinner(getActivity());
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					valueList.toArray(new String[0]));

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			spinner.setSelection(selectedTabIndex);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Setting the adapter and selection makes the spinner report the current
					// position. Comparing with selectedTabIndex stops that report from triggering
					// a rebuild, which would create a new spinner that reports again.
					if (QuestionnaireFragment.this.selectedTabIndex != position) {
						QuestionnaireFragment.this.selectedTabIndex = position;

						Map<String, Object> currentTabData = tabs
								.get(QuestionnaireFragment.this.selectedTabIndex);
						formFields = (ArrayList<Map<String, Object>>) currentTabData
								.get("tab_field");
						cancelAction();
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			linearLayout.addView(spinner); // 加入view在linearLayout上
		}

		// action must be non-null here. Once the flag is set it also stays set across tab
		// rebuilds.
		if (action.contains("CollectionAdd")) {
			isCollectionAdd = true;
		}

		// For 資料或申請，建立UI
		String readOnly = "";
		for (int i = 0; i < formFields.size(); i++) {
			final Map<String, Object> field = (Map<String, Object>) formFields
					.get(i).get("field"); // 每一個欄位的資料
			final List<Map<String, String>> options = (List<Map<String, String>>) formFields
					.get(i).get("option"); // 只有下拉式選單才會有的值

			// Every visible field gets its title TextView directly before its input.
			// setFieldVisibility relies on this when it hides the child before a view, and
			// copyCheckbox relies on it when it takes the last child.
			if (!((String) field.get("type")).equals("hidden")) {
				// 除了hidden型態以外，都要顯示欄位標題
				// 此欄位標題
				TextView textView = new TextView(getActivity());
				textView.setText((String) field.get("text"));
				textView.setTextSize(getActivity() // 文字大小
						.getResources()
						.getInteger(
								ResourceIds.IntegerRes.lib_add_title_text_size));
				textView.setPadding(0, getActivity().getResources().getInteger(// 距離上面間隔幾個pixel
						ResourceIds.IntegerRes.lib_add_title_space_top), 0, 0);
				linearLayout.addView(textView); // 加入view在linearLayout上
			}

			// A new map per field, so a later field cannot overwrite an earlier entry. A type not
			// matched below still adds a map with no keys.
			currentField = new HashMap<String, Object>();

			// 設定的預設值
			String defaultValue = (String) field.get("defaultValue");
			// 是否允許使用者修改內容
			readOnly = (String) field.get("readonly");

			new StringBuilder("field:").append((String) field.get("type"));
			// 建立field UI
			if (((String) field.get("type")).equals("select")) {
				// 初始化歷遍options，找出option_text、option_value 及defaultValue設定選擇第幾個
				List<String> option_text = new ArrayList<String>();
				List<String> option_value = new ArrayList<String>();

				// The placeholder has an empty value, so a required "oldcate" select left on it
				// fails the check in validateInputs.
				if (isCollectionAdd && ((String) field.get("name")).equals("oldcate")) {
					option_text.add("請選擇");
					option_value.add("");
				}

				int index = 0;
				// The preset is the last option whose value equals defaultValue, or 0 if none
				// matches. For values [A,B,C] and default "B", index is 1, or 2 after the placeholder.
				for (int x = 0; x < options.size(); x++) {
					option_text
							.add(options.get(x).get("text").toString());
					option_value
							.add(options.get(x).get("value").toString());

					// set preset index
					if (options.get(x).get("value").toString()
							.equals(defaultValue))
						index = option_value.size() - 1;
				}

				String[] spinnerItems = new String[option_text.size()];

				// 建立下拉式選單
				final Spinner spinner = new Spinner(getActivity());

				// 設定下拉Spinner的內容
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getActivity(),
						ResourceIds.LayoutRes.custom_simple_spinner_item,
						option_text);
				
				// 設定下拉Spinner的item泡泡排版
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);

				final List<Map<String, String>> fOptions = options;
				// Either 1 (placeholder added) or 0. It turns a spinner position back into an
				// index into options, so the placeholder itself, at position -1, changes nothing.
				final int optionOffset = option_value.size() - options.size();
				spinner.setSelection(index);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Each option may name comma-separated fields to show and to hide. Showing
						// runs first, so a name in both lists ends up hidden. The size check keeps
						// position, less any placeholder, inside options.
						int optionPos = position - optionOffset;
						if (fOptions.size() > 0 && optionPos >= 0 && fOptions.size() > optionPos) {
							String hideElement = (String) fOptions.get(optionPos)
									.get("hideElement");
							String showElement = (String) fOptions.get(optionPos)
									.get("showElement");

							setFieldVisibility(QuestionnaireFragment.this,
									showElement, linearLayout, View.VISIBLE);
							setFieldVisibility(QuestionnaireFragment.this,
									hideElement, linearLayout, View.GONE);
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				// 設定Spinner的外框bg
				GradientDrawable drawable = new GradientDrawable();
				drawable.setCornerRadius(15);
				drawable.setStroke(1, Color.GRAY);
				drawable.setColor(Color.WHITE);
				spinner.setBackgroundDrawable(drawable);

				// A read-only spinner still shows its preset value and is still read by
				// validateInputs; it just cannot be opened.
				if (readOnly.equals("true")) {
					spinner.setClickable(false);
					spinner.setFocusable(false);
				}

				linearLayout.addView(spinner); // 加入view在linearLayout上

				// 把目前正在處理的方便查詢用的欄位資料儲存起來
				currentField.put("type", field.get("type"));
				currentField.put("text", field.get("text"));
				currentField.put("name", field.get("name"));
				currentField.put("view", spinner);
				currentField.put("required", field.get("required"));
				// This list runs parallel to the spinner items, placeholder included, so
				// validateInputs can map the selected position to the value to submit.
				currentField.put("option_value", option_value);
			} else if (((String) field.get("type")).equals("number")) {
				List<String> option_text = new ArrayList<String>();
				List<String> option_value = new ArrayList<String>();

				int index = 0;
				// minValue, maxValue and defaultValue must parse as integers; otherwise
				// NumberFormatException propagates out of cancelAction.
				int min = Integer.parseInt((String) field.get("minValue"));
				int max = Integer.parseInt((String) field.get("maxValue"));
				for (int x = min; x <= max; x++) {
					option_text.add(String.valueOf(x));
					option_value.add(String.valueOf(x));

					// set preset index
					index = Integer.parseInt(defaultValue) - 1;
				}

				String[] spinnerItems = new String[option_text.size()];

				// 建立下拉式選單
				final Spinner spinner = new Spinner(getActivity());

				// 設定下拉Spinner的內容
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item,
						option_text);
				// 設定下拉Spinner的item泡泡排版
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);

				spinner.setSelection(index);

				// 設定Spinner的外框bg
				GradientDrawable drawable = new GradientDrawable();
				drawable.setCornerRadius(15);
				drawable.setStroke(1, Color.GRAY);
				drawable.setColor(Color.WHITE);
				spinner.setBackgroundDrawable(drawable);

				if (readOnly.equals("true")) {
					spinner.setClickable(false);
					spinner.setFocusable(false);
				}
				linearLayout.addView(spinner); // 加入view在linearLayout上

				// 把目前正在處理的方便查詢用的欄位資料儲存起來
				currentField.put("type", field.get("type"));
				currentField.put("text", field.get("text"));
				currentField.put("name", field.get("name"));
				currentField.put("view", spinner);
				currentField.put("required", field.get("required"));
				currentField.put("option_value", option_value);

			} else if (((String) field.get("type")).equals("text")) {
				final EditText editText = new EditText(getActivity());
				editText.setTextSize(getActivity()
						.getResources()
						.getInteger(
								ResourceIds.IntegerRes.lib_add_field_text_size));
				editText.setPadding(10, 10, 10, 10);
				// A null default leaves the box empty. The required check in validateInputs then
				// treats the empty text as missing.
				editText.setText(defaultValue);

				// 設定EditText的外框bg
				GradientDrawable drawable = new GradientDrawable();
				drawable.setCornerRadius(15);
				drawable.setStroke(1, Color.GRAY);
				drawable.setColor(Color.WHITE);
				editText.setBackgroundDrawable(drawable);

				if (readOnly.equals("true")) {
					editText.setClickable(false);
					editText.setFocusable(false);
				}

				linearLayout.addView(editText); // 加入view在linearLayout上

				currentField.put("type", field.get("type"));
				currentField.put("name", field.get("name"));
				currentField.put("text", field.get("text"));
				currentField.put("view", editText);
				currentField.put("required", field.get("required"));

			} else if (((String) field.get("type")).equals("hidden")) {
				// Never added to the layout; it only carries the default value, which
				// validateInputs submits like text.
				final EditText editText = new EditText(getActivity());
				editText.setText(defaultValue);

				currentField.put("type", field.get("type"));
				currentField.put("name", field.get("name"));
				currentField.put("text", field.get("text"));
				currentField.put("view", editText);
				currentField.put("required", field.get("required"));
			} else if (((String) field.get("type")).equals("date")) {
				final TextView dateView = new TextView(getActivity());
				dateView.setPadding(10, 10, 10, 10);

				// 設定TextView的外框bg
				GradientDrawable drawable = new GradientDrawable();
				drawable.setCornerRadius(15);
				drawable.setStroke(1, Color.GRAY);
				drawable.setColor(Color.WHITE);
				dateView.setBackgroundDrawable(drawable);

				currentField.put("type", field.get("type"));
				currentField.put("name", field.get("name"));
				currentField.put("text", field.get("text"));
				currentField.put("minValue", field.get("minValue"));
				currentField.put("maxValue", field.get("maxValue"));
				currentField.put("view", dateView);
				currentField.put("required", field.get("required"));

				// 日期資料預設值
				String[] now = defaultValue.split("-");

				if (now.length == 3) {
					pickedYear = Integer.parseInt(now[0]);
					pickedMonth = Integer.parseInt(now[1]) - 1;
					pickedDay = Integer.parseInt(now[2]);
				} else {
					// today
					Calendar c = Calendar.getInstance();
					pickedYear = c.get(Calendar.YEAR);
					pickedMonth = c.get(Calendar.MONTH);
					pickedDay = c.get(Calendar.DAY_OF_MONTH);
				}

				// The text is unpadded year-month-day with the month back to one-based, and it is
				// exactly what validateInputs submits.
				dateView.setText((pickedYear) + "-" + (pickedMonth + 1) + "-"
						+ pickedDay);

				dateView.setTextSize(getActivity() // 文字大小
						.getResources()
						.getInteger(
								ResourceIds.IntegerRes.lib_add_field_text_size));
				dateView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The dialog writes the picked date into this view through
						// DatePickerFragment's static target.
						DatePickerFragment.newInstance(
								ResourceIds.StringRes.common_alert, dateView)
								.show(getActivity().getSupportFragmentManager(),
										"dialog");
					}
				});
				if (readOnly.equals("true")) {
					dateView.setClickable(false);
					dateView.setFocusable(false);
				}
				linearLayout.addView(dateView);

			} else if (((String) field.get("type")).equals("zipCode")) {
				// groupNames and cityGroups line up by index. Picking a group swaps the city
				// spinner's list for that group's cities.
				AreaCodeLoader areaCodeLoader = new AreaCodeLoader(getActivity());
				final List<String> groupNames = areaCodeLoader.groupNames;
				final List<List<String>> cityGroups = areaCodeLoader.cityGroups;

				// 建立下拉式選單
				final Spinner groupSpinner = new Spinner(getActivity());
				final Spinner citySpinner = new Spinner(getActivity());

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item,
						groupNames.toArray(new String[0]));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				groupSpinner.setAdapter(adapter);
				groupSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							public void onItemSelected(
									AdapterView<?> parent, View view,
									int position, long id) {
								// The spinner also fires this for its first selection after
								// layout, which is how the city spinner gets its initial list.
								List<String> cities = cityGroups.get(position);
								ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
										getActivity(),
										android.R.layout.simple_spinner_item,
										cities.toArray(new String[0]));
								cityAdapter
										.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								citySpinner.setAdapter(cityAdapter);
							}

							public void onNothingSelected(AdapterView<?> parent) {
							}
						});

				// Only the group spinner is locked; the city spinner stays selectable.
				if (field.get("disableCity") != null
						&& field.get("disableCity").toString()
								.equals("true")) {
					groupSpinner.setClickable(false);
					groupSpinner.setFocusable(false);
				}

				LinearLayout spinnerLayer = new LinearLayout(getActivity());
				// The tag is how the copy checkbox recognizes a zip-code pair and copies it
				// spinner by spinner.
				spinnerLayer.setTag(spinnerTag);
				spinnerLayer.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				spinnerLayer.addView(groupSpinner);
				spinnerLayer.addView(citySpinner);

				if (field.get("msg") != null
						&& field.get("msg").toString().length() > 0) {
					TextView textView = new TextView(getActivity());
					textView.setText((String) field.get("msg"));
					linearLayout.addView(textView);
				}

				linearLayout.addView(spinnerLayer);

				currentField.put("type", field.get("type"));
				currentField.put("name", field.get("name"));
				currentField.put("text", field.get("text"));
				currentField.put("view", spinnerLayer);
				currentField.put("required", field.get("required"));
			} else if (((String) field.get("type")).equals("copyCheckbox")) {
				// Both may be comma-separated lists, paired by position: fromId "a,b" with toId
				// "c,d" copies a→c and b→d.
				final String fromKey = (String) field.get("fromId");
				final String toKey = (String) field.get("toId");

				// Takes the title TextView just added for this field and moves it beside the
				// checkbox, so a copyCheckbox needs that title to exist.
				TextView textView = (TextView) linearLayout.getChildAt(linearLayout.getChildCount()-1);
				textView.setPadding(0, 0, 0, 0);
				linearLayout.removeView(textView);

				final CheckBox box = new CheckBox(getActivity());
				box.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if (box.isChecked()
								&& (fromKey != null && toKey != null)) {
							String[] fromKeyArray = fromKey.split(",");
							String[] toKeyArray = toKey.split(",");
							// Lists of different lengths copy nothing. The copy happens only when
							// the click leaves the box checked, and unchecking does not undo it.
							if (fromKeyArray.length == toKeyArray.length) {
								for (int i = 0; i < fromKeyArray.length; i++) {
									String fromKey = fromKeyArray[i];
									String toKey = toKeyArray[i];
									if (QuestionnaireFragment.this.findFieldView(fromKey) instanceof EditText	
											&& QuestionnaireFragment.this.findFieldView(toKey) instanceof EditText) {
										EditText fromEditText = (EditText) QuestionnaireFragment.this.findFieldView(fromKey);
										EditText toEditText = (EditText) QuestionnaireFragment.this.findFieldView(toKey);

										if(fromEditText != null && toEditText != null)
											toEditText.setText(fromEditText
													.getText().toString());
									}
									
									else if (QuestionnaireFragment.this.findFieldView(fromKey) instanceof LinearLayout
											&& QuestionnaireFragment.this.findFieldView(toKey) instanceof LinearLayout) {

										final LinearLayout fromLayout = ((LinearLayout) QuestionnaireFragment.this.findFieldView(fromKey));
										final LinearLayout toLayout = ((LinearLayout) QuestionnaireFragment.this.findFieldView(toKey));

										// 找到來源與目的相同的選單
										if (fromLayout.getTag() != null
												&& fromLayout.getTag().toString().equals(spinnerTag)) {
											// Copying pauses 300 ms after each spinner on a
											// background thread. This gives the group spinner's
											// listener time to load the matching city list before
											// the city position is copied.
											final Thread thread = new Thread() {
												@Override
												public void run() {
													for (int i = 0; i < fromLayout.getChildCount(); i++) {
														if (fromLayout.getChildAt(i) instanceof Spinner
																&& toLayout.getChildAt(i) instanceof Spinner) {

															final Spinner fromSpinner = (Spinner) fromLayout.getChildAt(i);
															final Spinner toSpinner = (Spinner) toLayout.getChildAt(i);

															// A Spinner may only be changed on the UI thread, so
															// each selection is posted there.
															QuestionnaireFragment.this.getActivity().runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	// 從Spinner取值
																	toSpinner.setSelection(fromSpinner.getSelectedItemPosition());
																}
															});

															try {
																Thread.sleep(300);
															} catch (InterruptedException e) {
																e.printStackTrace();
															}
														}
													}
												}
											};

											thread.start();
										}
									}
								}

							}
						}
					}
				});
				
				LinearLayout layout = new LinearLayout(getActivity());
				layout.setPadding(0, getActivity().getResources().getInteger(// 距離上面間隔幾個pixel
						ResourceIds.IntegerRes.lib_add_title_space_top), 0, 0);
				layout.addView(box);
				layout.addView(textView);
				linearLayout.addView(layout);

				currentField.put("type", field.get("type"));
				currentField.put("name", field.get("name"));
				currentField.put("text", field.get("text"));
				currentField.put("view", layout);
				currentField.put("required", field.get("required"));

			} else if (((String) field.get("type")).equals("keepSiteSelect")) {
				// The view entry is filled in asynchronously. Until then validateInputs sees a
				// null view and refuses with a "not ready" toast.
				currentField.put("type", field.get("type"));
				currentField.put("text", field.get("text"));
				currentField.put("name", field.get("name"));
				currentField.put("required", field.get("required"));
				// The callback runs after later fields are built, so it keeps this field's own map.
				final Map<String, Object> keepSiteField = currentField;
				
				// Fetches search sections from the server. The spinner for this field is built
				// from that reply, not from the field's options.
				searchTask = new AccountTask(getActivity(), sessionHelper, "BookSearchModel:BookQueryItems");
				searchTask.addListener(new TaskListener() {

					@SuppressWarnings("unchecked")
					public void onFinished() {
						List<String> labels = new ArrayList<String>();
						List<String> values = new ArrayList<String>();
						if (searchTask.getHandler() != null && searchTask.isSucceeded()) {

							searchItems = ((MultiSectionXmlHandler) searchTask.getHandler()).sections;
				
							for (int i = 0; i < searchItems.size(); i++) {
								Map<String, Object> item = searchItems.get(i);
								String name = (String) item.get("id");
								final String multiSection = (String) item
										.get("multiSection"); // 是否多選

								// Only the section with id "keepsite" supplies the values that
								// validateInputs uses for the selected positions.
								if (!TextUtils.isEmpty(name) && name.equals("keepsite")) {
									keepSiteList = (List<Map<String, String>>) searchItems.get(i).get("item");
								}
								
								
								final List<Map<String, String>> itemList = (List<Map<String, String>>) item.get("item"); // 館選項
								List<String> options = new ArrayList<String>();
								for (Map<String, String> map : itemList) {
									options.add(map.get("text").toString());
								}

								final MultiChoiceSpinner spinnerLayout;
								// Only sections flagged multiSection get a spinner. The null check
								// covers a reply that arrives after the fragment has left its
								// activity.
								if (multiSection != null
										&& multiSection.equals("true")) {
									if (getActivity() != null) {
										spinnerLayout = new MultiChoiceSpinner(getActivity());

										ArrayAdapter<String> adapter = new ArrayAdapter<String>(
												getActivity(),
												android.R.layout.simple_spinner_item,
												options.toArray(new String[0]));
										adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										spinnerLayout.setAdapter(adapter);
										spinnerLayout.setOptions(options, "全部", new MultiChoiceSpinner.SelectionListener() {
											public void onSelectionChanged(boolean[] selectedItems) {
												String text = "";
												if (selectedItems[0]) {
													text = ((String) itemList.get(0).get("value"))
															.toString();
												} else {
													for (int i = 0; i < selectedItems.length; i++) {
														if (selectedItems[i])
															text += ((String) itemList
																	.get(i)
																	.get("value"))
																	.toString() + ",";
													}

												}
												if (text.indexOf(",") >= 0) {
													text = text.substring(0,
															text.length() - 1);
												}
											}
										});

										// With several multi-select sections, the spinner built
										// last is the one validateInputs reads.
										keepSiteField.put("view", spinnerLayout);

										// Because the reply is asynchronous, this spinner is
										// appended after every field built so far. It carries no
										// title of its own here.
										linearLayout.addView(spinnerLayout); // 加入view在linearLayout上

									}
								}
							}
						}
					}
				});				
				
				searchTask.execute();					
				
			} 
			
			fieldViews.add(currentField);
		}

		// The extra select always goes last and is always required.
		if (otherParamId != null && otherParamId.length() > 0) {
			// 此欄位標題
			TextView textView = new TextView(getActivity());
			textView.setText("取書館");
			textView.setTextSize(getActivity() // 文字大小
					.getResources().getInteger(
							ResourceIds.IntegerRes.lib_add_title_text_size));
			textView.setPadding(0, getActivity().getResources().getInteger(// 距離上面間隔幾個pixel
					ResourceIds.IntegerRes.lib_add_title_space_top), 0, 0);
			linearLayout.addView(textView); // 加入view在linearLayout上

			List<String> option_text = new ArrayList<String>();
			List<String> option_value = new ArrayList<String>();

			for (int x = 0; x < otherParamValues.size(); x++) {
				option_text
						.add(otherParamValues.get(x).get("text").toString());
				option_value.add(otherParamValues.get(x).get("value")
						.toString());
			}

			String[] spinnerItems = new String[option_text.size()];

			// 建立下拉式選單
			Spinner spinner = new Spinner(getActivity());
			// 設定下拉Spinner的內容
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					option_text);
			// 設定下拉Spinner的item泡泡排版
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// 設定Spinner的外框bg
			GradientDrawable drawable = new GradientDrawable();
			drawable.setCornerRadius(15);
			drawable.setStroke(1, Color.GRAY);
			drawable.setColor(Color.WHITE);
			spinner.setBackgroundDrawable(drawable);

			spinner.setSelection(0);

			if (readOnly.equals("true")) {
				spinner.setClickable(false);
				spinner.setFocusable(false);
			}

			linearLayout.addView(spinner); // 加入view在linearLayout上

			// 把目前正在處理的方便查詢用的欄位資料儲存起來
			currentField = new HashMap<String, Object>();
			currentField.put("type", "select");
			currentField.put("text", "取書館");
			currentField.put("name", otherParamId);
			currentField.put("view", spinner);
			currentField.put("required", "true");
			currentField.put("option_value", option_value);
			fieldViews.add(currentField);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.removeAllViews();

		view = inflater.inflate(ResourceIds.LayoutRes.cp_hylib_add_template,
				container, false);

		if (title != null) {
			MainTabActivity.setTitleText(title);
			AppConfig.setActionBarTitle(getActivity(), title);
		}

		if (formFields != null) {
			AppConfig.logDebug("data != null");
			cancelAction();
		} else {
			AppConfig.logDebug("data == null");
			// The second colon-separated segment is the target id. With fewer than two segments
			// the blank template is returned and nothing is fetched.
			String[] lines = action.split(":");
			if (lines != null && lines.length >= 2) {
				final String targetId = lines[1];
				// This preferences file records submitted targets, written by submitForm. A match
				// shows a one-time notice instead of loading the form again.
				if (getActivity()
						.getSharedPreferences("QuestionnaireSubmitted", 0)
						.contains(targetId)) {
					new AlertDialog.Builder(getActivity())
							.setTitle("重覆填寫")
							.setCancelable(false)
							.setMessage("您已填寫過，謝謝您！")
							.setPositiveButton(
									ResourceIds.StringRes.common_confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// This fragment is popped before the feedback page for
											// the same target id is pushed.
											getActivity()
													.getSupportFragmentManager()
													.popBackStack();
											FragmentTransaction ft = getActivity()
													.getSupportFragmentManager()
													.beginTransaction();
											Fragment newFragment = new TargetTypeCpFragment();
											Bundle args = new Bundle();
											args.putString("targetType", "cp");
											args.putString("targetId", targetId);
											args.putString("updateMode",
													"updatable");
											args.putString("text", "問卷回饋");
											newFragment.setArguments(args);
											ft.replace(ResourceIds.IdRes2.realtabcontent,
															newFragment);
											ft.setTransition(FragmentTransaction.TRANSIT_NONE);
											ft.addToBackStack(null);
											ft.commit();
										}
									}).show();
				} else {
					// If the task cannot be created or started, the exception is dropped and the
					// form stays empty.
					try {
						AppConfig.logDebug("loadFormData");
						formTask = new BookHoldTask(getActivity(), sessionHelper,
								action);
						formTask.addListener(new FormLoadCallback(this));
						formTask.execute();
					} catch (Exception e) {
					}
				}
			}
		}
		return view;
	}

	@SuppressWarnings("unchecked")
	private boolean validateInputs() {
		queryParams = new ArrayList<Map<String, String>>();
		String alert = "";

		if (fieldViews == null) {
			Toast.makeText(getActivity(), "查詢欄位準備中，請稍後再試",
					Toast.LENGTH_SHORT).show();
			return false;
		}

		AppConfig.logDebug("" + fieldViews.size());

		// 欄位值會沿用到沒有取值的欄位型態
		String fieldValue = null;

		// Extract data for submit
		for (int i = 0; i < fieldViews.size(); i++) {
			Map<String, String> queryParam = new HashMap<String, String>();

			Map<String, Object> field = fieldViews.get(i);
			String fieldType = field.get("type").toString();
			String fieldName = field.get("name").toString();
			String isRequired = field.get("required").toString();
			String fieldTitle = field.get("text").toString();
			// A field with an empty title borrows the previous field's title for its alert text.
			if (fieldTitle.length() == 0 && i > 0 && fieldViews.get(i - 1) != null)
				fieldTitle = fieldViews.get(i - 1).get("text").toString();

			View fieldView = (View) field.get("view");

			// Extract Text
			if (fieldType.equals("text") || fieldType.equals("hidden")) {
				// Hidden fields are read the same way, so their defaults are submitted.
				fieldValue = ((EditText) fieldView).getText().toString();

				AppConfig.logDebug(fieldValue);
				if (isRequired.equals("true")
						&& (fieldValue == null || fieldValue.length() == 0)) {
					alert += "必填欄位:" + fieldTitle + "\n";
				}
			}
			// zipCode
			else if (fieldType.equals("zipCode")) {
				LinearLayout spinnerLayer = ((LinearLayout) fieldView);
				Spinner groupSpinner = (Spinner) spinnerLayer.getChildAt(0);
				Spinner citySpinner = (Spinner) spinnerLayer.getChildAt(1);
				String group = (String) groupSpinner.getAdapter().getItem(
						groupSpinner.getSelectedItemPosition());
				String city = (String) citySpinner.getAdapter().getItem(
						citySpinner.getSelectedItemPosition());
				// A group "G" with city "Name(100)" gives "100~G~Name". A zip-code field is never
				// checked as required.
				fieldValue = city.substring(city.indexOf("(") + 1,
						city.indexOf(")"))
						+ "~"
						+ group
						+ "~"
						+ city.substring(0, city.indexOf("("));
			}
			// keepsiteSelect
			else if (fieldType.equals("keepSiteSelect")) {
				// Keep-site choices never go into queryParams. They become
				// "&parameter=keepsite:<value>" pieces in extraQuery, which only openQueryResult
				// appends.
				fieldValue = "";
				// Reset on each keep-site field, so only the last such field's selections remain.
				extraQuery = "";


				if (fieldView == null) {
					Toast.makeText(getActivity(), "查詢欄位準備中，請稍後再試",
							Toast.LENGTH_SHORT).show();
					return false;
				}

				MultiChoiceSpinner spinnerLayout = (MultiChoiceSpinner) fieldView;

				AppConfig.logDebug("spinnerLayout = "+ spinnerLayout);
				List<Integer> selectedPositionList = spinnerLayout.getSelectedPositionList();
				for (int j = 0; j < selectedPositionList.size(); j++) {
					// Selected positions 0 and 2 give "&parameter=keepsite:" followed by the value
					// of keepSiteList item 0, then the same piece for item 2.
					extraQuery += "&parameter=keepsite:"
							+ keepSiteList
									.get((Integer) selectedPositionList.get(j))
									.get("value").toString();
				}
					
			}
			// Extract Spinner (選單) value
			// select or number
			else if (fieldType.equals("select")
					|| fieldType.equals("number")) {
				Spinner spinnerLayout = (Spinner) fieldView;
				// The lookup goes through option_value, so a placeholder yields "" even though the
				// spinner shows text.
				fieldValue = ((ArrayList<String>) field.get("option_value")).get(spinnerLayout.getSelectedItemPosition());
				
				if (isRequired.equals("true") && TextUtils.isEmpty(fieldValue)) {
					alert += "必填欄位:" + fieldTitle + "\n";
				}
			}

			// Extract Date
			if (fieldType.equals("date")) {
				TextView dateEditText = (TextView) fieldView;
				
				dateEditText.setFocusable(true);
				dateEditText.setFocusableInTouchMode(true);
				
				String dateField = dateEditText.getText().toString();
				fieldValue = dateField;

				// The bounds are checked only for required dates, and a missing date alerts with
				// just the title.
				if (isRequired.equals("true")) {
					if (fieldValue == null || fieldValue.length() == 0) {
						alert += fieldTitle + "\n";
					}
					if (fieldValue != null && fieldValue.length() > 0) {
						String minValue = (String) field.get("minValue");
						String maxValue = (String) field.get("maxValue");
						// Parsing accepts the unpadded month and day that the date view shows. A
						// date equal to a bound passes.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						try {
							Date userDate = sdf.parse(fieldValue);
							if (minValue != null) {
								Date min = sdf.parse(minValue);
								if (min.after(userDate)) {
									alert += fieldTitle + "不能小於" + minValue
											+ "\n";
								}
							}
							if (maxValue != null) {
								Date max = sdf.parse(maxValue);
								if (max.before(userDate)) {
									alert += fieldTitle + "不能大於" + maxValue
											+ "\n";
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Empty values are left out. fieldValue is not reset per field, so a type that reads
			// no value, such as copyCheckbox, re-adds the previous field's value under its own
			// name.
			if (fieldValue != null && fieldValue.length() > 0) {
				queryParam.put("name", fieldName);
				queryParam.put("value", fieldValue);
				queryParams.add(queryParam);
			}
		}

		AppConfig.logDebug(queryParams.toString());

		// The alert dialog below uses title; a missing title is replaced by the error string and
		// stays replaced.
		if (TextUtils.isEmpty(title)) {
			title = getResources().getText(ResourceIds.StringRes.common_error).toString();
		}

		if (alert.length() > 0) {
			new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(alert)
					.setPositiveButton(ResourceIds.StringRes.common_confirm, null)
					.show();
			return false;
		}

		return true;
	}

	@Override
	protected final void loadPage() {
		if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (dialogTitle != null) {
			menu.add(0, 1, 0, "確定").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else if (formFields != null) {
			menu.add(0, 1, 0, "新增").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else {
			menu.add(0, 1001, 0, "送出").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		if (formFields != null) {
			menu.add(0, 2, 0, "取消").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppConfig.logDebug("" + item.getItemId());
		// The item is disabled after a successful check. Only the confirm dialog's cancel button
		// enables it again.
		if (item.getItemId() == 1) { // 新增或查詢
			if (validateInputs()) {
				// 設定查詢按鈕不可用
				item.setEnabled(false);

				// 對話框確認內容
				if (confirmText != null) {
					new AlertDialog.Builder(getActivity())
							.setTitle(dialogTitle)
							.setMessage(confirmText)
							.setNegativeButton(ResourceIds.StringRes.common_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											item.setEnabled(true);
										}
									})
							.setCancelable(false)
							.setPositiveButton(
									ResourceIds.StringRes.common_confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											submitQuery();
										}
									}).show();
				} else if (submitType != null && submitType.equals("query")) {
					openQueryResult();
				} else {
					submitQuery();
				}

			}
		}

		else if (item.getItemId() == 2) { // 取消
			AppConfig.logDebug(getActivity().getSupportFragmentManager()
					.getBackStackEntryCount() + ".");
			getActivity().getSupportFragmentManager().popBackStack();
		}

		else if (item.getItemId() == 1001) { // 送出
			// The fetched-questionnaire path; submitForm needs insertAttrs, which FormLoadCallback
			// sets.
			if (validateInputs()) {
				submitForm();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs the NewBookQuery search in a new list fragment, added to the back stack, with the form
	 * values and any keep-site selections as parameters.
	 */
	private void openQueryResult() {
		// 查詢
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		Fragment newFragment = new TargetTypeListFragment();

		Bundle args = new Bundle();
		args.putString("text", title);
		args.putString("module", "BookSearchModel"); // 要查詢的模組
		args.putString("method", "NewBookQuery"); // 要查詢的動作
		args.putString("searchBox", "false");

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < queryParams.size(); i++) {
			// Values are URL-encoded with spaces as "+": name "t" and value "a b" give
			// "&parameter=t:a+b".
			buffer.append("&parameter=" + (String) queryParams.get(i).get("name") + ":"
					+ URLEncoder.encode(queryParams.get(i).get("value")));
		}

		if (extraQuery != null && extraQuery.length() > 0) {
			buffer.append(extraQuery);
		}

		String action = "BookSearchModel:" + "NewBookQuery"
				+ buffer.toString();
		args.putString("action", action); // 查詢條件
		args.putBoolean("zero", true);
		args.putString("submitType", submitType);

		AppConfig.logDebug(action);

		newFragment.setArguments(args);
		ft.replace(ResourceIds.IdRes2.realtabcontent, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Sends the questionnaire to the module and method named by insertAttrs entry 0. On success it
	 * marks the target as submitted and opens the feedback page.
	 */
	private void submitForm() {
		StringBuffer sbParameter = new StringBuffer();
		for (int i = 0; i < queryParams.size(); i++) {
			sbParameter.append("&parameter=" + (String) queryParams.get(i).get("name") + ":"
					+ URLEncoder.encode(queryParams.get(i).get("value")));
		}
		AppConfig.logDebug("parameter = " + sbParameter.toString() + ", action = " + action);

		AppConfig.logDebug("insertAttrList = " + insertAttrs);

		// Add extra parameters in action list
		String extraParam = "";
		if (extraParams != null) {
			for (int i = 0; i < extraParams.size(); i++) {
				extraParam = extraParam
						+ "&parameter=" + (String) extraParams.get(i).get("name") + ":"
						+ (String) extraParams.get(i).get("value");
			}

		}
		
		// !!! 注意：使用final來修飾以解決變數範圍
		final String submitMethod = insertAttrs.get(0).get("submitMethod");

		String action = (String) insertAttrs.get(0).get("submitModule") + ":"
				+ (String) insertAttrs.get(0).get("submitMethod") + sbParameter.toString() + extraParam;

		AppConfig.logDebug(action);

		submitTask = new AccountUrlTask(getActivity(), UserSession.getInstance(), action, title);
		submitTask.addListener(new TaskListener() {
			public void onFinished() {
				// A status other than "success" shows an error toast and leaves the form in place
				// for another try.
				if (!"success".equals(((StatusXmlHandler) submitTask.getHandler()).status)) {
					Toast.makeText(getActivity(), ResourceIds.StringRes.common_error,
							Toast.LENGTH_SHORT).show();
					return;
				}
				new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage("感謝填寫")
					.setPositiveButton(ResourceIds.StringRes.common_confirm, 
							    new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences sharedPrefer = getActivity().getSharedPreferences(
												"QuestionnaireSubmitted", 0);

										SharedPreferences.Editor editor = sharedPrefer.edit();
										// Keyed by the segment after the first colon of the load
										// action, which onCreateView looks up.
										editor.putBoolean(QuestionnaireFragment.this.action.split(":")[1], true);
										editor.commit();

										// 回上一頁
										getActivity().getSupportFragmentManager().popBackStack();

										FragmentTransaction ft = getActivity()
												.getSupportFragmentManager()
												.beginTransaction();
										
										Fragment newFragment = new TargetTypeCpFragment();
										Bundle args = new Bundle();
										args.putString("targetType", "cp");
										// The feedback page is keyed by the submit method name
										// here, while the duplicate-submission path in
										// onCreateView uses the target id from action.
										args.putString("targetId", submitMethod);
										args.putString("updateMode", "updatable");
										args.putString("text", "問卷回饋");
										newFragment.setArguments(args);						
										
										ft.replace(ResourceIds.IdRes2.realtabcontent, newFragment);										
										ft.setTransition(FragmentTransaction.TRANSIT_NONE);
										ft.addToBackStack(null);
										ft.commit();
									}
								})
					.show();
			}
		});

		submitTask.execute();
	}

	/**
	 * Appends the form parameters to the passed-in action. If key attributes exist it adds the
	 * checked rows' keys; otherwise it adds extraParams. Either result goes to doAction.
	 */
	private void submitQuery() {
		StringBuffer sbParameter = new StringBuffer();
		for (int i = 0; i < queryParams.size(); i++) {
			sbParameter.append("&parameter=" + (String) queryParams.get(i).get("name") + ":"
					+ URLEncoder.encode(queryParams.get(i).get("value")));
		}
		AppConfig.logDebug(sbParameter.toString());

		if (keyAttributes != null) {

			StringBuffer sbAttributesDatas = new StringBuffer();
			sbAttributesDatas.append("&parameter=");

			AppConfig.logDebug("KeyAttribute = " + keyAttributes);

			// All key attributes share the single "&parameter=" added above. Each key is followed
			// by the comma-joined values of the checked rows. For key "id", checkedStates
			// [true,false,true] and row ids 7, 8, 9, the result is "&parameter=id:7,9".
			// checkedStates[j] must line up with rows[j].
			for (int i = 0; i < keyAttributes.size(); i++) {

				sbAttributesDatas.append((String) keyAttributes.get(i) + ":");
				AppConfig.logDebug(checkedStates.toString());

				boolean first = true;
				for (int j = 0; j < checkedStates.length; j++) {
					if (checkedStates[j] == true) {
						if (first) {
							sbAttributesDatas.append(rows.get(j).get(
									keyAttributes.get(i)));
							first = false;
						} else {
							sbAttributesDatas.append(","
									+ rows.get(j).get(keyAttributes.get(i)));
						}
						AppConfig.logDebug(keyAttributes.get(i));
						AppConfig.logDebug(rows.get(j).get(keyAttributes.get(i))
								+ "");
					}
				}
			}

			AppConfig.logDebug(sbAttributesDatas.toString());

			// Here extraParams is not appended; only the form values and the key attribute values
			// are.
			String action = this.action + sbParameter.toString()
					+ sbAttributesDatas.toString();

			AppConfig.logDebug(action);

			doAction(action, title);
		} else {
			// Add extra parameters in action list
			String extraParam = "";
			if (extraParams != null) {
				for (int i = 0; i < extraParams.size(); i++) {
					extraParam = extraParam
							+ "&parameter="
							+ (String) extraParams.get(i).get("name")
							+ ":"
							+ (String) extraParams.get(i).get("value");
				}
			}

			String action = this.action + sbParameter.toString() + extraParam;
			AppConfig.logDebug(action);

			doAction(action, title);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStop and onDestroy both call this; a task that has finished is skipped.
		cancelTasks();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTasks();
	}

	private void cancelTasks() {
		if (formTask != null
				&& formTask.getStatus() != AsyncTask.Status.FINISHED) {
			// cancel(true) also interrupts a running task, and a cancelled task does not reach its
			// normal completion step.
			formTask.cancel(true);
		}
		if (submitTask != null
				&& submitTask.getStatus() != AsyncTask.Status.FINISHED) {
			submitTask.cancel(true);
		}
		if (searchTask != null && 
				searchTask.getStatus() != AsyncTask.Status.FINISHED) {
			searchTask.cancel(true);
		}
	}

	/**
	 * Static, so every instance and every date field shares one value. The dialog opens on
	 * whichever date was last built or picked, not the clicked field's own text.
	 */
	static int pickedYear;
	static int pickedMonth;
	static int pickedDay;

	public static final class DatePickerFragment extends DialogFragment {

		/**
		 * Static and set by newInstance, so the date picked goes to the view passed in the most
		 * recent newInstance call.
		 */
		static TextView targetView;

		public static DatePickerFragment newInstance(int title, View view) {
			DatePickerFragment frag = new DatePickerFragment();
			Bundle args = new Bundle();
			args.putInt("title", title);
			frag.setArguments(args);
			targetView = ((TextView) view);

			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// pickedYear, pickedMonth, pickedDay 此為全域變數(static)
			return new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int month, int day) {
							pickedYear = year;
							pickedMonth = month;
							pickedDay = day;

							targetView.setText(year + "-" + (month + 1) + "-"
									+ day);
						}
					}, pickedYear, pickedMonth, pickedDay);
		}

	}
	
	/**
	 * For each comma-separated name it finds the field, sets its view and the child before it (its
	 * title) to the visibility, and sets required to match. With children [title A, input A, title
	 * B, input B], hiding B affects children 2 and 3.
	 */
	static void setFieldVisibility(QuestionnaireFragment frag, String readFromCollector, LinearLayout linearLayout,
			int visibility) {
		if (readFromCollector != null && readFromCollector.length() > 0) {
			String[] ss = readFromCollector.split(",");
			for (int i = 0; i < ss.length; i++) {
				String name = ss[i];
				Map<String, Object> field = null;
				if (frag.fieldViews != null && name != null)
					for (Map<String, Object> outer : frag.fieldViews) {
						if (outer.get("name") != null && name.equals(outer.get("name").toString())) {
							field = outer;
							break;
						}
					}

				if (field == null)
					continue;
				View view = (View) field.get("view");

				// 隱藏另一選單
				if (view != null) {
					// 找不到時取最後一個子元件
					int idx = linearLayout.getChildCount() - 1;
					for (int j = 0; j < linearLayout.getChildCount(); j++) {
						if (view == linearLayout.getChildAt(j)) {
							idx = j - 1;
							break;
						}
					}

					linearLayout.getChildAt(idx).setVisibility(visibility);
					view.setVisibility(visibility);

					// Showing a field marks it required even if it was optional before it was
					// hidden.
					if (visibility == View.GONE || visibility == View.INVISIBLE)
						field.put("required", "false");
					else
						// 恢復選單時同時恢復required
						field.put("required", "true");
				}
			}
		}
	}	
	
	
	/**
	 * Returns the view of the first field map whose name matches, or null when there is no match
	 * or the view is not built yet.
	 */
	View findFieldView(String constraint) {
		View view  = null;
		if (fieldViews != null && constraint != null)
			for (Map<String, Object> outer : fieldViews) {
				if (outer.get("name") != null && constraint.equals(outer.get("name").toString())){
					
					view = (View)outer.get("view");
					break;
				}
			}
			
		return view;
	}	


}
