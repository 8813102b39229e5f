package standin;

import java.time.LocalDate;

import standin.LibraryReplies.Reader;

/**
 * The stand-in library's catalogue: branches, books with their copies, and each reader's loans and reservations.
 */
final class LibraryCatalog {

    /** Branch code and name. */
    static final String[][] SITES = { { "M", "總館" }, { "N", "北區分館" }, { "S", "南區分館" }, { "K", "兒童分館" } };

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

    static {
        LocalDate today = LocalDate.now();
        Reader ming = LibraryReplies.readers.get("A123456789");
        ming.loans.add(new Entry("B002", "C0002-1", today.plusDays(2), "M", "借閱中"));
        ming.loans.add(new Entry("B004", "C0004-1", today.plusDays(20), "N", "借閱中"));
        ming.loans.add(new Entry("B006", "C0006-2", today.minusDays(1), "S", "逾期"));
        ming.reservations.add(new Entry("B003", null, today.plusDays(5), "M", "已到館"));
        ming.reservations.add(new Entry("B007", null, today.plusDays(30), "N", "等待中"));
        ming.reservations.add(new Entry("B005", null, today.plusDays(30), "K", "已到館"));
        for (int i = 1; i <= 24; i++)
            ming.loanHistory.add(new Entry(String.format("B%03d", i % 12 + 1), null, today.minusDays(10L * i), "M", "已歸還"));
        ming.reserveHistory.add(new Entry("B001", null, today.minusDays(40), "M", "已取書"));
        Reader mei = LibraryReplies.readers.get("B223456789");
        mei.loans.add(new Entry("B001", "C0001-2", today.plusDays(14), "M", "借閱中"));
    }
}
