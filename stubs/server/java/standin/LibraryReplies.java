/*
 * Answers the library service's reader actions and paths with fixed XML replies, built as strings
 * by the small helpers at the end (el, text, root, result, field, option). The readers are seeded
 * once in a static initializer and kept in a shared static map. Login matches the id without
 * regard to case and the password exactly, then counts the login and makes the token from an MD5
 * of id and count. Later handlers find the reader again from the id and pw parameters the request
 * carries. Applications, answers, card opens and statistics pile up in static fields for as long
 * as the process runs. register has to run after the other /lp pages are registered, because it
 * takes over the existing /lp route and hands every non-portal page to it.
 */
package standin;

import static standin.StandInServer.esc;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;
import standin.StandInServer.Route;

/**
 * The stand-in's replies for the library service (data_source): readers, login, forms, catalogue, loans and reservations.
 * This file holds the reader side: login and its texts, the reader's functions, the server-described forms and their
 * submits, the text blocks, the library card report, statistics, and the portal login page (LoginFragment2). Replies
 * to a BookHoldTask use BookDetailResult's vocabulary; the rest use the Root/Msg shapes their parsers read.
 */
final class LibraryReplies {

    /** A reader of the library: the login checks id and password against these. */
    static final class Reader {
        final String id, password, name, maskName, code, readerId, phone, email;
        String token, alert;
        int logins;
        /** Portal messages: id, title, date; a long press deletes one. */
        final List<String[]> messages = new ArrayList<>();
        /** Loans, reservations and their histories (LibraryCatalog). */
        final List<LibraryCatalog.Entry> loans = new ArrayList<>(), reservations = new ArrayList<>(),
                loanHistory = new ArrayList<>(), reserveHistory = new ArrayList<>();
        /** Collection categories and their book ids; the default pick-up branch; the notice setting (an option index). */
        final Map<String, List<String>> collections = new LinkedHashMap<>();
        String defaultSite = "M";
        int noticeIndex = 1;

        Reader(String id, String password, String name, String code, String readerId, String phone, String email) {
            this.id = id;
            this.password = password;
            this.name = name;
            this.maskName = name.charAt(0) + "*" + name.substring(2);
            this.code = code;
            this.readerId = readerId;
            this.phone = phone;
            this.email = email;
        }
    }

    static final Map<String, Reader> readers = new LinkedHashMap<>();
    /** Registration applications and questionnaire answers sent in, in order. */
    static final List<Map<String, String>> applications = new ArrayList<>(), answers = new ArrayList<>();
    static int cardOpens;
    static final Map<String, Integer> statistics = new LinkedHashMap<>();

    static {
        add(new Reader("A123456789", "1234", "王小明", "2026000001", "R001", "0912345678", "ming@example.tw"));
        add(new Reader("B223456789", "abcd", "林美華", "2026000002", "R002", "0922333444", "mei@example.tw"));
        add(new Reader("S1234567", "csu2026", "陳大同", "2026000003", "R003", "0933555666", "tung@example.tw"));
        add(new Reader("C323456789", "reader", "張書蟲", "2026000004", "R004", "0944777888", "chang@example.tw"));
        add(new Reader("D423456789", "reader", "李閱讀", "2026000005", "R005", "0955999000", "lee@example.tw"));
        add(new Reader("E523456789", "reader", "吳愛書", "2026000006", "R006", "0966111222", "wu@example.tw"));
        readers.get("A123456789").messages.add(new String[] { "M1", "預約書已到館，請於 7 日內取書", "2026/03/02" });
        readers.get("A123456789").messages.add(new String[] { "M2", "您借閱的《資料結構》將於 3 日後到期", "2026/03/05" });
        readers.get("A123456789").messages.add(new String[] { "M3", "本館 3/15 起週一休館", "2026/03/08" });
    }

    private static void add(Reader reader) {
        readers.put(reader.id, reader);
    }

    static void register(StandInServer server) {
        server.action("ReaderInfoModel:ReaderLogin", LibraryReplies::login);
        server.action("ReaderInfoModel:AppLogin", request -> Reply.xml(root("success",
                message("webpac.AppLogin.idHint", "請輸入借閱證號或身分證號")
                        + message("webpac.AppLogin.pwdHint", "請輸入密碼（預設為生日月日四碼）")
                        + message("webpac.AppLogin.btnLink.Message", "忘記密碼？")
                        + message("webpac.AppLogin.btnLink.Url", "http://localhost:8089/forget_pw.html")
                        + message("webpac.AppLogin.Message", "請以本館借閱證登入，查詢借閱與預約紀錄。"), "")));
        server.action("ReaderInfoModel:BookPickup", request -> Reply.xml(result(
                text("serverUrl", "預約書到館後，請於 7 日內攜帶借閱證至取書館取書。"))));
        server.action("ReaderInfoModel:userInfoFunctions", LibraryReplies::userInfoFunctions);
        server.action("BookSearchModel:ReaderRegistrationForm", request -> Reply.xml(result(registrationForm())));
        server.action("ReaderInfoModel:ReaderRegistration", LibraryReplies::registration);
        server.action("BookSearchModel:NewBookQueryItems", request -> Reply.xml(result(newBookQueryForm())));
        server.action("BookSearchModel:BookQueryItems", request -> Reply.xml(queryItems()));
        server.action("QuestionnaireModel:Survey2026", request -> Reply.xml(result(surveyForm())));
        server.action("QuestionnaireModel:SurveyAnswer", LibraryReplies::surveyAnswer);
        server.action("ReaderInfoModel:GetLibraryCardText", request -> Reply.xml(textBlock(
                "本證僅限本人使用，請勿轉借他人。\\n遺失請儘速至各分館辦理掛失。")));
        server.action("ReaderOperationsModel:GetBorrowBookText", request -> Reply.xml(textBlock(
                "請掃描書背條碼，借出後請至自助消磁區消磁。\\n每人可借 20 冊，借期 28 天。")));
        server.action("ReaderOperationsModel:openDigitalLibraryCard", LibraryReplies::openCard);
        server.path("/stat", LibraryReplies::statistic);
        server.path("/library/survey", request -> Reply.xml(surveyCatalog()));
        // The portal login (LoginFragment2) reads an LP page: /lp with targetId=portal is answered
        // here, every other /lp page by the content replies registered before.
        final Route contentPages = server.route("/lp");
        server.path("/lp", request -> "portal".equals(request.get("targetId")) ? portalPage(request)
                : contentPages == null ? Reply.status(404, "no lp pages") : contentPages.handle(request));
        server.path("/portal/delete", LibraryReplies::deleteMessage);
        LibraryCatalog.register(server);
    }

    /** The reader whose id and password the request carries (the app adds &id=..&pw=..), or null. */
    static Reader reader(String id, String password) {
        if (id == null) return null;
        for (Reader each : readers.values())
            if (each.id.equalsIgnoreCase(id.trim()) && each.password.equals(password)) return each;
        return null;
    }

    static Reader reader(Request request) {
        return reader(request.get("id"), request.get("pw"));
    }

    private static Reply login(Request request) throws Exception {
        String id = request.get("id", "");
        boolean known = false;
        for (Reader each : readers.values()) known |= each.id.equalsIgnoreCase(id.trim());
        Reader reader = reader(request);
        if (reader == null)
            return Reply.xml(root("fail", "", known ? "密碼錯誤，請重新輸入。" : "查無此借閱證號：" + id));
        reader.logins++;
        reader.token = md5(reader.id + ":" + reader.logins).substring(0, 16);
        int[] counts = LibraryCatalog.noticeCounts(reader);
        String alert = reader.alert != null ? reader.alert
                : counts[0] + counts[2] == 0 ? "" : "您有 " + counts[0] + " 本書即將到期，" + counts[2] + " 本預約書已到館。";
        String body = text("tokenId", reader.token) + text("readerCode", reader.code) + text("readerId", reader.readerId)
                + text("maskReaderCode", reader.code.substring(0, 4) + "****" + reader.code.substring(8))
                + (alert.isEmpty() ? "" : text("alertMsg", alert)) + text("phoneNumber", reader.phone) + text("homeNumber", "")
                + text("email", reader.email) + text("Msg", "登入成功")
                + el("BookDeadlineList", null, "count", "" + counts[0]) + el("BookClaimList", null, "count", "" + counts[1])
                + el("BookArrive", null, "count", "" + counts[2]);
        return Reply.xml(el("Root", body, "status", "success", "readerName", reader.name, "maskReaderName", reader.maskName));
    }

    /** The reader's functions: each row opens one of the reader's lists; the Logout row becomes the "Hi~" header. */
    private static Reply userInfoFunctions(Request request) {
        Reader reader = reader(request);
        if (reader == null) return Reply.xml(result(text("totalCount", "0")));
        String[][] functions = { { "借閱中書目", "LendBookList" }, { "預約中書目", "UserReserveList" },
                { "借閱歷史", "LendfileHistoryList" }, { "預約歷史", "ReserveHistoryList" },
                { "通知設定", "notificationFunctions" }, { "帳號登出", "Logout" } };
        StringBuilder rows = new StringBuilder();
        for (String[] each : functions) {
            int count = LibraryCatalog.listSize(reader, each[1]);
            rows.append(el("row", data("functionName", each[0]) + (count < 0 ? "" : data("count", "" + count)),
                    "targetType", "Logout".equals(each[1]) ? null : "hylib", "module", "ReaderInfoModel",
                    "method", each[1], "needLogin", "true"));
        }
        return Reply.xml(result(text("totalCount", "" + functions.length) + column("functionName", "", "title")
                + column("count", "", "bubble") + rows));
    }

    /** The card application: two tabs of fields, one of each type the form builds. */
    private static String registrationForm() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String general = field("identity", "select", "申請身分", "defaultValue", "general",
                option("一般民眾", "general", null, "school") + option("學生", "student", "school", null))
                + field("school", "text", "學校名稱")
                + field("name", "text", "姓名", "required", "true")
                + field("sex", "select", "性別", null, null, option("男", "M", null, null) + option("女", "F", null, null))
                + field("children", "number", "同住家庭人數", "minValue", "1", "maxValue", "8", "defaultValue", "2")
                + field("birthday", "date", "出生日期", "required", "true", "minValue", "1900-01-01", "maxValue", today)
                + field("formType", "hidden", "", "defaultValue", "online")
                + field("homeArea", "zipCode", "戶籍地區", "msg", "請選擇縣市及鄉鎮區")
                + field("homeAddress", "text", "戶籍地址", "required", "true")
                + field("sameAddress", "copyCheckbox", "通訊地址同戶籍地址", "fromId", "homeArea,homeAddress",
                        "toId", "mailArea,mailAddress")
                + field("mailArea", "zipCode", "通訊地區")
                + field("mailAddress", "text", "通訊地址")
                + field("keepsite", "keepSiteSelect", "取書分館");
        String group = field("name", "text", "團體名稱", "required", "true") + field("contact", "text", "聯絡人", "required", "true")
                + field("formType", "hidden", "", "defaultValue", "group");
        return el("form", el("tabs", el("tab", general, "text", "個人申請") + el("tab", group, "text", "團體申請"), "text", "申請類別"),
                "name", "線上辦證申請", "submitModule", "ReaderInfoModel", "submitMethod", "ReaderRegistration");
    }

    /** Keeps an application whose required values are there, and answers with its number. */
    private static Reply registration(Request request) {
        Map<String, String> values = parameters(request);
        List<String> missing = new ArrayList<>();
        for (String each : "group".equals(values.get("formType")) ? new String[] { "name", "contact" }
                : new String[] { "name", "birthday", "homeAddress" })
            if (values.get(each) == null || values.get(each).isEmpty()) missing.add(each);
        if (!missing.isEmpty())
            return Reply.xml(root("fail", "", "申請資料不完整：" + String.join("、", missing), "messageType", "error"));
        applications.add(values);
        String number = String.format("AP%04d", applications.size());
        return Reply.xml(root("success", "", values.get("name") + " 您好，線上辦證申請（" + ("group".equals(values.get("formType")) ? "團體" : "個人")
                + "）已收到，申請編號 " + number
                + "。請於 14 日內攜帶身分證件至" + keepSiteName(values.get("keepsite")) + "完成辦證，借閱證將寄至"
                + values.getOrDefault("mailAddress", values.get("homeAddress")) + "。"));
    }

    private static String newBookQueryForm() {
        String fields = field("days", "select", "到館期間", "defaultValue", "30",
                option("近 7 天", "7", null, null) + option("近 30 天", "30", null, null) + option("近 90 天", "90", null, null))
                + field("keepsite", "keepSiteSelect", "館藏地")
                + field("category", "select", "類別", null, null, option("全部", "", null, null)
                        + option("電腦科學", "CS", null, null) + option("文學", "LIT", null, null) + option("兒童", "KID", null, null));
        return el("form", el("tabs", el("tab", fields, "text", "新書"), "text", ""), "name", "NewBookQueryItem",
                "submitModule", "BookSearchModel", "submitMethod", "NewBookQuery", "submitType", "query");
    }

    /** The search fields and the keep sites (a multi-choice section; its first item is "all"). */
    static String queryItems() {
        StringBuilder fields = new StringBuilder(), sites = new StringBuilder(el("item", null, "value", "ALL", "text", "全部"));
        for (String[] each : new String[][] { { "all", "全部欄位" }, { "title", "題名" }, { "author", "作者" },
                { "subject", "主題" }, { "isbn", "ISBN" }, { "issn", "ISSN" } })
            fields.append(el("item", null, "value", each[0], "text", each[1]));
        for (String[] each : LibraryCatalog.SITES) sites.append(el("item", null, "value", each[0], "text", each[1]));
        return el("Root", el("items", fields.toString(), "id", "field", "multiSection", "false")
                + el("items", sites.toString(), "id", "keepsite", "multiSection", "true", "multiValueSeperator", ","));
    }

    static String keepSiteName(String code) {
        for (String[] each : LibraryCatalog.SITES) if (each[0].equals(code)) return each[1];
        return "各分館";
    }

    private static String surveyForm() {
        String fields = field("satisfaction", "select", "您對本館服務的滿意度", "required", "true",
                option("請選擇", "", null, null) + option("非常滿意", "5", null, null) + option("滿意", "4", null, null)
                        + option("普通", "3", null, null) + option("不滿意", "2", null, null))
                + field("visits", "number", "每月到館次數", "minValue", "1", "maxValue", "10", "defaultValue", "1")
                + field("suggestion", "text", "其他建議");
        return el("form", fields, "name", "讀者滿意度調查", "submitModule", "QuestionnaireModel", "submitMethod", "SurveyAnswer");
    }

    private static Reply surveyAnswer(Request request) {
        Map<String, String> values = parameters(request);
        if (values.get("satisfaction") == null)
            return Reply.xml(root("fail", "", "請填寫滿意度", "messageType", "error"));
        answers.add(values);
        return Reply.xml(root("success", "", "感謝您的填寫，您是第 " + answers.size() + " 位填答者。"));
    }

    /** The two-level page that offers the questionnaire (an Article of targetType hylibForm). */
    private static String surveyCatalog() {
        return el("Root", el("CatList", el("CatItem", text("CatCode", "survey") + text("CatName", "問卷調查")
                + text("CatCount", "1")), "displayType", "tab")
                + el("FieldList", el("Field", "標題", "name", "title", "textcolor", "#212121")
                        + el("Field", "說明", "name", "subtitle", "textcolor", "#757575"))
                + el("Articles", el("Article", text("title", "讀者滿意度調查") + text("subtitle", "已有 " + answers.size()
                        + " 人填寫") + text("CatCode", "survey"), "targetType", "hylibForm", "targetId", "Survey2026",
                        "module", "QuestionnaireModel", "method", "Survey2026")));
    }

    private static String textBlock(String content) {
        return result(text("message", "success") + text("content", content));
    }

    private static Reply openCard(Request request) {
        for (Reader each : readers.values())
            if (each.readerId.equals(request.get("id"))) {
                cardOpens++;
                return Reply.xml(root("success", "", each.name + " 的數位借閱證已開啟（第 " + cardOpens + " 次）"));
            }
        return Reply.xml(root("fail", "", "查無讀者"));
    }

    private static Reply statistic(Request request) {
        String function = request.get("function", "");
        boolean valid = request.get("id") != null && function.matches("[123]");
        if (valid) statistics.merge(function, 1, Integer::sum);
        return Reply.xml(el("appreport", null, "result", valid ? "success" : "fail"));
    }

    /** The portal page: LoginInfo from the account and password, then the reader's messages. */
    private static Reply portalPage(Request request) throws Exception {
        Reader reader = reader(request.get("account"), request.get("password"));
        if (reader == null) return Reply.xml(el("Root", el("LoginInfo", null, "logined", "false")));
        StringBuilder articles = new StringBuilder();
        for (String[] each : reader.messages)
            articles.append(el("Article", text("title", each[1]) + text("subtitle", each[2])
                    + el("itemAction", null, "type", "delete", "url", "portal/delete?account=" + reader.id + "&id=" + each[0]),
                    "targetType", "cp", "targetId", "message" + each[0], "updateMode", "updatable"));
        return Reply.xml(el("Root", text("UnitName", "讀者入口網") + el("Template", null, "default", "t1")
                + el("LoginInfo", null, "logined", "true", "display", "true", "name", reader.name,
                        "tokenId", reader.token != null ? reader.token : md5(reader.id).substring(0, 16))
                + el("Articles", articles.toString())));
    }

    private static Reply deleteMessage(Request request) {
        Reader reader = readers.get(request.get("account", "").toUpperCase());
        boolean removed = reader != null && reader.messages.removeIf(each -> each[0].equals(request.get("id")));
        return Reply.xml(root(removed ? "success" : "fail", "", removed ? "訊息已刪除" : "查無訊息"));
    }

    // --- the reply shapes ---

    /** The "&parameter=name:value" values of a request, by name. */
    static Map<String, String> parameters(Request request) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String each : request.all("parameter")) {
            int colon = each.indexOf(':');
            if (colon > 0) values.put(each.substring(0, colon), each.substring(colon + 1));
        }
        return values;
    }

    /** A BookDetailResult reply. */
    static String result(String body) {
        return el("Result", body);
    }

    /** A Root/Msg reply (StatusXmlHandler, StatusXmlParser, ResponseXmlHandler). */
    static String root(String status, String body, String msg, String... msgAttrs) {
        return el("Root", body + el("Msg", esc(msg), msgAttrs), "status", status);
    }

    private static String message(String tag, String text) {
        return el("message", esc(text), "tag", tag);
    }

    static String column(String name, String label, String type) {
        return el("column", null, "name", name, "label", label, "type", type);
    }

    static String data(String name, String value) {
        return el("data", esc(value), "name", name);
    }

    /** A form field: name, type, text, then attribute pairs, and optionally its options as the last argument. */
    static String field(String name, String type, String label, String... rest) {
        String options = rest.length % 2 == 1 ? rest[rest.length - 1] : "";
        String[] attrs = new String[6 + rest.length - rest.length % 2];
        attrs[0] = "name"; attrs[1] = name; attrs[2] = "type"; attrs[3] = type; attrs[4] = "text"; attrs[5] = label;
        System.arraycopy(rest, 0, attrs, 6, rest.length - rest.length % 2);
        return el("field", options, attrs);
    }

    static String option(String text, String value, String show, String hide) {
        return el("option", null, "text", text, "value", value, "showElement", show, "hideElement", hide);
    }

    static String text(String name, String text) {
        return el(name, esc(text));
    }

    /** An element with attribute pairs (null values left out); a null body makes it empty. */
    static String el(String name, String body, String... attrs) {
        StringBuilder b = new StringBuilder("<").append(name);
        for (int i = 0; i + 1 < attrs.length; i += 2)
            if (attrs[i] != null && attrs[i + 1] != null) b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
        return body == null ? b.append("/>").toString() : b.append('>').append(body).append("</").append(name).append('>').toString();
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
