/*
 * Helpers of the guarantee and credit reports.
 */
package kd.tmc.tda.report.gm.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GuaranteeReportHelper {

    /**
     * The names of the guarantee ways in a code list such as ",guarantee,pledge," joined by "、"; a code
     * without a name is shown as it is.
     */
    public static String GuaranteewayValueMapText(String guaranteeway, Map<String, String> valueMapText) {
        List<String> names = new ArrayList<>();
        for (String code : guaranteeway.split(",")) {
            if (!code.trim().isEmpty()) {
                names.add(valueMapText.getOrDefault(code.trim(), code.trim()));
            }
        }
        return String.join("、", names);
    }
}
