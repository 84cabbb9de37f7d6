// Stand-in for the host platform's API: the parameter of a report to open.
package kd.bos.report;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

    public static String toJsonString(ReportShowParameter parameter) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("formId", parameter.getFormId());
        json.put("appId", parameter.getAppId());
        json.put("showType", String.valueOf(parameter.getOpenStyle().getShowType()));
        json.put("customParams", parameter.getCustomParams());
        return JSON.toJSONString(json);
    }
}
