package kd.tmc.tda.report.cash.qing.data;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyMap;
import static kd.tmc.tda.report.cash.qing.data.CashFixture.serviceRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The cash charts per institution, area, province and month through the data-service entry, the way a dashboard calls them. */
class CashServiceDataPluginsTest {

    @Test
    void groupsCashPerInstitutionOnEachSideAndMergesTheBanksAfterTheTopFifteen() throws Exception {
        CashFixture.load("");
        // the central bank's funds are left out
        assertEquals(asList("工商银行,1,300", "中国银行,1,205", "财务公司,1,210", "结算中心,1,80", "汇丰银行,0,90",
                "中国银行,0,70"), serviceRows(new CashBankQingAnlsPlugin(), "G01", emptyMap()));

        CashFixture.load("INSERT INTO bd_bankcate (id, number, name) SELECT 2000 + x, 'K' || x, '银行' || x FROM SYSTEM_RANGE(1, 16) r(x);"
                + "INSERT INTO tda_cashfunds (id, company, account, bizdate, bankcate, finorgtype, isdomestic, currency,"
                + " valibalance, restrictedamt, isoffset) SELECT 3000 + x, 1, 'K-' || x, '2026-06-30', 2000 + x, '0', '1', 1,"
                + " 1000 + x, 0, '0' FROM SYSTEM_RANGE(1, 16) r(x);");
        List<String> rows = serviceRows(new CashBankQingAnlsPlugin(), "G01", emptyMap());
        assertEquals("银行16,1,1016", rows.get(0));
        // 银行1 (1001), 工商银行 and 中国银行 fall out of the fifteen largest
        assertEquals(asList("银行2,1,1002", "其他银行,1,1506", "财务公司,1,210"), rows.subList(14, 17));
    }

    @Test
    void sumsCashPerCountryAndPerChineseProvinceWithTheirCodeAndName() throws Exception {
        CashFixture.load("INSERT INTO tda_cashfunds (id, company, account, bizdate, currency, valibalance, restrictedamt,"
                + " isoffset, country, province) VALUES (1302, 1, 'G-9', '2026-06-30', 1, 7, 0, '0', 1000001, 999);");
        // the offset fund in China (55) is left out
        assertEquals(asList("1000001,中国,1247,CHN,CHN", "1020,美国,70,USA,USA", "1021,中国香港,90,HKG,HKG"),
                serviceRows(new CashDistributionByAreaDataPlugin(), "G01", emptyMap()));
        // Hong Kong, the US and province 999 are left out
        assertEquals(asList("1030,北京市,北京市,830", "1031,上海市,上海市,110", "1032,广东省,广东省,300"),
                serviceRows(new CashDistributionByProvinceDataPlugin(), "G01", emptyMap()));
    }

    @Test
    void takesEachAccountsBalanceAtEveryMonthEnd() throws Exception {
        CashFixture.load("");
        List<String> rows = serviceRows(new CashTrendChartQingAnlsPlugin(), "G01", emptyMap());
        assertEquals(12, rows.size());
        assertEquals("2025-07,null,1,0,0,0", rows.get(0));
        // G-1's row of 03-31 holds until 06-30; B-2's row of 05-31 (999) until its row of 06-29
        assertEquals(asList("2026-03,2026-03-31,9,60,10,-8", "2026-04,2026-04-30,10,60,10,-9",
                "2026-05,2026-05-31,11,1059,10,-10", "2026-06,2026-06-30,12,1370,30,-11"), rows.subList(8, 12));
    }
}
