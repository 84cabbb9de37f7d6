package kd.tmc.tda.report.ccr.qing.data;

import static kd.tmc.tda.report.cash.qing.data.CashFixture.serviceRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.tmc.tda.report.cash.qing.data.CashFixture;

class FundDistByAreaTermQingDataPluginTest {

    @Test
    void givesCollectedFundsPerCountryAndCityOfEachTermOrTheChosenOneWithTheirRatios() throws Exception {
        CashFixture.load("");
        // 06-30: China 80 + 30 + 20 (B-1: no country, offset: collected, not collectable) of 160, the US 35 of 70.
        // Cities: the offset fund has none and is left out; B-2 can collect nothing and is left out.
        assertEquals(Arrays.asList(
                "中国,country,按国家,2026-06-30,130,78.7879,81.25,0_2026-06-30",
                "中国,country,按国家,2026-05-31,50,100,50,0_2026-05-31",
                "美国,country,按国家,2026-06-30,35,21.2121,50,0_2026-06-30",
                "北京市,city,按城市,2026-06-30,80,48.4848,80,1_2026-06-30",
                "北京市,city,按城市,2026-05-31,50,100,50,1_2026-05-31",
                "纽约,city,按城市,2026-06-30,35,21.2121,50,1_2026-06-30",
                "深圳市,city,按城市,2026-06-30,30,18.1818,50,1_2026-06-30"),
                serviceRows(new FundDistByAreaTermQingDataPlugin(), "G01", Collections.emptyMap()));
        // the term chosen (ccrdate)
        assertEquals(Arrays.asList("中国,country,按国家,2026-05-31,50,100,50,0_2026-05-31",
                "北京市,city,按城市,2026-05-31,50,100,50,1_2026-05-31"),
                serviceRows(new FundDistByAreaTermQingDataPlugin(), "G01", Collections.singletonMap("ccrdate", "2026-05-31")));
    }
}
