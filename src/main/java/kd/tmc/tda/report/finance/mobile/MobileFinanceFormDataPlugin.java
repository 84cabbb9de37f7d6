/*
 * Mobile version of the financing form chart: it takes the parent plugin's dataset, keeps the two
 * amount fields and the two label columns, and sums the amounts per pair of labels. getColumnItems
 * declares the two numeric amounts and the two string label columns. getAmountFields names the
 * summed fields.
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
import kd.tmc.tda.report.finance.qing.data.FinanceFormDataPlugin;

public class MobileFinanceFormDataPlugin extends FinanceFormDataPlugin {

/**
 * Includes both group keys and both summed fields; a field left out here can't be grouped or
 * summed below.
 */
private final static String[] selectFields = {"indirectamount","directamount","indirectcolumn","directcolumn"};
	
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[] { "indirectamount", ResManager.loadKDString("间接融资", "FinanceFormDataPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber() ,false});
        fields.add(new Object[] { "directamount", ResManager.loadKDString("直接融资", "FinanceFormDataPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(),false });

        fields.add(new Object[] { "indirectcolumn", ResManager.loadKDString("间接融资列", "FinanceFormDataPlugin_11", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(),false });
        fields.add(new Object[] { "directcolumn", ResManager.loadKDString("直接融资列", "FinanceFormDataPlugin_12", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(),false });
        return fields;
    }
    
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
    	DataSet dataSet = super.getDataSet(paramMap);
    	// Example: rows (A,B,10,5) and (A,B,20,0) group on the label pair (A,B) into one row with
    	// indirectamount 30 and directamount 5.
    	dataSet = dataSet.select(selectFields).groupBy(new String[] {"indirectcolumn","directcolumn"})
        .sum("indirectamount")
        .sum("directamount")
        .finish();
    	return dataSet;
    }

	@Override
	protected Set<String> getAmountFields() {
        // Only the two summed amounts are listed; the label columns are strings.
        Set<String> fields = new HashSet<>(8);
        fields.add("indirectamount");
        fields.add("directamount");
        return fields;
	}
}
