/*
 * A Spinner that opens a multi-choice dialog instead of a drop-down and shows the chosen items as
 * one comma-separated line. setOptions must run first; it fixes the item list and the checked
 * array, and it starts with the first item checked. The dialog edits that array in place. Closing
 * it by OK or by cancelling goes through onCancel, which makes sure at least one item is checked,
 * rebuilds the displayed text and notifies the listener.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * 多選的Spinner
 */
public final class MultiChoiceSpinner extends Spinner
    implements DialogInterface.OnCancelListener, DialogInterface.OnMultiChoiceClickListener
{
	/**
	 * Receives the live checked array, not a copy, so later dialog clicks change the array the
	 * listener holds.
	 */
	public interface SelectionListener
	{
        void onSelectionChanged(boolean[] paramArrayOfBoolean);
	}
	
	// 內容項
    private List<String> items;
    // 預設文字
    private String defaultText;
	// 選中狀態
    private boolean[] checked;
	// 對話框
    AlertDialog.Builder dialogBuilder;
	// 配接器
    private ArrayAdapter<String> adapter;
	// 選擇改變通知
    private SelectionListener listener;

    public MultiChoiceSpinner(Context paramContext)
    {
        super(paramContext);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
        // Called by the dialog for each tap, updating the shared array at once; the displayed text
        // changes only in onCancel.
        if (isChecked)
            this.checked[which] = true;
        else
            this.checked[which] = false;
    }

    @Override
    public final void onCancel(DialogInterface paramDialogInterface)
    {
        // Also reached by tapping outside the dialog or pressing back, so every close takes this
        // path.
        boolean allUnselected = true;
        for (int i = 0; i < this.items.size(); i++)
        {
            if (this.checked[i])
            {
                allUnselected = false;
            }
        }

        // If nothing is left checked, the first item is checked again, so the spinner never ends
        // with an empty selection.
        if (allUnselected) {// 完全沒選則選取第一項
            checked[0] = true;
        }

        // refresh text on spinner
        StringBuffer spinnerBuffer = new StringBuffer();
        boolean someUnselected = false;
        for (int i = 0; i < this.items.size(); i++)
        {
            if (this.checked[i])
            {
                spinnerBuffer.append(this.items.get(i));
                spinnerBuffer.append(", ");
            }
            else
            {
                someUnselected = true;
            }
        }

        String spinnerText;
        // When every item is checked the default text is shown instead of the full list, e.g. A,
        // B, C all checked shows defaultText.
        if (someUnselected) {// 部分有選 要設定文字
            spinnerText = spinnerBuffer.toString();
            // Removes the trailing ", ", e.g. A and C checked gives "A, C, " which becomes "A, C".
            if (spinnerText.length() > 2)
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
        } else {// 全部選取就設定預設文字
            spinnerText = this.defaultText;
        }
        this.adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, new String[] { spinnerText });
        setAdapter(this.adapter);

        // The listener must not be null here; it is called on every close, even if nothing
        // changed.
        this.listener.onSelectionChanged(this.checked);
    }

    @Override
    public final boolean performClick()
    {
        // A new builder is made on each click, and the checked array it is given shows the current
        // state when the dialog opens.
        this.dialogBuilder = new AlertDialog.Builder(getContext());
        AlertDialog.Builder builder = this.dialogBuilder;
        List<String> list = this.items;
        CharSequence[] arrayOfStrings = list.toArray(new CharSequence[list.size()]);
        boolean[] arrayOfBoolean = this.checked;
        builder.setMultiChoiceItems(arrayOfStrings, arrayOfBoolean, this);
        // The positive button cancels instead of dismissing so that onCancel is the single point
        // where the selection is applied.
        this.dialogBuilder.setPositiveButton(17039370, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface paramDialogInterface, int paramInt)
            {
                paramDialogInterface.cancel();
            }
        });
        this.dialogBuilder.setOnCancelListener(this);
        this.dialogBuilder.show();
        return true;
    }

    public final void setOptions(List<String> options, String defaultText, SelectionListener listener)
    {
        this.items = options;
        this.defaultText = defaultText;
        this.listener = listener;
        // options must be non-empty, because index 0 is checked as the default.
        this.checked = new boolean[options.size()];
        // 選取第一項作為預設
        this.checked[0] = true;

        this.adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, new String[] { defaultText });
        setAdapter(this.adapter);
    }

    public final List<Integer> getSelectedPositionList()
    {
        // Returns indexes in ascending order, e.g. A and C checked gives [0, 2].
        ArrayList<Integer> selectedList = new ArrayList();
        for (int i = 0; i < this.items.size(); i++) {
            if (this.checked[i]) {
                selectedList.add(i);
            }
        }
        return (List<Integer>)selectedList;
    }
}
