/*
 * Builds a library catalogue in a static initializer and serves the library actions that register
 * binds on the given server, each as an XML or HTML reply. The initializer keeps books in id
 * order, each with copies at branch codes, and fills the preset readers' loans, reservations and
 * histories from space-separated entry strings; it then marks every loaned copy as out with its
 * due date. Search and list handlers filter the books, order them by sortfield and sorttype, and
 * cut one page using nowpage and pagesize. The reserve, cancel, renew, lend, collection and
 * notification handlers change this static state, so later list, detail and holdings replies in
 * the same process show what earlier calls did. The first reservation form asked for a book
 * flagged as updating answers "fail" and clears the flag, so the next request for it gets the
 * form.
 */
package standin;

import static standin.LibraryReplies.column;
import static standin.LibraryReplies.data;
import static standin.LibraryReplies.el;
import static standin.LibraryReplies.field;
import static standin.LibraryReplies.option;
import static standin.LibraryReplies.parameters;
import static standin.LibraryReplies.reader;
import static standin.LibraryReplies.result;
import static standin.LibraryReplies.root;
import static standin.LibraryReplies.text;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import standin.LibraryReplies.Reader;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

/**
 * The stand-in library's catalogue: branches, books with their copies, course-book classes, e-resource pages, and each
 * reader's loans and reservations; and the replies computed from them: searches, lists, book details, holdings, holds,
 * the reader's lists with their row and batch actions, mobile lending and the e-resource pages.
 */
final class LibraryCatalog {

    /** Branch code and name. */
    static final String[][] SITES = { { "M", "總館" }, { "N", "北區分館" }, { "S", "南區分館" }, { "K", "兒童分館" } };
    private static final int LOAN_DAYS = 28;

    /** A copy of a book at a branch. */
    static final class Copy {
        final String barcode, site, callNo, volume;
        String status = "在架";
        LocalDate due;

        Copy(String barcode, String site, String callNo, String volume) {
            this.barcode = barcode;
            this.site = site;
            this.callNo = callNo;
            this.volume = volume;
        }
    }

    static final class Book {
        final String id, title, author, publisher, isbn, subject, category, description;
        final int year, lends;
        final LocalDate arrived;
        final List<Copy> copies = new ArrayList<>();
        /** An e-book opens in the reader app: its scheme and package. */
        String scheme, appPackage;
        /** The record is being updated: the next reservation request is answered "fail" (busy). */
        boolean updating;

        Book(String id, String title, String author, String publisher, int year, String isbn, String subject,
                String category, int lends, int arrivedDaysAgo, String description) {
            this.id = id;
            this.title = title;
            this.author = author;
            this.publisher = publisher;
            this.year = year;
            this.isbn = isbn;
            this.subject = subject;
            this.category = category;
            this.lends = lends;
            this.arrived = LocalDate.now().minusDays(arrivedDaysAgo);
            this.description = description;
        }

        Book copy(String site, String volume) {
            String barcode = "C" + id.substring(1) + "-" + (copies.size() + 1);
            copies.add(new Copy(barcode, site, subjectClass() + " " + id.substring(1) + (volume == null ? "" : " v." + volume), volume));
            return this;
        }

        String subjectClass() {
            return "CS".equals(category) ? "312" : "LIT".equals(category) ? "857" : "KID".equals(category) ? "859" : "733";
        }

        long onShelf() {
            return copies.stream().filter(c -> "在架".equals(c.status)).count();
        }
    }

    /** A loan or a reservation of a reader. */
    static final class Entry {
        final String bookId, barcode;
        LocalDate date;
        String site, status;
        int renewals;

        Entry(String bookId, String barcode, LocalDate date, String site, String status) {
            this.bookId = bookId;
            this.barcode = barcode;
            this.date = date;
            this.site = site;
            this.status = status;
        }
    }

    /** A course and the books set for it (SpecialClassInfo). */
    static final String[][] CLASSES = { { "1", "資料結構", "資訊工程系", "陳志強", "B002,B001" },
            { "2", "程式設計", "資訊工程系", "林大明", "B001,B003,B010" }, { "3", "中國文學史", "中國文學系", "李文心", "B004" },
            { "4", "機器學習", "資訊工程系", "張文華", "B007,B003" } };

    static final Map<String, Book> books = new LinkedHashMap<>();

    static {
        add(new Book("B001", "Java 程式設計入門", "林大明", "碁峰資訊", 2024, "9789865021234", "程式語言", "CS", 18, 5,
                "本書從基本語法談起，逐步介紹物件導向、集合、例外處理與檔案輸入輸出，每章附有練習題與範例程式，"
                        + "適合初學者自學，也可作為大專院校程式設計課程的教材。書末並收錄常見錯誤與除錯技巧。").copy("M", null).copy("M", null).copy("N", null));
        add(new Book("B002", "資料結構與演算法", "陳志強", "全華圖書", 2023, "9789865035678", "資料結構", "CS", 25, 40,
                "介紹陣列、鏈結串列、堆疊、佇列、樹與圖等資料結構，以及排序、搜尋與動態規劃等演算法。").copy("M", null).copy("S", null));
        add(new Book("B003", "Python 資料分析實戰", "黃小芳", "歐萊禮", 2025, "9789865029999", "程式語言", "CS", 31, 3,
                "以 pandas 與 matplotlib 進行資料清理、分析與視覺化。").copy("N", null));
        books.get("B003").scheme = "hyreadapp://booklibrary/demo/open?bookid=B003";
        books.get("B003").appPackage = "com.example.ebookreader";
        add(new Book("B004", "紅樓夢", "曹雪芹", "聯經出版", 2018, "9789570851234", "古典小說", "LIT", 12, 200,
                "中國古典四大名著之一。").copy("M", null).copy("S", null));
        add(new Book("B005", "小王子", "聖修伯里", "遠流出版", 2020, "9789573287654", "童話", "KID", 40, 20,
                "一本寫給大人的童話。").copy("K", null).copy("K", null));
        add(new Book("B006", "台灣史綱", "周婉窈", "玉山社", 2019, "9789862941111", "臺灣史", "HIS", 9, 100,
                "簡明的臺灣歷史。").copy("S", null).copy("S", null));
        add(new Book("B007", "機器學習導論", "張文華", "全華圖書", 2025, "9789865032222", "人工智慧", "CS", 22, 10,
                "監督式與非監督式學習的基本方法。").copy("N", null));
        add(new Book("B008", "資治通鑑", "司馬光", "中華書局", 2011, "9787101012345", "中國史", "HIS", 5, 300,
                "編年體通史，全套四冊。").copy("M", "1").copy("M", "2").copy("N", "3").copy("N", "4"));
        books.get("B008").updating = true;
        add(new Book("B009", "科學人雜誌", "科學人雜誌社", "遠流出版", 2026, "9771682000003", "科普期刊", "SCI", 15, 2,
                "每月出刊的科普雜誌。").copy("M", null));
        for (int i = 1; i <= 16; i++)
            add(new Book(String.format("B%03d", 9 + i), "程式設計叢書 第 " + i + " 冊", i % 2 == 0 ? "王建國" : "李文心", "全華圖書",
                    2000 + i, String.format("97898650%05d", 40000 + i), "程式語言", "CS", i, 60 + i,
                    "程式設計系列叢書第 " + i + " 冊。").copy(i % 3 == 0 ? "S" : "M", null));
        books.get("B006").copies.get(0).status = "借出";
        books.get("B007").copies.get(0).status = "借出";
        books.get("B008").copies.get(1).status = "借出";

        LocalDate today = LocalDate.now();
        Reader ming = LibraryReplies.readers.get("A123456789");
        entries(ming.loans, "B002 C002-1 2 M 借閱中", "B004 C004-1 20 M 借閱中", "B006 C006-2 -1 S 逾期");
        entries(ming.reservations, "B003 - 5 N 已到館", "B007 - 30 N 等待中", "B005 - 5 K 已到館");
        entries(ming.reserveHistory, "B001 - -40 M 已取書");
        Reader chang = LibraryReplies.readers.get("C323456789");
        entries(chang.loans, "B010 C010-1 3 M 借閱中", "B011 C011-1 10 M 借閱中", "B013 C013-1 -2 M 逾期");
        entries(chang.reservations, "B002 - 30 N 等待中", "B004 - 5 M 已到館");
        entries(chang.reserveHistory, "B005 - -60 K 已取書");
        for (int i = 1; i <= 24; i++) {
            ming.loanHistory.add(new Entry(String.format("B%03d", (i * 7) % 25 + 1), null, today.minusDays(9L * i), "M", "已歸還"));
            chang.loanHistory.add(new Entry(String.format("B%03d", i + 1), null, today.minusDays(5L * i), "M", "已歸還"));
        }
        entries(LibraryReplies.readers.get("E523456789").loans, "B014 C014-1 6 M 借閱中", "B016 C016-1 12 M 借閱中");
        entries(LibraryReplies.readers.get("B223456789").loans, "B001 C001-1 14 M 借閱中");
        for (Reader reader : LibraryReplies.readers.values())
            for (Entry loan : reader.loans) {
                copyOf(loan.barcode).status = "借出";
                copyOf(loan.barcode).due = loan.date;
            }
    }

    /** Each entry: book, barcode ("-" for none), days from today, branch, status. */
    private static void entries(List<Entry> list, String... entries) {
        for (String each : entries) {
            String[] f = each.split(" ");
            list.add(new Entry(f[0], "-".equals(f[1]) ? null : f[1], LocalDate.now().plusDays(Integer.parseInt(f[2])), f[3], f[4]));
        }
    }

    /** Books due within three days, overdue books, and reservations that have arrived. */
    static int[] noticeCounts(Reader reader) {
        int[] counts = new int[3];
        LocalDate today = LocalDate.now();
        for (Entry each : reader.loans) {
            if (each.date.isBefore(today)) counts[1]++;
            else if (!each.date.isAfter(today.plusDays(3))) counts[0]++;
        }
        for (Entry each : reader.reservations) if ("已到館".equals(each.status)) counts[2]++;
        return counts;
    }

    /** The length of one of the reader's lists, or -1 for a function that is not a list. */
    static int listSize(Reader reader, String method) {
        switch (method) {
            case "LendBookList": return reader.loans.size();
            case "UserReserveList": return reader.reservations.size();
            case "LendfileHistoryList": return reader.loanHistory.size();
            case "ReserveHistoryList": return reader.reserveHistory.size();
            default: return -1;
        }
    }

    private static void add(Book book) {
        books.put(book.id, book);
    }

    static void register(StandInServer server) {
        server.action("BookSearchModel:BookQuery", request -> list(request, search(request), true, true));
        server.action("BookSearchModel:NewBookQuery", request -> list(request, newBooks(request), false, true));
        server.action("BookSearchModel:NewBookList", request -> list(request, newBooks(request), false, true));
        server.action("BookSearchModel:SClassBookSearchHoldResult", request -> list(request, classBooks(request), false, true));
        server.action("BookSearchModel:HotLendBookList", request -> Reply.xml(result(hotLends())));
        server.action("BookSearchModel:SpecialClassInfo", request -> Reply.xml(specialClasses()));
        server.action("BookSearchModel:GetBookDetail", request -> Reply.xml(result(detail(books.get(request.parameter("id")), reader(request)))));
        server.action("BookSearchModel:GetHoldByBid", LibraryCatalog::holdings);
        server.action("BookSearchModel:GetReserveHoldByMarcId", request -> holds(request, false));
        server.action("BookSearchModel:GetIllHoldByMarcId", request -> holds(request, true));
        server.action("ReaderInfoModel:MyCollectionQueryItems", LibraryCatalog::collectionForm);
        server.action("ReaderInfoModel:MyCollectionAdd", LibraryCatalog::collectionAdd);
        server.action("ReaderOperationsModel:BookReservedAdd", LibraryCatalog::reserveForm);
        server.action("ReaderOperationsModel:BookReservedSubmit", LibraryCatalog::reserveVolumes);
        server.action("ReaderOperationsModel:ReserveCopy", LibraryCatalog::reserveCopy);
        server.action("ReaderOperationsModel:IllAdd", LibraryCatalog::reserveCopy);
        server.action("ReaderOperationsModel:CancelReservation", LibraryCatalog::cancelReservation);
        server.action("ReaderOperationsModel:RenewBooks", LibraryCatalog::renew);
        server.action("ReaderOperationsModel:GetBookAndCheckCanLendUsingBarcode", LibraryCatalog::lendCheck);
        server.action("ReaderOperationsModel:LendBook", LibraryCatalog::lend);
        server.action("ReaderInfoModel:SetNotification", LibraryCatalog::setNotification);
        for (String method : new String[] { "LendBookList", "UserReserveList", "LendfileHistoryList", "ReserveHistoryList",
                "notificationFunctions" })
            server.action("ReaderInfoModel:" + method, request -> readerList(request, method));
        server.action("GIPInfoModel:LP", LibraryCatalog::infoPage);
        server.path("/library/book", request -> Reply.html("<html><body><h1>" + StandInServer.esc(
                books.containsKey(request.get("id")) ? books.get(request.get("id")).title : "查無此書") + "</h1></body></html>"));
    }

    // --- searches ---

    private static List<Book> search(Request request) {
        String input = request.parameter("input") == null ? "" : request.parameter("input").trim().toLowerCase();
        String field = request.parameter("field") == null ? "all" : request.parameter("field").toLowerCase();
        List<Book> found = new ArrayList<>();
        for (Book book : books.values()) {
            String[] values = "title".equals(field) ? new String[] { book.title } : "author".equals(field) ? new String[] { book.author }
                    : "subject".equals(field) ? new String[] { book.subject }
                    : "isbn".equals(field) || "issn".equals(field) ? new String[] { book.isbn }
                    : new String[] { book.title, book.author, book.subject, book.isbn };
            boolean match = false;
            for (String each : values) match |= each.toLowerCase().contains(input);
            if (match && atSites(book, request.all("parameter"))) found.add(book);
        }
        return sorted(found, request, Comparator.comparing((Book b) -> b.id));
    }

    /** keepsite: the chosen branch codes, comma-separated ("ALL" or none for every branch). */
    private static boolean atSites(Book book, List<String> parameters) {
        List<String> sites = new ArrayList<>();
        for (String each : parameters)
            if (each.startsWith("keepsite:")) sites.addAll(Arrays.asList(each.substring(9).split("[,;]")));
        if (sites.isEmpty() || sites.contains("ALL")) return true;
        for (Copy copy : book.copies) if (sites.contains(copy.site)) return true;
        return false;
    }

    private static List<Book> newBooks(Request request) {
        int days = request.parameter("days") == null ? 30 : Integer.parseInt(request.parameter("days"));
        String category = request.parameter("category");
        return books.values().stream().filter(b -> !b.arrived.isBefore(LocalDate.now().minusDays(days)))
                .filter(b -> category == null || category.isEmpty() || category.equals(b.category))
                .filter(b -> atSites(b, request.all("parameter"))).sorted(Comparator.comparing((Book b) -> b.arrived).reversed())
                .collect(Collectors.toList());
    }

    private static List<Book> classBooks(Request request) {
        for (String[] each : CLASSES)
            if (each[0].equals(request.parameter("scId")))
                return Arrays.stream(each[4].split(",")).map(books::get).collect(Collectors.toList());
        return new ArrayList<>();
    }

    /** sortfield (title, author, year) and sorttype (0 ascending, 1 descending); without sortfield, the given order. */
    private static <T> List<T> sorted(List<T> rows, Request request, Comparator<T> natural) {
        String field = request.parameter("sortfield");
        Comparator<T> order = natural;
        if ("title".equals(field)) order = Comparator.comparing(r -> key(r, b -> b.title));
        else if ("author".equals(field)) order = Comparator.comparing(r -> key(r, b -> b.author));
        else if ("year".equals(field)) order = Comparator.comparing(r -> key(r, b -> String.valueOf(b.year)));
        else if ("due".equals(field)) order = Comparator.comparing(r -> ((Entry) r).date);
        if ("1".equals(request.parameter("sorttype"))) order = order.reversed();
        List<T> copy = new ArrayList<>(rows);
        copy.sort(order);
        return copy;
    }

    private static String key(Object row, Function<Book, String> of) {
        return of.apply(row instanceof Book ? (Book) row : books.get(((Entry) row).bookId));
    }

    /** One page of a book list: nowpage and pagesize from the request, resid naming the search. */
    private static Reply list(Request request, List<Book> found, boolean sortable, boolean withTargets) throws Exception {
        StringBuilder body = new StringBuilder(text("totalCount", "" + found.size()))
                .append(text("resId", "RS" + LibraryReplies.md5(request.action() + found.size()).substring(0, 8)))
                .append(column("title", "", "title")).append(column("author", "作者", null)).append(column("year", "出版年", null))
                .append(column("holding", "館藏", "notice")).append(column("imgUrl", "", "image"));
        if (sortable)
            body.append(el("sort", null, "name", "題名", "paramName", "title")).append(el("sort", null, "name", "作者", "paramName", "author"))
                    .append(el("sort", null, "name", "出版年", "paramName", "year"));
        if (found.isEmpty())
            body.append(text("recommendUrl", "http://localhost:8089/library/book?id=recommend"));
        for (Book book : page(found, request))
            body.append(el("row", bookData(book) + el("param", null, "name", "id", "value", book.id),
                    "targetType", withTargets ? "hylib" : null, "module", "BookSearchModel", "method", "GetBookDetail"));
        return Reply.xml(result(body.toString()));
    }

    static <T> List<T> page(List<T> rows, Request request) {
        int page = request.parameter("nowpage") == null ? 1 : Integer.parseInt(request.parameter("nowpage"));
        int size = request.parameter("pagesize") == null ? rows.size() : Integer.parseInt(request.parameter("pagesize"));
        int from = Math.min(rows.size(), (page - 1) * size);
        return rows.subList(from, Math.min(rows.size(), from + size));
    }

    private static String bookData(Book book) {
        return data("id", book.id) + data("sid", book.id) + data("title", book.title) + data("text", book.title)
                + data("author", book.author) + data("year", "" + book.year)
                + data("holding", book.onShelf() + "/" + book.copies.size() + " 冊在架") + data("imgUrl", "images/icon_book.png");
    }

    private static String hotLends() {
        StringBuilder rows = new StringBuilder();
        books.values().stream().sorted(Comparator.comparingInt((Book b) -> b.lends).reversed()).limit(5)
                .forEach(b -> rows.append(el("row", bookData(b), "targetType", "hylib", "module", "BookSearchModel", "method", "GetBookDetail")));
        return rows.toString();
    }

    private static String specialClasses() {
        StringBuilder rows = new StringBuilder();
        for (String[] each : CLASSES)
            rows.append(el("row", text("scId", each[0]) + text("className", each[1]) + text("orgName", each[2])
                    + text("teacherName", each[3]) + text("count", "" + each[4].split(",").length)));
        return el("Root", rows.toString());
    }

    // --- a book ---

    /** The detail record and its actions (the first one, the holdings, is never disabled). */
    static String detail(Book book, Reader reader) {
        if (book == null) return "";
        String id = book.id;
        boolean reserved = reader != null && reader.reservations.stream().anyMatch(e -> e.bookId.equals(id));
        StringBuilder actions = new StringBuilder(action("館藏(" + book.copies.size() + ")", "BookSearchModel", "GetHoldByBid", "id", id, null))
                .append(el("action", el("param", null, "name", "id", "value", id), "name", "預約", "module", "BookSearchModel",
                        "method", "GetReserveHoldByMarcId", "needLogin", "true", "disabled", reserved || book.onShelf() > 0 ? "true" : null,
                        "disabledMessage", reserved ? "您已預約本書。" : book.onShelf() > 0 ? "本書尚有館藏在架，請直接至書架取閱。" : null));
        if (book.scheme != null)
            actions.append(el("action", el("param", null, "name", "scheme", "value", book.scheme)
                    + el("param", null, "name", "androidPackageName", "value", book.appPackage), "name", "電子書", "module", "LaunchAnotherApp",
                    "method", "HyRead 電子書"));
        else
            actions.append(action("館際調閱", "BookSearchModel", "GetIllHoldByMarcId", "id", id, "true"));
        actions.append(action("加入收藏", "ReaderInfoModel", "MyCollectionQueryItems", "id", id, "true"))
                .append(action("分享", "BookSearchModel", "share", "url", "http://localhost:8089/library/book?id=" + id, null))
                .append(action("預約到館", "ReaderOperationsModel", "BookReservedAdd", "id", id, "true"));
        return column("title", "", "title") + column("author", "作者", null) + column("publisher", "出版者", null)
                + column("year", "出版年", null) + column("isbn", "ISBN", null) + column("status", "館藏狀態", "notice")
                + column("bookDesc", "內容簡介", null) + column("cover", "", "image")
                + el("row", data("title", book.title) + data("author", book.author) + data("publisher", book.publisher)
                        + data("year", "" + book.year) + data("isbn", book.isbn) + data("status", book.onShelf() + " 冊在架，共 "
                        + book.copies.size() + " 冊") + data("bookDesc", book.description) + data("cover", "images/icon_book.png") + actions);
    }

    private static String action(String name, String module, String method, String param, String value, String needLogin) {
        return el("action", el("param", null, "name", param, "value", value), "name", name, "module", module, "method", method,
                "needLogin", needLogin);
    }

    /** The copies of a book, filtered by branch (ksCode) and sorted; the location filter and sort come with them. */
    private static Reply holdings(Request request) {
        Book book = books.get(request.parameter("id"));
        if (book == null) return Reply.xml(result(text("totalCount", "0")));
        String site = request.parameter("ksCode");
        List<Copy> copies = book.copies.stream().filter(c -> site == null || site.isEmpty() || site.equals(c.site)).collect(Collectors.toList());
        if ("status".equals(request.parameter("sortfield"))) copies.sort(Comparator.comparing(c -> c.status));
        if ("1".equals(request.parameter("sorttype"))) java.util.Collections.reverse(copies);
        StringBuilder body = new StringBuilder(text("totalCount", "" + copies.size()))
                .append(column("site", "", "title")).append(column("callNo", "索書號", null)).append(column("barcode", "條碼", null))
                .append(column("status", "狀態", "notice"))
                .append(el("sort", null, "name", "索書號", "paramName", "callNo")).append(el("sort", null, "name", "狀態", "paramName", "status"));
        StringBuilder locations = new StringBuilder(el("location", null, "text", "全部", "value", ""));
        for (String[] each : SITES) locations.append(el("location", null, "text", each[1], "value", each[0]));
        body.append(el("locations", locations.toString(), "name", "館藏地篩選", "defaultValue", ""));
        for (Copy copy : copies)
            body.append(el("row", data("site", LibraryReplies.keepSiteName(copy.site)) + data("callNo", copy.callNo)
                    + data("barcode", copy.barcode) + data("status", copy.status + (copy.due == null ? "" : "（到期 " + copy.due + "）"))));
        return Reply.xml(result(body.toString()));
    }

    /** Copies to reserve (out on loan) or to ask from another branch (on the shelf elsewhere); each row's action books it. */
    private static Reply holds(Request request, boolean interLibrary) {
        Book book = books.get(request.parameter("id"));
        List<Copy> copies = book == null ? new ArrayList<>() : book.copies.stream()
                .filter(c -> interLibrary ? "在架".equals(c.status) && !"M".equals(c.site) : "借出".equals(c.status)).collect(Collectors.toList());
        StringBuilder body = new StringBuilder(text("totalCount", "" + copies.size()))
                .append(column("site", "", "title")).append(column("barcode", "條碼", null)).append(column("status", "狀態", "notice"));
        if (copies.isEmpty())
            body.append(text("recommendUrl", interLibrary ? "本書沒有可調閱的館藏。" : "本書沒有可預約的館藏。"));
        StringBuilder regions = new StringBuilder();
        for (String[] each : SITES) regions.append(el("region", null, "value", each[0], "region", "K".equals(each[0]) ? "2" : "1", "text", each[1]));
        body.append(el("regions", regions.toString(), "parameterName", "pickupSite"));
        for (Copy copy : copies) {
            String fields = interLibrary ? "" : field("note", "text", "備註");
            body.append(el("row", data("site", LibraryReplies.keepSiteName(copy.site)) + data("barcode", copy.barcode)
                    + data("status", copy.status) + data("KeepSiteId", copy.site) + data("RegionId", "K".equals(copy.site) ? "2" : "1")
                    + el("action", el("param", null, "name", "barcode", "value", copy.barcode) + fields, "name", interLibrary ? "館際調閱" : "預約此冊",
                            "module", "ReaderOperationsModel", "method", interLibrary ? "IllAdd" : "ReserveCopy",
                            "confirmText", interLibrary ? null : "確定預約《" + book.title + "》？")));
        }
        return Reply.xml(result(body.toString()));
    }

    /** The reserved or asked-for copy becomes the reader's reservation (pickupSite: the branch chosen). */
    private static Reply reserveCopy(Request request) {
        Reader reader = reader(request);
        String barcode = request.parameter("barcode");
        Book book = bookOf(barcode);
        if (reader == null) return Reply.xml(root("fail", "", "請先登入", "messageType", "error"));
        if (book == null) return Reply.xml(root("fail", "", "查無此冊：" + barcode, "messageType", "error"));
        if (reader.reservations.stream().anyMatch(e -> e.bookId.equals(book.id)))
            return Reply.xml(root("fail", "", "您已預約《" + book.title + "》。", "messageType", "error"));
        boolean interLibrary = request.action().endsWith("IllAdd");
        String site = request.parameter("pickupSite") != null ? request.parameter("pickupSite") : "M";
        reader.reservations.add(new Entry(book.id, barcode, LocalDate.now().plusDays(interLibrary ? 7 : 30), site, interLibrary ? "調閱中" : "等待中"));
        return Reply.xml(root("success", "", (interLibrary ? "館際調閱" : "預約") + "成功：《" + book.title + "》，取書館："
                + LibraryReplies.keepSiteName(site) + "。"));
    }

    private static Book bookOf(String barcode) {
        for (Book book : books.values())
            for (Copy copy : book.copies) if (copy.barcode.equals(barcode)) return book;
        return null;
    }

    private static Copy copyOf(String barcode) {
        Book book = bookOf(barcode);
        return book == null ? null : book.copies.stream().filter(c -> c.barcode.equals(barcode)).findFirst().get();
    }

    private static Reply collectionForm(Request request) {
        Book book = books.get(request.parameter("id"));
        Reader reader = reader(request);
        StringBuilder categories = new StringBuilder();
        for (String each : reader == null ? new ArrayList<String>() : new ArrayList<>(reader.collections.keySet()))
            categories.append(option(each, each, null, null));
        String fields = field("oldcate", "select", "收藏分類", "required", "false", categories.toString())
                + field("newcate", "text", "或新增分類") + field("id", "hidden", "", "defaultValue", book == null ? "" : book.id);
        return Reply.xml(result(el("form", fields, "name", "加入收藏", "submitModule", "ReaderInfoModel", "submitMethod", "MyCollectionAdd")));
    }

    private static Reply collectionAdd(Request request) {
        Reader reader = reader(request);
        Map<String, String> values = parameters(request);
        String category = values.getOrDefault("newcate", values.get("oldcate"));
        Book book = books.get(values.get("id"));
        if (reader == null || book == null || category == null || category.isEmpty())
            return Reply.xml(root("fail", "", "請選擇或輸入收藏分類", "messageType", "error"));
        reader.collections.computeIfAbsent(category, c -> new ArrayList<>()).add(book.id);
        return Reply.xml(root("success", "", "已將《" + book.title + "》加入收藏分類「" + category + "」，此分類共 "
                + reader.collections.get(category).size() + " 本。"));
    }

    /** The tpml reservation form: pick-up branch and volumes; "fail" while the record is being updated. */
    private static Reply reserveForm(Request request) {
        Book book = books.get(request.parameter("id"));
        Reader reader = reader(request);
        if (book.updating) {
            book.updating = false;
            return Reply.xml(result(text("holdInfo", "fail")));
        }
        StringBuilder sites = new StringBuilder(), volumes = new StringBuilder();
        for (String[] each : SITES) sites.append(option(each[1], each[0], null, null));
        for (Copy copy : book.copies)
            volumes.append(option(copy.volume == null ? copy.callNo : "第 " + copy.volume + " 冊（" + copy.status + "）",
                    copy.volume == null ? copy.barcode : copy.volume, null, null));
        String fields = field("titleId", "hidden", "", "defaultValue", book.id) + field("title", "hidden", "", "defaultValue", book.title)
                + field("anthor", "hidden", "", "defaultValue", book.author)
                + field("pickupksCode", "select", "取書館", "defaultValue", reader == null ? "M" : reader.defaultSite, sites.toString())
                + field("itemId", "select", "卷期", "multiValueSeperator", ";", volumes.toString());
        return Reply.xml(result(el("form", fields, "name", "預約", "submitModule", "ReaderOperationsModel", "submitMethod", "BookReservedSubmit")
                + text("operationHint", "請選擇取書館及欲預約的卷期，預約書到館後將以簡訊通知。")));
    }

    private static Reply reserveVolumes(Request request) {
        Reader reader = reader(request);
        Book book = books.get(request.parameter("titleId"));
        String site = request.parameter("pickupksCode");
        if (reader == null || book == null) return Reply.xml(root("fail", "", "預約失敗", "messageType", "error"));
        if ("T".equals(request.parameter("updateDefault"))) reader.defaultSite = site;
        List<String> chosen = Arrays.asList(request.parameter("itemId").split(";"));
        for (String volume : chosen) reader.reservations.add(new Entry(book.id, null, LocalDate.now().plusDays(30), site, "等待中"));
        return Reply.xml(root("success", "", "預約成功：《" + book.title + "》第 " + String.join("、", chosen) + " 冊，取書館："
                + LibraryReplies.keepSiteName(site) + (reader.defaultSite.equals(site) ? "（預設取書館）" : "") + "。"));
    }

    // --- the reader's lists ---

    private static Reply readerList(Request request, String method) throws Exception {
        Reader reader = reader(request);
        if (reader == null) return Reply.xml(result(text("totalCount", "0")));
        StringBuilder body = new StringBuilder();
        List<Entry> entries = method.equals("LendBookList") ? reader.loans : method.equals("UserReserveList") ? reader.reservations
                : method.equals("LendfileHistoryList") ? reader.loanHistory : method.equals("ReserveHistoryList") ? reader.reserveHistory
                : new ArrayList<>();
        if (method.equals("notificationFunctions")) {
            StringBuilder options = new StringBuilder();
            for (String each : NOTICE_DAYS) options.append(el("option", null, "text", "到期前 " + each + " 天"));
            body.append(el("setting", options.toString(), "name", "到期通知天數", "defaultValue", "" + reader.noticeIndex,
                    "submitModule", "ReaderInfoModel", "submitMethod", "SetNotification"))
                    .append(column("item", "", "title")).append(el("row", data("item", "預約書到館通知：簡訊 " + reader.phone)));
        }
        List<Entry> shown = page(sorted(entries, request, (a, b) -> 0), request);
        body.append(text("totalCount", "" + (method.equals("notificationFunctions") ? 1 : entries.size())))
                .append(text("resId", "RS" + LibraryReplies.md5(reader.id + method).substring(0, 8)));
        if (!method.equals("notificationFunctions"))
            body.append(column("title", "", "title")).append(column("date", dateLabel(method), null)).append(column("site", method.equals("UserReserveList") ? "取書館" : "館藏地", null))
                    .append(column("status", "狀態", "notice"))
                    .append(el("sort", null, "name", "題名", "paramName", "title")).append(el("sort", null, "name", "日期", "paramName", "due"));
        if (method.equals("LendBookList"))
            body.append(el("batchActions", el("batchAction", el("key", null, "name", "barcode"), "name", "續借",
                    "submitModule", "ReaderOperationsModel", "submitMethod", "RenewBooks", "confirmText", "確定續借勾選的圖書？")));
        LocalDate today = LocalDate.now();
        for (Entry each : shown) {
            Book book = books.get(each.bookId);
            String note = "";
            if (method.equals("LendBookList")) {
                String refusal = each.date.isBefore(today) ? "已逾期，請儘速歸還" : each.renewals > 0 ? "已續借過" : null;
                note = el("batchNote", null, "disabled", refusal == null ? "false" : "true", "disabledMessage", refusal == null ? "" : refusal)
                        + el("action", el("param", null, "name", "barcode", "value", each.barcode), "name", "續借",
                                "module", "ReaderOperationsModel", "method", "RenewBooks");
            } else if (method.equals("UserReserveList")) {
                note = el("action", el("param", null, "name", "id", "value", each.bookId), "name", "取消預約", "module", "ReaderOperationsModel",
                        "method", "CancelReservation", "type", "delete", "confirmText", "確定取消預約《" + book.title + "》？");
            }
            boolean toDetail = !method.equals("UserReserveList");
            body.append(el("row", data("title", book.title) + data("barcode", each.barcode == null ? "" : each.barcode)
                    + data("date", each.date.toString()) + data("site", LibraryReplies.keepSiteName(each.site))
                    + data("status", each.status + (each.renewals > 0 ? "（已續借）" : "")) + (toDetail ? el("param", null, "name", "id", "value", book.id) : "")
                    + note, "targetType", toDetail ? "hylib" : null, "module", "BookSearchModel", "method", "GetBookDetail"));
        }
        return Reply.xml(result(body.toString()));
    }

    private static final String[] NOTICE_DAYS = { "1", "3", "5", "7" };

    private static String dateLabel(String method) {
        return method.equals("LendBookList") ? "到期日" : method.equals("UserReserveList") ? "保留期限" : "日期";
    }

    private static Reply setNotification(Request request) {
        Reader reader = reader(request);
        String value = request.parameter("value");
        if (reader == null || value == null || !value.matches("[0-3]")) return Reply.xml(root("fail", "", "設定失敗", "messageType", "error"));
        reader.noticeIndex = Integer.parseInt(value);
        return Reply.xml(root("success", "", "設定完成：到期前 " + NOTICE_DAYS[reader.noticeIndex] + " 天通知。"));
    }

    private static Reply cancelReservation(Request request) {
        Reader reader = reader(request);
        String id = request.parameter("id");
        boolean removed = reader != null && reader.reservations.removeIf(e -> e.bookId.equals(id));
        if (removed) reader.reserveHistory.add(0, new Entry(id, null, LocalDate.now(), "M", "已取消"));
        return Reply.xml(root(removed ? "success" : "fail", "", removed ? "已取消預約《" + books.get(id).title + "》。" : "查無此預約",
                "messageType", removed ? "normal" : "error"));
    }

    /** barcode: the checked loans, comma-separated; each is renewed once, unless overdue. */
    private static Reply renew(Request request) {
        Reader reader = reader(request);
        if (reader == null) return Reply.xml(root("fail", "", "請先登入", "messageType", "error"));
        List<String> done = new ArrayList<>(), refused = new ArrayList<>();
        for (String barcode : request.parameter("barcode").split(",")) {
            Entry loan = reader.loans.stream().filter(e -> barcode.equals(e.barcode)).findFirst().orElse(null);
            if (loan == null) continue;
            String title = books.get(loan.bookId).title;
            if (loan.date.isBefore(LocalDate.now()) || loan.renewals > 0) refused.add(title);
            else {
                loan.renewals++;
                loan.date = loan.date.plusDays(LOAN_DAYS);
                done.add(title + "（新到期日 " + loan.date + "）");
            }
        }
        String message = (done.isEmpty() ? "" : "續借成功：" + String.join("、", done) + "。") + (refused.isEmpty() ? "" : "無法續借：" + String.join("、", refused) + "。");
        return Reply.xml(root(done.isEmpty() ? "fail" : "success", "", message, "messageType", done.isEmpty() ? "error" : "normal"));
    }

    // --- mobile lending ---

    /** The copy's book with the lend action, disabled when the copy cannot go out. */
    private static Reply lendCheck(Request request) {
        Copy copy = copyOf(request.parameter("barcode"));
        if (copy == null) return Reply.xml(result(""));
        Book book = bookOf(copy.barcode);
        boolean out = !"在架".equals(copy.status);
        return Reply.xml(result(column("title", "", "title") + column("author", "作者", null) + column("callNo", "索書號", null)
                + column("site", "館藏地", null) + el("row", data("title", book.title) + data("author", book.author)
                + data("callNo", copy.callNo) + data("site", LibraryReplies.keepSiteName(copy.site))
                + el("action", "", "name", "借閱", "module", "ReaderOperationsModel", "method", "LendBook",
                        "disabled", out ? "true" : null, "disabledMessage", out ? "此冊目前" + copy.status + "，無法借閱。" : null))));
    }

    private static Reply lend(Request request) {
        Reader reader = reader(request);
        Copy copy = copyOf(request.parameter("barcode"));
        String refusal = reader == null ? "請先登入" : copy == null ? "查無此館藏條碼" : !"在架".equals(copy.status) ? "此冊目前" + copy.status
                : reader.loans.stream().anyMatch(e -> e.date.isBefore(LocalDate.now())) ? "您有逾期未還的圖書，暫停借閱"
                : reader.loans.size() >= 20 ? "已達借閱上限 20 冊" : null;
        if (refusal != null) return Reply.xml(result(text("holdId", "-1") + text("errorMessage", refusal)));
        copy.status = "借出";
        copy.due = LocalDate.now().plusDays(LOAN_DAYS);
        Book book = bookOf(copy.barcode);
        reader.loans.add(new Entry(book.id, copy.barcode, copy.due, copy.site, "借閱中"));
        return Reply.xml(result(text("holdId", "H" + (reader.loans.size() + reader.loanHistory.size())) + text("barcode", copy.barcode)
                + text("returnDate", copy.due.toString())));
    }

    // --- e-resources (GIPInfoModel:LP) ---

    /** Node 1..6: databases, volumes and e-books, in Chinese (odd) and Western (even) collections; 11 and up: sub-pages. */
    private static Reply infoPage(Request request) {
        String node = request.parameter("nodeID");
        String[][] pages = {
                { "1", "中文資料庫", "臺灣博碩士論文知識加值系統|url|https://ndltd.example.tw", "華藝線上圖書館|url|https://airiti.example.tw", "更多中文資料庫|lp|11" },
                { "2", "西文資料庫", "IEEE Xplore|url|https://ieee.example.org", "JSTOR|url|https://jstor.example.org" },
                { "3", "中文期刊", "科學人雜誌電子版|url|https://sa.example.tw" },
                { "4", "西文期刊", "Nature|url|https://nature.example.org" },
                { "5", "中文電子書", "HyRead 電子書|url|https://ebook.example.tw", "台灣雲端書庫|url|https://lib.example.tw" },
                { "6", "西文電子書", "Ebook Central|url|https://ebookcentral.example.org" },
                { "11", "更多中文資料庫", "中文期刊篇目索引|url|https://ciss.example.tw", "政府公報資訊網|url|https://gaz.example.tw" } };
        StringBuilder articles = new StringBuilder();
        String name = "";
        for (String[] page : pages)
            if (page[0].equals(node)) {
                name = page[1];
                for (int i = 2; i < page.length; i++) {
                    String[] link = page[i].split("\\|");
                    articles.append(el("Article", text("title", link[0]) + text("subtitle", "lp".equals(link[1]) ? "更多資源" : link[2]),
                            "targetType", link[1], "targetId", "lp".equals(link[1]) ? link[2] : null, "targetUrl", "url".equals(link[1]) ? link[2] : null));
                }
            }
        return Reply.xml(el("Root", text("UnitName", name) + el("FieldList", el("Field", "名稱", "name", "title")
                + el("Field", "說明", "name", "subtitle")) + el("Articles", articles.toString())));
    }
}
