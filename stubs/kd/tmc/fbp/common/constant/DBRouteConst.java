// Stand-in for the host platform's API: the database routes of treasury apps (all lead to the stand-in's one store).
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public final class DBRouteConst {
    public static final DBRoute TMC = new DBRoute("tmc");
    public static final DBRoute BASE = new DBRoute("basedata");

    private DBRouteConst() {
    }
}
