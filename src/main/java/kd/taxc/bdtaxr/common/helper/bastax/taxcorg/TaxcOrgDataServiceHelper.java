/*
 * Loads tax organizations (bastax_taxorg) by id, keeping only enabled ones, and wraps them in a
 * successful TaxResult.
 */
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 税务组织（bastax_taxorg，主键即组织id）
 */
public class TaxcOrgDataServiceHelper {

    /**
     * 组织中已启用的税务组织
     */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        // The enable filter means ids of disabled or unknown organizations are simply absent from
        // the result, with no error for them.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bastax_taxorg",
                "id,number,name,enable,istaxpayer,unifiedsocialcode,licensestatus",
                new QFilter[]{new QFilter("id", "in", orgIds), new QFilter("enable", "=", "1")});
        // Fixed-size list view over the loaded array.
        return new TaxResult<>(true, Arrays.asList(orgs));
    }
}
