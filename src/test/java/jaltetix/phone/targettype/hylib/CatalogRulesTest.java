/*
 * Checks that BookDetailResult, used as a SAX handler, turns reply XML into its fields and into
 * lists that several names share. It also checks that the catalogue screens act on those replies:
 * a chosen sort holds on later pages, a batch action sends only the checked rows, and a lending
 * refusal shows the message from the reply. Each parse builds a fresh result and parser, so the
 * replies never share state. The UI tests start from AppStarter.main() after LoggedOutTest has
 * logged the static session out, then act through Screen helpers and confirm each dialog with its
 * positive button before the next step.
 */
package jaltetix.phone.targettype.hylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import jaltetix.phone.adapter.list.ListPageAdapter;
import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;
import jaltetix.phone.model2.BookDetailResult;

import org.junit.Test;

/** The rules the catalogue jobs rest on: the reply vocabulary, the paging and sort parameters, batch keys, lending refusals. */
public class CatalogRulesTest extends LoggedOutTest {

    /**
     * One reply per shape: a list with list-level settings and two rows, a form with tabs, and
     * bare scalar children of the root. The second row of the list reply is nearly empty, so the
     * assertions can show that per-row lists still get an entry for it.
     */
    @Test
    public void bookDetailResultReadsEachReplyShapeUnderEveryNameItsCallersUse() throws Exception {
        // The first row carries every per-row part: attributes, data, a param, a batchNote and an
        // action holding a field with an option. The second row has only data, which checks that
        // indexes stay aligned when a row lacks those parts.
        BookDetailResult list = parse("<Result><totalCount>24</totalCount><resId>RS1</resId>"
                + "<column name='title' type='title'/><column name='due' label='到期日'/>"
                + "<sort name='題名' paramName='title'/><locations name='館藏地' defaultValue='M'><location text='總館' value='M'/></locations>"
                + "<batchActions><batchAction name='續借' submitModule='R' submitMethod='Renew' confirmText='?'><key name='barcode'/></batchAction></batchActions>"
                + "<setting name='通知天數' submitModule='R' submitMethod='Set'><option text='1 天'/><option text='3 天'/></setting>"
                + "<regions parameterName='pickupSite'><region value='N' region='1' text='北區'/></regions>"
                + "<row targetType='hylib' method='GetBookDetail'><data name='title'>A</data><param name='id' value='1'/>"
                + "<batchNote disabled='true' disabledMessage='逾期'/><action name='續借' module='R' method='Renew'><param name='barcode' value='C1'/>"
                + "<field name='note' type='text'><option text='x' value='1'/></field></action></row>"
                + "<row><data name='title'>B</data></row></Result>");
        assertEquals(24, list.totalCount);
        assertEquals("RS1", list.resId);
        // Each column feeds three parallel lists: keyNames takes label, fieldNames takes name, and
        // fieldTypes takes type. A missing label is read as an empty string but a missing type as
        // null, so the title column gives "" and the due column gives null.
        assertEquals("[, 到期日]|[title, due]|[title, null]", list.keyNames + "|" + list.fieldNames + "|" + list.fieldTypes);
        // Reference equality: each pair of names points at one list object, so whatever a caller
        // adds under one name shows under the other.
        assertTrue(list.fieldLabels == list.keyNames && list.fieldKeys == list.fieldNames && list.fieldStyles == list.fieldTypes);
        assertEquals("title", list.sortItems.get(0).get("paramName"));
        assertEquals("M|總館", list.locationInfo.get("defaultValue") + "|" + list.locationItems.get(0).get("text"));
        // The key children of a batchAction are gathered into its "param" list by name only.
        assertEquals("[barcode]", list.batchActions.get(0).get("param").toString());
        assertEquals("Renew", list.batchInfo.get(0).get("submitMethod"));
        // A setting without a defaultValue attribute reports "0". Its options map each text to its
        // position in the document: the first option maps to 0 and the second to 1.
        assertEquals("0|{1 天=0, 3 天=1}", list.settingInfo.get("defaultValue") + "|" + list.settingOptions);
        assertEquals("pickupSite|北區", list.otherParam.get("parameterName") + "|" + list.regionItems.get(0).get("text"));
        assertEquals(2, list.listRows.size());
        // The second row has no targetType and reads as null, yet rowAttributes still holds an
        // entry at index 1.
        assertNull(list.rowAttributes.get(1).get("targetType"));
        // A row without a batchNote gets an empty map, so batchNote.get(i) always matches
        // listRows.get(i).
        assertEquals("true|逾期|{}", list.batchNote.get(0).get("disabled") + "|" + list.batchNote.get(0).get("disabledMessage")
                + "|" + list.batchNote.get(1));
        // In the same way, a row without params gets an empty list rather than being skipped.
        assertEquals("[[{name=id, value=1}], []]", list.itemParams.toString());
        Map<?, ?> action = (Map<?, ?>) ((List<?>) list.itemActions.get(0)).get(0);
        // An action without a type attribute is read as "normal". Its param children become
        // name/value maps in document order.
        assertEquals("normal|[{name=barcode, value=C1}]", ((Map<?, ?>) action.get("itemAction")).get("type") + "|" + action.get("param"));
        Map<?, ?> field = (Map<?, ?>) ((List<?>) action.get("field")).get(0);
        // Absent field attributes take defaults: defaultValue becomes an empty string, and
        // readonly and required become "false". Option children keep both text and value.
        assertEquals("|false|false|[{text=x, value=1}]", ((Map<?, ?>) field.get("field")).get("defaultValue") + "|"
                + ((Map<?, ?>) field.get("field")).get("readonly") + "|" + ((Map<?, ?>) field.get("field")).get("required") + "|" + field.get("option"));
        // The actions of the first row are the detail-level action list itself, not a copy.
        assertTrue("the detail's actions are the first row's", list.actionList == list.itemActions);
        assertEquals(1, list.extraRows.size());

        // A form reply puts its tabs inside the form element. The second tab has no text
        // attribute, and its only field is hidden.
        BookDetailResult form = parse("<Result><form name='申請' submitModule='R' submitMethod='Apply' submitType='query'>"
                + "<tabs text='類別'><tab text='個人'><field name='a' type='text'/></tab><tab><field name='b' type='hidden'/></tab></tabs></form>"
                + "<row><data name='t'>x</data></row></Result>");
        // All five names refer to a single list, so the form's submit attributes can be reached
        // under any of them.
        assertTrue(form.tabInfos == form.bookList && form.bookList == form.actions && form.actions == form.submitInfos
                && form.submitInfos == form.insertAttributes);
        assertEquals("Apply|query|類別", form.tabInfos.get(0).get("submitMethod") + "|" + form.submitItems.get(0).get("submitType")
                + "|" + form.tabListAttributes.get("text"));
        // A tab without a text attribute yields an empty string, not null, in its tab_attr map.
        assertEquals("個人|", ((Map<?, ?>) form.tabList.get(0).get("tab_attr")).get("text") + "|"
                + ((Map<?, ?>) form.tabList.get(1).get("tab_attr")).get("text"));
        assertEquals(2, form.tabList.size());
        assertEquals("rows without params give no itemParams, a first row without actions no actionList", "[]|null",
                form.itemParams + "|" + form.actionList);

        // The message child maps to resultMsg and content to resultData. The holdId inside the row
        // must not replace the root-level -1.
        BookDetailResult scalars = parse("<Result><holdId>-1</holdId><errorMessage>逾期</errorMessage><barcode>C1</barcode>"
                + "<returnDate>2026-01-01</returnDate><holdInfo>fail</holdInfo><operationHint>h</operationHint><serverUrl>u</serverUrl>"
                + "<message>success</message><content>a\\nb</content><row><holdId>9</holdId></row></Result>");
        // In the Java source, content holds a literal backslash followed by n, and resultData
        // keeps both characters as written.
        assertEquals("-1|逾期|C1|2026-01-01|fail|h|u|success|a\\nb", String.join("|", scalars.holdId, scalars.errorMessage, scalars.barcode,
                scalars.returnDate, scalars.holdInfo, scalars.operationHint, scalars.serverUrl, scalars.resultMsg, scalars.resultData));
        // The totalCount nested inside another element is ignored, so the field keeps its default
        // of 0.
        assertEquals("only the root's children are scalars", 0, parse("<Result><x><totalCount>3</totalCount></x></Result>").totalCount);
    }

    /**
     * Parses the given string with a new BookDetailResult as the handler and returns that handler
     * once the document has been read.
     */
    private static BookDetailResult parse(String xml) throws Exception {
        BookDetailResult result = new BookDetailResult();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // A namespace-aware parser reports local names to the handler as well as qualified names.
        factory.setNamespaceAware(true);
        // Encoding to UTF-8 bytes keeps the Chinese text intact, because an XML stream with no
        // declaration is read as UTF-8.
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), result);
        return result;
    }

    /**
     * The first half runs a search that yields 24 hits over more than one page, sorts it through
     * the dialog's two spinners, and checks that both pages follow the chosen order. The second
     * half confirms a sort dialog on a list that offers no sort choices and expects a fresh page
     * listing the new books.
     */
    @Test
    public void theSortChosenForASearchHoldsOnItsLaterPagesAndAListWithoutSortsResubmitsPlainly() throws Exception {
        MainTabActivity main = AppStarter.main();
        View home = AppStarter.tab(main, "search").getView();
        Screen.type(home, R.id.search_edit, "978");
        Screen.tap(home, R.id.search_btn);
        assertEquals("共24筆", main.getSupportActionBar().getSubtitle());
        Screen.select(main, "排序選項");
        List<Spinner> sort = Screen.all(Screen.dialog().getWindow().getDecorView(), Spinner.class);
        // The sort is chosen by spinner position. The assertions below show that these positions
        // give publication years in descending order.
        sort.get(0).setSelection(2);
        sort.get(1).setSelection(1);
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        List<String> years = years(main);
        // Swiping the list up loads the next page, so the second call to years() sees the rows
        // that were added.
        CatalogJobsTest.swipeUp(AppStarter.shown(main).getView().findViewById(R.id.listView));
        years.addAll(years(main));
        // 24 matches the subtitle count, which proves the second page was fetched with the sort
        // still applied rather than reset.
        assertEquals(24, years.size());
        List<String> descending = new ArrayList<>(years);
        // A reverse string sort works as a year order because every entry has the same label
        // prefix and a year of the same width.
        descending.sort(java.util.Collections.reverseOrder());
        assertEquals(descending, years);

        AppStarter.tab(main, "newbooks");
        // Confirms the new-book query form with its default values, which opens the list page.
        Screen.select(main, "確定");
        TargetTypeListFragment newBooks = Screen.shown(main, TargetTypeListFragment.class);
        Screen.select(main, "排序選項");
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        // Even with no sort choices, the positive button resubmits the query and pushes a new
        // fragment instead of reusing the old one.
        assertTrue("a new page", Screen.shown(main, TargetTypeListFragment.class) != newBooks);
        assertEquals("科學人雜誌|Python 資料分析實戰|Java 程式設計入門|機器學習導論|小王子", Screen.titles(main));
    }

    /**
     * Collects the year lines from the list on screen, keeping only the text that starts with the
     * publication-year label.
     */
    private static List<String> years(MainTabActivity main) {
        List<String> years = new ArrayList<>();
        for (String each : Screen.texts(AppStarter.shown(main).getView().findViewById(R.id.listView)))
            if (each.startsWith("出版年:")) years.add(each);
        return years;
    }

    /**
     * Logs in on the loans tab, then renews row 1 alone, then rows 0 and 1 together. The second
     * run shows per-copy results in a single message: row 0 succeeds, while the copy renewed a
     * moment earlier is now refused.
     */
    @Test
    public void aBatchActionSendsTheKeysOfTheCheckedRowsOnly() throws Exception {
        MainTabActivity main = AppStarter.main();
        Screen.login((LoginFragment) AppStarter.tab(main, "loans"), "E523456789", "reader");
        Screen.agreeToTheUseStatement();
        renew(main, 1);
        assertTrue(Screen.message(), Screen.message().matches("續借成功：程式設計叢書 第 7 冊（新到期日 .*）。"));
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        renew(main, 0, 1);
        assertTrue(Screen.message(), Screen.message().matches("續借成功：程式設計叢書 第 5 冊（新到期日 .*）。無法續借：程式設計叢書 第 7 冊。"));
    }

    /**
     * Checks each given row, fires the batch action from the action mode menu, and confirms it.
     */
    private static void renew(MainTabActivity main, int... rows) {
        ListView loans = AppStarter.shown(main).getView().findViewById(R.id.listView);
        ListPageAdapter adapter = (ListPageAdapter) loans.getAdapter();
        // Each row is checked by clicking the checkbox on the row view the adapter returns for
        // that index.
        for (int row : rows) adapter.getView(row, null, loans).findViewById(R.id.checkBox).performClick();
        // The call uses adapter.actionMode, which the checks above must already have started, so
        // at least one row has to be passed.
        adapter.actionMode.getMenu().performIdentifierAction(1, 0);
        Screen.press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Scanning a copy that is on loan or a barcode with no record is refused at once. An available
     * copy opens its detail, and only sending the borrow request from there brings the refusal for
     * the overdue reader.
     */
    @Test
    public void lendingIsRefusedForACopyOutForAnUnknownBarcodeAndForAReaderWithOverdueBooks() throws Exception {
        MainTabActivity main = AppStarter.main();
        Screen.login((LoginFragment) AppStarter.tab(main, "borrow"), "A123456789", "1234");
        Screen.agreeToTheUseStatement();
        CatalogJobsTest.scan(main, AppStarter.shown(main).getView(), "C004-1");
        assertEquals("此冊目前借出，無法借閱。", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        CatalogJobsTest.scan(main, AppStarter.shown(main).getView(), "X999");
        assertEquals("查無資料", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);

        View detail = CatalogJobsTest.scan(main, AppStarter.shown(main).getView(), "C002-2");
        Screen.tap(detail, R.id.btn_send_borrow_query);
        assertEquals("您有逾期未還的圖書，暫停借閱", Screen.message());
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        // After that refusal the scanner page is shown again.
        Screen.shown(main, BorrowScannerFragment.class);
    }
}
