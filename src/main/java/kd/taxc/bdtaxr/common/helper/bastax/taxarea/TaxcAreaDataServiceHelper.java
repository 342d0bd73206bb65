/*
 * Loads the tax jurisdictions (bastax_taxarea) of one country and wraps them in a successful
 * TaxResult.
 */
package kd.taxc.bdtaxr.common.helper.bastax.taxarea;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 税收辖区
 */
public class TaxcAreaDataServiceHelper {

    /**
     * 国家/地区下的税收辖区（bastax_taxarea）
     */
    public static TaxResult<List<DynamicObject>> loadTaxcAreaByCountryId(long countryId) {
        DynamicObject[] areas = BusinessDataServiceHelper.load("bastax_taxarea", "id,number,name,country,group",
                new QFilter[]{new QFilter("country", "=", countryId)});
        // Arrays.asList gives a fixed-size view over the loaded array, so callers cannot add or
        // remove items. The success flag is true whatever was found.
        return new TaxResult<>(true, Arrays.asList(areas));
    }
}
