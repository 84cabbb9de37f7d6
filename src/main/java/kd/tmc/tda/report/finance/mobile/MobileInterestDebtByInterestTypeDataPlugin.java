/*
 * Mobile version of the interest-type debt chart: it takes the parent plugin's dataset and splits
 * repayamount into fixed-rate and floating-rate amounts. Every row gets one constant label, so
 * grouping yields a single summary row. getColumnItems declares the two amounts and the label
 * column. getAmountFields lists the two summed amounts.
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
import kd.tmc.tda.report.finance.qing.data.InterestDebtByInterestTypeDataPlugin;

public class MobileInterestDebtByInterestTypeDataPlugin extends InterestDebtByInterestTypeDataPlugin {
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();

        fields.add(new Object[] { "fixedamount", ResManager.loadKDString("固定利率", "MobileInterestDebtByInterestTypeDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(),false });
        fields.add(new Object[] { "floatamount", ResManager.loadKDString("浮动利率", "MobileInterestDebtByInterestTypeDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber() ,false});
        fields.add(new Object[] { "interesttypename", ResManager.loadKDString("利率类型名称", "InterestDebtByInterestTypeDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(),false });

        return fields;
    }
    
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
    	DataSet dataSet = super.getDataSet(paramMap);
    	// Quoted so addFields reads it as a string literal, filling interesttypename with one
    	// constant caption.
    	String label = String.format("'%s'", ResManager.loadKDString("固息和浮息规模", "MobileInterestDebtByInterestTypeDataPlugin_3", "tmc-tda-report", new Object[0]));
    	// Example: (fixed,100), (float,30), (fixed,50) give fixedamount 100, 0, 50 and floatamount
    	// 0, 30, 0, summed to 150 and 30. Any other interesttype adds 0 to both.
    	dataSet = dataSet.select(new String[] {"interesttype","repayamount"})
		.addFields(
				new String[] { 
						"case when interesttype = 'fixed' then repayamount       else 0 end",  
						"case when interesttype = 'float' then repayamount     else 0 end",
						label
						}, 
				new String[] {"fixedamount", "floatamount","interesttypename"})
		.groupBy(new String[] {"interesttypename"})
		.sum("fixedamount")
		.sum("floatamount")
		.finish()
		.select(new String[] { 
				"interesttypename","fixedamount","floatamount"
				});	
		return dataSet;
    }

	@Override
	protected Set<String> getAmountFields() {
		// Anonymous HashSet subclass; only the two summed columns count as amounts.
		return new HashSet<String>() {
            {
                add("fixedamount");
                add("floatamount");
            }
        };
	}
}
