/*
 * Checks the per-org cash distribution, which ranks the units one level below the chosen org by
 * the cash rolled up from their own subordinates, and its mobile-only drill list. Each row reads
 * as two amounts, the unit's name and their sum (580 + 5 = 585), ordered by that sum descending.
 */
package kd.tmc.tda.report.cash.qing.data;

import static java.util.Arrays.asList;
import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.ReportFixture.rows;
import static kd.tmc.tda.report.cash.qing.data.CashFixture.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.report.ReportView;

class CashDistributionByOrgAnlsPluginTest {

    @Test
    void ranksTheSecondLevelUnitsByTheirRolledUpCash() throws Exception {
        // Adds C01 one level under org 2 in view 10, holding 200 CNY, so A01's figure must include
        // a grandchild's funds.
        CashFixture.load("INSERT INTO bos_org (id, number, name) VALUES (1300, 'C01', '孙公司C');"
                + "INSERT INTO bos_org_structure (id, view, org, parent) VALUES (1301, 10, 1300, 2);"
                + "INSERT INTO tda_cashfunds (id, company, account, bizdate, currency, valibalance, restrictedamt, isoffset)"
                + " VALUES (1302, 1300, 'C-1', '2026-06-30', 1, 200, 0, '0');");
        CashDistributionByOrgAnlsPlugin plugin = new CashDistributionByOrgAnlsPlugin();
        // A01's 460 plus C01's 200 gives 660, which outranks B01's 585.
        open(plugin, "G01", "2026-06-30", "1");
        // A01 holds 460 and its unit C01 200; the group's own funds are no second-level unit's
        assertEquals(asList("660,0,子公司A,660", "580,5,子公司B,585"), text(rows(plugin)));
        // without units under it the org itself is shown
        open(plugin, "C01", "2026-06-30", "1");
        // C01 has no units below it, so its own 200 forms the only row.
        assertEquals(asList("200,0,孙公司C,200"), text(rows(plugin)));
    }

    @Test
    void opensAFloatingListOfTheOrgsUnitsOnMobileOnly() throws Exception {
        CashFixture.load("");
        CashDistributionByOrgAnlsPlugin plugin = new CashDistributionByOrgAnlsPlugin();
        ReportView report = open(plugin, "G01", "2026-06-30", "1");
        Map<String, Object> paramMap = new HashMap<>();
        // Only view, org and currency are taken from the parent form, the keys the drill list
        // needs.
        for (String key : asList("orgview", "org", "currency")) {
            paramMap.put(key, report.getParentView().getModel().getValue(key));
        }
        // The last argument marks a mobile client; on desktop no form is returned.
        assertNull(plugin.getFormShowParameter(null, null, paramMap, false));
        // On mobile a floating bos_moblist opens, captioned with the chosen org's name.
        FormShowParameter list = plugin.getFormShowParameter(null, null, paramMap, true);
        assertEquals(asList("bos_moblist", ShowType.Floating, "集团"), asList(list.getFormId(), list.getOpenStyle().getShowType(), list.getCaption()));
        // The TreeMap sorts the keys so the printed map does not depend on the plug-in's map
        // order; all four ids come from the chosen view, org and currency.
        assertEquals("{currencyid=1, orgid=1, orgviewid=10, rootorgid=1}",
                new TreeMap<>((Map<?, ?>) list.getCustomParams().get("params")).toString());
    }
}
