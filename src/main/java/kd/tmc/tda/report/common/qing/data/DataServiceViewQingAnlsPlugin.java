/*
 * Lets a Qing analysis report take its columns and rows from a data service selected in the form's
 * "dataservice" field. The record's "plugin" property names a class that is loaded by reflection
 * and cast to IDataSnapExecute. Columns and rows each come from a separate new instance, so they
 * line up only if that class's getColumnItems and data agree.
 */
package kd.tmc.tda.report.common.qing.data;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.plugin.largeboard.api.IDataSnapExecute;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.orm.query.QFilter;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.common.model.DecisionAnlsParam;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

/**
 * @description： 自定义数据源对接
 * @title: DataServiceViewQingAnlsPlugin
 **/
public class DataServiceViewQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin  {

    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList();
        DynamicObject dataService = (DynamicObject) this.getView().getModel().getValue("dataservice");
        String pluginName;
        if(dataService != null){
            pluginName = dataService.getString("plugin");
            try {
                // A new instance is created on every call, so the named class needs a public
                // no-argument constructor, and no state carries over between the column and data
                // requests.
                IDataSnapExecute pluginInstance = (IDataSnapExecute) Class.forName(pluginName).newInstance();
                // getColumnItems is invoked reflectively through TdaCommonHelper, and its result
                // is cast to the same column-row shape as the placeholder below.
                List<Object[]> columns = (List<Object[]>)TdaCommonHelper.invokeMethod(pluginInstance, "getColumnItems");
                field.addAll(columns);
            } catch (Exception e) {
                throw new IllegalStateException("data service plugin: " + pluginName, e);
            }
        }
        else{
            // With no data service chosen, a single placeholder string column (name, title, Qing
            // type number, flag) is returned.
            field.add(new Object[]{"nodata", "nodata", QingFieldType.String.toNumber(), false});
        }
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DynamicObject dataService = (DynamicObject) this.getView().getModel().getValue("dataservice");
        String pluginName;
        if(dataService != null){
            pluginName = dataService.getString("plugin");
            try {
                IDataSnapExecute pluginInstance = (IDataSnapExecute) Class.forName(pluginName).newInstance();
                // The plugin receives both the raw parameter map and the QFilters derived from it,
                // with the data service's id.
                QFilter[] qFilters = DecisionAnlsParam.mapToQfilter(paramMap);
                return pluginInstance.data(paramMap, qFilters, dataService.getLong("id"));
            } catch (Exception e) {
                throw new IllegalStateException("data service plugin: " + pluginName, e);
            }
        }
        // With no data service chosen, the data set is null.
        return null;
    }
}
