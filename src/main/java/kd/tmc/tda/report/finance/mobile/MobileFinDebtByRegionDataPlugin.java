/*
 * Mobile version of debt-by-region data: it takes the parent plugin's dataset and pivots totaldebt
 * by regionnum into an inner amount and an outer amount. Every row then gets the same constant
 * label, so grouping collapses everything into one summary row. getColumnItems lists the label and
 * the two amounts as name, localized caption, Qing field type and a false flag. getAmountFields
 * names the two summed columns.
 */
package kd.tmc.tda.report.finance.mobile;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.tda.report.finance.qing.data.FinDebtByRegionDataPlugin;

public class MobileFinDebtByRegionDataPlugin extends FinDebtByRegionDataPlugin {

    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();

        // The caption key MobileFinDebtByRegionDataPlugin_3 is reused in getDataSet as the
        // constant row label.
        field.add(new Object[] { "innerorout", ResManager.loadKDString("\u5883\u5167\u5916", "MobileFinDebtByRegionDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(),false });
        field.add(new Object[] { "inneramount", ResManager.loadKDString("\u5883\u5167", "MobileFinDebtByRegionDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(),false });
        field.add(new Object[] { "outamount", ResManager.loadKDString("\u5883\u5916", "MobileFinDebtByRegionDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(),false });

        return field;
    }
    
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
    	DataSet dataSet = super.getDataSet(paramMap);
    	// The caption is wrapped in single quotes so addFields reads it as a string literal and
    	// fills innerorout with one constant value.
    	String label = String.format("'%s'", ResManager.loadKDString("\u5883\u5167\u5916", "MobileFinDebtByRegionDataPlugin_3", "tmc-tda-report", new Object[0]));
    	// Example: rows (1,100), (99,40), (1,60) give inneramount 100, 0, 60 and outamount 0, 40,
    	// 0; the single innerorout group sums to 160 and 40. A regionnum other than 1 or 99 adds 0
    	// to both.
    	dataSet = dataSet.select(new String[] {"regionnum","totaldebt"})
		.addFields(
				new String[] { 
						"case when regionnum = 1 then totaldebt       else 0 end",  
						"case when regionnum = 99 then totaldebt     else 0 end",
						label
						}, 
				new String[] {"inneramount", "outamount","innerorout"})
		.groupBy(new String[] { "innerorout" })
		.sum("inneramount")
		.sum("outamount")
		.finish()
		.select(new String[] { 
				"innerorout","inneramount","outamount"
				});	
		return dataSet;
    }

	@Override
	protected Set<String> getAmountFields() {
        // Only the two summed columns are listed; innerorout is a label, not an amount.
        Set<String> fields = new HashSet<>(4);
        fields.add("inneramount");
        fields.add("outamount");
        return fields;
	}

}
