/*
 * Loads every org group (tctb_org_group) with its header fields and org entry rows.
 */
package kd.taxc.tctb.business.orggroup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 汇总方案（tctb_org_group）业务
 */
public class TaxcOrgGroupBusiness {

    public static DynamicObject[] loadAllOrgGroup() {
        // The empty filter array applies no condition, so the result covers the whole table.
        return BusinessDataServiceHelper.load("tctb_org_group",
                "id,number,name,status,taxtype,effectdate,invaliddate,orgrow.orgid,orgrow.orgname,orgrow.declaration", new QFilter[]{});
    }
}
