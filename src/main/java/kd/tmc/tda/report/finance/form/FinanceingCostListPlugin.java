/*
 * Backs a financing cost report list: it carries the display type and search parameter from the
 * opening form into the query filter, and shows hyperlinks only on group rows. Clicking a group
 * row opens the same report in a new tab for that row's org. That new tab gets the serialized
 * filter, the org id as a string and a "next" flag, which itemClick later reads when the detail
 * button is pressed. The detail button opens a common tree-detail report. Before display, every
 * column whose name ends in RPTCOLSTR is turned into a two-decimal percent string.
 */
package kd.tmc.tda.report.finance.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.constant.MetaToDetailPluginMap;
import kd.tmc.tda.common.helper.HomeOverviewHelper;

import org.apache.commons.lang3.tuple.Pair;

public class FinanceingCostListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

	private	static  final String ORGID = "orgid";

	private	static  final String FILTER = "filter";

	private static	final String ISGROUPNODE = "isgroupnode";

	/**
	 * Value of the isgroupnode column that marks a group row; packageData and hyperLinkClick both
	 * compare against it, so group rows are the only clickable rows.
	 */
	private static	final String GROUPNODEVALUE = "1";

	/**
	 * 将显示类型和查询参数加入过滤条件
	 **/
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// The cast assumes the view was opened with a ReportShowParameter; hyperLinkClick builds
		// one that way and copies displayType and param into it, so a drill-down tab adds the same
		// two filter items again.
		ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
		Map<String,Object> customParams = formShowParameter.getCustomParams();
		Object displayType = customParams.get("displayType");
		Object searchParam = formShowParameter.getCustomParams().get("param");
		FilterInfo filter = queryParam.getFilter();
		filter.addFilterItem("displayType","financeingtype".equals(displayType)? "financeingtype" : displayType);
		filter.addFilterItem("param", searchParam);
		// The items are added before delegating, so the base check and the query it starts both
		// see displayType and param.
		return super.verifyQuery(queryParam);
	}

	/**
	 * 用于超链接控制
	 **/
	@Override
	public void packageData(PackageDataEvent packageDataEvent) {
		// Called once per formatted cell; the event's source is the ReportColumn being formatted,
		// whose field key is used below.
		super.packageData(packageDataEvent);
		//汇总行要设为超链接，明细行不设为超链接	
		DynamicObject row = packageDataEvent.getRowData();
		String isGroupNode = row.getString(ISGROUPNODE);
		Object formatValue = packageDataEvent.getFormatValue();
		// A detail row (isgroupnode not "1") with a non-null value has its column key put in the
		// no-link set, so only group rows keep the hyperlink; null values are left alone.
		if(formatValue !=null && !GROUPNODEVALUE.equals(isGroupNode)){
			packageDataEvent.getNoLinkKey().add(((ReportColumn) packageDataEvent.getSource()).getFieldKey());
		}
	}
	
	/**
	 * 注册超链接事件监听
	 **/
	@Override
	public void registerListener(EventObject e) {
		// Both listeners must be registered here, or itemClick and hyperLinkClick never fire;
		// hyperLinkClick relies on this instance being added to reportlistap.
		super.registerListener(e);
		// 添加按钮点击事件，表名有：toolbarap 工具栏标识，reportlistap 报表控件标识
		this.addItemClickListeners(new String[]{"toolbarap"});
		//1. 获取 reportlistap 报表控件
		ReportList reportlist = (ReportList)this.getView().getControl("reportlistap");
		//2. 将报表表格 reportlist 加入到 hyperLinkClick 超链接，本类实现 超链接事件 并已经添加到FORM组件
		reportlist.addHyperClickListener(this);

	}

	/**
	 * 工具栏点击事件监听
	 **/
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Only btn_showdetail is handled; the three branches decide which context the detail
		// report gets: a drill-down, the home page, or the top-level filter.
		if(key.equals("btn_showdetail")){
			ReportShowParameter param = new ReportShowParameter();
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// secondary query , next report query example:
			if (formShowParameter.getCustomParam("next") != null)
			{
				// A "next" view is a drill-down opened by hyperLinkClick, so its own current
				// filter is passed on together with the org it was opened for.
				ReportQueryParam queryParam = this.getQueryParam();
				FilterInfo filter = queryParam.getFilter();
				// The parse requires "orgid" to be a numeric String; hyperLinkClick stores it with
				// Long.toString, so the value round-trips to the same Long.
				Long orgId = Long.valueOf((String) formShowParameter.getCustomParam("orgid"));
				param.getCustomParams().put("orgid", orgId);
				param.getCustomParams().put("next", true);
				// The filter is serialized to a Base64 string so it can travel as a custom
				// parameter.
				param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(filter));
			}else  if (formShowParameter.getCustomParam("home") != null)
			{
				// The home branch passes only the flag and no filter or org.
				param.getCustomParams().put("home", Boolean.TRUE);
			}else
			{
				// The top-level view passes its own filter and marks the detail report as "next"
				// without an org.
				param.getCustomParams().put("next", true);
				param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(this.getQueryParam().getFilter()));
			}
			
			String entity = this.getView().getEntityId();
			// If the entity has an entry in the same-plugin map, its mapped entity id is used for
			// both the caption lookup and the "entity" parameter.
			if(MetaToDetailPluginMap.getSamePluginMap().get(entity) != null){
				entity = (String)(MetaToDetailPluginMap.getSamePluginMap().get(entity));
			}
			Map<String,Object> pluginInfo = MetaToDetailPluginMap.getPluginInfoSetCaption(entity);
			// The caption is set only when plugin info has a "plugin" pair; its right element is
			// used as the caption, otherwise the form's default caption stays.
			if(pluginInfo.get("plugin")!=null){
				Pair<String,String> pluginPair = (Pair<String,String>)pluginInfo.get("plugin");
				param.setCaption(pluginPair.getRight());
			}
			param.getCustomParams().put("entity", entity);
			// The detail form is shared, so the "entity" parameter is what tells it which report's
			// data to show.
			param.setFormId("tda_treedetailcommonrpt");
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(param);
		}

	}
	/**
	 * 超链接点击事件，需先在 registerListener 中注册
	 **/
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// The row is read from the clicked control's model, so the index refers to the rows as
		// that list currently holds them.
		int rowIndex = event.getRowIndex();
		ReportList rptList = (ReportList)event.getSource();
		DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
		String isGroupNode = row.getString(ISGROUPNODE);
		long orgid = row.getLong(ORGID);
	   	// Nothing opens for a detail row or for a row whose org id EmptyUtil treats as empty.
	   	if(EmptyUtil.isEmpty(orgid) || !GROUPNODEVALUE.equals(isGroupNode))
			return;
		//secondary query ,next report query example:
		ReportQueryParam queryParam = this.getQueryParam();
		FilterInfo filter = queryParam.getFilter();
		ReportShowParameter param = new ReportShowParameter();
		// Stored as a String because itemClick casts this parameter to String before parsing it.
		param.getCustomParams().put(ORGID, Long.toString(orgid));
		ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
	  	// displayType and param are copied from this view so verifyQuery in the new tab adds the
	  	// same filter items.
	  	param.getCustomParams().put("displayType",customParams.get("displayType"));
	  	param.getCustomParams().put("param", customParams.get("param"));
		param.getCustomParams().put(FILTER,SerializationUtils.serializeToBase64(filter));
		param.getCustomParams().put("next", Boolean.TRUE);
		// Reusing this form's id opens another instance of this same report, scoped to the clicked
		// org and marked "next".
		param.setFormId(this.getView().getFormShowParameter().getFormId());
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setCaption(formShowParameter.getCaption());
		// Called before showForm, so anything the helper sets on param takes effect in the opened
		// tab.
		HomeOverviewHelper.hyperLinkClickFromHome(this.getView(),param);
		this.getView().showForm(param);
	}

	@Override
	public void processRowData(String gridPk, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		// Column names are found once from the collection's type, so every row is rewritten for
		// the same set of rate columns.
		super.processRowData(gridPk, rowData, queryParam);
		Iterator<DynamicObject> iterator = rowData.iterator();
		List<String> rateColName = this.getColNameList(rowData);
		while (iterator.hasNext()) {
			DynamicObject row = iterator.next();
			for (String colName : rateColName) {
				// An empty value becomes BigDecimal.ZERO without setScale, giving "0%"; otherwise
				// the value is rounded half up, so 12.345 becomes 12.35 and "12.35%".
				BigDecimal showNum =
					StringUtils.isEmpty(row.getString(colName)) ? BigDecimal.ZERO : row.getBigDecimal(colName)
						.setScale(2, RoundingMode.HALF_UP);
				// The cell now holds a String, so these columns must be string-typed in the row
				// type for the set to work.
				row.set(colName, showNum + "%");
			}
		}

	}

	/**
	 * Reads property names from the row type, not from row data, so it also returns the names when
	 * rowData has no rows.
	 */
	private List<String> getColNameList(DynamicObjectCollection rowData) {
		// 取名称以 RPTCOLSTR 结尾的字段
		DataEntityPropertyCollection properties = rowData.getDynamicObjectType().getProperties();
		return properties.stream()
				.filter(r -> StringUtils.isNotEmpty(r.getName()) && r.getName().endsWith("RPTCOLSTR"))
				.map(IMetadata::getName).collect(Collectors.toList());
	}


}
