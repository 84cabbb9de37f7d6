// Stand-in for the host platform's API: the data-snapshot entry that dashboards and the snapshot job call.
package kd.bd.gbs.plugin.largeboard.api;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IDataSnapExecute {
    DataSet data(Map<String, Object> paramMap, QFilter[] filters, Object... queryParam) throws Exception;

    DataSet data(String formid, String schemeid, QFilter[] filters) throws Exception;
}
