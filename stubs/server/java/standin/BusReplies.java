/*
 * register binds paths and action names on StandInServer to handlers that render the tables above
 * as JSON, XML or HTML; branch news dates are counted from the day of the request. routeStops
 * expands LINES into numbered stop rows that both the stop list and the arrival estimates build,
 * so a stop's Id matches across the two replies while LINES is unchanged. A stop code or
 * keepsiteId missing from PLACES or BRANCHES makes the lookup throw IllegalArgumentException.
 * Numeric parameters go through Integer.parseInt, which throws on text that is not a number.
 */
package standin;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.esc;

/**
 * The stand-in's replies for the bus open data, the places list, branches and class pages. All of
 * them come from the small data set below: bus routes and the stops each passes (with coordinates),
 * places, branches with their news and holdings, and class records.
 */
final class BusReplies {

    /** Routes: ID, ProviderId, nameZh, gxcode, ddesc, departureZh, destinationZh. */
    static final String[][] ROUTES = {
        { "11", "KMRT", "紅1", "R1", "小港站－高鐵左營站", "小港站", "高鐵左營站" },
        { "6", "KBUS", "0北", "0N", "環狀線", "金獅湖站", "高雄車站" },
        { "25", "KBUS", "25", "25", "前鎮－高雄車站", "前鎮站", "高雄車站" },
        { "31", "KMRT", "紅21", "R21", "美麗島－建軍站", "美麗島站", "建軍站" },
        { "52", "KBUS", "52", "52", "鼓山－五甲", "鼓山站", "五甲站" },
    };

    /** Physical stops: code, name, district, latitude, longitude. */
    static final String[][] PLACES = {
        { "P1", "美麗島站", "D02", "22.6313", "120.3022" },
        { "P2", "中央公園站", "D02", "22.6246", "120.3010" },
        { "P3", "六合夜市", "D02", "22.6316", "120.2995" },
        { "P4", "市議會站", "D03", "22.6292", "120.2950" },
        { "P5", "高雄車站", "D01", "22.6394", "120.3022" },
        { "P6", "三多商圈站", "D04", "22.6142", "120.3045" },
        { "P7", "文化中心站", "D05", "22.6263", "120.3170" },
        { "P8", "信義國小站", "D02", "22.6220", "120.3050" },
    };

    /** The stops of each route (route nameZh, then the codes in direction 1; "-" ends a one-way route). */
    static final String[][] LINES = {
        { "紅1", "P6", "P2", "P1", "P5" },
        { "0北", "P5", "P3", "P4" },
        { "25", "P8", "P2", "P3" },
        { "紅21", "-", "P1", "P7" },
        { "52", "P4", "P3", "P1", "P7" },
    };

    /** Places: title, subtitle, latitude, longitude (empty for a web page item), category. */
    static final String[][] FOODS = {
        { "美食地圖說明", "本地圖的使用方式", "", "", "" },
        { "港都牛肉麵", "新興區中正三路", "22.6300", "120.3040", "noodle" },
        { "六合海產粥", "新興區六合二路", "22.6316", "120.2995", "seafood" },
        { "瑞豐鹽酥雞", "左營區裕誠路", "22.6662", "120.2995", "snack" },
        { "旗津烤小卷", "旗津區廟前路", "22.6135", "120.2688", "seafood" },
        { "鹽埕老店紅茶", "鹽埕區七賢三路", "22.6255", "120.2840", "drink" },
        { "苓雅虱目魚粥", "苓雅區自強三路", "22.6195", "120.3080", "seafood" },
        { "三民米糕城", "三民區建國二路", "22.6380", "120.3030", "snack" },
        { "前金肉燥飯", "前金區自強一路", "22.6265", "120.2940", "snack" },
        { "中央公園豆花", "新興區中山一路", "22.6250", "120.3005", "drink" },
        { "美麗島鍋貼", "新興區中山一路", "22.6310", "120.3025", "noodle" },
        { "文化中心冰店", "苓雅區五福一路", "22.6260", "120.3165", "drink" },
        { "三多鴨肉飯", "苓雅區三多四路", "22.6140", "120.3040", "snack" },
        { "左營眷村麵", "左營區左營大路", "22.6830", "120.2890", "noodle" },
        { "鳳山紅豆餅", "鳳山區光遠路", "22.6270", "120.3580", "snack" },
        { "前鎮碗粿", "前鎮區瑞隆路", "22.5960", "120.3160", "snack" },
        { "小港魚湯", "小港區漢民路", "22.5660", "120.3540", "seafood" },
        { "楠梓羊肉爐", "楠梓區楠梓路", "22.7270", "120.3260", "noodle" },
        { "哈瑪星冰淇淋", "鼓山區臨海二路", "22.6210", "120.2730", "drink" },
        { "鼓山海之冰", "鼓山區濱海一路", "22.6195", "120.2700", "drink" },
        { "大寮古早麵", "大寮區鳳林三路", "22.6050", "120.3950", "noodle" },
        { "三鳳宮肉粽", "三民區河北二路", "22.6400", "120.2950", "snack" },
        { "愛河畔燒烤", "前金區河東路", "22.6280", "120.2880", "snack" },
        { "夜市營業時間", "各夜市的營業時間", "", "", "" },
    };

    /** Branches: keepsiteId, name, district, stroke count, latitude, longitude, address, tel, period. */
    static final String[][] BRANCHES = {
        { "K01", "三民分館", "三民區", "3", "22.6467", "120.3203", "三民區建工路1號", "07-3800001", "週二至週日 08:30-17:00" },
        { "K02", "大東分館", "鳳山區", "3", "22.6253", "120.3614", "鳳山區光遠路2號", "07-7400002", "週二至週日 09:00-21:00" },
        { "K03", "左營分館", "左營區", "5", "22.6800", "120.2950", "左營區左營大路3號", "07-5800003", "週二至週日 08:30-17:00" },
        { "K04", "前鎮分館", "前鎮區", "9", "22.5960", "120.3150", "前鎮區瑞隆路4號", "07-8100004", "週二至週六 08:30-17:00" },
        { "K05", "高雄總館", "前鎮區", "10", "22.6105", "120.3010", "前鎮區新光路5號", "07-5360005", "週二至週日 10:00-22:00" },
        { "K06", "新興分館", "新興區", "13", "22.6300", "120.3070", "新興區中正三路6號", "07-2350006", "週二至週日 08:30-21:00" },
        { "K07", "鼓山分館", "鼓山區", "13", "22.6390", "120.2800", "鼓山區臨海二路7號", "07-5310007", "週二至週日 08:30-17:00" },
    };

    /** Branch news: id, keepsiteId, days from today, tabName, title. */
    static final String[][] NEWS = {
        { "N1", "K06", "2", "講座", "繪本說故事" },
        { "N2", "K06", "-3", "服務訊息", "館舍整修暫停開放" },
        { "N3", "K05", "0", "研習課程", "電腦入門班" },
        { "N4", "K05", "1", "講座", "城市散步談高雄" },
        { "N5", "K01", "5", "活動", "暑期閱讀" },
        { "N6", "K03", "-10", "服務訊息", "借書證換發" },
    };

    /** Which branches hold each book: book id, then keepsiteIds. */
    static final String[][] HOLDINGS = {
        { "B001", "K06", "K02", "K05" },
        { "B002", "K03" },
    };

    /** Absences: reader id (LibraryReplies' readers), semester, class, date and section. */
    static final String[][] ABSENCES = {
        { "S1234567", "113-1", "國文", "2024/10/01 第2節" },
        { "S1234567", "113-1", "數學", "2024/10/15 第5節" },
        { "S1234567", "113-2", "英文", "2025/03/04 第1節" },
        { "A123456789", "113-1", "歷史", "2024/11/20 第3節" },
    };

    static final String[] WEEKDAYS = { "一", "二", "三", "四", "五" };
    static final String[] COURSES = { "國文", "英文", "數學", "歷史", "地理", "物理", "化學" };

    static void register(StandInServer server) {
        server.path("/bus/routes", request -> Reply.json(routes()));
        server.path("/bus/stops", request -> Reply.xml(stops()));
        server.path("/bus/estimate", BusReplies::estimate);
        server.path("/foods", BusReplies::foods);
        server.path("/foods/info", request -> {
            String[] food = FOODS[Integer.parseInt(request.get("id", "1")) - 1];
            return Reply.html("<html><body><h1>" + esc(food[0]) + "</h1><p>" + esc(food[1]) + "</p></body></html>");
        });
        server.action("LBSInfolModel:KeepsiteInfo", request -> Reply.xml(branches()));
        server.action("LBSInfolModel:TPLibraryNewsList", BusReplies::news);
        server.path("/lbs/news", request -> {
            for (String[] n : NEWS) {
                if (n[0].equals(request.get("id"))) return Reply.html("<html><body><h1>" + esc(n[4]) + "</h1></body></html>");
            }
            return Reply.status(404, "no such news");
        });
        server.action("BookSearchModel:GetAtLibHoldByBid", BusReplies::holdings);
        server.path("/class/student", request -> timetable("學號", request.get("id", "")));
        server.path("/class/teacher", request -> timetable("教師編號", request.get("id", "")));
        server.path("/class/absence", BusReplies::absences);
        server.path("/notarial/", request -> {
            String n = request.path.replaceAll("\\D", "");
            return Reply.html("<html><body><h1>公證書副本查詢範例 " + n + "</h1><p>依公證書字號查詢的範例 " + n + "</p></body></html>");
        });
    }

    private static String routes() {
        StringBuilder json = new StringBuilder("[");
        String[] keys = { "ID", "ProviderId", "nameZh", "gxcode", "ddesc", "departureZh", "destinationZh" };
        for (String[] route : ROUTES) {
            json.append(json.length() > 1 ? ",{" : "{");
            for (int i = 0; i < keys.length; i++) {
                json.append(i > 0 ? "," : "").append('"').append(keys[i]).append("\":\"").append(route[i].replace("\"", "\\\"")).append('"');
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    private static String[] place(String code) {
        for (String[] p : PLACES) if (p[0].equals(code)) return p;
        throw new IllegalArgumentException(code);
    }

    /** Every stop of every route, in both directions unless the route is one-way: Id, route, direction, seqNo, place. */
    static List<String[]> routeStops() {
        List<String[]> stops = new ArrayList<>();
        for (String[] line : LINES) {
            boolean oneWay = line[1].equals("-");
            int first = oneWay ? 2 : 1, count = line.length - first;
            for (int dir = 1; dir <= (oneWay ? 1 : 2); dir++) {
                for (int seq = 1; seq <= count; seq++) {
                    String code = line[dir == 1 ? first + seq - 1 : line.length - seq];
                    stops.add(new String[] { String.valueOf(stops.size() + 1), line[0], String.valueOf(dir), String.valueOf(seq), code,
                            seq == count ? "Y" : "N" });
                }
            }
        }
        return stops;
    }

    private static String stops() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><BusInfo>");
        for (String[] s : routeStops()) {
            String[] p = place(s[4]);
            xml.append("<Stop Id=\"").append(s[0]).append("\" routeId=\"").append(esc(s[1])).append("\" nameZh=\"").append(esc(p[1]))
                    .append("\" seqNo=\"").append(s[3]).append("\" pgp=\"0\" terminal=\"").append(s[5]).append("\" districtId=\"")
                    .append(p[2]).append("\" GoBack=\"").append(s[2]).append("\" latitude=\"").append(p[3]).append("\" longitude=\"")
                    .append(p[4]).append("\" EXTVoiceNO=\"V").append(s[0]).append("\"/>");
        }
        return xml.append("</BusInfo>").toString();
    }

    /**
     * Arrivals of one route (by its ID): every stop in both directions. The bus heading to a
     * direction's first stop is in the station (Value 0) or one minute away (Value 1); each later
     * stop is four minutes further.
     */
    private static Reply estimate(Request request) {
        String name = null;
        for (String[] route : ROUTES) if (route[0].equals(request.get("routeId"))) name = route[2];
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><BusDynInfo><BusInfo><Route>");
        for (String[] s : routeStops()) {
            if (!s[1].equals(name)) continue;
            String[] p = place(s[4]);
            int value = (Integer.parseInt(s[3]) - 1) * 4 + Integer.parseInt(s[2]) - 1;
            xml.append("<EstimateTime StopID=\"").append(s[0]).append("\" SID=\"").append(p[0]).append("\" StopName=\"").append(esc(p[1]))
                    .append("\" GoBack=\"").append(s[2]).append("\" seqNo=\"").append(s[3]).append("\" Value=\"").append(value)
                    .append("\" comeTime=\"").append(value <= 1 ? "即將進站" : value + "分").append("\" IVRNO=\"").append(s[0])
                    .append("\" carId=\"KA-").append(request.get("routeId")).append('-').append(s[2]).append("\" EXTVoiceNo=\"V")
                    .append(s[0]).append("\"/>");
        }
        return Reply.xml(xml.append("</Route></BusInfo></BusDynInfo>").toString());
    }

    /**
     * One page of the places list: narrowed by the category (xCat) and the keyword (curKeyword, in
     * title or subtitle), from fromItemIndex (1-based), pageSize items. showXCat=Y adds the categories.
     */
    private static Reply foods(Request request) {
        String keyword = request.get("curKeyword", ""), category = request.get("xCat", "");
        List<Integer> hits = new ArrayList<>();
        Map<String, Integer> categories = new LinkedHashMap<>();
        for (int i = 0; i < FOODS.length; i++) {
            String[] f = FOODS[i];
            if (!f[4].isEmpty()) categories.merge(f[4], 1, Integer::sum);
            if ((f[0].contains(keyword) || f[1].contains(keyword)) && (category.isEmpty() || category.equals(f[4]))) hits.add(i);
        }
        int from = Integer.parseInt(request.get("fromItemIndex", "1")), size = Integer.parseInt(request.get("pageSize", "20"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Page><UnitName>美食地圖</UnitName><Template default=\"t1\"/>");
        xml.append("<Search enabled=\"true\" hint=\"搜尋店名或地址\"/>");
        xml.append("<PartiallyLoadInfo allItemCount=\"").append(hits.size()).append("\" startItemIndex=\"").append(from)
                .append("\" endItemIndex=\"").append(Math.min(hits.size(), from + size - 1)).append("\"/>");
        if ("Y".equals(request.get("showXCat"))) {
            xml.append("<CatList>");
            for (Map.Entry<String, Integer> c : categories.entrySet()) {
                xml.append("<CatItem><CatCode>").append(c.getKey()).append("</CatCode><CatName>").append(c.getKey())
                        .append("</CatName><CatCount>").append(c.getValue()).append("</CatCount></CatItem>");
            }
            xml.append("</CatList>");
        }
        xml.append("<Articles>");
        for (int n = from - 1; n < Math.min(hits.size(), from - 1 + size); n++) {
            int i = hits.get(n);
            String[] f = FOODS[i];
            if (f[2].isEmpty()) {
                xml.append("<Article targetType=\"url\" targetUrl=\"http://localhost:").append(StandInServer.PORT)
                        .append("/foods/info?id=").append(i + 1).append("\">");
            } else {
                xml.append("<Article targetType=\"map\" targetId=\"F").append(i + 1).append("\" latitude=\"").append(f[2])
                        .append("\" longitude=\"").append(f[3]).append("\">");
            }
            xml.append("<title>").append(esc(f[0])).append("</title><subtitle>").append(esc(f[1])).append("</subtitle><CatCode>")
                    .append(f[4]).append("</CatCode></Article>");
        }
        return Reply.xml(xml.append("</Articles></Page>").toString());
    }

    private static String branches() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root status=\"success\">");
        for (String[] b : BRANCHES) {
            xml.append("<Branch><Name>").append(esc(b[1])).append("</Name><District>").append(esc(b[2])).append("</District><StrokeCount>")
                    .append(b[3]).append("</StrokeCount><KeepsiteId>").append(b[0]).append("</KeepsiteId><Longitude>").append(b[5])
                    .append("</Longitude><Latitude>").append(b[4]).append("</Latitude><Address>").append(esc(b[6]))
                    .append("</Address><Tel>").append(b[7]).append("</Tel><Period>").append(esc(b[8])).append("</Period></Branch>");
        }
        return xml.append("</Root>").toString();
    }

    /**
     * A branch's news (parameter keepsiteId), by date; news dates count from today. Without a
     * branch, the library's news of the week from beginDate (ContentReplies).
     */
    private static Reply news(Request request) {
        String site = request.parameter("keepsiteId");
        if (site == null) return ContentReplies.newsByDate(request);
        List<String[]> rows = new ArrayList<>();
        for (String[] n : NEWS) {
            LocalDate date = LocalDate.now().plusDays(Integer.parseInt(n[2]));
            if (site.equals(n[1])) {
                rows.add(new String[] { date.toString(), n[0], n[1], n[3], n[4] });
            }
        }
        rows.sort((a, b) -> a[0].compareTo(b[0]));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root>");
        for (String[] r : rows) {
            xml.append("<Row targetUrl=\"http://localhost:").append(StandInServer.PORT).append("/lbs/news?id=").append(r[1])
                    .append("\" targetType=\"url\"><tabName>").append(esc(r[3])).append("</tabName><title>").append(esc(r[4]))
                    .append("</title><devisionName>").append(esc(branch(r[2])[1])).append("</devisionName><postDate>")
                    .append(r[0]).append("</postDate></Row>");
        }
        return Reply.xml(xml.append("</Root>").toString());
    }

    private static String[] branch(String keepsiteId) {
        for (String[] b : BRANCHES) if (b[0].equals(keepsiteId)) return b;
        throw new IllegalArgumentException(keepsiteId);
    }

    /** The branches holding a book (parameter id): one keepsiteId element each. */
    private static Reply holdings(Request request) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root>");
        for (String[] h : HOLDINGS) {
            if (!h[0].equals(request.parameter("id"))) continue;
            for (int i = 1; i < h.length; i++) {
                xml.append("<Hold><keepsiteId>").append(h[i]).append("</keepsiteId><name>").append(esc(branch(h[i])[1])).append("</name></Hold>");
            }
        }
        return Reply.xml(xml.append("</Root>").toString());
    }

    /** A week's timetable for the id: each weekday has the courses picked from the id's digits. */
    private static Reply timetable(String who, String id) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body><h1>" + who + " " + esc(id) + " 的課表</h1><table>");
        int seed = id.chars().sum();
        for (int day = 0; day < WEEKDAYS.length; day++) {
            html.append("<tr><th>星期").append(WEEKDAYS[day]).append("</th>");
            for (int section = 0; section < 4; section++) html.append("<td>").append(COURSES[(seed + day * 4 + section) % COURSES.length]).append("</td>");
            html.append("</tr>");
        }
        return Reply.html(html.append("</table></body></html>").toString());
    }

    private static Reply absences(Request request) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root>");
        for (String[] a : ABSENCES) {
            if (!a[0].equals(request.get("id"))) continue;
            xml.append("<row><semaster>").append(a[1]).append("</semaster><classsName>").append(esc(a[2]))
                    .append("</classsName><date_and_section>").append(esc(a[3])).append("</date_and_section></row>");
        }
        return Reply.xml(xml.append("</Root>").toString());
    }
}
