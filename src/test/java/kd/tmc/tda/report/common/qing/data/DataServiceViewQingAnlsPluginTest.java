/*
 * Checks that the data-service view plugin reports a single "nodata" column until a data service
 * is chosen, and then takes its columns and rows from the plugin class named in that service's
 * record.
 */
package kd.tmc.tda.report.common.qing.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.tda.report.ReportFixture;

class DataServiceViewQingAnlsPluginTest {

    @Test
    void columnsComeFromTheChosenDataServiceOrNodata() throws Exception {
        ReportFixture.load("INSERT INTO tda_dataservice (id, number, name, plugin) VALUES "
                + "(60, 'DS01', '可用资金', 'kd.tmc.tda.report.cash.qing.data.CashBalanceAvailableSumQingAnlsPlugin');");
        DataServiceViewQingAnlsPlugin plugin = new DataServiceViewQingAnlsPlugin();
        ReportView page = ReportFixture.open(plugin, "G01", "2026-06-30", "1");
        assertEquals("nodata", plugin.getColumnItems().get(0)[0]);

        // Setting the field after the report is open is what switches the plugin: columnItems is
        // read again and now has three entries, the first titled 资金总额.
        page.getModel().setValue("dataservice", BusinessDataServiceHelper.loadSingle(60L, "tda_dataservice"));
        assertEquals("资金总额", plugin.getColumnItems().get(0)[1]);
        assertEquals(3, plugin.getColumnItems().size());
        // the rows of the named plug-in's data-service entry: the funds of G01, A01 and B01
        assertEquals("[220.00, 200.00, 20.00]", java.util.Arrays.toString(ReportFixture.rows(plugin).get(0)));
    }
}
