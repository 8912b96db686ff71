/*
 * Parses Plastek report answers from XML and checks the cheque lines that their printBody methods
 * write into a ChequePrintHelper, which collects the lines so they can be compared. The card
 * report prints the period, each operation and a total. The summary prints its sum line in the
 * wide font. The verify result prints either a no-discrepancy verdict or the differing sums and
 * the till transactions.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.db.Guid;
import resto.db.XMLConverter;
import resto.front.card_processing.CardTransactionType;
import resto.front.card_processing.ChequePrintHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PlastekReportsTest {
    /**
     * The first width is the line width in the wide font and the second the normal width: the
     * first test's header lines are padded to exactly 40 characters.
     */
    private final ChequePrintHelper helper = new ChequePrintHelper(20, 40);

    @Test
    void cardReportPrintsEachOperationAndTheTotal() {
        // Times arrive as fourteen-digit strings and are printed reformatted with dots and colons;
        // sum and balance are printed with two decimals.
        PlastekCardReportResult result = XMLConverter.INSTANCE.fromXmlString(PlastekCardReportResult.class,
                "<r><startDate>20240101000000</startDate><endDate>20240131235959</endDate><report><i>"
                        + "<operationTime>20240105143000</operationTime><operationType>3</operationType>"
                        + "<locationName>Cafe</locationName><terminalId>T1</terminalId><login>login</login>"
                        + "<transactionId>42</transactionId><sum>100</sum><balance>250</balance></i></report></r>");
        result.printBody(helper);
        assertEquals(List.of(
                "С:                   01.01.2024 00:00:00", "ПО:                  31.01.2024 23:59:59", "",
                "05.01.2024 14:30:00               ОПЛАТА", "Cafe", "T1 login 42", "СУММА:  100.00", "БАЛАНС: 250.00", "",
                "<f1>ИТОГО ОПЕРАЦИЙ: 1<f2>"), helper.getLines());
    }

    @Test
    void summaryAlignsTheSumLineToTheWideFontItIsPrintedIn() {
        // Wider widths than the shared helper: the sum line is padded to the first width, 24, so
        // the five-letter label, 12 spaces and the 7-character "1234.50" fill it between the font
        // tags.
        ChequePrintHelper printer = new ChequePrintHelper(24, 42);
        XMLConverter.INSTANCE.fromXmlString(PlastekSummaryReportResult.class, "<r><startDate>20240101000000</startDate>"
                + "<endDate>20240131235959</endDate><report><i><operationType>3</operationType><count>2</count>"
                + "<sum>1234.50</sum></i></report></r>").printBody(printer);
        assertEquals("<f1>СУММА            1234.50<f2>", printer.getLines().stream().filter(l -> l.contains("СУММА")).findFirst().orElseThrow());
    }

    @Test
    void verifyListsOnlyTheDiscrepanciesFound() {
        // Till and host differ only in the third sum, 50 against 0.
        PlastekVerifySum till = new PlastekVerifySum(BigDecimal.TEN, BigDecimal.ZERO, new BigDecimal("50"), BigDecimal.ZERO);
        PlastekVerifySum host = new PlastekVerifySum(BigDecimal.TEN, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        // With both transaction lists empty, the verdict at index 13 is the no-discrepancy line
        // even though the sums differ.
        new PlastekVerifyResult("20240101000000", "20240102000000", till, host, List.of(), List.of()).printBody(helper);
        assertEquals("РАСХОЖДЕНИЙ НЕТ", helper.getLines().get(13).trim());

        // A fresh helper, because the shared one already holds the lines of the first print.
        ChequePrintHelper problems = new ChequePrintHelper(20, 40);
        PlastekCardTransaction payment = new PlastekCardTransaction(Guid.next(), null, null, CardTransactionType.PAY_OUT,
                new Date(0), new BigDecimal("50"), new PlastekCard("7001", "0000", 1));
        // One till transaction in the first list turns the verdict into discrepancies found,
        // followed by the differing payments line and the till section.
        new PlastekVerifyResult("20240101000000", "20240102000000", till, host, List.of(payment), List.of()).printBody(problems);
        List<String> lines = problems.getLines();
        assertEquals("ВЫЯВЛЕНЫ РАСХОЖДЕНИЯ", lines.get(13).trim());
        // Only the payments differ (host minus till).
        assertEquals(List.of("ПО ОПЛАТАМ:            -50.00", ""), lines.subList(14, 16));
        assertEquals("РАСХОЖДЕНИЯ НА КАССЕ", lines.get(16).trim());
        // Each listed transaction prints its card number followed by -1, then its sum with two
        // decimals.
        assertEquals(List.of("7001 -1", "СУММА:  50.00"), lines.subList(18, 20));
    }
}
