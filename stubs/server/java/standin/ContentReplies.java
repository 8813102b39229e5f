/*
 * Serves the content server's XML, RSS and HTML replies from 27 articles built once in the static
 * block. Nothing is stored or fetched, so each reply is assembled from that in-memory list and the
 * fixed tables. register binds each path prefix or action name on StandInServer to a handler. The
 * handlers only read the shared list and no article date depends on today, so the same request
 * always gets the same reply.
 */
package standin;

import static standin.StandInServer.esc;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

/**
 * The stand-in's replies for the content server: LP and CP pages, catalogues, related links, news lists, RSS feeds and web pages.
 */
final class ContentReplies {
    private static final String ROOT = "http://localhost:" + StandInServer.PORT + "/";
    private static final String[][] CATEGORIES = { { "closing", "閉館公告" }, { "service", "服務異動" }, { "event", "活動" } };
    private static final String[][] SUBJECTS = {
            { "館舍整修閉館", "消防檢查暫停開放", "颱風停止開館", "春節期間閉館", "電力維修閉館", "清明連假閉館", "盤點作業閉館", "地下室防水工程", "端午節休館" },
            { "還書箱開放時間調整", "自助借書機維修", "借閱證換發", "預約取書期限延長", "無線網路更新", "影印服務暫停", "停車場收費調整", "研究小間開放預約", "館際合作申請方式" },
            { "說故事時間", "樂齡電腦班", "英語讀書會", "親子共讀講座", "作家有約", "手作書籤工作坊", "電影欣賞", "科普講座", "暑期閱讀競賽" } };
    private static final String[] NEWS_TABS = { "服務訊息", "研習課程", "講座", "展覽" };
    private static final List<Article> ARTICLES = new ArrayList<>();

    /** One article of the data set: an LP row and its content page. */
    private static final class Article {
        String id, category, title, date, targetType = "cp", extra = "";
    }

    static {
        for (int i = 0; i < 27; i++) {
            Article a = new Article();
            a.id = String.format("n%02d", i + 1);
            a.category = CATEGORIES[i % 3][0];
            a.title = SUBJECTS[i % 3][i / 3];
            a.date = LocalDate.of(2025, 3, 1).plusDays(i).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
            ARTICLES.add(a);
        }
        ARTICLES.get(3).targetType = "html";
        ARTICLES.get(3).extra = " targetPath=\"guide.html\"";
        ARTICLES.get(4).targetType = "url";
        ARTICLES.get(4).extra = " targetUrl=\"" + ROOT + "web/n05.html\"";
        ARTICLES.get(5).targetType = "url";
        ARTICLES.get(5).extra = " targetUrl=\"" + ROOT + "web/n06.html\" openWithBrowser=\"true\"";
        ARTICLES.get(6).targetType = "map";
        ARTICLES.get(6).extra = " latitude=\"22.6273\" longitude=\"120.3014\"";
        ARTICLES.get(7).targetType = "lp";
        ARTICLES.get(7).extra = " getLPCategory=\"true\"";
    }

    static void register(StandInServer server) {
        server.path("/lp", ContentReplies::lp);
        server.path("/cp", ContentReplies::cp);
        server.path("/catalog", request -> catalogue("tab", true));
        server.path("/courses", request -> catalogue("section-page", false));
        server.path("/rss/", ContentReplies::rss);
        server.path("/web/", request -> Reply.html(page(request.path.substring(5))));
        server.path("/covers/", request -> Reply.png(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/gip/images/icon_book.png"))));
        server.action("LBSInfolModel:RelatedURL", request -> relatedLinks());
        server.action("ReaderInfoModel:GIPNewsLP", request -> branchNews());
    }

    private static String categoryName(String code) {
        for (String[] c : CATEGORIES) if (c[0].equals(code)) return c[1];
        return null;
    }

    /** The articles of an LP list: news holds all, notice the closing and service ones. */
    private static List<Article> list(String targetId) {
        List<Article> list = new ArrayList<>();
        for (Article a : ARTICLES) {
            if (targetId.equals("news") || targetId.equals("notice") && !a.category.equals("event")) list.add(a);
        }
        return list;
    }

    /** An LP page: the list's articles in the category xCat, matching curKeyword, from fromItemIndex (1-based), pageSize of them. */
    private static Reply lp(Request request) {
        String id = request.get("targetId", "");
        if (id.equals("shelf")) return Reply.xml(shelf());
        if (!id.equals("news") && !id.equals("notice")) return Reply.status(404, "no such list: " + id);
        String category = request.get("xCat"), keyword = request.get("curKeyword", "");
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<Article> found = new ArrayList<>();
        for (Article a : list(id)) {
            if (!a.title.contains(keyword)) continue;
            counts.merge(a.category, 1, Integer::sum);
            if (category == null || category.equals(a.category)) found.add(a);
        }
        int from = Math.max(1, Integer.parseInt(request.get("fromItemIndex", "1")));
        int to = Math.min(found.size(), from - 1 + Integer.parseInt(request.get("pageSize", "20")));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Page><UnitName>")
                .append(id.equals("news") ? "最新消息" : "公告").append("</UnitName><Template default=\"t1\"/>")
                .append("<Search enabled=\"true\" hint=\"搜尋標題\" curKeyword=\"").append(esc(keyword)).append("\"/>");
        if ("Y".equals(request.get("showXCat"))) {
            xml.append("<CatList>");
            counts.forEach((code, count) -> xml.append("<CatItem><CatCode>").append(code).append("</CatCode><CatName>")
                    .append(categoryName(code)).append("</CatName><CatCount>").append(count).append("</CatCount></CatItem>"));
            xml.append("</CatList>");
        }
        xml.append("<PartiallyLoadInfo allItemCount=\"").append(found.size()).append("\" startItemIndex=\"").append(from)
                .append("\" endItemIndex=\"").append(to).append("\"/><Articles>");
        for (Article a : found.subList(Math.min(from - 1, to), to)) {
            xml.append("<Article targetType=\"").append(a.targetType).append("\" targetId=\"").append(a.targetType.equals("lp") ? "notice" : a.id).append("\"")
                    .append(a.extra).append(" updateMode=\"updatable\"><CatCode>").append(a.category).append("</CatCode><title>")
                    .append(esc(a.title)).append("</title><subtitle>").append(a.date).append(" ").append(categoryName(a.category))
                    .append("</subtitle></Article>");
        }
        return Reply.xml(xml.append("</Articles></Page>").toString());
    }

    /** The e-book shelf: each shelf with its books' covers, and the books with their shelf's CatCode. */
    private static String shelf() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Page><UnitName>電子書櫃</UnitName><CatList>"
                + "<CatItem><CatCode>novel</CatCode><CatName>小說</CatName>" + cover("b1") + cover("b2") + "</CatItem>"
                + "<CatItem><CatCode>travel</CatCode><CatName>旅遊</CatName>" + cover("b3") + "</CatItem></CatList><Articles>"
                + book("novel", "b1", "夜行列車") + book("novel", "b2", "海風") + book("travel", "b3", "山城散步") + "</Articles></Page>";
    }

    private static String cover(String book) {
        return "<image>" + ROOT + "covers/" + book + ".png</image>";
    }

    private static String book(String shelf, String id, String title) {
        return "<Article targetType=\"url\" targetUrl=\"" + ROOT + "web/" + id + ".html\"><CatCode>" + shelf + "</CatCode><title>"
                + title + "</title>" + cover(id) + "</Article>";
    }

    /** A content page: one of the library's pages, or an article's page with its tabs, actions and favourite. */
    private static Reply cp(Request request) {
        String id = request.get("targetId", "");
        String xml;
        if (id.equals("about")) {
            xml = cpPage("關於本館", "關於本館", id, tab("簡介", "示範市立圖書館", "<p>本館成立於 1985 年，藏書約 30 萬冊。</p>")
                    + tab("開放時間", "開放時間", "<ul><li>週二至週日：8:30－21:00</li><li>週一及國定假日：休館</li></ul>"), "");
        } else if (id.equals("privacy")) {
            xml = cpPage("隱私權政策", "隱私權政策", id, "<HTML><![CDATA[<p>本館僅於服務範圍內使用您的個人資料。</p>]]></HTML>", null);
        } else {
            Article article = null;
            for (Article a : ARTICLES) if (a.id.equals(id) || a.category.equals(id) && article == null) article = a;
            if (article == null) return Reply.status(404, "no such page: " + id);
            String actions = "<Action type=\"url\"><ActionName>相關網頁</ActionName><targetUrl>" + ROOT + "web/" + article.id
                    + ".html</targetUrl></Action>";
            if (article.category.equals("event")) {
                actions += "<Action type=\"addToCalendar\"><ActionName>加入行事曆</ActionName><EventTitle>" + esc(article.title)
                        + "</EventTitle><EventTime>" + article.date.replace('/', '-') + "</EventTime></Action>";
            }
            xml = cpPage(categoryName(article.category), article.title, article.id,
                    tab("內容", article.title, "<p>" + esc(article.title) + "，詳情請洽服務台。</p>")
                            + "<Tab><TabName>資訊</TabName><Text>發布日期：" + article.date + esc("\n分類：<" + categoryName(article.category) + ">")
                            + "</Text></Tab>", actions);
        }
        return Reply.xml(xml);
    }

    private static String tab(String name, String title, String html) {
        return "<Tab><TabName>" + name + "</TabName><Title>" + esc(title) + "</Title><HTML><![CDATA[" + html + "]]></HTML></Tab>";
    }

    /** actions: null for none; the others get a favourite action too. */
    private static String cpPage(String unit, String title, String id, String body, String actions) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Page><UnitName>" + esc(unit) + "</UnitName><Title>" + esc(title)
                + "</Title><Content xURL=\"" + ROOT + "cp.asp?xItem=" + id + "\"/>" + body
                + (actions == null ? "" : "<Actions>" + actions + "<Action type=\"myFavorite\"><ActionName>收藏</ActionName>"
                        + "<NodeType>favorites</NodeType></Action></Actions>")
                + "</Page>";
    }

    /** A two-level catalogue of the articles by category: tab mode (with a vote form), or section pages with a link per section. */
    private static Reply catalogue(String displayType, boolean withForm) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Page><CatList displayType=\"")
                .append(displayType).append(withForm ? "\" allArticleTab=\"last\">" : "\">");
        for (String[] c : CATEGORIES) {
            int count = withForm && c[0].equals("event") ? 10 : 9;
            xml.append("<CatItem><CatCode>").append(c[0]).append("</CatCode><CatName>").append(c[1]).append("</CatName><CatCount>")
                    .append(count).append("</CatCount>")
                    .append(withForm ? "" : "<url>" + ROOT + "web/" + c[0] + ".html</url>").append("</CatItem>");
        }
        xml.append("</CatList><FieldList><Field name=\"title\" textcolor=\"#000000\">標題</Field>")
                .append("<Field name=\"subtitle\" textcolor=\"#666666\">日期</Field></FieldList>");
        for (Article a : ARTICLES) {
            xml.append("<Article targetType=\"cp\" targetId=\"").append(a.id).append("\"><CatCode>").append(a.category)
                    .append("</CatCode><title>").append(esc(a.title)).append("</title><subtitle>").append(a.date).append("</subtitle></Article>");
        }
        if (withForm) {
            xml.append("<Article targetType=\"hylibForm\" module=\"VoteModel\" method=\"BookVote\"><CatCode>event</CatCode>")
                    .append("<title>好書票選活動</title><subtitle>2025/04/01 截止</subtitle></Article>");
        }
        return Reply.xml(xml.append("</Page>").toString());
    }

    /** Related links: single links, a bundled page, and a group of links (no whitespace between elements: the app casts every child to Element). */
    private static Reply relatedLinks() {
        String[][] rows = { { "本館網站", "url", ROOT + "web/index.html" }, { "使用指南", "html", "guide.html" }, { "數位資源", "multiple", "" } };
        String[][] children = { { "電子書", ROOT + "web/ebook.html" }, { "電子資料庫", ROOT + "web/database.html" }, { "線上展覽", ROOT + "web/exhibit.html" } };
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root status=\"success\" type=\"RelatedURL\"><Rows data-count=\"")
                .append(rows.length).append("\">");
        for (String[] row : rows) {
            xml.append("<row><title>").append(row[0]).append("</title><Links type=\"").append(row[1]).append("\">");
            if (row[2].isEmpty()) {
                for (String[] child : children) {
                    xml.append("<Link><itemTitle>").append(child[0]).append("</itemTitle><URL SSO=\"N\">").append(child[1]).append("</URL></Link>");
                }
            } else {
                xml.append("<URL2 SSO=\"N\">").append(row[2]).append("</URL2>");
            }
            xml.append("</Links></row>");
        }
        return Reply.xml(xml.append("</Rows></Root>").toString());
    }

    /**
     * The library's news of the week from parameter beginDate (yyyy/MM/dd): one item every other
     * day around today. BusReplies routes TPLibraryNewsList here when it names no branch.
     */
    static Reply newsByDate(Request request) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        String begin = request.parameter("beginDate");
        LocalDate from;
        try {
            from = LocalDate.parse(begin, format);
        } catch (Exception e) {
            return Reply.status(400, "bad beginDate: " + begin);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root>");
        for (LocalDate day = from; day.isBefore(from.plusDays(7)); day = day.plusDays(1)) {
            int n = day.getDayOfYear();
            if (n % 2 != 0) continue;
            String subject = SUBJECTS[2][n / 2 % 9];
            xml.append("<Row targetUrl=\"").append(ROOT).append("web/event").append(day.format(DateTimeFormatter.BASIC_ISO_DATE))
                    .append(".html\" targetType=\"url\"><tabName>").append(NEWS_TABS[n / 2 % 4]).append("</tabName><title>")
                    .append(subject).append("</title><devisionName>總館</devisionName><postDate>").append(day.format(format))
                    .append("</postDate></Row>");
        }
        return Reply.xml(xml.append("</Root>").toString());
    }

    /** The branches' news: the service notices, one per branch. */
    private static Reply branchNews() {
        String[] branches = { "總館", "東區分館", "西區分館", "南區分館" };
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root>");
        for (int i = 0; i < branches.length; i++) {
            xml.append("<Row targetUrl=\"").append(ROOT).append("web/branch").append(i + 1).append(".html\" targetType=\"url\"><title>")
                    .append(branches[i]).append("：").append(SUBJECTS[1][i]).append("</title><postDate>").append(ARTICLES.get(i * 3 + 1).date)
                    .append("</postDate></Row>");
        }
        return Reply.xml(xml.append("</Root>").toString());
    }

    /** The RSS feed news.xml: the latest ten articles, each read at its web page. */
    private static Reply rss(Request request) {
        if (!request.path.equals("/rss/news.xml")) return Reply.status(404, "no such feed: " + request.path);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>示範市立圖書館最新消息</title>")
                .append("<link>").append(ROOT).append("</link><description>本館最新消息</description><lastBuildDate>")
                .append(ARTICLES.get(ARTICLES.size() - 1).date).append("</lastBuildDate>");
        for (int i = ARTICLES.size() - 1; i >= ARTICLES.size() - 10; i--) {
            Article a = ARTICLES.get(i);
            xml.append("<item><title>").append(esc(a.title)).append("</title><link>").append(ROOT).append("web/").append(a.id)
                    .append(".html</link><description>").append(esc("<p>" + a.title + "，" + categoryName(a.category) + "。</p>"))
                    .append("</description><pubDate>").append(a.date).append("</pubDate><guid>").append(ROOT).append("web/")
                    .append(a.id).append(".html</guid></item>");
        }
        return Reply.xml(xml.append("</channel></rss>").toString());
    }

    /** A web page named by its path: an article's page, or a page titled by its name. */
    private static String page(String name) {
        String title = name.replace(".html", "");
        for (Article a : ARTICLES) if ((a.id + ".html").equals(name)) title = a.title;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
                + "</h1></body></html>";
    }
}
